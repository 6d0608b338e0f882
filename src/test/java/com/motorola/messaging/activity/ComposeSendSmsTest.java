package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.lastSentText;
import static com.motorola.messaging.SmsHost.smsManager;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.motorola.messaging.R;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.SmsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
public class ComposeSendSmsTest {

    private Application mApp;
    private SmsHost mHost;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mHost = new SmsHost();
    }

    @After
    public void tearDown() throws Exception {
        SmsHost.waitForAppThreads();
    }

    /** The composer as another app opens it: SENDTO smsto:<addresses>, with a body or none. */
    static Activity compose(String addresses, String body) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + addresses))
                .setClass(app, ComposeMessageActivity.class);
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Job: SENDTO smsto:5551234 with sms_body "hi", send: the text goes to SmsManager for
     * 5551234 from an outbox row, which moves to sent on the SMS_SENT result. The composer that
     * another app opened with the text closes once it is sent.
     */
    @Test
    public void sendsTheComposedSmsAndMovesItToSent() throws Exception {
        Activity activity = compose("5551234", "hi");
        EditText editor = activity.findViewById(R.id.text_editor);
        assertEquals("hi", editor.getText().toString());

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> lastSentText().equals("hi")));
        ShadowSmsManager.TextMultipartParams sent =
                smsManager().getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sent.getDestinationAddress());
        assertEquals(Arrays.asList("4"), column("content://sms", "type"));
        assertTrue(waitFor(() -> activity.isFinishing()));

        // The platform reports the send
        sent.getSentIntents().get(0).send(mApp, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        mHost.runStartedServices();
        assertTrue(waitFor(() -> column("content://sms", "type").equals(Arrays.asList("2"))));
    }

    /** Text typed into the composer is cleared when it is sent, and the composer stays open. */
    @Test
    public void typedTextIsClearedOnSend() throws Exception {
        Activity activity = compose("5551234", null);
        EditText editor = activity.findViewById(R.id.text_editor);
        editor.setText("typed");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> lastSentText().equals("typed")));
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
     * With SMS to e-mail off (as the settings ship), an e-mail address among individual
     * recipients makes the message an MMS in the outbox.
     */
    @Test
    public void emailRecipientMakesAnMmsWithSmsToEmailOff() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("pref_key_message_group_type", "1").commit();
        Activity activity = compose("5551111;5552222;me@example.org", "hi");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> column("content://mms", "msg_box").equals(Arrays.asList("4"))));
        assertEquals(0, column("content://sms", "_id").size());
    }

    /**
     * Discarding the message (menu, then OK) keeps its recipients, and with an e-mail address
     * among them the next message is still an MMS.
     */
    @Test
    public void discardKeepsAnEmailRecipientOnMms() throws Exception {
        Activity activity = compose("me@example.org", "hi");
        assertTrue(shadowOf(activity).clickMenuItem(1));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) activity.findViewById(R.id.text_editor)).setText("again");

        activity.findViewById(R.id.send_button).performClick();
        assertTrue(waitFor(() -> column("content://mms", "msg_box").equals(Arrays.asList("4"))));
        assertEquals(0, column("content://sms", "_id").size());
    }
}
