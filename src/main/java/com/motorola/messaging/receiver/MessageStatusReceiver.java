package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.util.MessagingIntents;

/**
 * Receives the delivery report of a sent SMS (the delivery PendingIntent that SmsMessageSender
 * gives the SMS manager) and stores the report's status in the message's row. The intent's data
 * is the sms row; the framework adds the report PDU ("pdu") and its format ("format").
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageStatusReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MessagingIntents.ACTION_SMS_DELIVERED.equals(intent.getAction())) {
            Logger.warn(TAG, "Unexpected intent action: " + intent.getAction());
            return;
        }

        Uri messageUri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        String format = intent.getStringExtra("format");
        SmsMessage message = pdu != null ? SmsMessage.createFromPdu(pdu, format) : null;
        if (messageUri == null || message == null) {
            Logger.warn(TAG, "Delivery report without message or PDU, uri=" + messageUri);
            return;
        }

        int status = message.getStatus();
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug(TAG, "Delivery report, uri=" + messageUri + ", format=" + format
                    + ", status=" + status);
        }

        ContentValues values = new ContentValues(1);
        values.put("status", status);
        SqliteManager.update(context, context.getContentResolver(), messageUri, values, null,
                null);
    }
}
