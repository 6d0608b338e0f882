package com.motorola.messaging.transaction;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessagingNotification;
import com.motorola.messaging.util.MmsException;

import java.util.List;

/**
* SMS related methods.
*/
public class MOSmsManager {
    /**
     * Verbose logging needs both this flag and Logger.MSG_DEVELOPMENT.
     */
    private static final boolean DEBUG = true;

    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private static Context mContext = null;

    private static ContentResolver mResolver = null;

    private static Boolean mIsOutgoingDataCleaned = false;

    public static final Uri MESSAGE_PENDING = Uri.parse("content://sms/message_pending");

    public static final Uri MESSAGE_QUEUED = Uri.parse("content://sms/queued");

    /**
     * Retry code reads these columns by index: 0 _id, 1 thread_id, 2 address, 3 body, 6 status, 7
     * locked, 8 type.
     */
    public static final String[] SMS_RETRY_PROJECTION = {
            "_id",
            "thread_id",
            "address",
            "body",
            "failure_cause",
            "date",
            "status",
            "locked",
            "type"
    };

    /**
     * Pending-table code reads these by index: 0 _id, 1 msg_id, 3 retry_count, 4 total_segments, 6
     * destinations_set_id.
     */
    protected static final String[] PENDING_MSG_PROJECTION = {
            "_id",
            "msg_id",
            "address",
            "retry_count",
            "total_segments",
            "total_destinations",
            "destinations_set_id",
            "error_code"
    };

    /**
     * Index comments give the column positions the send code reads by number. Reordering this
     * array changes what those reads return.
     */
    private static final String[] SEND_PROJECTION = {
            "_id", // 0
            "thread_id", // 1
            "address", // 2
            "body", // 3
            "priority", // 4
            "status", // 5
            "locked", // 6
    };

    private static final String[] DELETE_PROJECTION = {
            "_id"
    };

    /**
     * Initializes a new SMS manager.
     *
     * @param context The context.
     */
    public static void init(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "init");
        }
        // Every other method reads these static fields. init must run first, or the calls made
        // through them fail on null.
        mContext = context;
        mResolver = mContext.getContentResolver();
    }

    /**
     * Move a message to a folder.
     *
     * @param uri The message URI.
     * @param folder The folder the message is in.
     * @param resultCode The result code.
     * @param errorCode The error code.
     */
    public void moveMessageToFolder(final Uri uri, final int folder, final int resultCode,
            final int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "moveMessageToFolder, uri=" + uri
                            + ", folder=" + folderToString(folder)
                            + ", resultCode=" + resultCode
                            + ", errorCode=" + errorCode);
        }
        // The broadcast goes out before the folder move. Only result code -1 is reported as
        // success.
        sendSmsSendingStatusBroadcast(uri, resultCode == -1);
        Telephony.Sms.moveMessageToFolder(mContext, uri, folder, errorCode, resultCode);
        // The stack type is written after the move, recording whether the GSM or CDMA stack was
        // current when the result arrived.
        updateSmsStackType(uri);
    }

    /**
     * Update the SMS stack type for a message.
     *
     * @param uri The URI of the message.
     */
    public static void updateSmsStackType(Uri uri) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "updateSmsStackType, uri", uri);
        }
        ContentValues cv = new ContentValues(1);
        cv.put("stack_type",
                MessageSettings.isGSM()
                ? SmsManagerExtension.SMS_STACK_TYPE_GSM
                : SmsManagerExtension.SMS_STACK_TYPE_CDMA);
        SqliteManager.update(mContext, mResolver, uri, cv, null, null);
    }

    /**
     * Sends the first queued SMS message.
     *
     * @param delay Delay in milliseconds after which the message must be sent.
     */
    public static synchronized void sendFirstQueuedMessage(long delay) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "sendFirstQueuedMessage, delay=" + delay);
        }
        NetworkManager networkManager = TransactionManager.getInstance().getNetworkManager();

        // A null network manager counts as airplane mode being off. In airplane mode nothing is
        // sent or scheduled.
        if (networkManager != null && networkManager.isAirplaneModeEnabled()) {
            Logger.info("MOSmsManager",
                    "SMS-STATUS - Resend of queued SMSs not performed (airplane mode)");

        } else if (delay != 0) {
            /*
             * activate alarm otherwise
             */
            SmsReceiverService.Retry retry = new SmsReceiverService.Retry();
            RetryScheduler.setSmsRetryAlarm(
                    retry.getUri(), // URI
                    false,
                    retry,
                    System.currentTimeMillis() + delay // Time
                    );
        } else {
            Runnable resender = new Runnable() {
                public void run() {
                    Cursor c = SqliteManager.query(mContext, mResolver, MESSAGE_QUEUED,
                            SEND_PROJECTION, null, null, null);
                    if (c != null) {
                        try {
                            // This takes the row the cursor returns last. Which queued message
                            // that is depends on the sort order the queued URI applies.
                            if (c.moveToLast()) {
                                int msgId = c.getInt(0);
                                Logger.info("MOSmsManager",
                                        "SMS-STATUS - Resend queued SMS, msg_id=" + msgId);

                                String body = c.getString(3);
                                String[] recipients = new String[1];
                                recipients[0] = c.getString(2);

                                int threadId = c.getInt(1);
                                int priority = c.getInt(4);
                                // The status column is read as the delivery report flag. Any value
                                // other than -1 requests a report.
                                int statusReportRequested = c.getInt(5);
                                int locked = c.getInt(6);
                                SmsMessageSender sender = new SmsMessageSender(
                                        mContext, recipients, body, msgId, -1, 1, priority,
                                        locked, statusReportRequested != -1);

                                try {
                                    sender.sendMessage(threadId);
                                } catch (Exception e) {
                                    Logger.error("MOSmsManager",
                                            "Failed to send message: , msgId=" + msgId
                                                    + ", exception=" + e);
                                    Uri msgUri = ContentUris.withAppendedId(
                                            Telephony.Sms.CONTENT_URI, msgId);
                                    // Move the message to the failed folder
                                    Telephony.Sms.moveMessageToFolder(mContext, msgUri, 5, 1);
                                    MessagingNotification.notifySendFailed(mContext, true);
                                }
                            }
                        } finally {
                            SqliteManager.closeCursor(c);
                        }
                    }
                };
            };
            // The query and send run off the calling thread, so this method returns before the
            // message is sent.
            TaskManager.getInstance().runLowPriorityTask(resender, "send_first_queued_msg");
        }
    }

    /**
     * Updates the error code field in the message.
     *
     * @param uri The URI of the message.
     * @param resultCode The result code.
     * @param errorCode The error code.
     */
    public static void updateErrorToSmsTable(Uri uri, int resultCode, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "updateErrorToSmsTable, uri=" + uri
                            + ", resultCode=" + resultCodeToString(resultCode)
                            + ", errorCode=" + errorCode);
        }
        ContentValues values = new ContentValues(2);
        values.put("failure_cause", resultCode);
        values.put("error_code", errorCode);
        SqliteManager.update(mContext, mContext.getContentResolver(), uri, values,
                null, null);
    }

    /**
     * Add the error code to a pending message.
     *
     * @param values The content values for the pending message.
     * @param segNumber The segment number.
     * @param resultCode The result code.
     * @param errorCode The error code.
     */
    public static void addErrorCodeToPendingTable(ContentValues values, int segNumber,
            int resultCode, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "addErrorCodeToPendingTable, segNumber=" + segNumber
                            + ", resultCode=" + resultCode
                            + ", errorCode=" + errorCode);
        }
        // Only the first segment sets the error code,
        // unless the segment failed.
        if (segNumber == 1 || resultCode != -1) {
            values.put("error_code",
                    getPendingErrorFromErrorCode(resultCode, errorCode));
        }
    }

    /**
     * Get the pending error from the error code.
     *
     * @param resultCode The result code.
     * @param errorCode The error code.
     *
     * @return The pending error.
     */
    private static int getPendingErrorFromErrorCode(int resultCode, int errorCode) {
        int pErrorCode;
        // Success is stored as the marker 32768, permanent failures as the raw error code, and
        // every other failure as the bitwise inverse, so a non-negative code turns negative. For
        // example, errorCode 5 is stored as -6, and getErrorCodeFromPendingError turns -6 back
        // into 5.
        if (resultCode == -1) {
            pErrorCode = 32768;
        } else if (isPermanentError(resultCode)) {
            pErrorCode = errorCode;
        } else {
            // The sign is what marks a temporary error on the way back, so this holds only for
            // non-negative error codes. An errorCode of -1 becomes 0 and reads back as permanent,
            // and 33000 becomes -33001, which isNoError takes as no error.
            pErrorCode = ~errorCode;
        }
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "getPendingErrorFromErrorCode OUT, pErrorCode="
                            + pErrorCodeToString(pErrorCode));
        }
        return pErrorCode;
    }

    /**
     * Get the error code from the pending error.
     *
     * @param pErrorCode The pending error.
     *
     * @return The error code.
     */
    public static int getErrorCodeFromPendingError(int pErrorCode) {
        int errorCode;
        // This must be checked before the sign test, because the no-error marker -33001 is
        // negative and would otherwise decode as a temporary error.
        if (isNoError(pErrorCode)) {
            errorCode = 0;
        } else if (pErrorCode < 0) {
            // Temporary errors are stored bitwise inverted
            errorCode = ~pErrorCode;
        } else {
            errorCode = pErrorCode;
        }
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "getErrorCodeFromPendingError OUT, errorCode=" + errorCode);
        }
        return errorCode;
    }

    /**
     * Get the result code from the pending error.
     *
     * @param pErrorCode The pending error.
     *
     * @return The result code.
     */
    public static int getResultCodeFromPendingError(int pErrorCode) {
        int resultCode;
        if (isNoError(pErrorCode)) {
            resultCode = -1;
        } else if (pErrorCode < 0) {
            resultCode = SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE;
        } else {
            resultCode = 1;
        }
        return resultCode;
    }

    /**
     * Does the pending error message reports that there's no error.
     *
     * @param pErrorCode The pending error.
     *
     * @return TRUE if there's no error.
     */
    public static boolean isNoError(int pErrorCode) {
        // Both values count as no error. 32768 is what getPendingErrorFromErrorCode writes on
        // success, and pErrorCodeToString labels the two differently.
        return (pErrorCode == -33001) ||
                (pErrorCode == 32768);
    }

    /**
     * Does the error code reports that there's a temporary error.
     *
     * @param resultCode The error code.
     *
     * @return TRUE if thre's a temporary error.
     */
    public static boolean isTemporaryError(int resultCode) {
        return (resultCode ==
                SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE);
    }

    /**
     * Does the error code reports that there's a permanent error.
     *
     * @param resultCode The error code.
     *
     * @return TRUE if there's a permanent error.
     */
    public static boolean isPermanentError(int resultCode) {
        return (resultCode == 1);
    }

    /**
     * Sends a broadcast to notify the recepients that the sending status has changed.
     *
     * @param uri URI of the SMS.
     * @param success True if success, false otherwise.
     */
    public static void sendSmsSendingStatusBroadcast(Uri uri, boolean success) {
        // The last path segment must be a numeric message id. Otherwise Long.parseLong throws
        // NumberFormatException, and that includes a URI with no path.
        String messageId = uri.getLastPathSegment();
        Intent intent = new Intent("com.motorola.contracts.messaging.intent.SEND_STATUS");
        intent.putExtra("type", "SMS_SENT");
        intent.putExtra("status", success);
        intent.putExtra("id", Long.parseLong(messageId));
        mContext.sendBroadcast(intent);
    }


    /**
     * Inserts a message in the pending table.
     *
     * @param msgPendingUri Uri of the pending table.
     * @param msgId The message ID.
     * @param destsSetId The destination set.
     * @param resultCode The result code.
     * @param errorCode The error code.
     */
    public static void insertPendingTable(Uri msgPendingUri, int msgId, int destsSetId,
            int resultCode, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "insertPendingTable, uri=" + msgPendingUri
                            + ", msgId=" + msgId
                            + ", destsSetId=" + destsSetId
                            + ", resultCode=" + resultCode
                            + ", errorCode=" + errorCode);
        }
        // Do an insertion with exactly one message segment
        try {
            // The insert always records exactly one segment. Passing segment number 1 means the
            // error state is always written.
            ContentValues values = new ContentValues(5);
            values.put("msg_id", msgId);
            values.put("destinations_set_id", destsSetId);
            int segNumber = 1;
            values.put("total_segments", segNumber);
            addErrorCodeToPendingTable(values, segNumber, resultCode, errorCode);
            SqliteManager.insert(mContext, mContext.getContentResolver(),
                    msgPendingUri, values);
            dumpPendingTable("insert");
        } catch (Exception e) {
            Logger.debug("MOSmsManager", "Messaging_Pending table does not exist");
        }
    }

    /**
     * Updates a pending message.
     *
     * @param msgUri URI of the current message.
     * @param updateTotalSegments Indicates if the message contains multiple segments.
     * @param segNumber The segment number.
     * @param resultCode The result code.
     * @param errorCode The error code.
     */
    public static void updatePendingTable(Uri msgUri, boolean updateTotalSegments, int segNumber,
            int resultCode, int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "updatePendingTable, uri=" + msgUri
                            + ", updateTotalSegments=" + updateTotalSegments
                            + ", segNumber=" + segNumber
                            + ", resultCode=" + resultCode
                            + ", errorCode=" + errorCode);
        }
        // Do an update
        try {
            ContentValues values = new ContentValues(3);
            // Particular treatment of the first message segment when updating
            if (updateTotalSegments) {
                // The caller passes the number before this segment. Incrementing it first means
                // the stored total and the first-segment test below both see the new value, so 0
                // is stored as 1 and counts as the first segment.
                segNumber++;
                values.put("total_segments", segNumber);
            }
            // Normal treatment for the error code
            addErrorCodeToPendingTable(values, segNumber, resultCode, errorCode);

            // A later segment that succeeds adds nothing to the values, and the update is skipped
            // rather than sent with no columns.
            if (values.size() != 0) {
                SqliteManager.update(mContext, mContext.getContentResolver(),
                        msgUri, values, null, null);
            }
        } catch (Exception e) {
            Logger.debug("MOSmsManager", "Messaging_Pending table does not exist");
        }
    }

    /**
     * Retry a message.
     *
     * @param pendingTableId Pending table ID of the message, or -1 if none.
     * @param msgId The message ID.
     * @param retryCount The current retry count.
     */
    public static void startRetryAttemptForPendingTable(int pendingTableId,
            int msgId, int retryCount) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "startRetryAttemptForPendingTable, pendingTableId=" + pendingTableId
                            + ", msgId=" + msgId
                            + ", retryCount=" + retryCount);
        }
        try {
            Uri retryMsgUri;
            ContentValues values = new ContentValues(3);
            values.put("msg_id", msgId);

            // -1 means the message has no pending row yet, so the first retry inserts one with a
            // count of 1. Otherwise the existing row is bumped to retryCount + 1.
            if (pendingTableId == -1) {
                values.put("retry_count", 1);
                SqliteManager.insert(mContext, mResolver, MESSAGE_PENDING, values);
                dumpPendingTable("first retry");
            } else {
                retryMsgUri = ContentUris.withAppendedId(MESSAGE_PENDING, pendingTableId);
                values.put("retry_count", retryCount + 1);
                // Resetting the total to 0 marks the row as awaiting its segment count.
                // updateSegmentInPendingTable sets it to 1 only when it still reads 0 for a
                // one-segment message.
                values.put("total_segments", 0);
                SqliteManager.update(mContext, mResolver, retryMsgUri, values, null, null);
                dumpPendingTable("update retry");
            }
        } catch (Exception e) {
            Logger.debug("MOSmsManager", "Messaging_Pending table does not exist");
        }
    }

    /**
     * Retrieve the pending data for a message.
     *
     * @param messageUri URI of the message in the SMS table.
     * @param data Data for the pending status.
     */
    public static void retrievePendingData(final Uri messageUri, final PendingData data) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "retrievePendingData");
        }
        // These defaults are what the caller gets when the message row or its pending row is
        // missing: no pending row (-1) and a retry count of 1.
        data.pendingId = -1;
        data.retryCount = 1;
        Cursor c = SqliteManager.query(mContext, mResolver, messageUri,
                SMS_RETRY_PROJECTION, null, null, null);
        if (c != null) {
            try {
                Cursor rc = SqliteManager.query(mContext, mResolver,
                        MESSAGE_PENDING, PENDING_MSG_PROJECTION,
                        null, null, null);
                if (rc != null) {
                    try {
                        // The pending table is scanned in full and the first row whose msg_id
                        // matches wins. Any later duplicates for the same message are ignored.
                        if (c.moveToFirst()) {
                            int msgId = c.getInt(0);
                            if (rc.moveToFirst()) {
                                int carry_msgId, id;
                                while (!rc.isAfterLast()) {
                                    carry_msgId = rc.getInt(1);
                                    id = rc.getInt(0);
                                    if (carry_msgId == msgId) {
                                        data.retryCount = rc.getInt(3);
                                        data.pendingId =  id;
                                        break;
                                    }
                                    rc.moveToNext();
                                }
                            }
                        }
                    } finally {
                        SqliteManager.closeCursor(rc);
                    }
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "retrievePendingData OUT, pending id=" + data.pendingId
                            + ", retryCount=" + data.retryCount);
        }
    }

    /**
     * Retries a message send.
     *
     * @param messageUri URI of the message to send.
     * @param retryCount New retry count.
     * @param pendingId Pending table ID for retry update.
     */
    public static void retrySms(final Uri messageUri, final int retryCount, final int pendingId) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "retrySms, uri=" + messageUri);
        }
        Runnable resender = new Runnable() {
            public void run() {
                Cursor c = SqliteManager.query(mContext, mResolver, messageUri,
                        SMS_RETRY_PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            int msgId = c.getInt(0);
                            // Column 8 is type in SMS_RETRY_PROJECTION. Its indexes must stay in
                            // step with that array.
                            int smsType = c.getInt(8);

                            String body = c.getString(3);
                            String[] recipients = new String[1];
                            recipients[0] = c.getString(2);

                            int threadId = c.getInt(1);
                            int statusReportRequested = c.getInt(6);
                            int locked = c.getInt(7);

                            // Only failed (5) and queued (6) messages are retried
                            if (smsType != 5 &&
                                    smsType != 6) {
                                Logger.warn("MOSmsManager",
                                        "Ignore retry, invalid folder type=" + smsType);
                            } else {
                                // The pending row is created or bumped before the send, so the
                                // attempt is counted even if the send throws.
                                startRetryAttemptForPendingTable(pendingId, msgId, retryCount);
                                try {
                                    SmsMessageSender sender = new SmsMessageSender(mContext,
                                            recipients, body, msgId, -1, 1, 0,
                                            locked, statusReportRequested != -1);
                                    sender.sendMessage(threadId);
                                } catch (Exception e) {
                                    Logger.error("MOSmsManager",
                                            "Failed to send message, msgId=" + msgId
                                                    + ", exception=" + e);
                                }
                            }
                        }
                    } finally {
                        SqliteManager.closeCursor(c);
                    }
                }
            };
        };
        TaskManager.getInstance().runLowPriorityTask(resender, "retry_sms");
    }

    /**
     * Retry multiple messages.
     *
     * @param uriList The message URIs.
     * @param commonDestId Destination ID common to all URIs.
     */
    public static void retryMultipleSms(final List<Uri> uriList, final int commonDestId) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "retryMultipleSms, commonDestId="
                    + commonDestId);
        }
        Runnable resender = new Runnable() {
            public void run() {
                // One PendingData is reused for every URI. That works because retrievePendingData
                // resets both fields on each call.
                PendingData data = new PendingData();
                for (Uri messageUri : uriList) {
                    if (LOCAL_LOG) {
                        Logger.verbose("MOSmsManager", "retryMultipleSms, uri="
                                + messageUri);
                    }
                    Cursor cursor = SqliteManager.query(mContext,
                            mContext.getContentResolver(), messageUri,
                            SMS_RETRY_PROJECTION, null, null, null);
                    int msgId = -1;
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                msgId = cursor.getInt(0);
                                int smsType = cursor.getInt(8);

                                String body = cursor.getString(3);
                                String recipients = cursor.getString(2);

                                int threadId = cursor.getInt(1);
                                int statusReportRequested = cursor.getInt(6);
                                int locked = cursor.getInt(7);

                                // Only failed (5) and queued (6) messages are retried
                                if (smsType != 5 &&
                                        smsType != 6) {
                                    Logger.warn("MOSmsManager",
                                            "Ignore retry, invalid folder type=" + smsType);
                                } else {
                                    retrievePendingData(messageUri, data);
                                    startRetryAttemptForPendingTable(
                                            data.pendingId, msgId, data.retryCount);

                                    // Every message in the batch shares commonDestId and the batch
                                    // size. The single-message senders pass -1 and 1 in the same
                                    // places.
                                    SmsMessageSender sender = new SmsMessageSender(mContext,
                                            new String[] {recipients}, body, msgId,
                                            commonDestId, uriList.size(), 0, locked,
                                            statusReportRequested != -1);
                                    sender.sendMessage(threadId);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("MOSmsManager",
                                    "Failed to send message, msgId=" + msgId
                                            + ", exception=" + e);
                        } finally {
                            SqliteManager.closeCursor(cursor);
                        }
                    }
                }
            };
        };
        TaskManager.getInstance().runLowPriorityTask(resender, "retry_multiple_sms");
    }

    /**
     * Cancel the retry of a message.
     *
     * @param messageUri Message URI.
     * @param pendingId  Pending table ID associated to the message.
     * @param errorCode The error code.
     */
    public static void cancelRetry(final Uri messageUri, final int pendingId,
            final int errorCode) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "cancelRetry");
        }
        // Result code 1 is the one isPermanentError accepts, so the message is recorded as
        // permanently failed before its pending row is removed.
        updateErrorToSmsTable(messageUri, 1, errorCode);
        deletePending(pendingId);
    }

    /**
     * Update a segment in the pending table.
     *
     * @param msgId Message ID.
     * @param destsSetId The destination set.
     * @param oneSeg Is the message contained in a single segment.
     *
     * @return The ID of the pending table.
     */
    public static int updateSegmentInPendingTable(int msgId, int destsSetId, boolean oneSeg) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "updateSegmentInPendingTable IN, msgIdStored=" + msgId
                            + ", destsSetId=" + destsSetId);
        }
        int pendingTableId = -1;
        /*
         * First get the segment count
         */
        Cursor c = SqliteManager.query(mContext, mResolver, MESSAGE_PENDING,
                PENDING_MSG_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int id, msgIdStored, seg, destsSetIdStored;
                    while (!c.isAfterLast()) {
                        id = c.getInt(0);
                        msgIdStored = c.getInt(1);
                        destsSetIdStored = c.getInt(6);
                        seg = c.getInt(4);
                        if (msgIdStored == msgId) {
                            // Entry found
                            ContentValues values = new ContentValues(2);
                            // The total is set to 1 only for a one-segment message whose row still
                            // holds 0. A non-zero total or a multi-segment message keeps its
                            // value.
                            if (seg == 0 && oneSeg) {
                                // Segment number has not yet been updated
                                // and is equal to 1
                                if (LOCAL_LOG) {
                                    Logger.verbose("MOSmsManager",
                                            "updateSegmentInPendingTable, segment number="
                                                    + (seg + 1));
                                }
                                values.put("total_segments",
                                        seg + 1);
                            }
                            // The destination set is written to the first matching row every time.
                            // -1 is returned when no row matches.
                            values.put("destinations_set_id", destsSetId);
                            SqliteManager.update(mContext, mResolver,
                                    ContentUris.withAppendedId(MESSAGE_PENDING, id), values,
                                    null, null);
                            pendingTableId = id;
                            dumpPendingTable("update segment, values=" + values);
                            break;
                        }
                        c.moveToNext();
                    }
                }
            } finally {
                // Close cursor
                SqliteManager.closeCursor(c);
            }
        }
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "updateSegmentInPendingTable OUT, pending table id=" + pendingTableId);
        }
        return pendingTableId;
    }

    /**
     * Update the pending ID of a message.
     *
     * @param old  The old pending ID.
     * @param newId The new pending ID.
     */
    public static void updateMsgPendingId(int old, int newId) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "updateMsgPendingId, old=" + old + ", newId=" + newId);
        }
        boolean found = false;
        // The initial value is never used: the update below runs only when a matching row sets
        // found.
        int id =1;
        Cursor rc = SqliteManager.query(mContext, mResolver,
                MESSAGE_PENDING, PENDING_MSG_PROJECTION,
                null, null, null);
        if (rc != null) {
            try {
                if (rc.moveToFirst()) {
                    int carry_msgId;
                    while (!rc.isAfterLast()) {
                        id = rc.getInt(0);
                        carry_msgId = rc.getInt(1);
                        if (carry_msgId == old) {
                            found = true;
                            break;
                        }
                        rc.moveToNext();
                    }
                    if (found) {
                        Uri msgUri = ContentUris.withAppendedId(MESSAGE_PENDING, id);
                        ContentValues values = new ContentValues(3);
                        values.put("msg_id", newId);
                        // Moving the row to the new message id also clears its destination set and
                        // segment count to 0.
                        values.put("destinations_set_id", 0);
                        values.put("total_segments", 0);
                        SqliteManager.update(mContext, mResolver,
                                msgUri, values, null, null);
                    }
                }
            } finally {
                SqliteManager.closeCursor(rc);
            }
        }
        dumpPendingTable("update msg id");
    }

    /**
     * Finish the sending of a message.
     *
     * @param msgId The message ID.
     */
    public static void finishSmsSent(int msgId) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "finishSmsSent, msgId=" + msgId);
        }
        // The pending row is dropped before the next queued message is started, so each finished
        // send pulls the next one right away.
        deletePendingUsingMsgId(msgId);
        sendFirstQueuedMessage(0);
    }

    /**
     * Delete all pending messages.
     */
    private static void deleteAllPending() {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "deleteAllPending");
        }
        // A failure here is swallowed, and cleanOutgoingData still marks the cleanup as done.
        try {
            SqliteManager.delete(mContext, mResolver,
                    MESSAGE_PENDING, null, null);
            dumpPendingTable("delete all");
        } catch (Exception e) {
            Logger.debug("MOSmsManager", "Messaging_Pending table does not exist");
        }
    }

    /**
     * Delete a pending message.
     *
     * @param pendingId Pending message ID.
     */
    public static void deletePending(int pendingId) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "deletePending, pending id=" + pendingId);
        }
        // -1 is the "no pending row" value used throughout and is ignored here.
        if (pendingId != -1) {
            Uri retryMsgUri = ContentUris.withAppendedId(MESSAGE_PENDING, pendingId);
            SqliteManager.delete(mContext, mResolver,
                    retryMsgUri, null, null);
            dumpPendingTable("delete");
        }
    }

    /**
     * Delete a pending message.
     *
     * @param msgId The message ID.
     */
    public static void deletePendingUsingMsgId(int msgId) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "deletePendingUsingMsgId, msgId=" + msgId);
        }
        // Every pending row for the message is deleted, not just the first match.
        String where = "msg_id=" + msgId;
        SqliteManager.delete(mContext, mResolver,
                MESSAGE_PENDING, where, null);
        dumpPendingTable("delete id");
    }

    /**
     * Delete a pending message.
     *
     * @param where The SQL clause corresponding to the message.
     */
    public static void deletePendingUsingWhere(String where) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", "deletePendingUsingWhere, where=" + where);
        }
        SqliteManager.delete(mContext, mResolver,
                MESSAGE_PENDING, where, null);
        dumpPendingTable("delete");
    }

    /**
     * Delete a pending message.
     *
     * @param uriFromSmsTable The URI of the message in the SMS table.
     */
    public static void deletePendingUsingSmsUri(Uri uriFromSmsTable) {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager",
                    "deletePendingUsingSmsUri, uriFromSmsTable=" + uriFromSmsTable);
        }
        int pendingTableId = -1;
        Cursor c = SqliteManager.query(mContext, mResolver,
                uriFromSmsTable, DELETE_PROJECTION,
                null, null, null);
        if (c != null) {
            try {
                Cursor rc = SqliteManager.query(mContext, mResolver,
                        MESSAGE_PENDING, PENDING_MSG_PROJECTION,
                        null, null, null);
                if (rc != null) {
                    try {
                        if (c.moveToFirst()) {
                            int msgId = c.getInt(0);
                            if (rc.moveToFirst()) {
                                int carry_msgId, id;
                                while (!rc.isAfterLast()) {
                                    carry_msgId = rc.getInt(1);
                                    id = rc.getInt(0);
                                    if (carry_msgId == msgId) {
                                        pendingTableId =  id;
                                        break;
                                    }
                                    rc.moveToNext();
                                }
                            }
                        }
                    } finally {
                        SqliteManager.closeCursor(rc);
                    }
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        // When the SMS row or its pending row is missing, this passes -1, which deletePending
        // ignores.
        deletePending(pendingTableId);
    }

    /**
     * Remove obsolete pending messages.
     */
    public static void removeObsoletePending() {
        if (LOCAL_LOG) {
            Logger.verbose("MOSmsManager", true, true, "removeObsoletePending");
        }
        try {
            SqliteManager.delete(mContext, mResolver, MESSAGE_PENDING,
                    "not msg_id in (select msg_id from sms)",
                    null);
            dumpPendingTable("remove obsolete");
        } catch (Exception ex) {
            Logger.error("MOSmsManager", "removeObsoletePending", ex);
        }
    }

    /**
     * Convert a result code to string.
     *
     * @param resultCode The result code.
     *
     * @return The converted result code.
     */
    public static String resultCodeToString(int resultCode) {
        String result = "UNKNOWN";
        if (resultCode == 2) {
            result = "RADIO_OFF";
        } else if (resultCode == 4) {
            result = "NO_SERVICE";
        } else if (resultCode == -1) {
            result = "RESULT_OK";
        } else if (resultCode
                == SmsManagerExtension.RESULT_ERROR_FDN_CHECK_FAILURE) {
            result = "FDN_FAILURE";
        } else if (resultCode
                == SmsManagerExtension.RESULT_ERROR_TEMPORARY_FAILURE) {
            result = "TEMPORARY_ERROR";
        } else if (resultCode == 1) {
            result = "GENERIC_ERROR";
        }
        // Codes without a name are shown as UNKNOWN, and the number is always kept in the text.
        return resultCode + "(" + result + ")";
    }

    /**
     * Convert a pending error code to string.
     *
     * @param pErrorCode The pending error.
     *
     * @return The converted pending error.
     */
    public static String pErrorCodeToString(int pErrorCode) {
        String result;
        switch (pErrorCode) {
            case -33001:
                result = "SMS_NO_ERROR";
                break;
            case 32768:
                result = "SMS_SUCCESS";
                break;
            default:
                // Outside the two no-error markers, the sign alone decides the label, matching the
                // decoding in getResultCodeFromPendingError.
                if (pErrorCode < 0) {
                    result = "TEMPORARY_ERROR";
                } else {
                    result = "PERMANENT_ERROR";
                }
                break;
        }
        return pErrorCode + "(" + result + ")";
    }

    /**
     * Convert a folder code to string.
     *
     * @param folder The folder code.
     *
     * @return The converted folder code.
     */
    public static String folderToString(int folder) {
        String result = "UNKNOWN";
        switch (folder) {
            case 1:
                result = "INBOX";
                break;
            case 2:
                result = "SENT";
                break;
            case 3:
                result = "DRAFT";
                break;
            case 4:
                result = "OUTBOX";
                break;
            case 5:
                result = "FAILED";
                break;
            case 6:
                result = "QUEUED";
                break;
            default:
                break;
        }
        return folder + "(" + result + ")";
    }

    /**
     * Resends a short message.
     *
     * @param threadId The thread ID.
     * @param msgId The message ID.
     */
    public static void resendShortMessage(long threadId, long msgId) {
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
        Cursor c = SqliteManager.query(mContext, mResolver, uri, new String[] {
                "address",
                "body",
                "priority",
                "status",
                "locked"
        }, null, null, null);
        if (c != null) {
            try {
                // The resend goes ahead only when the message id resolves to exactly one row. Zero
                // rows does nothing.
                if ((c.getCount() == 1) && c.moveToFirst()) {
                    SmsMessageSender sender = new SmsMessageSender(mContext,
                            new String[] {
                                c.getString(0)
                            }, c.getString(1), msgId, -1, 1,
                            c.getInt(2), c.getInt(4), c.getInt(3) != -1);
                    sender.sendMessage(threadId);
                }
            } catch (MmsException e) {
                Logger.warn("MOSmsManager",
                        "Message could not be sent: " + e.getMessage());
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
    }

    /**
     * Do the treatment on power up.
     */
    public static void treatPowerUp() {
        // Runs in the background. sendFirstQueuedMessage is synchronized
        // because it may also be started when sending a message.
        try {
            Runnable retrier = new Runnable() {
                public void run() {
                    // That is 45 seconds. Queued messages are resent through an alarm rather than
                    // straight away at power up.
                    long delay = 45000;
                    if (LOCAL_LOG) {
                        Logger.verbose("MOSmsManager", "MSG-THREAD START - treatPowerUp");
                    }
                    // Stale pending rows and outbox marks are cleared before the queued resend is
                    // scheduled.
                    MOSmsManager.cleanOutgoingData();
                    MOSmsManager.sendFirstQueuedMessage(delay);
                    MessagingNotification.updateNewMessageIndicator(mContext);
                    if (LOCAL_LOG) {
                        Logger.verbose("MOSmsManager", "MSG-THREAD END - treatPowerUp");
                    }
                };
            };
            // The whole power-up sequence runs as a background task, and this method returns
            // before it finishes.
            TaskManager.getInstance().runBackgroundTask(retrier, "boot_completed");
        } finally {
            /* intentionaly empty */
        }
    }

    /**
     * Clean the outoging data.
     */
    private static void cleanOutgoingData() {
        if (LOCAL_LOG) {
            Logger.debug("MOSmsManager", "cleanOutgoingData");
        }
        // The flag makes the cleanup run once per process. Whichever caller gets here first, power
        // up or addMessageToOutbox, does the work.
        synchronized (mIsOutgoingDataCleaned) {
            if (!mIsOutgoingDataCleaned) {
                // Pending rows are cleared before outbox rows are marked, and the flag is set even
                // when the work is skipped.
                deleteAllPending();
                setInvalidOutboxMessages();
            }
            mIsOutgoingDataCleaned = true;
        }
    }

    /**
     * Marks outbox messages that have a stack type set as invalid.
     */
    private static void setInvalidOutboxMessages() {
        ContentValues values = new ContentValues(1);
        values.put("stack_type",
                -1);
        // Only outbox rows (type 4) that do not already have stack type -1 are changed, so the
        // returned count covers newly marked rows only.
        int numFailures = SqliteManager.update(
                mContext,
                mResolver,
                Telephony.Sms.Outbox.CONTENT_URI, values,
                "type = 4 and stack_type != -1",
                null);
        // A positive count means outbox messages were left from before this process started.
        if (numFailures > 0) {
            Logger.warn("MOSmsManager",
                    "invalid SMS found in the outbox, number=" + numFailures);
        }
    }

    /**
     * Adds a message to the outbox.
     *
     * @param address The message address.
     * @param body The message body.
     * @param priority The message priority.
     * @param subject The message subject.
     * @param date The message date.
     * @param deliveryReport The message delivery status.
     * @param threadId The message thread ID.
     *
     * @return The URI of the message.
     */
    public static Uri addMessageToOutbox(String address, String body, int priority,
            String subject, Long date, boolean deliveryReport, long threadId) {
        if (LOCAL_LOG) {
            Logger.debug("MOSmsManager", "addMessageToOutbox");
        }
        // in case the outgoing data were not cleaned yet
        cleanOutgoingData();

        return Telephony.Sms.Outbox.addMessage(mContext, mResolver, address, body, priority, subject,
                date, deliveryReport, threadId);
    }

    /**
     * Hook for dumping the message pending table; does nothing.
     *
     * @param reason The reason for reporting.
     */
    private static void dumpPendingTable(String reason) {}
}
