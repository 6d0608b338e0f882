/*
 * Checks, under Robolectric, that an SMS_REJECTED broadcast posts notification 106 only for one
 * result code once the memory-full preference is on. A helper sends each broadcast and reads back
 * whatever notification 106 the shadow NotificationManager then holds.
 */
package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.activity.ConversationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmsRejectedReceiverTest {

    /**
     * Sends the broadcast with the given result extra and drains the main looper so the receiver
     * has run before the lookup; the return is null while no notification with id 106 has been
     * posted.
     */
    private static Notification rejectSms(int result) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_REJECTED")
                .putExtra("result", result));
        // Robolectric queues the broadcast on the main looper, so without idling the lookup would
        // still see the state from before the broadcast.
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(106);
    }

    /**
     * Job: with the memory-full setting on, an SMS rejected because memory is full (result 3)
     * posts notification 106, which opens the conversation list; another reason posts none.
     */
    @Test
    public void smsRejectedForMemoryPostsTheMemoryFullNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is committed synchronously before any broadcast, so the receiver sees it when
        // it runs.
        app.getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("MTMemoryFullEnable", true).commit();

        // Result 2 goes first: had 3 run first, notification 106 would already exist and the null
        // check for 2 would prove nothing.
        assertNull(rejectSms(2));
        Notification notification = rejectSms(3);
        assertNotNull(notification);
        // The shadow PendingIntent keeps the Intent it was built from, so its target component can
        // be compared by class name.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationListActivity.class.getName(),
                opens.getComponent().getClassName());
    }
}
