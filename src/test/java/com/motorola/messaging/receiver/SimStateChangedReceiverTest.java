package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.Start;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SimStateChangedReceiverTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Job: by default the gateway number is not read from the SIM, and a loaded SIM leaves it
     * alone. For a carrier whose settings read it from the SIM, a loaded SIM fills the e-mail
     * gateway setting (and the settings provider's row) and reloads the APN's MCC/MNC; an absent
     * SIM resets them.
     */
    @Test
    public void simStateJob() throws Exception {
        ShadowSystemProperties.override("gsm.sim.email.gateway", "6245");
        simState("LOADED");
        assertEquals("", MessageSettings.getSmsEmailGatewayNumber());

        MessageSettings.updateStaticSettings(
                Collections.singletonMap("EmailGatewayFromSimCard", "true"));
        NetworkManager.resetMccMnc();

        simState("LOADED");

        assertEquals("6245", MessageSettings.getSmsEmailGatewayNumber());
        assertTrue(Start.waitFor(() -> "6245".equals(providerGateway())
                && "001".equals(apn("mApnMCC")) && "01".equals(apn("mApnMNC"))));

        simState("ABSENT");

        assertEquals("", apn("mApnMCC"));
        assertEquals("", apn("mApnMNC"));
    }

    private void simState(String state) {
        mContext.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .setPackage(mContext.getPackageName()).putExtra("ss", state));
        ShadowLooper.idleMainLooper();
    }

    private String providerGateway() {
        Cursor c = mContext.getContentResolver().query(
                Uri.parse("content://com.motorola.messaging.settings/settings"),
                new String[] { "value" }, "name=?",
                new String[] { "sms_pref_key_email_gateway_num" }, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** NetworkManager shows its APN codes to nothing but the customer check, so they are read here. */
    private static String apn(String field) throws Exception {
        Field f = NetworkManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
