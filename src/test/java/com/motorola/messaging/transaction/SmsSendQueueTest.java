/*
 * Follows a send that fails for lack of service through to its resend. The first sent intent
 * reports RESULT_ERROR_NO_SERVICE, which must leave the only SMS row at type 6; a SERVICE_STATE
 * broadcast with state 0 must then schedule an alarm due 40 to 45 seconds later. Firing that
 * alarm's PendingIntent must hand "hi" to SmsManager in a new send and leave the row at type 4.
 * After each broadcast or alarm the main looper is idled and the started services are run, in that
 * order.
 */
package com.motorola.messaging.transaction;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.lastSentText;
import static com.motorola.messaging.SmsHost.smsManager;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.motorola.messaging.SmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsSendQueueTest {

    /**
     * Job: a send reported out of service goes to the queued folder; when the service state
     * comes back in service the app sets a retry alarm, and when it fires the queued message is
     * sent again and waits in the outbox for its result.
     */
    @Test
    public void smsSentOutOfServiceIsQueuedAndSentWhenServiceReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmsHost host = new SmsHost();
        // The params object of the first send is kept so the resend can later be told apart from
        // it by reference.
        ShadowSmsManager.TextMultipartParams first = SmsHost.send("hi");

        // Only the first part's sent intent reports the result.
        first.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        assertTrue(waitFor(() -> column("content://sms", "type").equals(Arrays.asList("6"))));

        // Service returns
        app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE").putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE));
        // The retry alarm may be set after the service runs, so this waits for it rather than
        // checking at once.
        assertTrue(waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Due time minus now must fall in (40000, 45000] ms; an alarm set 45,000 ms ahead and read
        // 10 ms later gives 44,990, which passes.
        assertTrue(String.valueOf(delay), delay > 40000 && delay <= 45000);

        // The alarm is fired by hand instead of advancing the clock.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        // A reference compare: any later send call replaces the last recorded params, even for
        // identical text.
        assertTrue(waitFor(() -> smsManager().getLastSentMultipartTextMessageParams() != first));
        assertEquals("hi", lastSentText());
        // One row at type 4: the resend waits in the outbox for its result.
        assertTrue(waitFor(() -> column("content://sms", "type").equals(Arrays.asList("4"))));
    }
}
