/*
 * Checks the send-failure path: SmsHost.send records an outgoing "hi", and firing its first sent
 * PendingIntent with RESULT_ERROR_GENERIC_FAILURE must move the message to type 5 and post the
 * failed-message notification.
 */
package com.motorola.messaging.transaction;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.SmsManager;

import com.motorola.messaging.SmsHost;
import com.motorola.messaging.util.MessagingIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsSendFailureTest {

    /** A failure result moves the message to the failed folder and posts the send-failed notification. */
    @Test
    public void failedSendMovesToFailedWithANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmsHost host = new SmsHost();

        SmsHost.send("hi").getSentIntents().get(0)
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        // Idling the main looper delivers the result broadcast before the services it starts are
        // run.
        ShadowLooper.idleMainLooper();
        host.runStartedServices();

        // column lists the type of every SMS row; a list of exactly ["5"] means the one message
        // was moved, not copied.
        assertTrue(waitFor(() -> column("content://sms", "type").equals(Arrays.asList("5"))));
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(
                MessagingIntents.MESSAGE_FAILED_NOTIFICATION_ID) != null));
    }
}
