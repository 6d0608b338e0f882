package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.lastSentText;
import static com.motorola.messaging.SmsHost.smsManager;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import com.motorola.messaging.R;
import com.motorola.messaging.SmsHost;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ComposeSendToSeveralTest {

    /**
     * Job: several recipients and an e-mail address, individual messages, SMS to e-mail on:
     * one SMS per number, and the e-mail address goes to the gateway number with the address
     * before the text. Each recipient gets its own row; the composer closes.
     */
    @Test
    public void sendsOneSmsPerRecipientAndTheEmailThroughTheGateway() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SmsHost();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_message_group_type", "1").commit();
        app.getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("sms_pref_key_to_email", true).commit();
        MessageSettings.setSmsEmailGatewayNumber("6245");
        Activity activity = ComposeSendSmsTest.compose("5551111;5552222;me@example.org", "hi");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> lastSentText().equals("me@example.org hi")));
        assertEquals("6245",
                smsManager().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("5551111", "5552222", "me@example.org"),
                column("content://sms", "address"));
        assertEquals(Arrays.asList("4", "4", "4"), column("content://sms", "type"));
        assertTrue(activity.isFinishing());
    }
}
