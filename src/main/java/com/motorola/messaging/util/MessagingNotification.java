package com.motorola.messaging.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.messaging.activity.MessagingPreferenceActivity;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.settings.MessageSettings;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The status bar notifications of the app: new messages (rebuilt from the unread, unseen inbox
 * SMS and MMS), messages that could not be sent, MMS that could not be downloaded, and a new
 * message stored on the SIM card. Ids are those of MessagingIntents.
 */
public class MessagingNotification {
    private static final String TAG = "MessagingNotification";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * The channel all message notifications are posted on (API 26 and later).
     */
    public static final String CHANNEL_ID = "messages";

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri MMS_INBOX_URI = Uri.parse("content://mms/inbox");
    private static final Uri PENDING_URI = Uri.parse("content://mms-sms/pending");
    private static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    private static final String COMPOSE_ACTIVITY =
            "com.motorola.messaging.activity.ComposeMessageActivity";
    private static final String CONVERSATION_LIST_ACTIVITY =
            "com.motorola.messaging.activity.ConversationListActivity";
    private static final String MANAGE_SIM_ACTIVITY =
            "com.motorola.messaging.activity.ManageSimMessagesActivity";

    // Inbox messages the user has neither read nor dismissed.
    private static final String NEW_SELECTION = "read=0 AND seen=0";
    private static final String NEW_MMS_SELECTION = "read=0 AND seen=0 AND (m_type=? OR m_type=?)";
    private static final String[] NEW_MMS_ARGS = new String[] { "130", "132" };
    private static final String[] SMS_PROJECTION = new String[] {
            "_id", "thread_id", "address", "body", "date" };
    private static final String[] MMS_PROJECTION = new String[] {
            "_id", "thread_id", "sub", "date" };

    // SMS type 5: failed to send.
    private static final String FAILED_SMS_SELECTION = "type=? AND read=0";
    private static final String[] FAILED_SMS_ARGS = new String[] { "5" };
    // MMS sends that failed for good: RetryScheduler marks them unread in the outbox.
    private static final String FAILED_MMS_SEND_SELECTION = "msg_box=? AND read=0";
    private static final String[] FAILED_MMS_SEND_ARGS = new String[] { "4" };
    // MMS pending rows with a permanent error (err_type 10 and up): 130 downloads.
    private static final String FAILED_MMS_SELECTION = "proto_type=1 AND msg_type=? AND err_type>=?";

    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;

    /**
     * Creates the notification channel.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            getManager(context).createNotificationChannel(channel);
        }
    }

    public static void updateNewMessageIndicator(Context context) {
        updateNewMessageIndicator(context, false);
    }

    /**
     * Posts, replaces or removes the new-message notification from the inbox messages not yet
     * read nor dismissed.
     *
     * @param isNew whether a message just arrived: then the notification sounds and vibrates
     */
    public static void updateNewMessageIndicator(Context context, boolean isNew) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "updateNewMessageIndicator, isNew=" + isNew);
        }
        NotificationManager nm = getManager(context);
        if (!MessagingPreferenceActivity.isMessageNotificationEnabled(context)) {
            nm.cancel(MessagingIntents.NOTIFICATION_ID);
            return;
        }

        int count = 0;
        long latestDate = -1;
        String latestSender = null;
        String latestText = null;
        Set<Long> threads = new LinkedHashSet<Long>();
        Set<String> senders = new LinkedHashSet<String>();

        Cursor c = SqliteManager.query(context, context.getContentResolver(), SMS_INBOX_URI,
                SMS_PROJECTION, NEW_SELECTION, null, "date DESC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    count++;
                    threads.add(c.getLong(1));
                    senders.add(c.getString(2));
                    if (c.getLong(4) > latestDate) {
                        latestDate = c.getLong(4);
                        latestSender = c.getString(2);
                        latestText = c.getString(3);
                    }
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }

        c = SqliteManager.query(context, context.getContentResolver(), MMS_INBOX_URI,
                MMS_PROJECTION, NEW_MMS_SELECTION, NEW_MMS_ARGS, "date DESC");
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    count++;
                    threads.add(c.getLong(1));
                    String sender = getMmsSender(context, c.getLong(0));
                    senders.add(sender);
                    // MMS dates are in seconds, SMS dates in ms.
                    long date = c.getLong(3) * 1000L;
                    if (date > latestDate) {
                        latestDate = date;
                        latestSender = sender;
                        latestText = !TextUtils.isEmpty(c.getString(2)) ? c.getString(2)
                                : context.getString(R.string.multimedia_notification);
                    }
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }

        MessageSettings.setNotificationCount(count);
        if (count == 0) {
            nm.cancel(MessagingIntents.NOTIFICATION_ID);
            return;
        }

        String title;
        String text;
        if (count == 1) {
            title = latestSender;
            text = latestText;
        } else {
            title = context.getString(R.string.notification_multiple, count);
            text = TextUtils.join(", ", senders);
        }

        Notification.Builder builder = newBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(latestSender + ": " + latestText)
                .setNumber(count)
                .setWhen(latestDate)
                .setAutoCancel(true)
                .setContentIntent(getConversationIntent(context,
                        threads.size() == 1 ? threads.iterator().next() : 0))
                .setDeleteIntent(getClearIntent(context, MessagingIntents.NOTIFICATION_ID));
        if (isNew) {
            int defaults = 0;
            Uri ringtone = MessagingPreferenceActivity.getNotificationRingtone(context);
            builder.setSound(ringtone);
            if (MessagingPreferenceActivity.isNotificationVibrate(context)) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            builder.setDefaults(defaults);
        } else {
            builder.setOnlyAlertOnce(true);
        }
        nm.notify(MessagingIntents.NOTIFICATION_ID, builder.build());
    }

    /**
     * Rebuilds every notification, e.g. after messages were deleted or the locale changed.
     */
    public static void updateAllNotifications(Context context) {
        updateNewMessageIndicator(context, false);
        updateSendFailedNotification(context);
        updateDownloadFailedNotification(context);
    }

    /**
     * Posts the notification of the messages that could not be sent.
     *
     * @param noisy whether it sounds and vibrates
     */
    public static void notifySendFailed(Context context, boolean noisy) {
        long[] failed = getSendFailedCountAndThread(context);
        int count = (int) failed[0];
        if (count == 0) {
            getManager(context).cancel(MessagingIntents.MESSAGE_FAILED_NOTIFICATION_ID);
            return;
        }
        String title;
        String text;
        if (count == 1) {
            title = context.getString(R.string.message_send_failed_title);
            text = context.getString(R.string.message_send_failed_body);
        } else {
            title = context.getString(R.string.message_send_failed_multiple_title);
            text = context.getString(R.string.message_send_failed_multiple_body, count);
        }
        Notification.Builder builder = newBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(getConversationIntent(context, failed[1]));
        setAlert(builder, noisy);
        getManager(context).notify(MessagingIntents.MESSAGE_FAILED_NOTIFICATION_ID,
                builder.build());
    }

    /**
     * Removes the send-failed notification once no failed message is left.
     */
    public static void updateSendFailedNotification(Context context) {
        if (getSendFailedCountAndThread(context)[0] == 0) {
            getManager(context).cancel(MessagingIntents.MESSAGE_FAILED_NOTIFICATION_ID);
        }
    }

    /**
     * The user is looking at this thread: removes the send-failed notification when all failed
     * messages are in it.
     */
    public static void updateSendFailedNotificationForThread(Context context, long threadId) {
        long[] failed = getSendFailedCountAndThread(context);
        if (failed[0] == 0 || failed[1] == threadId) {
            getManager(context).cancel(MessagingIntents.MESSAGE_FAILED_NOTIFICATION_ID);
        }
    }

    /**
     * Posts the notification of an MMS that could not be downloaded.
     *
     * @param threadId the thread of the message, opened from the notification
     * @param noisy whether it sounds and vibrates
     */
    public static void notifyDownloadFailed(Context context, long threadId, boolean noisy) {
        String title = context.getString(R.string.message_download_failed_title);
        Notification.Builder builder = newBuilder(context)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.message_download_failed_body))
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(getConversationIntent(context, threadId));
        setAlert(builder, noisy);
        getManager(context).notify(MessagingIntents.DOWNLOAD_FAILED_NOTIFICATION_ID,
                builder.build());
    }

    /**
     * Removes the download-failed notification once no failed download is left.
     */
    public static void updateDownloadFailedNotification(Context context) {
        if (countFailedMms(context, MESSAGE_TYPE_NOTIFICATION_IND) == 0) {
            getManager(context).cancel(MessagingIntents.DOWNLOAD_FAILED_NOTIFICATION_ID);
        }
    }

    /**
     * Posts the notification of a new message stored on the SIM card.
     */
    public static void notifyNewSimMessage(Context context) {
        String title = context.getString(R.string.new_sim_message_title);
        Intent intent = new Intent().setClassName(context, MANAGE_SIM_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = newBuilder(context)
                .setContentTitle(title)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        setAlert(builder, true);
        getManager(context).notify(MessagingIntents.NEW_SIM_MESSAGE_NOTIFICATION_ID,
                builder.build());
    }

    public static void clearNotification(Context context, int notificationId) {
        clearNotification(context, notificationId, true);
    }

    /**
     * Clears a notification. For the new-message notification the messages it showed are marked
     * seen, so they are not notified again.
     *
     * @param cancel whether to remove the notification from the status bar too (false when it is
     *            gone already)
     */
    public static void clearNotification(Context context, int notificationId, boolean cancel) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "clearNotification, id=" + notificationId + ", cancel=" + cancel);
        }
        if (notificationId == MessagingIntents.NOTIFICATION_ID) {
            ContentValues values = new ContentValues(1);
            values.put("seen", 1);
            SqliteManager.update(context, context.getContentResolver(), SMS_INBOX_URI, values,
                    NEW_SELECTION, null);
            SqliteManager.update(context, context.getContentResolver(), MMS_INBOX_URI, values,
                    NEW_SELECTION, null);
            MessageSettings.setNotificationCount(0);
        }
        if (cancel) {
            getManager(context).cancel(notificationId);
        }
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification.Builder newBuilder(Context context) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        return builder.setSmallIcon(R.drawable.stat_notify_msg)
                .setWhen(System.currentTimeMillis());
    }

    private static void setAlert(Notification.Builder builder, boolean noisy) {
        if (noisy) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        } else {
            builder.setOnlyAlertOnce(true);
        }
    }

    /**
     * Opens the thread, or the conversation list when threadId is 0 (several threads).
     */
    private static PendingIntent getConversationIntent(Context context, long threadId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (threadId > 0) {
            intent.setClassName(context, COMPOSE_ACTIVITY);
            intent.setData(Uri.withAppendedPath(CONVERSATIONS_URI, String.valueOf(threadId)));
            intent.putExtra("thread_id", threadId);
        } else {
            intent.setClassName(context, CONVERSATION_LIST_ACTIVITY);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Tells ClearNotificationReceiver when the user dismisses the notification.
     */
    private static PendingIntent getClearIntent(Context context, int notificationId) {
        Intent intent = new Intent(MessagingIntents.ACTION_CLEAR_NOTIFICATION)
                .setPackage(context.getPackageName())
                .putExtra(MessagingIntents.EXTRA_NOTIF_ID, notificationId)
                .putExtra(MessagingIntents.EXTRA_CANCEL_NOTIF_ID, false);
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The sender address of an inbox MMS (its From address row, type 137).
     */
    private static String getMmsSender(Context context, long msgId) {
        Uri addrUri = MMS_URI.buildUpon().appendPath(String.valueOf(msgId)).appendPath("addr")
                .build();
        String sender = null;
        Cursor c = SqliteManager.query(context, context.getContentResolver(), addrUri,
                new String[] { "address" }, "type=?", new String[] { "137" }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    sender = c.getString(0);
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        return sender;
    }

    /**
     * [0] the number of failed sends (unread failed SMS, and unread MMS left in the outbox),
     * [1] their thread when they are all in one thread, otherwise 0.
     */
    private static long[] getSendFailedCountAndThread(Context context) {
        long count = 0;
        Set<Long> threads = new LinkedHashSet<Long>();
        Cursor[] failed = new Cursor[] {
                SqliteManager.query(context, context.getContentResolver(), SMS_URI,
                        new String[] { "thread_id" }, FAILED_SMS_SELECTION, FAILED_SMS_ARGS, null),
                SqliteManager.query(context, context.getContentResolver(), MMS_URI,
                        new String[] { "thread_id" }, FAILED_MMS_SEND_SELECTION,
                        FAILED_MMS_SEND_ARGS, null) };
        for (Cursor c : failed) {
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        count++;
                        threads.add(c.getLong(0));
                    }
                } finally {
                    SqliteManager.closeCursor(c);
                }
            }
        }
        long threadId = threads.size() == 1 ? threads.iterator().next() : 0;
        return new long[] { count, threadId };
    }

    private static int countFailedMms(Context context, int messageType) {
        int count = 0;
        Cursor c = SqliteManager.query(context, context.getContentResolver(), PENDING_URI,
                new String[] { "msg_id" }, FAILED_MMS_SELECTION,
                new String[] { String.valueOf(messageType), "10" }, null);
        if (c != null) {
            try {
                count = c.getCount();
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        return count;
    }
}
