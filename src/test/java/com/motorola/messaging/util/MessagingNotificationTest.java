/*
 * Checks the new-message notification built by MessagingNotification against SMS rows put straight
 * into the inbox. setUp registers the SmsProvider, MmsProvider and MmsSmsProvider classes, then
 * initialises CustomerManager, MessageSettings and MessagingNotification, and keeps the shadow
 * NotificationManager for lookups by id. The tests insert unread, unseen messages through
 * receiveSms, call updateNewMessageIndicator or updateAllNotifications, and read back the
 * notification posted under MessagingIntents.NOTIFICATION_ID: one message shows its sender and
 * text, two show a count, and dismissed or read messages leave no notification.
 */
package com.motorola.messaging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.settings.CustomerManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.stubs.MmsProvider;
import com.motorola.messaging.stubs.MmsSmsProvider;
import com.motorola.messaging.stubs.SmsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MessagingNotificationTest {
    private Context mContext;
    /**
     * Shadow of the system NotificationManager, used to look notifications up by id.
     */
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The providers are registered before the init calls below, so every content query made
        // from then on reaches them.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
        CustomerManager.init(mContext);
        MessageSettings.init(mContext);
        MessagingNotification.init(mContext);
        mNotifications = shadowOf((NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Inserts an unread, unseen SMS dated now into the inbox and returns its row uri, which the
     * second test updates.
     */
    private Uri receiveSms(String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("seen", 0);
        return mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    /**
     * Null when nothing is posted under NOTIFICATION_ID, which the clear and read checks depend
     * on.
     */
    private Notification newMessageNotification() {
        return mNotifications.getNotification(MessagingIntents.NOTIFICATION_ID);
    }

    /**
     * Job: new messages are shown in one notification (the sender and text of one message, the
     * count of several); when the user dismisses it, those messages are not notified again.
     */
    @Test
    public void newMessagesArePostedAndDismissedOnesStayCleared() {
        receiveSms("+15551234", "Hello there");
        MessagingNotification.updateNewMessageIndicator(mContext, true);

        Notification notification = newMessageNotification();
        assertNotNull(notification);
        assertEquals(MessagingNotification.CHANNEL_ID, notification.getChannelId());
        // With one new message the title carries the sender's address as inserted.
        assertEquals("+15551234", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello there",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        receiveSms("+15559876", "Second");
        MessagingNotification.updateNewMessageIndicator(mContext, true);
        // With two unseen messages the title becomes a count, "2 new messages", in place of a
        // sender.
        assertEquals("2 new messages",
                newMessageNotification().extras.getString(Notification.EXTRA_TITLE));

        // Clears the notification as a user dismissal would.
        MessagingNotification.clearNotification(mContext, MessagingIntents.NOTIFICATION_ID);
        assertNull(newMessageNotification());
        // The update after the dismissal must not post it again for the same two messages.
        MessagingNotification.updateNewMessageIndicator(mContext, false);
        assertNull(newMessageNotification());
    }

    /**
     * Reading the message removes its notification on the next update.
     */
    @Test
    public void readMessageIsNoLongerNotified() {
        Uri sms = receiveSms("+15551234", "Hello there");
        MessagingNotification.updateNewMessageIndicator(mContext, true);
        assertNotNull(newMessageNotification());

        ContentValues read = new ContentValues();
        read.put("read", 1);
        // Marks the message read through its own row uri, so only that row changes.
        mContext.getContentResolver().update(sms, read, null, null);
        MessagingNotification.updateAllNotifications(mContext);

        assertNull(newMessageNotification());
    }
}
