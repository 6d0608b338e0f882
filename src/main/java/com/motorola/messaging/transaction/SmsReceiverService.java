package com.motorola.messaging.transaction;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.motorola.messaging.R;
import com.motorola.messaging.activity.ClassZeroActivity;
import com.motorola.messaging.activity.SMSRetryActivity;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.frameworkadapter.telephony.TelephonyIntents;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.receiver.SmsReceiver;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MessagingNotification;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This service essentially plays the role of a "worker thread", allowing us to store
 * incoming messages to the database, update notifications, etc. without blocking the
 * main thread that SmsReceiver runs on.
 */
public class SmsReceiverService extends Service {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    private MOSmsManager mMOSmsManager;
    private TransactionManager mManager;

    // Projection for Sent Status
    private static final String[] SEND_PROJECTION = new String[] {"_id"};

    /**
     * Created without a looper argument, so it binds to the thread constructing the service, the
     * main thread; the worker thread posts here so toasts are shown from the main looper.
     */
    public Handler mToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(SmsReceiverService.this, (String)msg.obj,
                Toast.LENGTH_SHORT).show();
            }};

    /**
     * Reads the "fromAddress" extra set by handleHdmiSmsReceived and shows it on the main thread.
     */
    public Handler mHdmiToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Bundle data = msg.getData();
            final String fromAddress = data.getString("fromAddress");

            if(LOCAL_LOG)
                Logger.debug ("SmsReceiverService",
                    "HDMI handleMessage from address : "
                    + fromAddress);

            final String hdmiToastMessage =
                String.format(getString(R.string.hdmi_new_message),
                                fromAddress);
            Toast.makeText(SmsReceiverService.this, hdmiToastMessage,
                    Toast.LENGTH_LONG).show();

        }};

    /*
     * NOTE: Columns are read by index, so keep the order of the fields
     * in REPLACE_PROJECTION and IS_DUPLICATE_PROJECTION.
     */
    private static final String[] REPLACE_PROJECTION = new String[] {
            "_id",
            "address",
            "protocol",
    };

    private static final String[] IS_DUPLICATE_PROJECTION = new String[] {
            "_id",
            "address",
            "date_sent",
            "body"
    };


    @Override
    public void onCreate() {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "onCreate() - START");
        }

        // Both managers are set before the handler exists, so every handled message can use them.
        mManager = TransactionManager.getInstance();
        mMOSmsManager = mManager.getMOSmsManager();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("SmsReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // getLooper blocks until the started thread has prepared its looper, so the thread must be
        // started first.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        if (LOCAL_LOG){
            Logger.verbose("SmsReceiverService", "onCreate() - END");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("SmsReceiverService", "SMS-STATUS - " +
                "start sms receiver service, app version=" +
                MessageSettings.getAppVersion());
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "onStartCommand() - START" +
                    ", startId=" + startId + ", flags=" + flags + ", intent=" + intent);
        }

        // startId travels in arg1 so the handler finishes exactly this start, and flags in arg2 so
        // redelivery can be seen on the worker thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = flags;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);

        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "onStartCommand() - END");
        }

        // If the process dies before a start is finished, the service is restarted with the same
        // intent and START_FLAG_REDELIVERY, which handleSmsReceived uses to look for a stored
        // copy.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the worker thread; messages still queued are dropped.
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handle the action from the service state change broadcaster:
     * when service comes back, send the queued messages after a delay;
     * otherwise cancel the pending retry alarm.
     */
    private void handleServiceStateChanged(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // getInt returns 0 when "state" is absent, which equals STATE_IN_SERVICE, so a missing
        // state is treated as in service.
        int newState = bundle.getInt("state");
        if (newState == ServiceState.STATE_IN_SERVICE ) {
            if (LOCAL_LOG) {
                Logger.debug("SmsReceiverService", "SMS-STATUS - " +
                        "IN_SERVICE received");
            }

            // Send the first queued message after a 45 second delay.
            MOSmsManager.sendFirstQueuedMessage(45000);
        } else {
            if (LOCAL_LOG) {
                Logger.debug("SmsReceiverService", "SMS-STATUS - " +
                        "NOT_IN_SERVICE received");
            }

            // Cancel the pending retry alarm while there is no service.
            Retry smsRetry = new Retry();
            // The no-argument Retry carries the send-first uri, so this cancels the alarm for the
            // queue rather than for a single message.
            RetryScheduler.cancelSmsRetryAlarm(smsRetry.getUri(), smsRetry);
        }
    }

    private void handleSmsSent(Intent intent) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "handleSmsSent() - " +
                    "START, intent=" + intent);
        }

        try {
            Uri uri = intent.getData();

            TransactionManager.SmsResultData smsResult = mManager.getSMSResultFromIntent(intent);
            Logger.info("SmsReceiverService", "SMS-STATUS - Sms Sent status, uri=" +
                    uri + ", result code=" + MOSmsManager.resultCodeToString(smsResult.resultCode) +
                    ", error code=" + smsResult.errorCode);

            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "handleSmsSent, destsSetId=" +
                        smsResult.destsSetId + ", number of segments=" + smsResult.noOfSegments +
                        ", number of destinations=" + smsResult.noOfDestinations);
            }

            // Check if the uri is valid or not.
            if (MessageUtils.isValidSmsUri(getApplicationContext(), uri)) {
                if (smsResult.resultCode == SmsManager.RESULT_ERROR_RADIO_OFF ||
                        smsResult.resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                    // No service: move the message to the queued folder to be sent later.
                    Logger.info("SmsReceiverService", "SMS-STATUS - " +
                            "SMS queued to be sent later (no service), uri=" + uri);

                    mMOSmsManager.moveMessageToFolder(uri,
                            6, smsResult.resultCode, smsResult.errorCode);
                } else if (smsResult.resultCode ==
                        SmsManagerExtension.RESULT_ERROR_FDN_CHECK_FAILURE) {
                    // Fixed dial number restriction: mark the message as failed.
                    Logger.warn("SmsReceiverService", "SMS-STATUS - " +
                            "Fixed dial number error, uri=" + uri);

                    mMOSmsManager.moveMessageToFolder(uri, 5,
                            smsResult.resultCode, smsResult.errorCode);
                    MessagingNotification.notifySendFailed(this, true);
                    // When sending failed, we should try the ones in the folder 6
                    MOSmsManager.sendFirstQueuedMessage(0);

                    // Checkin event
                    CheckinLogger checkinLogger =
                            new CheckinLogger(2, "SMS_FAILED");
                    checkinLogger.addField("resultCode", smsResult.resultCode);
                    checkinLogger.addField("errorCode", smsResult.errorCode);
                    checkinLogger.log();
                } else {
                    // With the setting off every other result goes through the plain success or
                    // failure path; with it on, multi-segment or multi-destination sends are
                    // tracked in the pending table.
                    if(!MessageSettings.getSmsMmsErrorCodesEnable()) {
                        handleSmsSent(uri, smsResult.resultCode, smsResult.errorCode);
                    } else {
                        handleSmsSent(uri, smsResult.destsSetId, smsResult.resultCode,
                                smsResult.errorCode, smsResult.noOfSegments, smsResult.noOfDestinations);
                    }
                }
            }
        } finally {
            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "handleSmsSent() - END");
            }
        }
    }

    /**
     * Handle a sms sent without error codes enhancements.
     *
     */
    private void handleSmsSent(Uri uri, int resultCode, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "handleSmsSent (error code disabled)");
        }

        // -1 is Activity.RESULT_OK, the result the platform sets on a sent intent when the send
        // succeeded.
        if (resultCode == -1) {
            Logger.info("SmsReceiverService", "SMS-STATUS - " +
                    "SMS successfully sent, uri=" + uri);

            mMOSmsManager.moveMessageToFolder(uri, 2, resultCode, errorCode);

            // When a message is sent successfully, try the next one, if any in the folder 6.
            MOSmsManager.sendFirstQueuedMessage(0);

            // If there are no messages left in the outgoing folder let us toss the
            // send failed notification if it's showing
            MessagingNotification.updateSendFailedNotification(this);
        } else {
            Logger.info("SmsReceiverService", "SMS-STATUS - " +
                    "SMS failed, uri=" + uri + ", result=" + resultCode);

            // Checkin event
            CheckinLogger checkinLogger = new CheckinLogger(2, "SMS_FAILED");
            checkinLogger.addField("resultCode", resultCode);
            checkinLogger.addField("errorCode", errorCode);
            checkinLogger.log();

            mMOSmsManager.moveMessageToFolder(uri, 5, resultCode, errorCode);

            // Send request to notify a send failed
            MessagingNotification.notifySendFailed(this, true);

            // When sending failed, try the ones in the folder 6 after a 10 second delay
            MOSmsManager.sendFirstQueuedMessage(10000);
        }
    }

    /**
     * Handle Sms sent with error
     * codes enhancements.
     */
    private void handleSmsSent (Uri uri, int destsSetId, int resultCode, int recErrorCode,
            int noOfSegments, int noOfDestinations) {
        if(LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "handleSmsSent (error code enabled)");
        }

        // Only a single recipient was selected
        // No need to manage the destinations sets.
        if (noOfSegments == 1 && noOfDestinations == 1) {
            // -1 is Activity.RESULT_OK; anything else counts as a failure of this single send.
            if(resultCode == -1) {
                Logger.info("SmsReceiverService", "SMS-STATUS - " +
                        "SMS successfully sent, uri=" + uri);

                mMOSmsManager.moveMessageToFolder(uri, 2, resultCode, recErrorCode);

                // When a message is sent successfully, try the next one, if any.
                MOSmsManager.sendFirstQueuedMessage(0);

                // If there are no messages left in the outgoing folder let us toss the
                // "send failed" notification if it's showing
                MessagingNotification.updateSendFailedNotification(this);

                // Removes the pending table entry
                MOSmsManager.deletePendingUsingSmsUri(uri);
            } else {
                MOSmsManager.sendSmsSendingStatusBroadcast(uri, false);
                // Only a temporary failure offers the user a retry.
                displayErrorCodeOne(this, uri,
                        (resultCode == SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE)
                        ? true : false, recErrorCode);
            }
        }
        // Multiple segments and many recipients selected
        else {
            // Each sent callback reports one segment to one destination; the final folder moves
            // happen only once the set is reported complete.
            boolean complete = updateAllTheDestinations(uri, resultCode, recErrorCode, destsSetId,
                    noOfSegments, noOfDestinations);
            if (complete) {
                handleSendCompleted(uri, destsSetId);
            }
        }
    }

    /**
     * @param uri Uri
     * @param destsSetId dest set id
     *
     * Once all segments have been sent to all dests, do final processing for every
     * pending entry of the destination set: successful messages are moved to the sent
     * folder, failed ones to the failed folder. Messages with a temporary failure are
     * offered to the user for resending.
     */
    private void handleSendCompleted(Uri uri, int destsSetId) {

        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "handleSendCompleted START, uri=" + uri);
        }

        // List of SMS with temporary failure
        StringBuilder sb = new StringBuilder();
        Context context = getApplicationContext();

        // The whole pending table is read and filtered by destination set in the loop. Column
        // indices 0, 1, 6 and 7 depend on the order of PENDING_MSG_PROJECTION.
        Cursor c = SqliteManager.query(context, getContentResolver(), MOSmsManager.MESSAGE_PENDING,
                MOSmsManager.PENDING_MSG_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    while (c.isAfterLast() == false) {
                        int id = c.getInt(0);
                        int msgId = c.getInt(1);
                        int pendingErrorCode = c.getInt(7);
                        int pendingDestsSetId = c.getInt(6);

                        // If this sms is from same destination set
                        if (pendingDestsSetId == destsSetId) {

                            if (LOCAL_LOG) {
                                Logger.debug ("SmsReceiverService", "handleSendCompleted, id=" + id
                                        + ", msg id=" + msgId + ", pending error code="
                                        + pendingErrorCode + ", error code="
                                        + MOSmsManager.pErrorCodeToString(pendingErrorCode));
                            }

                            // Check whether the sms itself still exists
                            String where = "_id=" + msgId;
                            int total = 0;

                            Cursor cidCursor = SqliteManager.query(getApplicationContext(),
                                    getContentResolver(), Uri.parse("content://sms"),
                                    SEND_PROJECTION, where, null, null);

                            if (cidCursor != null) {
                                total = cidCursor.getCount();
                                SqliteManager.closeCursor(cidCursor);
                            }

                            if (LOCAL_LOG) Logger.debug("SmsReceiverService",
                                    "handleSendCompleted, total=" + total);

                            if (total == 0) {
                                // The message itself could have been deleted by
                                // the user. So remove from the pending table.
                                MOSmsManager.finishSmsSent(msgId);
                            } else {
                                Uri smsUri = ContentUris.withAppendedId(Uri.parse("content://sms"),
                                        msgId);

                                if (MOSmsManager.isNoError(pendingErrorCode)) {
                                    if (LOCAL_LOG) {
                                        Logger.debug("SmsReceiverService", "handleSendCompleted success");
                                    }
                                    // -1 and 0 are the same result and error codes a successful
                                    // single send passes.
                                    mMOSmsManager.moveMessageToFolder(smsUri, 2, -1, 0);

                                    // If there are no messages left in the outgoing folder let us toss
                                    // the "send failed" notification if it's showing
                                    MessagingNotification.updateSendFailedNotification(this);

                                    MOSmsManager.finishSmsSent(msgId);
                                } else {
                                    int errorCode = MOSmsManager.getErrorCodeFromPendingError(
                                            pendingErrorCode);
                                    int resultCode = MOSmsManager.getResultCodeFromPendingError(
                                            pendingErrorCode);

                                    if (LOCAL_LOG) {
                                        Logger.debug("SmsReceiverService",
                                                "handleSendCompleted - failure, resultCode=" +
                                                        resultCode + ", errorCode=" + errorCode);
                                    }

                                    // Checkin event
                                    CheckinLogger checkinLogger =
                                            new CheckinLogger(2, "SMS_FAILED");
                                    checkinLogger.addField("resultCode", resultCode);
                                    checkinLogger.addField("errorCode", errorCode);
                                    checkinLogger.log();

                                    mMOSmsManager.moveMessageToFolder(smsUri, 5,
                                            resultCode, errorCode);
                                    MessagingNotification.notifySendFailed(this, true);
                                    // When sending failed, we try the ones in the folder 6
                                    MOSmsManager.sendFirstQueuedMessage(10000);

                                    // If this is a retryable error, then don't delete the
                                    // pending info, so that we can change the error
                                    // code of this sms. The retry dialog is shown to the
                                    // user below
                                    if (resultCode == SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE) {
                                        if (LOCAL_LOG) {
                                            Logger.debug("SmsReceiverService",
                                                    "handleSendCompleted - add uri to resend list, uri=" +
                                                            smsUri.toString());
                                        }
                                        sb.append(smsUri.toString()).append(";");
                                    } else {
                                        MOSmsManager.finishSmsSent(msgId);
                                    }
                                }
                            }
                        }
                        c.moveToNext();
                    }
                }
            } finally {
                SqliteManager.closeCursor(c);
            }

            String uriSet = sb.toString();

            // Pop a dialog and allow the user to resend or delete the messages.
            if (uriSet.length() != 0) {
                displayErrorCodeMultiple(getApplicationContext(), uriSet, destsSetId, uri);
            }
            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "handleSendCompleted END");
            }
        }
    }

    /**
     * @param uri Uri
     * @param resultCode result code
     * @param errorCode error code
     * @param destsSetId set id
     * @param noOfSegments number of segments
     * @param noOfDestinations number of destinations
     *
     * Records the sent segment in the pending table and returns whether
     * all destinations of the set have been handled.
     */
    public boolean updateAllTheDestinations(Uri uri, int resultCode,
            int errorCode, int destsSetId, int noOfSegments, int noOfDestinations) {

        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "updateAllTheDestinations, uri=" + uri +
                    ", destsSetId=" + destsSetId + ", resultCode=" + resultCode
                    + ", errorCode=" + errorCode);
        }

        // The sent uri must end in a numeric message id, otherwise parseInt throws
        // NumberFormatException.
        int msgId = Integer.parseInt(uri.getLastPathSegment());
        boolean complete = false;

        ContentResolver CR = getContentResolver();
        int pendingTableId;
        // Returns -1 when this message has no pending row yet; any other value is the row id used
        // to build msgUri below.
        pendingTableId = MOSmsManager.updateSegmentInPendingTable(msgId, destsSetId,
                                            (noOfSegments == 1) ? true : false);

        // Counted before this segment's row is inserted or updated; both branches below rely on
        // that when comparing with noOfDestinations.
        int totalOccurances = getTotalOccurances(MOSmsManager.MESSAGE_PENDING, destsSetId,
                noOfSegments);

        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "updateAllTheDestinations, pending Table Id="
                + pendingTableId + ", totalOccurances=" + totalOccurances);
        }

        // No pending row existed for this message yet, so this is its first callback. The count
        // was taken before the insert below, so the set is complete when the other rows reach one
        // less than noOfDestinations and the message has a single segment. For example, with 3
        // destinations, 2 counted rows make this call the last.
        if (pendingTableId == -1) {
            if (totalOccurances == noOfDestinations -1 &&
                    (noOfSegments == 1 ? true : false)) {
                complete = true;
            }
            // The row is inserted after the completion test but before returning.
            // handleSendCompleted, which runs next for a complete set, therefore also sees this
            // message's row.
            MOSmsManager.insertPendingTable(MOSmsManager.MESSAGE_PENDING,
                     msgId, destsSetId, resultCode, errorCode);
        } else {
            Uri msgUri = ContentUris.withAppendedId(MOSmsManager.MESSAGE_PENDING, pendingTableId);
            Cursor cr = SqliteManager.query(this, CR, msgUri, MOSmsManager.PENDING_MSG_PROJECTION,
                        null, null, null);
            if (cr != null) {
                try {
                    if (cr.moveToFirst()) {
                        int totalSeg = cr.getInt(4);
                        // For an existing row the count already includes it, so completion needs
                        // the count to equal noOfDestinations rather than one less.
                        if (totalOccurances == noOfDestinations) {
                            complete = true;
                        }

                        boolean updated = false;
                        // updated stays false for single-segment messages and when the stored
                        // total_segments already exceeds noOfSegments; only otherwise is the
                        // pending row updated as such.
                        if (noOfSegments == 1) {
                            updated = false;
                        } else if (totalSeg > noOfSegments) {
                            updated = false;
                        } else {
                            updated = true;
                        }

                        MOSmsManager.updatePendingTable(msgUri, updated, totalSeg, resultCode,
                                errorCode);
                    }

                } finally {
                    SqliteManager.closeCursor(cr);
                }
            }
        }
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService",
                    "updateAllTheDestinations, complete=" + complete);
        }
        return complete;
    }

    private int getTotalOccurances(Uri msgPendingUri, int destId,int noOfSegments) {

        // Both values are ints, so plain concatenation is enough. With noOfSegments 3 this counts
        // rows with total_segments 3, then those with 2.
        String where = "destinations_set_id=" + destId + " AND total_segments=" + noOfSegments;

        Cursor cidCursor = SqliteManager.query(this, getContentResolver(), msgPendingUri,
                MOSmsManager.PENDING_MSG_PROJECTION, where, null, null);
        int totalOccurances = 0;
        if (cidCursor != null) {
            totalOccurances += cidCursor.getCount();
            SqliteManager.closeCursor(cidCursor);
        }

        // Also count the entries with one segment fewer.
        String whereSing = "destinations_set_id=" + destId + " AND total_segments="
            + (noOfSegments - 1);
        Cursor cidCursorSing = SqliteManager.query(this, getContentResolver(), msgPendingUri,
                MOSmsManager.PENDING_MSG_PROJECTION, whereSing, null, null);
        if (cidCursorSing != null) {
            totalOccurances += cidCursorSing.getCount();
            SqliteManager.closeCursor(cidCursorSing);
        }
        return totalOccurances;
    }


    private void handleSmsReceived(Intent intent, int flags) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "handleSmsReceived - START");
        }

        try {
            SmsMessage[] msgs = mManager.getSMSFromIntent(intent);
            int errorCode = intent.getIntExtra("errorCode", 0);
            String format = intent.getStringExtra("format");

            // A redelivered intent may already have been stored before the process died, so
            // redelivery is always checked; on a first delivery only single-PDU messages are
            // checked.
            if (((flags == Service.START_FLAG_REDELIVERY) || msgs.length == 1) &&
                    isDuplicate(this, msgs)) {
                Logger.warn("SmsReceiverService", "SMS-STATUS - " +
                        "Discard duplicate/invalid SMS");
                return;
            }

            // Null for class 0 and class 2 messages, which are not stored here, and when the
            // insert fails; then no broadcasts or notifications follow.
            Uri messageUri = insertMessage(this, msgs, errorCode, format);

            if (LOCAL_LOG) {
                // msgs[0] is used here and in insertMessage, so the intent must carry at least one
                // PDU.
                SmsMessage sms = msgs[0];
                Logger.debug("SmsReceiverService", "SMS-STATUS - " +
                        "SMS Received" + (sms.isReplace() ? " (replace)" : "") +
                        ", messageUri: " + messageUri + ", errorCode: " +
                        errorCode + ", timestamp: " + DateFormat.format("kk:mm:ss",
                        sms.getTimestampMillis()) + ", address: " +
                sms.getOriginatingAddress());
            }

            if (messageUri != null) {
                // Update the new message indicator and the stack type.
                MessagingNotification.updateNewMessageIndicator(this, true);
                MOSmsManager.updateSmsStackType(messageUri);
                // Broadcast that the new incoming SMS is stored.
                Intent intentNotifySmsReceived = new Intent(
                        "android.provider.Telephony.SMS_RECEIVED_STORED");
                intentNotifySmsReceived.putExtra("uri", messageUri.toString());
                // Only receivers holding RECEIVE_SMS get the stored message uri.
                sendBroadcast(intentNotifySmsReceived, "android.permission.RECEIVE_SMS");
                // New SMS notification from blur mms
                Intent intentNewSms = new Intent("com.motorola.blur.messaging.SMS_RECEIVED_ACTION", messageUri);
                intentNewSms.putExtra("URI", messageUri.toString());
                sendBroadcast(intentNewSms);

                // Handle the notification if HDMI is on
                handleHdmiSmsReceived(getDisplayOriginatingAddress(msgs[0]));
            }
        } finally {
            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "handleSmsReceived() - END");
            }
        }
    }


    /**
     * @param from - contact phone number
     *
     * Handle SMS received notification when HDMI is turned ON
     */
    private void handleHdmiSmsReceived(String from) {
        if (!MessageUtils.isHdmiOn(this)) {
            return;
        }

        // Display the notification on the Toaster with the phone number or the name
        final Message hdmiToastMsg = Message.obtain(mHdmiToastHandler);
        final Bundle data = new Bundle();
        data.putString("fromAddress", Contact.get(from, true).getName());
        hdmiToastMsg.setData(data);
        mHdmiToastHandler.sendMessage(hdmiToastMsg);
    }

    private void displayErrorCodeOne(Context context, Uri uri, boolean retry, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "displayErrorCodeOne");
        }

        // A false return means no retry UI was started, so a toast is posted to the main-thread
        // handler instead.
        if (!SMSRetryActivity.initRetrySingle(uri, errorCode, retry, context)) {
            Message m = mToastHandler.obtainMessage();
            m.obj = context.getString(R.string.error_sending_message_pro);
            mToastHandler.sendMessage(m);
        }
    }

    private void displayErrorCodeMultiple(Context context, String list, int destsCommonId,
            Uri uri) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "displayErrorCodeMultiple");
        }

        SMSRetryActivity.initRetryMultiple(list, destsCommonId, context);
    }

    private void handleResend(Intent intent) {
        Bundle bundle = intent.getExtras();
        Retry smsRetry = new Retry(bundle);

        int retryType = smsRetry.getRetryType();
        Uri uri = smsRetry.getUri();

        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "handleResend, retryType=" +
                    retryType + ", uri=" + uri);
        }

        // Remove the previously created alarm so the retry is not triggered twice.
        RetryScheduler.removeSmsRetryAlarm(uri);

        // The cases match the retryType values set by the three Retry constructors; a bundle
        // without "retry_type" gives 0.
        switch (retryType) {
            case 0: // send first queued message
                MOSmsManager.sendFirstQueuedMessage(0);
                break;
            case 1: // single message
                MOSmsManager.retrySms(smsRetry.getUri(), smsRetry.getRetryCount(), smsRetry.getPendingId());
                break;
            case 2: // multiple messages
                MOSmsManager.retryMultipleSms(smsRetry.getUriList(), smsRetry.getDestsCommonId());
                break;
            default:
                Logger.error("SmsReceiverService", "Wrong retry type, type=" + retryType);
        }
    }

    private void handleBootCompleted() {
        MOSmsManager.treatPowerUp();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "Handling incoming message - START: "
                        + msg);
            }

            int serviceId = msg.arg1;
            int flags = msg.arg2;
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();

            try {
                if ("com.motorola.contracts.messaging.intent.SMS_SENT".equals(intent.getAction())) {
                    handleSmsSent(intent);
                } else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
                    handleSmsReceived(intent, flags);
                } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    handleBootCompleted();
                } else if ("android.intent.action.MESSAGE_RESEND_ACTION".equals(action)) {
                    handleResend(intent);
                } else if (TelephonyIntents.ACTION_SERVICE_STATE_CHANGED.equals(action)) {
                    handleServiceStateChanged(intent);
                } else if ("com.motorola.contracts.messaging.intent.SEND_SMS".equals(action)) {
                    // This action is used when some pending SMS jobs should be resumed.
                    if (LOCAL_LOG) {
                        Logger.verbose("SmsReceiverService",
                                "Send SMS message in background");
                    }
                    MOSmsManager.sendFirstQueuedMessage(0);
                }
            } catch (SQLiteException e) {
                // Only SQLiteException is caught; other exceptions propagate, but the finally
                // block still finishes this start.
                SqliteManager.checkSQLiteException(SmsReceiverService.this, e);
            } finally {
                // NOTE: We MUST not call stopSelf() directly, since we need to
                // make sure the wake lock acquired by SmsReceiver is released.
                SmsReceiver.finishStartingService(SmsReceiverService.this, serviceId);
            }
            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "Handling incoming message - END");
            }
        }
    }

    /**
     * Describes a retry request (send first queued, single or multiple messages)
     * and converts it to and from a Bundle.
     */
    public static class Retry {
        private Uri mUri;
        private int mRetryType;
        private int mPendingId;
        private int mDestsCommonId;
        private int mErrorCode;

        private int mRetryCount;

        /**
         * Stays an empty list for types 0 and 1.
         */
        private ArrayList<Uri> mUriList = new ArrayList<Uri>();

        public Retry() {
            this.mRetryType = 0;
            this.mUri = Uri.parse("content://sms/sendFirst");
        }

        public Retry(Uri uri, int pendingId, int count) {
            this.mRetryType = 1;
            this.mUri = uri;
            this.mPendingId = pendingId;
            this.mRetryCount = count;
        }

        public Retry(ArrayList<Uri> uriList, int commonId) {
            this.mRetryType = 2;
            this.mUri = Uri.parse("content://sms/" + commonId);
            this.mUriList = uriList;
            this.mDestsCommonId = commonId;
        }

        /**
         * Missing int extras read as -1, or 0 for retry_type; a missing "uri_list" leaves mUriList
         * null.
         */
        public Retry(Bundle bundle) {
            this.mRetryType = bundle.getInt("retry_type", 0);
            this.mUri = bundle.getParcelable("uri");
            switch (mRetryType) {
                case 1:
                    this.mPendingId = bundle.getInt("pending_id", -1);
                    this.mRetryCount = bundle.getInt("retry_count", -1);
                    this.mErrorCode = bundle.getInt("error_code", -1);
                    break;
                case 2:
                    this.mDestsCommonId = bundle.getInt("dest_common_id", -1);
                    this.mUriList = bundle.getParcelableArrayList("uri_list");
                    break;
            }
        }

        /**
         * Writes the keys Retry(Bundle) reads for each type, so a Retry survives a round trip
         * through intent extras.
         */
        public Bundle getBundle() {
              Bundle bundle = new Bundle();
              bundle.putInt("retry_type", mRetryType);
              bundle.putParcelable("uri", mUri);

              switch (mRetryType) {
                  case 1:
                      bundle.putInt("pending_id", mPendingId);
                      bundle.putInt("retry_count", mRetryCount);
                      break;
                  case 2:
                      bundle.putParcelableArrayList("uri_list", mUriList);
                      bundle.putInt("dest_common_id", mDestsCommonId);
                      break;
              }
              return bundle;
        }

        public int getRetryType() {
            return mRetryType;
        }

        public Uri getUri() {
            return mUri;
        }

        public int getPendingId() {
            return mPendingId;
        }

        public int getRetryCount() {
            return mRetryCount;
        }

        public ArrayList<Uri> getUriList() {
            return mUriList;
        }

        public int getDestsCommonId() {
            return mDestsCommonId;
        }
    }

    private Uri insertMessage(Context context, SmsMessage[] msgs,
            int errorCode, String iccIdFormat) {
        Uri messageUri = null;
        SmsMessage sms = msgs[0];

        // Class 0 messages are only shown by ClassZeroActivity and are not stored here, so null is
        // returned.
        if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_0) {
            displayClassZeroMessage(context, sms, iccIdFormat);
        } else if (sms.getMessageClass() == SmsMessage.MessageClass.CLASS_2) {
            // It's a SIM message
            MessagingNotification.clearNotification(context, 102);
            // Class 2 messages stay on the SIM; the previous SIM notification is cleared, a new
            // one posted, and null returned.
            MessagingNotification.notifyNewSimMessage(context);
        } else if (sms.isReplace()) {
            messageUri = replaceMessage(context, msgs, errorCode);
        } else {
            messageUri = storeMessage(context, msgs, errorCode);
        }

        return messageUri;
    }


    private Uri replaceMessage(Context context, SmsMessage[] msgs, int errorCode) {
        SmsMessage sms = msgs[0];
        ContentValues values = extractContentValues(msgs);
        values.put("error_code", errorCode);
        ContentResolver resolver = context.getContentResolver();

        String originatingAddress = sms.getOriginatingAddress();
        int protocolIdentifier = sms.getProtocolIdentifier();
        // The message to replace is found by the same originating address and protocol identifier;
        // only the first inbox match is updated.
        String selection = "address = ? AND protocol = ?";
        String[] selectionArgs = new String[] {
            originatingAddress, Integer.toString(protocolIdentifier)
        };

        Cursor cursor = SqliteManager.query(context, resolver, Telephony.Sms.Inbox.CONTENT_URI,
                REPLACE_PROJECTION, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long messageId = cursor.getLong(0);
                    Uri messageUri = ContentUris.withAppendedId(
                            Telephony.Sms.CONTENT_URI, messageId);
                    SqliteManager.update(context, resolver, messageUri, values, null, null);
                    // Clear the MessageItem cache so the UI picks up the update
                    MessageItem.clearCache(messageId, "sms");
                    // Checkin event
                    CheckinLogger checkinLogger =
                            new CheckinLogger(4, "SMS_RECEIVED");
                    checkinLogger.addField("action", "replaceMsg");
                    checkinLogger.log();

                    return messageUri;
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
        // With no matching inbox message, or a failed query, the message is stored as new.
        return storeMessage(context, msgs, errorCode);

    }

    private Uri storeMessage(Context context, SmsMessage[] msgs, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "storeMessage - START");
        }

        ContentResolver resolver = context.getContentResolver();

        // Store the message in the content provider.
        ContentValues values = extractContentValues(msgs);
        values.put("error_code", errorCode);
        Uri insertedSmsInboxUri = SqliteManager.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);

        // Checkin
        final String smsBody = msgs[0].getMessageBody();
        // The checkin is logged whether or not the insert succeeded; a null body counts as size 0.
        CheckinLogger checkinLogger =
                new CheckinLogger(4, "SMS_RECEIVED");
        checkinLogger.addField("isEmail", msgs[0].isEmail());
        checkinLogger.addField("msgSize", smsBody != null ? smsBody.length() : 0);
        checkinLogger.log();

        if (insertedSmsInboxUri == null) {
            Toast.makeText(context, R.string.error_sms_recipient, Toast.LENGTH_LONG).show();
        } else {
            // Called off of the UI thread so ok to block.
            long threadId = ConversationManager.getOrCreateThreadId(true,
                    values.getAsString("address"));
            // Old messages are trimmed only after a successful insert, in the thread the address
            // maps to.
            Recycler.getInstance().deleteOldMessagesByThread(
                    (Context) getApplicationContext(), threadId);
        }

        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "storeMessage - END, uri=" +
                    insertedSmsInboxUri);
        }

        return insertedSmsInboxUri;
    }

    private String extractBody(SmsMessage[] msgs) {
        // Build the message body from the parts of the message.
        // If the sms is email send by MO mode, extract the body.
        int pduCount = msgs.length;
        StringBuilder body = new StringBuilder();

        // Null parts are skipped; only the first part gets SMS-email parsing, later parts are
        // appended as they are.
        for (int i = 0; i < pduCount; i++) {
            SmsMessage sms = msgs[i];
            if (sms != null) {
                if (i == 0 && isSMSEmail(sms)) {
                    body.append(extractBodyForSMSEmail(sms));
                } else {
                    body.append(sms.getMessageBody());
                }
            }
        }
        return body.toString();
    }

    // Sanity check the sms to see if it is a duplicate.
    private boolean isDuplicate(Context context, SmsMessage[] msgs) {
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "isDuplicate");
        }
        // Check for a message we've already received.
        SmsMessage sms = msgs[0];
        // A null first part counts as a duplicate and is dropped.
        if (sms == null) {
            // Don't take risks, discard
            return true;
        }
        SmsMessage.MessageClass messageClass = sms.getMessageClass();
        if (messageClass == SmsMessage.MessageClass.CLASS_0
                || messageClass == SmsMessage.MessageClass.CLASS_2) {
            // Class 0 and class 2 messages are not checked
            return false;
        }

        // Same address as would be stored, e.g. the parsed email address for an SMS email, so the
        // query compares like with like.
        String displayAddress = getDisplayOriginatingAddress(sms);

        if (displayAddress == null) {
            // Don't take any risks, keep the message
            return false;
        }

        long date = sms.getTimestampMillis();
        String body = extractBody(msgs);

        if (LOCAL_LOG) {
            Logger.debug("SmsReceiverService", "Check if SMS is duplicate");
        }

        String address = displayAddress;
        // A match needs the same address, the same sender timestamp in milliseconds and the same
        // reassembled body.
        String selection = "address = ? AND date_sent = ? AND body = ?";
        String[] selectionArgs = new String[] {
            address, Long.toString(date), body
        };

        Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                Telephony.Sms.Inbox.CONTENT_URI, IS_DUPLICATE_PROJECTION, selection, selectionArgs,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Logger.info("SmsReceiverService", "SMS-STATUS - " +
                            "Sms already stored with msg_id=" + cursor.getLong(0));
                    return true;
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
        return false;
    }

    private ContentValues extractContentValues(SmsMessage[] msgs) {
        // Build the content values for the message
        SmsMessage sms = msgs[0];
        ContentValues values = new ContentValues();

        extractAddressAndSubject(sms, values);

        String body = extractBody(msgs);

        // Concatenate subject and body if subject exists
        String subject = values.getAsString("subject");
        if (subject != null && TextUtils.getTrimmedLength(subject) > 0) {
            // For example, subject "Meeting" and body " see you" give "[Meeting]  see you". A
            // blank or whitespace-only subject adds nothing.
            body = "[" + subject + "] " + body;
        }
        values.put("body", body);
        // date is the local receive time; date_sent is the sender timestamp that isDuplicate
        // compares.
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", sms.getTimestampMillis());
        values.put("protocol", sms.getProtocolIdentifier());
        // Unread and unseen so the message counts as new.
        values.put("read", 0);
        values.put("seen", 0);
        values.put("reply_path_present",
                sms.isReplyPathPresent() ? 1 : 0);
        values.put("service_center", sms.getServiceCenterAddress());
        values.put("callback_number",
                SmsMessageExtension.getCallbackNumberAddress(sms));
        values.put("priority", SmsMessageExtension.getPriority(sms));
        return values;
    }


    private void displayClassZeroMessage(Context context, SmsMessage sms, String format) {
        // Using NEW_TASK here is necessary because we're calling
        // startActivity from outside an activity.
        Intent smsDialogIntent = new Intent(context, ClassZeroActivity.class)
                .putExtra("pdu", sms.getPdu())
                .putExtra("format", format)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The raw PDU and format let the activity rebuild the message; with SINGLE_TOP an instance
        // already on top gets it through onNewIntent.
        context.startActivity(smsDialogIntent);
    }

    /**
     * Return whether or not the sms message is an sms based email. An
     * incoming sms message will be an sms email, if it comes from the sms email
     * gateway phone number or if it has the sms email protocol
     * identifier
     *
     * @return True if the sms is an email, False otherwise
     */
    private boolean isSMSEmail(SmsMessage sms) {
        boolean result = false;
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "isSMSEmail, " +
                    "emailProtocolId=" + (sms.getProtocolIdentifier() == 50) + ", " +
                    "originationAddress=" + sms.getOriginatingAddress() + ", " +
                    "SmsEmail enabled=" + MessageSettings.isSmsEmailEnabled() + ", " +
                    "emailGatewayNumber=" +  MessageSettings.getSmsEmailGatewayNumber());
        }

        String origAddr = sms.getOriginatingAddress();
        if (origAddr != null) {
            // One leading '+' is dropped before comparing, so "+1234" matches a gateway setting of
            // "1234"; case is ignored.
            if (origAddr.length() > 0 && origAddr.charAt(0) == '+') {
                origAddr = origAddr.substring(1);
            }

            boolean emailProtocolId = (sms.getProtocolIdentifier() == 50);
            boolean isOrigAddrGateway =
                             (MessageSettings.isSmsEmailEnabled() &&
                              MessageSettings.getSmsEmailGatewayNumber() != null &&
                              MessageSettings.getSmsEmailGatewayNumber()
                              .equalsIgnoreCase(origAddr));

            // Dynamic 4 digit Email gateway
            boolean adaptiveEmailGatewayBehaviour =
                 !emailProtocolId && !isOrigAddrGateway &&
                     (MessageSettings.getDynamic4DigitsEmailGatewayEnabled()) &&
                     couldBeEmailGateway(origAddr) && hasSmsEmailFormat(sms);

            // The short-gateway test applies only when neither the protocol identifier nor the
            // configured gateway matched, the setting is on, the address has at most 4 characters
            // and the body starts with an email address.
            result = emailProtocolId ||
                    isOrigAddrGateway ||
                    adaptiveEmailGatewayBehaviour;
            if (LOCAL_LOG) {
                Logger.verbose("SmsReceiverService", "isSMSEmail, result=" + result);
            }
        }

        return result;
    }

    /**
     * Checks length only; an empty address also passes.
     */
    private boolean couldBeEmailGateway(String origAddr) {
        // An email gateway address has at most 4 characters.
        return origAddr.length() <= 4;
    }

    private boolean hasSmsEmailFormat(SmsMessage sms) {
        boolean result = false;
        String body = sms.getMessageBody();

        // split on any whitespace characters, #, ( or /
        if (body != null) {
            String delims = "[\\s#(/]";
            String[] tokens = body.split(delims);
            if (tokens != null && tokens.length > 0 &&
                ContactUtils.isEmailAddress(tokens[0])) {
                result = true;
            }
        }
        if (LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "hasSmsEmailFormat, result=" + result);
        }
        return result;
    }

    private String getDisplayOriginatingAddress(SmsMessage sms) {
        ContentValues values = new ContentValues();
        // Runs the same SMS-email test as extractContentValues, so the result matches the stored
        // address.
        extractAddressAndSubject(sms, values);
        return values.getAsString("address");
    }

    /**
     * Returns Tokens accepted for subject
     */
    private String getSubjectToken() {
        // Accepted subject forms at the start of the text, after optional whitespace, are
        // "##subject#" and "(subject)", plus "/subject/" when that setting is on. The "##" form
        // ends at the first single '#'.
        String RE ="^\\s*##((.*?))#|^\\s*\\((.*?)\\)";

        if (MessageSettings.getSmsEmailSubjectWithSlashEnabled()) {
            RE += "|^\\s*\\/((.*?))\\/";
        }
        return RE;
    }

    /**
     * @param str
     *            - Body portion of sms email.
     * @return: value between ## ## for Subject portion in the str.
     *
     */
    private String extractSubjectFromBodyForSMSEmail(String str) {
        StringBuilder strBuf = new StringBuilder();
        Pattern pattern = Pattern.compile(getSubjectToken());
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            if (matcher != null && matcher.group(0) != null) {
                String matchedStr = matcher.group(0);

                strBuf.append(matchedStr.trim());

                // Every alternative of the subject pattern is anchored with ^ and no MULTILINE
                // flag, so start() is always 0 and this reads the first two characters of the
                // trimmed match.
                int start = matcher.start();
                int end = start + 2;
                String index = strBuf.substring(start, end);

                if (index.equals("##")) {
                    end = 2;
                } else {
                    end = 1;
                }

                // Strips the opening marker (two characters for "##", one for "(" or "/") and then
                // the closing character. For example "  ##Meeting#" trims to "##Meeting#" and
                // leaves "Meeting", and "(Hi)" leaves "Hi". Without a match an empty string is
                // returned.
                strBuf.delete(0, end);
                strBuf.delete(strBuf.toString().length() - 1, strBuf.toString().length());
            }
        }
        return strBuf.toString().trim();
    }

    private void extractAddressAndSubjectForSMSEmail(SmsMessage sms, ContentValues values) {
        if (sms == null || values == null)
            return;
        String body = sms.getMessageBody();
        String subject = "";
        String email = sms.getOriginatingAddress();
        String delims;

        if (body != null) {
            delims = "[\\s#(/]";
            // The limit of 2 keeps everything after the first delimiter in one piece; only the
            // first token becomes the address. With a null body the originating address is kept.
            String[] tokens = body.split(delims, 2);
            if (tokens != null) {
                email = tokens[0];
                subject = extractSubjectFromBodyForSMSEmail(body.substring(tokens[0].length(), body.length()));
            }
        }
        if (subject.length() > 0) {
            values.put("subject", subject);
        }

        email = ContactUtils.formatEmail(email);
        values.put("address", email);
    }

    private void extractAddressAndSubject(SmsMessage sms, ContentValues values) {
        if (isSMSEmail(sms)) {
            extractAddressAndSubjectForSMSEmail(sms, values);
        } else {
            values.put("address", sms.getOriginatingAddress());
        }
    }

    /**
     * @param sms
     * @return:  String portion of the body other than the
     * body portion removing the tokens as email gate way email, Subject.
     *
     * The body part of sms received from email gate way will be of form :
     * "user@example.com#Subject of an email # Hi this is a test msg"
     * It should contain only "Hi this is a test msg"
     */
    private String extractBodyForSMSEmail(SmsMessage sms) {
        String body = "";

        if(sms == null) {
            return body;
        }

        body = sms.getMessageBody();

        if (body != null) {
            String delims = "[\\s#(/]";
            String[] tokens = body.split(delims,2);
            if (tokens != null) {
                String email = tokens[0];
                body = body.substring(email.length(),body.length());
                // Remove the subject token
                Pattern tokenPattern = Pattern.compile(getSubjectToken());
                Matcher matcherSubject =  tokenPattern.matcher(body);
                int substart = (matcherSubject.find() ? matcherSubject.start() : -1);
                if (substart != -1) {
                    body = body.substring(matcherSubject.end(),body.length());
                }
            }
        }

        if(LOCAL_LOG) {
            Logger.verbose("SmsReceiverService", "SMS body parsed by App: " + body);
        }

        return body;
    }
}
