/*
 * Tests the clear-notification broadcast. Before each test, an inbox SMS is stored and the
 * new-message notification is posted and checked through the ShadowNotificationManager held in
 * mNotifications. Each test then sends a clear broadcast or fires the notification's delete
 * intent, idles the main looper so the receivers run, and checks both the notification and how
 * many inbox rows are marked seen=1.
 */
package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.util.MessagingIntents;
import com.motorola.messaging.util.MessagingNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ClearNotificationReceiverTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager mNotifications;

    @Before
    public void newMessageNotified() {
        mNotifications = shadowOf((NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE));
        // This message is stored with false as the last flag, unlike the messages in the cache
        // tests, so the update below has a message to notify about.
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "call me", null, System.currentTimeMillis(), false);
        MessagingNotification.updateNewMessageIndicator(mContext, true);
        // The assertion makes every test start with the notification already posted.
        assertNotNull(mNotifications.getNotification(MessagingIntents.NOTIFICATION_ID));
    }

    /** Job: the clear broadcast with the conversation's notification id removes it. */
    @Test
    public void clearNotificationJob() {
        // clearIntent limits delivery to this app's package; the extra names the notification id
        // to cancel.
        mContext.sendBroadcast(clearIntent().putExtra(MessagingIntents.EXTRA_NOTIF_ID,
                MessagingIntents.NOTIFICATION_ID));
        ShadowLooper.idleMainLooper();

        assertNull(mNotifications.getNotification(MessagingIntents.NOTIFICATION_ID));
        // Clearing also marks the stored message seen, so exactly one inbox row matches.
        assertEquals(1, count("seen=1"));
    }

    /** Without an id the broadcast is ignored and the notification stays. */
    @Test
    public void broadcastWithoutAnIdClearsNothing() {
        mContext.sendBroadcast(clearIntent());
        ShadowLooper.idleMainLooper();

        assertNotNull(mNotifications.getNotification(MessagingIntents.NOTIFICATION_ID));
        assertEquals(0, count("seen=1"));
    }

    /**
     * Swiping the notification away fires its delete intent (cancel false): the message counts as
     * seen, so the next update posts nothing for it.
     */
    @Test
    public void dismissedMessagesAreNotNotifiedAgain() throws Exception {
        Notification n = mNotifications.getNotification(MessagingIntents.NOTIFICATION_ID);
        // Sends the PendingIntent the notification would fire when it is swiped away.
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();

        // A later update: the null check after it shows that the seen message did not bring the
        // notification back.
        MessagingNotification.updateNewMessageIndicator(mContext, false);

        assertEquals(1, count("seen=1"));
        assertNull(mNotifications.getNotification(MessagingIntents.NOTIFICATION_ID));
    }

    private Intent clearIntent() {
        return new Intent(MessagingIntents.ACTION_CLEAR_NOTIFICATION)
                .setPackage(mContext.getPackageName());
    }

    /**
     * Counts inbox rows matching the selection; the cursor is closed even if getCount throws.
     */
    private int count(String where) {
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"), null,
                where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
