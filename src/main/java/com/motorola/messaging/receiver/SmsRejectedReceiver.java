/*
 * Posts a user notification when an incoming SMS is rejected for lack of memory, provided the
 * memory-full notification setting is on. It checks for the SMS_REJECTED action and the "result"
 * extra. It then builds a notification that opens the conversation list when tapped, takes its
 * ticker, title and text from string resources, and uses the default alerts.
 */
package com.motorola.messaging.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.R;
import com.motorola.messaging.activity.ConversationListActivity;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

public class SmsRejectedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("SmsRejectedReceiver_blur", "onReceive()");
        }
        // With the setting off, rejection broadcasts are ignored entirely.
        if (MessageSettings.getSmsMmsMTMemoryFullEnable()) {
            if ("android.provider.Telephony.SMS_REJECTED".equals(intent.getAction())) {
                // Result code 3 means the SMS was rejected because of a full memory
                boolean outOfMemory = intent.getIntExtra("result", -1) == 3;
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.debug("SmsRejectedReceiver", "outOfMemory: " + outOfMemory);
                }

                if (outOfMemory) {
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent viewIntent = new Intent(context, ConversationListActivity.class);
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    // CLEAR_TOP with SINGLE_TOP reuses a conversation list already at the top of
                    // the task instead of stacking a new one; NEW_TASK is required because the
                    // start comes from a non-activity context.
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent
                            .getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE);
                    Notification notification = new Notification();
                    notification.icon = R.drawable.ic_notification_message_fail_large_unread;
                    int titleResId;
                    int textResId;
                    if (outOfMemory) {
                        titleResId = R.string.MMS_Notify_Outbox_MO_SIM_Full;
                        textResId = R.string.MMS_Notify_Outbox_MO_SIM_Full_Description;
                    } else {
                        titleResId = R.string.MMS_Notify_Outbox_Failed_MO_Memory_Full;
                        textResId = R.string.MMS_Notify_Outbox_Failed_MO_Memory_Full_Description;
                    }
                    notification.tickerText = context.getString(titleResId);
                    // DEFAULT_ALL requests the default sound, vibration and lights.
                    notification.defaults = Notification.DEFAULT_ALL;
                    notification.setLatestEventInfo(context, context.getString(titleResId),
                            context.getString(textResId), pendingIntent);
                    // The fixed id 106 makes a later rejection replace the earlier notification
                    // rather than add another.
                    notificationManager.notify(106, notification);
                }
            }
        }
    }
}
