package com.motorola.messaging.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.messaging.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageSettingsTest {

    /**
     * Job: at start-up the static settings come from xml/message_settings and
     * xml/version_settings, with no carrier overlay here, and the user preferences get their
     * defaults from xml/message_preference and the static settings. MessageSettings keeps its
     * state in static fields, so the whole load path is checked in one test.
     */
    @Test
    public void initLoadsSettingsAndPreferenceDefaultsFromXml() {
        Context context = RuntimeEnvironment.getApplication();
        // The order MmsApp uses
        CustomerManager.init(context);
        MessageSettings.init(context);

        // Values from message_settings; the getters fall back to 0 without them
        assertEquals(307200, MessageSettings.getMmsMaximumMessageSize());
        assertEquals(3, MessageSettings.getSmsMmsThreshold());
        assertEquals("1", MessageSettings.getVersionSettings());

        // No overlay exists for this device and customer, so the base values stand
        assertEquals(0, new MessageSettingsLoader(context)
                .getSortedSettingsOverlayResourceList().length);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only message_preference gives this one a default
        assertTrue(prefs.getBoolean("pref_key_enable_notifications", false));
        // Index OutgoingMessageTypeDefaultPref (0) of the group type values array
        assertEquals("0", prefs.getString("pref_key_message_group_type", null));

        // The pinned string id that MessageSettings uses by number
        assertEquals(context.getString(R.string.anonymous_recipient),
                MessageSettings.getAnonymousRecipientPrompt());
    }
}
