package com.motorola.messaging.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Receives message intents and hands them to SmsReceiver, marked as
 * received with privilege.
 */
public class PrivilegedSmsReceiver extends SmsReceiver {
    /**
     * Handled like SmsReceiver, but the message is flagged as received with privilege.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveWithPrivilege(context, intent, true);
    }
}
