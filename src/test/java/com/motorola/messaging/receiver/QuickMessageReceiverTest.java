package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;


import com.motorola.messaging.SmsHost;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Another app hands a text and its recipients to the quick message receiver, which sends it. */
@RunWith(RobolectricTestRunner.class)
public class QuickMessageReceiverTest {

    private static final String EXTRA_RECIPIENT_ID =
            "com.motorola.blur.util.messaging.QuickMessageUtil.extra.RECIPIENT_ID";

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // A phone with one SIM that sends SMS
        new SmsHost();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** The settings live on in MessageSettings' statics from test to test, as in a process. */
    @After
    public void tearDown() {
        setSmsEmail("false", "");
    }

    /**
     * Job: the number gets an SMS; the e-mail address, with SMS-email off, gets an MMS with
     * the fixed subject, stored in the outbox.
     */
    @Test
    public void sendsAQuickMessageToANumberAndAnEmailAddress() throws Exception {
        sendQuickMessage("on my way", "5551234;a@example.org");

        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals(Arrays.asList("on my way"), sms.getParts());

        Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms"),
                new String[] { "_id", "msg_box", "sub" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(4, c.getInt(1)); // outbox
        assertNotNull(c.getString(2));
        assertEquals("a@example.org", toAddress(c.getLong(0)));
        c.close();
    }

    /**
     * With SMS-email on, a text to an e-mail address that fits one segment goes as an SMS to the
     * gateway with the address before the text; a longer one goes as an MMS.
     */
    @Test
    public void smsEmailSendsOneSegmentThroughTheGatewayAndMoreAsMms() throws Exception {
        setSmsEmail("true", "6245");
        String longText = TextUtils.join("", Collections.nCopies(150, "x"));

        sendQuickMessage("hi", "a@example.org");
        sendQuickMessage(longText, "b@example.org");

        ShadowSmsManager.TextMultipartParams sms =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("6245", sms.getDestinationAddress());
        assertEquals(Arrays.asList("a@example.org hi"), sms.getParts());
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms"),
                new String[] { "_id" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("b@example.org", toAddress(c.getLong(0)));
        c.close();
    }

    private static void setSmsEmail(String enabled, String gateway) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("sms_pref_key_to_email", enabled);
        settings.put("sms_pref_key_email_gateway_num", gateway);
        MessageSettings.updateStaticSettings(settings);
    }

    /** The To address (PduHeaders.TO, 151) stored for an MMS. */
    private String toAddress(long id) {
        Cursor c = mContext.getContentResolver().query(
                Uri.parse("content://mms/" + id + "/addr"), new String[] { "address" },
                "type = ?", new String[] { "151" }, null);
        c.moveToFirst();
        String address = c.getString(0);
        c.close();
        return address;
    }

    private void sendQuickMessage(String text, String recipients) {
        mContext.sendBroadcast(new Intent("com.motorola.messaging.QUICK_MESSAGE")
                .setPackage(mContext.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(EXTRA_RECIPIENT_ID, recipients));
        ShadowLooper.idleMainLooper();
    }
}
