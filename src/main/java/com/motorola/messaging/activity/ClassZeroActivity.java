package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.Telephony;

import java.util.ArrayList;

/**
 * Shows class 0 ("flash") SMS, one dialog after another. A message is not stored unless the user
 * saves it. The messages not dismissed yet stay in a static queue, so the conversation list can
 * bring this activity back (with a null "pdu") while there are any.
 */
public class ClassZeroActivity extends Activity {
    private static final String TAG = "ClassZeroActivity";

    private static final String EXTRA_PDU = "pdu";
    private static final String EXTRA_FORMAT = "format";

    /** Messages waiting to be dismissed; the first one is on screen. */
    private static final ArrayList<SmsMessage> sMessageQueue = new ArrayList<SmsMessage>();

    private AlertDialog mDialog;

    public static boolean hasMessagesToShow() {
        synchronized (sMessageQueue) {
            return !sMessageQueue.isEmpty();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.class_zero_background);
        // Recreated (e.g. on rotation), the intent's message is already queued
        handleIntent(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, true);
    }

    @Override
    protected void onDestroy() {
        // The message on screen stays queued; it is shown again next time.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Queues the message the intent carries, if any, and shows the first one not dismissed.
     */
    private void handleIntent(Intent intent, boolean queueMessage) {
        byte[] pdu = queueMessage ? intent.getByteArrayExtra(EXTRA_PDU) : null;
        if (pdu != null) {
            SmsMessage message = SmsMessage.createFromPdu(pdu, intent.getStringExtra(EXTRA_FORMAT));
            if (message != null && message.getMessageBody() != null) {
                synchronized (sMessageQueue) {
                    sMessageQueue.add(message);
                }
            } else {
                Logger.warn(TAG, "Cannot read the class 0 message");
            }
        }
        if (mDialog == null) {
            showNextMessage();
        }
    }

    private void showNextMessage() {
        final SmsMessage message;
        synchronized (sMessageQueue) {
            message = sMessageQueue.isEmpty() ? null : sMessageQueue.get(0);
        }
        if (message == null) {
            finish();
            return;
        }

        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.class_0_message_activity)
                .setMessage(message.getMessageBody())
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveMessage(message);
                        dismissMessage(message);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissMessage(message);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissMessage(message);
                    }
                })
                .create();
        mDialog.show();
    }

    private void dismissMessage(SmsMessage message) {
        synchronized (sMessageQueue) {
            sMessageQueue.remove(message);
        }
        mDialog = null;
        showNextMessage();
    }

    /** Stores the message in the inbox, read, away from the main thread. */
    private void saveMessage(final SmsMessage message) {
        final Context context = getApplicationContext();
        TaskManager.getInstance().runBackgroundTask(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                Telephony.Sms.Inbox.addMessage(context, resolver,
                        message.getOriginatingAddress(), message.getMessageBody(), null,
                        System.currentTimeMillis(), true);
            }
        }, "ClassZeroActivity.saveMessage");
    }
}
