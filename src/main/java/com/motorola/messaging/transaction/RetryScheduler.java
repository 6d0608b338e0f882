/*
 * Schedules and records retries for failed MMS transactions and for SMS resends. When an observed
 * transaction fails, onResult reads the message's pending-messages row and the message's thread
 * and status columns through getRetryData, and increments the attempt count. It then classifies
 * the failure with getRetryType and either sets an alarm that restarts TransactionService, waits
 * for an outside event, or ends the retries, writing the outcome back to the pending row. SMS
 * retries are alarms aimed at SmsReceiverService, and a static list of URIs lets repeat requests
 * be skipped. init must run first, because every method reads the context and managers it stores
 * in static fields.
 */
package com.motorola.messaging.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import com.motorola.messaging.activity.MMSRetryActivity;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessagingNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as an Observer of transactions; because all state is static, every instance,
 * including the one getInstance creates lazily, shares the same context and managers.
 */
public class RetryScheduler implements Observer {
    private static TransactionManager mManager;
    private static Context mContext;
    private static ContentResolver mContentResolver;
    private static NetworkManager mNetworkManager;
    private static DownloadManager mDownloadManager;
    private static RetryScheduler sInstance;
    private static final boolean DEBUG = true;
    /**
     * DEBUG is fixed to true, so verbose logging depends only on the logger's development flag.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * URIs that setSmsRetryAlarm has scheduled. Because it is a list, a URI added again under
     * allowSetMultiple appears twice, and each remove call drops one occurrence.
     */
    private static List<Uri> mSmsIsRetrySet = new ArrayList<Uri>();

    /**
     * Must be called before any scheduling method or onResult, since those dereference the static
     * fields filled here; both managers come from the TransactionManager singleton.
     */
    public static void init(final Context context) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "init");
        }

        mContext = context;
        mContentResolver = context.getContentResolver();
        mManager = TransactionManager.getInstance();
        mNetworkManager = mManager.getNetworkManager();
        mDownloadManager = TransactionManager.getInstance().getDownloadManager();
    }

    public static RetryScheduler getInstance() {
        if (sInstance == null) {
            sInstance = new RetryScheduler();
        }

        return sInstance;
    }

    /**
     * Sets alarm to send a retry for a given uri at a given time
     * @param uri Uri of message to be resent
     * @param retryAt Retry time
     */
    public void setMmsRetryAlarm(Uri uri, long retryAt) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "setMmsRetryAlarm, uri=" + uri);
        }

        // With no MMS network nothing is scheduled. Callers such as automaticRetry still store the
        // due time, so restartNextRetryAlarm can set the alarm later.
        if (!mNetworkManager.isMmsNetworkAvailable()) {
            if (LOCAL_LOG) {
                Logger.debug("RetryScheduler", "MMS-STATUS - Retry Alarm was not set because " +
                        "network is not available");
            }
            return;
        }

        // A dropped MMS APN is only logged; the alarm is still set as long as the MMS network is
        // available.
        if (!mNetworkManager.isMmsApnConnected() && LOCAL_LOG) {
            Logger.debug("RetryScheduler", "MMS-STATUS - MMS APN has dropped, but retry will be " +
                    "started because MMS network is available");
        }

        // The message URI is the intent data, and data takes part in PendingIntent matching, so
        // each message gets its own PendingIntent even though every call uses request code 0.
        Intent retryIntent = new Intent("android.intent.action.ACTION_ONALARM", uri, mContext,
                TransactionService.class);
        PendingIntent retryPendingIntent = PendingIntent.getService(mContext, 0, retryIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC takes wall-clock milliseconds and does not wake a sleeping device, so the retry runs
        // once the device is awake at or after retryAt.
        mgr.set(AlarmManager.RTC, retryAt, retryPendingIntent);

        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "MMS-STATUS - Alarm for uri=" + uri + " was scheduled to: " +
                    DateFormat.format("kk:mm:ss.", retryAt) + retryAt % 1000);
        }
    }

    /**
     * Unsynchronized; it is called only from the synchronized setSmsRetryAlarm, whose class lock
     * guards the list.
     */
    private static boolean isSmsRetryAlarmSet(Uri uri) {
        return mSmsIsRetrySet.contains(uri);
    }

    private static void addSmsRetryAlarm(Uri uri) {
        mSmsIsRetrySet.add(uri);
    }

    /**
     * Takes the same class lock as the set and cancel methods, so list updates from different
     * threads do not interleave.
     */
    public static synchronized void removeSmsRetryAlarm(Uri uri) {
        mSmsIsRetrySet.remove(uri);
    }

    /**
     * Sets alarm to send a retry for a given uri at a given time
     * @param uri Uri of message to be resent
     * @param allowSetMultiple Set the alarm even if one is already set for this uri
     * @param retry Retry information passed to the service
     * @param retryAt Retry time
     */
    public static synchronized void setSmsRetryAlarm(Uri uri, boolean allowSetMultiple, SmsReceiverService.Retry retry, long retryAt) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", true, true, "setSmsRetryAlarm, uri=" + uri + ", restart=" + allowSetMultiple + ", type=" + retry.getRetryType());
        }

        // When allowSetMultiple is false and the URI is already tracked, the request is dropped
        // and the existing alarm stays as it was.
        if (!allowSetMultiple && isSmsRetryAlarmSet(uri)) {
            Logger.warn("RetryScheduler", "alarm already set, ignore request to set "
                    + "alarm again");
            return;
        }

        addSmsRetryAlarm(uri);

        // Action, data and component identify this PendingIntent, while extras do not. A second
        // call for the same URI can therefore match the earlier PendingIntent, and
        // AlarmManager.set then replaces that alarm instead of adding one.
        Intent retryIntent = new Intent("android.intent.action.MESSAGE_RESEND_ACTION", uri, mContext,
                SmsReceiverService.class);

        // The retry's bundle travels to SmsReceiverService as extras so the resend knows how it
        // was triggered.
        retryIntent.putExtras(retry.getBundle());

        PendingIntent retryPendingIntent = PendingIntent.getService(mContext, 0, retryIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, retryAt, retryPendingIntent);

        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "SMS-STATUS - Retry for SMS was scheduled to: " +
                    DateFormat.format("kk:mm:ss.", retryAt) + retryAt % 1000);
        }
    }

    /**
     * Cancels the retry alarm for a given uri
     * @param uri Uri of message whose retry is cancelled
     * @param retry Retry information the alarm was set with
     */
    public static synchronized void cancelSmsRetryAlarm(Uri uri, SmsReceiverService.Retry retry) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "cancelSmsRetryAlarm, uri=" + uri + ", type=" + retry.getRetryType());
        }

        // Rebuilt with the same action, data and component as in setSmsRetryAlarm so that the
        // PendingIntent matches the scheduled one and AlarmManager.cancel can remove it.
        Intent retryIntent = new Intent("android.intent.action.MESSAGE_RESEND_ACTION", uri, mContext,
                SmsReceiverService.class);

        retryIntent.putExtras(retry.getBundle());

        PendingIntent retryPendingIntent = PendingIntent.getService(mContext, 0, retryIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(retryPendingIntent);

        // The URI leaves the tracking list whether or not an alarm was still pending, so a later
        // setSmsRetryAlarm is no longer blocked.
        removeSmsRetryAlarm(uri);

        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "SMS-STATUS - Cancel retry for SMS, uri=" + uri);
        }
    }

    /**
     * Indicate whether message will be retried
     *
     * @param data Retry data
     * @param error Kind of error
     * @return Retry type
     */
    public RetryType getRetryType(RetryData data, Transaction.Failure error, boolean hasMMSApn, boolean hasValidApn) {
        if (LOCAL_LOG) {
            Logger.verbose("RetryScheduler", "getRetryType, retry attempt=" + data.retryIndex
                    + ", retry limit=" + data.retryLimit);
        }

        // NONE survives only when the failure is not one of the cases below; onResult then writes
        // nothing back to the pending row.
        RetryType retryType = RetryType.NONE;

        // Without an MMS APN and without a valid APN there is no retry, whatever the attempt
        // count.
        if (!hasMMSApn && !hasValidApn) {
            retryType =  RetryType.NO_RETRY;
        } else if (data.retryIndex >= data.retryLimit) {
            retryType = RetryType.NO_RETRY;
        } else {
            switch (error) {
            case AIRPLANE_MODE:
            case NETWORK_AVAILABILITY:
                // No alarm is set; the message waits for a network or airplane-mode change to
                // restart it.
                retryType = RetryType.EVENT_DRIVEN_RETRY;
                break;

            case DATA_DISABLED:
            case NETWORK:
            case APN_CONNECTION_TIMEOUT:
            case APN_CONNECTION:
            case MMS_EXPIRED:
                // These failures end the retries at once, even when attempts remain.
                retryType = RetryType.NO_RETRY;
                break;

            case TEMPORARY:
            case TRANSACTION_TIMEOUT:
            case INTERNAL:
                // These failures get a timed retry after the scheme's waiting interval.
                retryType = RetryType.AUTOMATIC_RETRY;
                break;
            case NO_RESPONSE_TIMEOUT:
                // A server timeout is retried unless the setting turns retries off after server
                // timeouts.
                retryType = MessageSettings.getMmsDisableRetryAfterServerTimeout() ?
                                  RetryType.NO_RETRY
                                : RetryType.AUTOMATIC_RETRY;
                break;
            }
        }
        return retryType;
    }

    @Override
    public void onResult(Observable observable) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "onResult - thread: " + Thread.currentThread().getName()
                    + " - " + Thread.currentThread().getId());
        }

        // Only these four transaction kinds are handled; any other kind skips the whole block,
        // including the detach.
        Transaction transaction = (Transaction)observable;
        if (transaction instanceof NotificationTransaction
                || transaction instanceof RetrieveTransaction
                || transaction instanceof ReadRecTransaction
                || transaction instanceof SendTransaction) {
            try {
                TransactionState state = transaction.getState();
                Transaction.Failure failedReason = transaction.getFailedReason();
                if (LOCAL_LOG) {
                    Logger.debug("RetryScheduler", "onResult, state="
                            + state.getState() + ", failedReason=" + failedReason
                            + ", validApn=" + transaction.hasValidApn());
                }

                // Non-failed results return here, yet the finally block still detaches, so each
                // transaction reports to this observer at most once.
                if (state.getState() != Transaction.State.FAILED) {
                    return;
                }

                Uri uri = state.getContentUri();
                if (uri == null) {
                    Logger.warn("RetryScheduler", "null uri");
                    return;
                }

                // getRetryData returns null only when one of its two queries yields no cursor.
                RetryData retryData = getRetryData(uri);
                if (retryData == null) {
                    Logger.warn("RetryScheduler", "MMS-STATUS - Can not retry, retry data is null");
                    return;
                }

                // The increment exists only in memory until a handler calls updatePendingMessages.
                // errorType 1 is the value stored unless noRetry overrides it.
                retryData.retryIndex++;
                retryData.errorType = 1;

                RetryType retryType = getRetryType(retryData, failedReason,
                        NetworkManager.hasMmsApn(), transaction.hasValidApn());

                // Sized for the four columns that can be written: due_time, last_try, err_type and
                // retry_index.
                ContentValues values = new ContentValues(4);

                switch (retryType) {
                case AUTOMATIC_RETRY:
                    automaticRetry(uri, values, retryData);
                    break;

                case EVENT_DRIVEN_RETRY:
                    eventDrivenRetry(uri, values, retryData);
                    break;

                case NO_RETRY:
                    if (MessageSettings.getMMSNotifyServerError()) {
                        // Runs before noRetry, so the activity gets the retrieve and response
                        // statuses read by getRetryData.
                        showFailure(uri, retryData);
                    }
                    noRetry(uri, values, retryData);
                    break;

                case NONE:
                    break;

                default:
                    break;
                }
            } finally {
                // Detaching in finally keeps this observer from staying attached when a handler
                // throws.
                transaction.detach(this);
            }
        }
    }

    private void showFailure(Uri uri, RetryData data) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "showFailure, uri=" + uri);
        }

        // The stored context need not be an Activity, so FLAG_ACTIVITY_NEW_TASK is required;
        // MULTIPLE_TASK lets each failure open its own task.
        Intent intent = new Intent(mContext, MMSRetryActivity.class)
            .setData(uri)
            .putExtra("is_download", data.isDownload)
            .putExtra("retrieve_status", data.retrieveStatus)
            .putExtra("response_status", data.responseStatus)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        mContext.startActivity(intent);
    }

    public RetryData getRetryData(Uri uri) {
        // Throws if the last path segment of the URI is not a number.
        long id = ContentUris.parseId(uri);

        // Pending messages are filtered by query parameters for the protocol and the message id
        // instead of by a selection string.
        Uri.Builder uriBuilder = Telephony.MmsSms.PendingMessages.CONTENT_URI.buildUpon();
        uriBuilder.appendQueryParameter("protocol", "mms");
        uriBuilder.appendQueryParameter("message", String.valueOf(id));

        Cursor pendingCursor = SqliteManager.query(mContext, mContentResolver,
                uriBuilder.build(), null, null, null, null);
        if (pendingCursor == null) {
            return null;
        }

        RetryData retryData = new RetryData();
        // Used as the error type when no single pending row is found.
        retryData.errorType = 0;

        // Set current time
        retryData.current = System.currentTimeMillis();

        try {
            // Fields are read only when exactly one row matches. With zero or several rows, every
            // pending field keeps its default of 0, including id.
            if (pendingCursor.getCount() == 1 && pendingCursor.moveToFirst()) {
                retryData.msgType = pendingCursor.getInt(
                        pendingCursor.getColumnIndexOrThrow("msg_type"));

                retryData.errorType = pendingCursor.getInt(
                        pendingCursor.getColumnIndexOrThrow("err_type"));

                retryData.retryIndex = pendingCursor.getInt(
                        pendingCursor.getColumnIndexOrThrow("retry_index"));

                retryData.dueTime = pendingCursor.getLong(
                        pendingCursor.getColumnIndexOrThrow("due_time"));

                retryData.lastTry = pendingCursor.getLong(
                        pendingCursor.getColumnIndexOrThrow("last_try"));

                // 130 is the notification indication message type
                retryData.isDownload = retryData.msgType == 130;

                // This is the pending row's own _id, not the message id; updatePendingMessages
                // uses it as the row key.
                int msgIdx = pendingCursor.getColumnIndexOrThrow("_id");

                retryData.id = pendingCursor.getLong(msgIdx);
            }
        } finally {
            SqliteManager.closeCursor(pendingCursor);
        }

        // Second query on the message itself; the three columns are read by positions 0 to 2,
        // matching this projection order.
        pendingCursor = SqliteManager.query(mContext, mContentResolver, uri,
                new String[] { "thread_id", "retr_st", "resp_st" }, null, null, null);
        if (pendingCursor == null) {
            return null;
        }

        try {
            if (pendingCursor.moveToFirst()) {
                retryData.threadId = pendingCursor.getLong(0);
                retryData.retrieveStatus = pendingCursor.getInt(1);
                retryData.responseStatus = pendingCursor.getInt(2);
            }
        } finally {
            SqliteManager.closeCursor(pendingCursor);
        }

        // Set waiting interval and retry limit
        DefaultRetryScheme retryScheme =
            new DefaultRetryScheme(mContext, retryData.retryIndex + 1, retryData.errorType);

        // The scheme gets attempt number retryIndex + 1, which is the value onResult gives
        // retryIndex after its increment, together with the stored error type.
        retryData.waitingInterval = retryScheme.getWaitingInterval();

        if(MessageSettings.getMmsSecondaryMmscEnabled()) {//double retry if secondary mmsc enabled
            // For example, a configured limit of 3 becomes 5, so getRetryType keeps retrying until
            // the incremented index reaches 5.
            retryData.retryLimit = retryScheme.getRetryLimit() * 2 - 1;
        } else {
            retryData.retryLimit = retryScheme.getRetryLimit();//use configuration retry limit
        }

        return retryData;
    }

    private void automaticRetry(Uri uri, ContentValues values, RetryData retryData) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "automaticRetry, uri: " + uri + ", interval: "
                    + retryData.waitingInterval);
        }

        // Based on the time captured in getRetryData, not the time of this call.
        long retryAt = retryData.current + retryData.waitingInterval;

        // If retry time is too close to the current time, reschedule it 5000ms from now.
        if (retryAt < (retryData.current + 250)) {
            Logger.warn("RetryScheduler", "automaticRetry old time, retryAt="
                    + DateFormat.format("kk:mm:ss", retryAt));
            // For example, an interval of 100 ms gives current + 100, which is below the 250 ms
            // floor, so the retry moves to current + 5000. Any interval of 250 ms or more is kept.
            retryAt = retryData.current + 5000;
        }

        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "MMS-STATUS - Retry n. " + retryData.retryIndex + " for "
                    + uri + " is scheduled to " + DateFormat.format("kk:mm:ss.", retryAt)
                    + retryAt % 1000);
        }

        if (retryData.isDownload) {
            // Only downloads have a download state to mark; failed sends skip this.
            mDownloadManager.markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
        }

        // The alarm may be skipped for lack of an MMS network, but due_time is saved regardless,
        // so restartNextRetryAlarm can schedule it later.
        setMmsRetryAlarm(uri, retryAt);

        values.put("due_time", retryAt);

        updatePendingMessages(values, retryData);
    }

    private void eventDrivenRetry(Uri uri, ContentValues values, RetryData retryData) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "eventDrivenRetry");
        }

        if (retryData.isDownload) {
            mDownloadManager.markState(uri, DownloadManager.STATE_TRANSIENT_FAILURE);
        }

        // due_time is not written, so the pending row keeps whatever due time it already had.
        updatePendingMessages(values, retryData);
    }

    private void noRetry(Uri uri, ContentValues values, RetryData retryData) {
        if (LOCAL_LOG) {
            Logger.debug("RetryScheduler", "noRetry");
        }

        // Replaces the 1 set in onResult; this value is what updatePendingMessages stores as
        // err_type after a final failure.
        retryData.errorType = 10;

        if (retryData.isDownload) {
            ContentValues readValues = new ContentValues(1);
            // Both branches set read to 0 on the message row before notifying, so the failed
            // message shows as unread.
            readValues.put("read", 0);
            SqliteManager.update(mContext, mContentResolver, uri, readValues, null,
                    null);

            // The download-failure notification is tied to the message's thread; the send-failure
            // notification below is given no thread.
            MessagingNotification.notifyDownloadFailed(mContext, retryData.threadId, true);
            mDownloadManager.markState(uri, DownloadManager.STATE_PERMANENT_FAILURE);

            // Records a check-in event tagged as a download failure; the send branch logs the same
            // event with a different status.
            CheckinLogger logger = new CheckinLogger(2, "MMS_TRANSACTION");
            logger.addField("status", "dwnlFail");
            logger.log();
        } else {
            ContentValues readValues = new ContentValues(1);
            readValues.put("read", 0);
            SqliteManager.update(mContext, mContentResolver, uri, readValues, null,
                    null);
            MessagingNotification.notifySendFailed(mContext, true);

            CheckinLogger logger = new CheckinLogger(2, "MMS_TRANSACTION");
            logger.addField("status", "sndFail");
            logger.log();
        }

        updatePendingMessages(values, retryData);
    }

    private void updatePendingMessages(ContentValues values, RetryData retryData) {
        if (LOCAL_LOG) {
            Logger.verbose("RetryScheduler", "updatePendingMessages");
        }

        // last_try is the time captured by getRetryData, the same base used to compute any
        // due_time in this update.
        values.put("last_try", retryData.current);
        values.put("err_type", retryData.errorType);
        values.put("retry_index", retryData.retryIndex);
        // The row is chosen by the pending row id; when getRetryData found no single row, that id
        // is 0.
        SqliteManager.update(mContext, mContentResolver,
                Telephony.MmsSms.PendingMessages.CONTENT_URI, values, "_id"
                        + "=" + retryData.id, null);
    }

    /**
     * Reschedules the retry alarm of the first pending message that has a retry time set
     */
    public void restartNextRetryAlarm() {
        if (LOCAL_LOG) {
            Logger.verbose("RetryScheduler", "restartNextRetryAlarm");
        }

        // Long.MAX_VALUE is passed as the bound, and the rows are scanned in the order the
        // persister returns them.
        Cursor cursor = PduPersister.getPduPersister(mContext).getPendingMessages(Long.MAX_VALUE);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long retryAt = cursor.getLong(cursor.getColumnIndexOrThrow(
                            "due_time"));

                    int columnIndex = cursor.getColumnIndexOrThrow("msg_id");
                    long msgId = cursor.getLong(columnIndex);

                    Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId);

                    // Retry timer has not been set, message depends on other event, restart is not needed
                    if (retryAt == 0) {
                        if (LOCAL_LOG) {
                            Logger.verbose("RetryScheduler", "restartNextRetryAlarm skip, retry timer not set, msgId="
                                    + msgId);
                        }
                        // Rows with due_time 0, such as event-driven retries that never got a
                        // timed retry, are skipped so a later row can be used.
                        continue;
                    }

                    // If retry time is in the past reschedule retry a 5000ms after
                    long current = System.currentTimeMillis();
                    if (retryAt < (current + 250)) {
                        if (LOCAL_LOG) {
                            Logger.verbose("RetryScheduler", "restartNextRetryAlarm old time, retryAt="
                                    + DateFormat.format("kk:mm:ss.", retryAt));
                        }
                        // For example, a due time two minutes in the past is moved to 5000 ms from
                        // now, so no alarm is set for a moment already gone.
                        retryAt = current + 5000;
                    }

                    // Subject to the network check in setMmsRetryAlarm; if the network is down,
                    // nothing is set and the loop still ends.
                    setMmsRetryAlarm(uri, retryAt);

                    // Only the first message with a retry time is rescheduled
                    break;
                }
            } catch (IllegalArgumentException e) {
                // Thrown by getColumnIndexOrThrow when the cursor lacks a column; no alarm is set
                // and the cursor is still closed.
                Logger.warn("RetryScheduler", "Column not found: " + e.getMessage());
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
    }

    /**
     * Types of retry
     */
    public enum RetryType {
        NONE, // Type of retry could not be determined
        NO_RETRY, // Does not retry message
        AUTOMATIC_RETRY, // Automatically retries message some time later
        EVENT_DRIVEN_RETRY // Retry relies on an event to happen
    }

    /**
     * Stores data related to an outbox item
     */
    public static class RetryData {
        /**
         * Key of the pending-messages row, used by updatePendingMessages.
         */
        public long id;
        public int msgType;
        /**
         * Time taken when getRetryData ran; it is the base for the retry time and the stored
         * last_try.
         */
        public long current;
        public long dueTime;
        public long lastTry;
        public long threadId;
        public long waitingInterval;
        /**
         * Configured limit, doubled minus one when a secondary MMSC is enabled.
         */
        public int retryLimit;
        /**
         * Stored attempt count, raised by one in onResult before classification.
         */
        public int retryIndex;
        public int errorType;
        public int retrieveStatus;
        public int responseStatus;
        /**
         * True when the pending row's message type is 130.
         */
        public boolean isDownload;
    }
}
