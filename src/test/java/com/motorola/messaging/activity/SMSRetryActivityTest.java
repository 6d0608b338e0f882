/*
 * Drives an SMS send's temporary-failure path end to end under Robolectric. The SmsHost fixture
 * sends a message. The helper then fires that send's sent intent with a temporary-failure code
 * while the composer is reported as the top task. It builds the retry activity that is started in
 * response, so its dialog can be tapped. The helper must run the main looper and the started
 * services before it looks for a started activity. Each test then checks the message row's type in
 * the SMS provider after one dialog answer.
 */
package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.lastSentText;
import static com.motorola.messaging.SmsHost.smsManager;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.SmsHost;
import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SMSRetryActivityTest {

    /**
     * A send with the error-code setting on gets a temporary failure while the composer is the
     * top screen: SmsReceiverService opens SMSRetryActivity, whose dialog is returned.
     */
    private static AlertDialog retryDialogAfterTemporaryFailure(SmsHost host,
            ShadowSmsManager.TextMultipartParams sent) throws Exception {
        // The activity manager shadow reports the composer as the top task, the foreground
        // condition the doc comment names for the retry screen to follow a failure.
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, ComposeMessageActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));

        // The message is short, so its first sent intent stands for the whole send; firing it with
        // the temporary-failure code delivers that result to whatever receiver the app registered.
        sent.getSentIntents().get(0).send(app,
                SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE, null);
        // The broadcast is delivered on the main looper first and only then are the services it
        // started run; in the other order there would be no started service yet to run.
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        // Waits until an activity start has been recorded on the application, then consumes that
        // intent and checks it names the retry screen.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent retry = shadowOf(app).getNextStartedActivity();
        assertEquals(SMSRetryActivity.class.getName(), retry.getComponent().getClassName());
        // The activity is built from the recorded intent so it gets whatever extras the service
        // put in; setup takes it to resumed, and the idle lets its dialog be shown.
        Robolectric.buildActivity(SMSRetryActivity.class, retry).setup();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The host is created before the preference is written; commit writes synchronously, so
     * ErrorCodesEnable is already on in MsgSettings before any send.
     */
    private static SmsHost errorCodesOn() {
        SmsHost host = new SmsHost();
        RuntimeEnvironment.getApplication().getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("ErrorCodesEnable", true).commit();
        return host;
    }

    /** Job: yes on the retry dialog sends the failed SMS again, from the outbox. */
    @Test
    public void temporaryFailureOffersARetryAndYesResends() throws Exception {
        SmsHost host = errorCodesOn();
        ShadowSmsManager.TextMultipartParams sent = SmsHost.send("hi");

        AlertDialog dialog = retryDialogAfterTemporaryFailure(host, sent);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The resend is detected by the shadow's last multipart params becoming a different object
        // from the failed send's; its text is then compared.
        assertTrue(waitFor(() -> smsManager().getLastSentMultipartTextMessageParams() != sent));
        assertEquals("hi", lastSentText());
        // Type 4 is the SMS provider's outbox value; the list having one entry shows that no
        // second row was added for the resend.
        assertTrue(waitFor(() -> column("content://sms", "type").equals(Arrays.asList("4"))));
    }

    /** No on the retry dialog leaves the SMS failed. */
    @Test
    public void noOnTheRetryDialogLeavesTheSmsFailed() throws Exception {
        SmsHost host = errorCodesOn();
        ShadowSmsManager.TextMultipartParams sent = SmsHost.send("bye");

        AlertDialog dialog = retryDialogAfterTemporaryFailure(host, sent);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Nothing can be polled for an event that must not happen, so the test sleeps briefly and
        // drains the looper to give any stray resend time to show up.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();

        // Reference equality with the original params shows no later send reached the SMS manager;
        // type 5 is the provider's failed value.
        assertTrue(smsManager().getLastSentMultipartTextMessageParams() == sent);
        assertEquals(Arrays.asList("5"), column("content://sms", "type"));
    }
}
