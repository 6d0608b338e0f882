/*
 * Clears one conversation's messaging notification when asked by broadcast. It checks the action,
 * reads the notification id and a cancel flag from the extras, and passes them to
 * MessagingNotification.clearNotification; any other action is logged and ignored.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.util.MessagingNotification;

/**
 * This receiver handles requests to clear a messaging notification.
 * 
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.motorola.blur.conversations.notification.ACTION_CLEAR_NOTIFICATION".equals(action)) {
            // Integer.MIN_VALUE marks a missing extra, so an intent without an id is logged and
            // dropped rather than clearing anything.
            int conversationId = intent.getIntExtra("com.motorola.blur.conversations.notification.EXTRA_NOTIFICATION_ID", 
                            Integer.MIN_VALUE);
            if (conversationId == Integer.MIN_VALUE) {
                Logger.warn("ClearNotifReceiver", "Notification id is not set in the intent");
                return;
            }
            // When the cancel extra is absent, it defaults to true.
            MessagingNotification.clearNotification(context,
                    conversationId,
                    intent.getBooleanExtra("com.motorola.blur.conversations.notification.EXTRA_CANCEL_NOTIFICATION", true));
        } else {
            Logger.warn("ClearNotifReceiver", "Unexpected intent action: " + action);
        }
    }
}
