package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;

import com.motorola.messaging.R;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The settings screen's callback number (its own class: MessageSettings keeps one process-wide store). */
@RunWith(RobolectricTestRunner.class)
public class MessagingPreferenceCallbackNumberTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Where the carrier has callback numbers, the field starts with the phone's own number; an
     * entry with a character that can't be dialled is refused with a toast and the last accepted
     * number comes back, while a dialable one is kept.
     */
    @Test
    public void callbackNumberIsSeededAndValidated() {
        MessageSettings.updateStaticSettings(Collections.singletonMap("CallbackNumEnable", "true"));
        shadowOf((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("5551234");
        MessagingPreferenceActivity activity = Robolectric.buildActivity(
                MessagingPreferenceActivity.class,
                new Intent(mContext, MessagingPreferenceActivity.class)).setup().get();
        EditTextPreference callback =
                (EditTextPreference) activity.findPreference("pref_key_sms_mms_callback_number");
        assertEquals("5551234", activity.getCallbackNumber());

        callback.setText("55512ab");
        assertEquals("5551234", activity.getCallbackNumber());
        assertEquals(activity.getString(R.string.pref_callback_number_error_sms),
                ShadowToast.getTextOfLatestToast());

        callback.setText("+15559876");
        assertEquals("+15559876", activity.getCallbackNumber());
    }
}
