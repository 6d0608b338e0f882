package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.motorola.messaging.R;
import com.motorola.messaging.Start;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.SmsReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposeSendSmsTest {

    private Application mApp;
    private ServiceController<SmsReceiverService> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp.getPackageManager()).setSystemFeature(
                PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The host has no "isms" service to name the SIM that sends: one SIM, subscription 1
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // The data partition has 200 MB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    private ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The text of the last multipart send the platform's SmsManager took, or "". */
    private String lastSentText() {
        ShadowSmsManager.TextMultipartParams sent =
                smsManager().getLastSentMultipartTextMessageParams();
        return sent == null ? "" : String.join("", sent.getParts());
    }

    private static List<String> column(String uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(uri), new String[] { column }, null, null, "_id");
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** Hands the app's startService calls for SmsReceiverService to one service instance. */
    private void runStartedServices() throws Exception {
        Start.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (!SmsReceiverService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            if (mService == null) {
                mService = Robolectric.buildService(SmsReceiverService.class, started).create();
            }
            mService.withIntent(started).startCommand(0, 1);
        }
    }

    private Activity compose(String address, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + address))
                .setClass(mApp, ComposeMessageActivity.class);
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Job 5: SENDTO smsto:5551234 with sms_body "hi", send: the text goes to SmsManager for
     * 5551234 from an outbox row, which moves to sent on the SMS_SENT result. The composer that
     * another app opened with the text closes once it is sent.
     */
    @Test
    public void sendsTheComposedSmsAndMovesItToSent() throws Exception {
        Activity activity = compose("5551234", "hi");
        EditText editor = activity.findViewById(R.id.text_editor);
        assertEquals("hi", editor.getText().toString());

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(Start.waitFor(() -> lastSentText().equals("hi")));
        ShadowSmsManager.TextMultipartParams sent =
                smsManager().getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals(Arrays.asList("4"), column("content://sms", "type"));
        assertTrue(Start.waitFor(() -> activity.isFinishing()));

        // The platform reports the send
        sent.getSentIntents().get(0).send(mApp, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        runStartedServices();
        assertTrue(Start.waitFor(() -> column("content://sms", "type").equals(
                Arrays.asList("2"))));
    }

    /** Text typed into the composer is cleared when it is sent, and the composer stays open. */
    @Test
    public void typedTextIsClearedOnSend() throws Exception {
        Activity activity = compose("5551234", null);
        EditText editor = activity.findViewById(R.id.text_editor);
        editor.setText("typed");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(Start.waitFor(() -> lastSentText().equals("typed")));
        assertEquals("", editor.getText().toString());
        assertFalse(activity.isFinishing());
    }

    /** An empty message is not sent and stores nothing. */
    @Test
    public void emptyMessageIsNotSent() throws Exception {
        Activity activity = compose("5551234", null);

        Object before = smsManager().getLastSentMultipartTextMessageParams();
        activity.findViewById(R.id.send_button).performClick();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertSame(before, smsManager().getLastSentMultipartTextMessageParams());
        assertEquals(0, column("content://sms", "_id").size());
    }

    /**
     * Job 6: several recipients and an e-mail address, with SMS to e-mail on: one SMS per number,
     * and the e-mail address goes to the gateway number with the address before the text. Each
     * recipient gets its own row.
     */
    @Test
    public void sendsOneSmsPerRecipientAndTheEmailThroughTheGateway() throws Exception {
        // Individual messages, not a group message; SMS to e-mail on, through gateway 6245
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pref_key_message_group_type", "1").commit();
        mApp.getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("sms_pref_key_to_email", true).commit();
        MessageSettings.setSmsEmailGatewayNumber("6245");
        Activity activity = compose("5551111;5552222;me@example.org", "hi");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(Start.waitFor(() -> lastSentText().equals("me@example.org hi")));
        assertEquals("6245",
                smsManager().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("5551111", "5552222", "me@example.org"),
                column("content://sms", "address"));
        assertEquals(Arrays.asList("4", "4", "4"), column("content://sms", "type"));
        assertTrue(activity.isFinishing());
    }

    /** With SMS to e-mail off, the e-mail address makes the message an MMS in the outbox. */
    @Test
    public void emailRecipientMakesAnMmsWithSmsToEmailOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pref_key_message_group_type", "1").commit();
        Activity activity = compose("5551111;5552222;me@example.org", "hi");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(Start.waitFor(() -> column("content://mms", "msg_box").equals(
                Arrays.asList("4"))));
        assertEquals(0, column("content://sms", "_id").size());
    }
}
