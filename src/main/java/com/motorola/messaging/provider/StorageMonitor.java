package com.motorola.messaging.provider;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

/**
 * This class monitors the data partition of the device and posts a
 * notification to the user when the message store is full.
 */
public class StorageMonitor {

    /**
     * All members are static, so no instance is needed.
     */
    private StorageMonitor() {
        // intentionally left empty
    }

    private static final boolean DEBUG       = true;
    private static final boolean LOCAL_LOG   = DEBUG && Logger.MSG_DEVELOPMENT;
    private static final String  TAG         = StorageMonitor.class.getSimpleName();
    private static final int     STORAGE_ID  = 105; // id used to post/cancel this notification
    /**
     * Set by init. Showing or cancelling the notification dereferences it, so init must run first.
     */
    private static Context mContext;

    private static final long BLOCK_SIZE, TOTAL_STORAGE;

    static {
        // Block size and total are read once when the class loads. Only the available block count
        // is re-read on each check.
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        BLOCK_SIZE = stats.getBlockSize();
        // BLOCK_SIZE is a long, so the product doesn't overflow int. Example: 4096 × 1,000,000 =
        // 4,096,000,000 bytes.
        TOTAL_STORAGE = BLOCK_SIZE * stats.getBlockCount();
    }

    /**
     * initialize
     * @param context Context
     */
    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Checks to see if most recent message retrieval or message send
     * indicates that we're out of storage.
     *
     * @return TRUE if the storage is marked as full
     *
     */
    public static synchronized boolean isStorageFull() {
            // Returns the persisted flag set by setStorageFull, not a fresh measurement.
            return MessageSettings.isStorageFull();
    }

    /**
     * The flag is persisted before the notification changes. Repeated true calls reuse STORAGE_ID,
     * so they replace the notification instead of stacking it.
     */
    public static void setStorageFull(boolean isFull) {
        // set persistent flag for storage is full
        MessageSettings.setIsStorageFull(isFull);
        if (isFull) {
            showMemoryFullNotification();
        } else {
            cancelMemoryFullNotification();
        }
    }

   /**
    * Checks whether the available memory of the data partition is below the
    * memory full threshold.
    *
    * @return true if the available memory is below the threshold, otherwise false.
    */
    public static boolean isAvailStorageBelowThreshold() {
        long memValues[] = getDataPartitionStorage();
        long threshold = MessageSettings.getMemFullThreshold();
        if (LOCAL_LOG) {
            Logger.debug(TAG, "Data partition: Total: " + memValues[0] + ", available: " + memValues[1] + ", low threshold: " + threshold);
        }
        // Both values are in bytes. Index 1 holds the available space.
        return (memValues[1] < threshold);
    }
    /**
     * Issue a notification to the user that the message store is full. Upon
     * clicking on the notification, use an intent to bring up the
     * Installed Applications / Application Manager application.
     */
    private static void showMemoryFullNotification() {
        Intent intent = new Intent(Intent.ACTION_MANAGE_PACKAGE_STORAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationManager nm = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence contentTitle = mContext.getText(2131427565);
        CharSequence contentText = mContext.getText(2131427566);

        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Notification notif = new Notification();
        notif.icon = 2130837655;
        notif.tickerText = contentTitle;
        notif.defaults = Notification.DEFAULT_ALL;
        // With these flags the user can't swipe the notification away. Only
        // cancelMemoryFullNotification removes it.
        notif.flags |= Notification.FLAG_NO_CLEAR;
        notif.flags |= Notification.FLAG_ONGOING_EVENT;
        notif.setLatestEventInfo(mContext, contentTitle, contentText, pendingIntent);

        nm.notify(STORAGE_ID, notif);
    }

    /**
     * Cancels a previously posted notification informing the user that there storage is full.
     */
    private static void cancelMemoryFullNotification() {
        NotificationManager nm = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(STORAGE_ID);
    }

    /**
     * Get the total and available memory of the partition where data can be stored.
     * @return long[0] = total; long[1] = available
     */
    private static final long[] getDataPartitionStorage() {
        StatFs fStat = new StatFs(Environment.getDataDirectory().getPath());
        // The order is fixed: index 0 is total, index 1 is available.
        long[] arr = new long[] { TOTAL_STORAGE, BLOCK_SIZE * fStat.getAvailableBlocks()};
        return arr;
    }
}
