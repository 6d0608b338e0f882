/*
 * Runs an Android background service that turns start intents and pending database rows into MMS
 * transactions (notification, retrieve, send and read report), queues them, brings up the MMS
 * mobile data feature and runs them on a private handler thread. onStartCommand maps each intent
 * to a start type and only posts work to ServiceHandler, which creates transactions, moves them
 * from mPending to mProcessing and starts them. Finished transactions come back through onResult,
 * which triggers the next pending one. Both lists are guarded by locking mProcessing. Voice-call
 * state, a startup connectivity window and APN-switch timeouts decide when work is held back, and
 * finishService releases connectivity and the wake lock and stops the service once no transactions
 * remain.
 */
package com.motorola.messaging.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.frameworkadapter.telephony.Phone;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.GenericPdu;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MessagingNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the Observer of every transaction it starts, because processTransaction attaches the
 * service before calling process(), so completion arrives in onResult.
 */
public class TransactionService extends Service implements Observer {
    private static final boolean DEBUG = true;

    /**
     * Verbose and debug lines are written only when both flags are true; warn, info and error
     * lines are always written.
     */
    private static final boolean LOCAL_LOG   = DEBUG && Logger.MSG_DEVELOPMENT;

    private static final String TAG = "TransactionService";

    // Messages handled by ServiceHandler
    private static final int EVENT_CALL_IDLE = 1;
    /**
     * Event codes for ServiceHandler.handleMessage; they share a number space with nothing else
     * because they are only compared against msg.what.
     */
    private static final int EVENT_MMS_APN_CONNECTED = 2;
    private static final int EVENT_CONTINUE_MMS_CONNECTIVITY = 3;
    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
    private static final int EVENT_HANDLE_CHECK_DATABASE = 5;
    private static final int EVENT_CHECK_PENDING = 6;
    private static final int EVENT_APN_SWITCH_TIMEOUT = 7;
    private static final int EVENT_VOICE_CALL_TIMEOUT = 8;
    private static final int EVENT_PENDING_MESSAGE = 9;
    private static final int EVENT_SHORT_TIMEOUT = 10;
    private static final int EVENT_CREATE_TRANSACTION = 11;
    private static final int EVENT_PROCESS_PENDING_FAILED_TRANSACTIONS = 12;

    /**
     * The only event that handleMessage still acts on after onDestroy has set mOnDestroyCalled.
     */
    private static final int EVENT_SERVICE_STOP = 100;

    /**
     * Compared directly with Transaction.getType() and TransactionBundle.getTransactionType(), so
     * these values must use the same numbering as those classes.
     */
    private static final int TRANSACTION_TYPE_UNKNOWN = -1;
    private static final int TRANSACTION_TYPE_NOTIFICATION = 0;
    private static final int TRANSACTION_TYPE_RETRIEVE = 1;
    private static final int TRANSACTION_TYPE_SEND = 2;
    private static final int TRANSACTION_TYPE_READ = 3;

    // MMS PDU message types
    private static final int MESSAGE_TYPE_SEND_REQ = 128;
    /**
     * PDU message-type codes as stored in the msg_type column and returned by
     * GenericPdu.getMessageType(); getTransactionType maps them to transaction types.
     */
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    private static final int MESSAGE_TYPE_READ_REC_IND = 135;

    /**
     * Ten seconds: the delay for the EVENT_CHECK_PENDING timer and for the database check after an
     * APN change.
     */
    private static final long RETRY_INTERVAL = 10 * 1000L;

    /**
     * Sixty seconds allowed for a requested APN switch before EVENT_APN_SWITCH_TIMEOUT fires.
     */
    private static final long MMS_TIMEOUT_APN_SWITCH = 60 * 1000L;

    /**
     * isPermanentAPNFailure increments first and then compares with greater-than, so with 2 the
     * first and second timeouts retry and the third is treated as permanent.
     */
    private static int MAX_NUM_APN_CONNECTION_FAILURES = 2;

    /**
     * Static counter so that each service instance in the process gets a distinct wake-lock tag.
     */
    private static int mWakeId = 0;

    /**
     * Consecutive APN switch timeouts; reset to zero when the MMS APN connects or when a failure
     * is declared permanent.
     */
    private int mNumApnConnectionFailures = 0;

    private ServiceHandler mServiceHandler;

    private Looper mServiceLooper;

    private MyPhoneStateListener mPhoneStateListener;

    /**
     * Tracks whether the phone was ringing or off-hook, so the IDLE callback only schedules
     * resumption on a real transition out of a call.
     */
    private boolean mIsCalling;


    /**
     * Lifecycle and looper states are only recorded for the log line at the start of
     * handleMessage.
     */
    private MainState mMainState = MainState.INIT;
    private HandleState mHandleState = HandleState.INIT;

    private RetryScheduler mRetryScheduler;

    private TransactionManager mManager;

    /**
     * Once true, handleMessage drops every event except EVENT_SERVICE_STOP, so work queued before
     * onDestroy never runs.
     */
    private boolean mOnDestroyCalled = false;

    private NetworkManager mNetworkManager;

    /**
     * Created once in onCreate and not reference counted, so a single release undoes any number of
     * acquire calls.
     */
    private PowerManager.WakeLock mWakeLock = null;

    private TelephonyManager mTelephonyManager;

    /**
     * Transactions that have been started; this list is also the monitor that guards both lists,
     * so all reads and writes of mPending happen while holding it.
     */
    private final ArrayList<Transaction> mProcessing = new ArrayList<Transaction>();

    /**
     * FIFO queue of transactions waiting for connectivity; processPendingTransaction always takes
     * index 0.
     */
    private final ArrayList<Transaction> mPending = new ArrayList<Transaction>();

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the service object, not on the worker thread. It formats the sender name from the
     * "fromAddress" entry into a string resource and shows it as a long toast.
     */
    public Handler mHdmiToastHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String fromname = msg.getData().getString("fromAddress");
            String toastMsg = String.format(TransactionService.this.getString(
                    2131427610), fromname);
            Toast.makeText(TransactionService.this, toastMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds a "thread=(name=..., id=...)" fragment for log lines so events can be matched to the
     * main or worker thread.
     */
    private String getTreadInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("thread=(");
        sb.append("name");
        sb.append("=");
        sb.append(Thread.currentThread().getName());
        sb.append(", id=");
        sb.append(Thread.currentThread().getId());
        sb.append(")");
        return sb.toString();
    }

    /**
     * The order matters: the wake lock must exist before any acquire or release synchronizes on
     * it, and mServiceHandler must exist before the phone listener is registered, because the
     * listener posts to it.
     */
    @Override
    public void onCreate() {
        mMainState = MainState.ON_CREATE;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD " + "onCreate - START, instance=" + this + " "
                    + getTreadInfo());
        }
        createWakeLock();
        HandlerThread thread = new HandlerThread("TransactionService");
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD " + "onCreate, start new thread: " + thread.getName()
                    + " - " + thread.getId());
        }
        // The thread is started before getLooper(), which waits until the new thread has prepared
        // its looper.
        thread.start();
        mHandleState = HandleState.STARTED;
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mPhoneStateListener = new MyPhoneStateListener();
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Call-state changes drive voice-call timeouts and resumption; service-state and
        // data-state changes are only logged.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE |
                PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        // Seeds the flag from the current call state, so a call already in progress when the
        // service starts still triggers EVENT_CALL_IDLE when it ends.
        mIsCalling = NetworkManager.isOnCall();
        mManager = TransactionManager.getInstance();
        mManager.setServiceHandler(mServiceHandler);
        mRetryScheduler = RetryScheduler.getInstance();
        mNetworkManager = mManager.getNetworkManager();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD " + "onCreate - END, " + getTreadInfo());
        }
    }

    /**
     * Telephony callbacks that track calls; only onCallStateChanged changes service state, the
     * other two only log.
     */
    private final class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onDataConnectionStateChanged(int state) {
            super.onDataConnectionStateChanged(state);
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "onDataConnectionStateChanged, " + "state=" + state);
            }
            showData();
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "onServiceStateChanged, " + "state=" + serviceState);
            }
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            showData();
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onCallStateChanged - idle");
                    }
                    // Only on the transition from a call to idle: the voice-call timeout is
                    // cancelled and the handler is asked to resume work, which it does after a
                    // further 30 seconds.
                    if (mIsCalling) {
                        stopTimeoutForVoiceCall();
                        mServiceHandler.sendDelayed(EVENT_CALL_IDLE, 0);
                    }
                    mIsCalling = false;
                    break;
                // Ringing marks the phone as in a call but starts no timeout; only going off-hook
                // does that.
                case TelephonyManager.CALL_STATE_RINGING:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onCallStateChanged - ringing");
                    }
                    mIsCalling = true;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onCallStateChanged - offhook");
                    }
                    // onlyIfProcessing is true, so the timeout is only started when a transaction
                    // is already in mProcessing.
                    startTimeoutForVoiceCall("call", true);
                    mIsCalling = true;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks the known actions in order; an intent whose action matches none of them but carries
     * extras is treated as push data, and one with no extras becomes a generic database check. For
     * example, an intent with a null action and a pdu bundle yields EVENT_PUSH_DATA.
     */
    private int getStartType(Intent intent) {

        final String action = intent.getAction();

        int type = EVENT_TRANSACTION_REQUEST;
        if (action != null && action.equals("com.motorola.contracts.messaging.intent.SEND_MMS")) {
            type = EVENT_SEND_MMS;
        }else if (action != null && action .equals("com.motorola.blur.conversation.ACTION_SERVICE_STATE_ON")) {
            type = EVENT_CHECK_CONNECTIVITY;
        } else if (action != null && action.equals("com.motorola.blur.conversation.ACTION_SERVICE_STATE_OFF")) {
            type = EVENT_MESSAGING_STOP;
        } else if (action != null && action.equals("com.motorola.blur.conversation.ACTION_APN_CHANGED")) {
            type = EVENT_APN_CHANGED;
        } else if (action != null && action.equals("com.motorola.blur.conversation.ACTION_MMS_APN_CONNECTED")) {
            type = EVENT_APN_CONNECTED;
        } else if (action != null && action.equals("android.intent.action.ACTION_ONALARM")) {
            type = EVENT_RETRY_ALARM;
        } else if(intent.getExtras() != null) {
            type = EVENT_PUSH_DATA;
        }

        return type;
    }

    // Start types derived from the incoming intent
    private static final int EVENT_TRANSACTION_REQUEST = 1;
    /**
     * Start-type codes used only inside onStartCommand; their numbers overlap the handler event
     * codes but the two are never compared with each other.
     */
    private static final int EVENT_SEND_MMS = 6;
    private static final int EVENT_RETRY_ALARM = 5;
    private static final int EVENT_CHECK_CONNECTIVITY = 3;
    private static final int EVENT_MESSAGING_STOP = 4;
    private static final int EVENT_APN_CHANGED = 7;
    private static final int EVENT_APN_CONNECTED = 8;
    private static final int EVENT_PUSH_DATA = 2;

    /**
     * -1 means no limit on startId; onStartCommand skips the limit check entirely while this
     * returns -1.
     */
    private int getMaxNumOfStarts() {
        return -1;
    }

    /**
     * Every branch only posts messages to the worker thread, so no network or database work runs
     * on the caller's thread. START_REDELIVER_INTENT makes the system deliver the intent again if
     * the process dies before the service stopped itself for that start id.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mMainState = MainState.ON_START;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD " + "- onStartCommand START, instance=" + this
                    + ", intent=" + intent + ", startId=" + startId + ", flags=" + flags + ", "
                    + getTreadInfo() + ", num threads: " + Thread.activeCount());
        }

        Logger.info(TAG, "Start transaction service, app version=" + MessageSettings.getAppVersion());

        // When a limit is set, any start whose id exceeds it stops the service at once without
        // reading the intent.
        if (getMaxNumOfStarts() != -1 && startId > getMaxNumOfStarts()) {
            Logger.warn(TAG, "MMS-STATUS - " + "startId too big, stop service, startId=" + startId);
            stopSelfNow(startId);
        } else {
            int startType = getStartType(intent);

            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - " + "Request to start/stop transation, type="
                        + startType);
            }

            switch (startType) {
                case EVENT_TRANSACTION_REQUEST:
                    // A plain request checks the database immediately; the start id travels with
                    // the message so the service can later stop itself for it.
                    checkDatabaseLater(startId, 0);
                    break;
                case EVENT_PUSH_DATA:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onStart: launch transaction...");
                    }
                    // The intent extras are wrapped as a TransactionBundle, whose type and payload
                    // decide in createTransaction which transaction is built.
                    Bundle extras = intent.getExtras();
                    TransactionBundle args = new TransactionBundle(extras);
                    launchTransaction(startId, args);
                    break;
                case EVENT_SEND_MMS:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onStart: send mms in background...");
                    }
                    // The intent's data URI names the message to send and must be present; it is
                    // wrapped as a send bundle holding the URI string.
                    Uri uri = intent.getData();
                    TransactionBundle push_args = new TransactionBundle(TRANSACTION_TYPE_SEND,
                            uri.toString());
                    launchTransaction(startId, push_args);
                    break;
                case EVENT_CHECK_CONNECTIVITY:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onStart: service state on...");
                    }
                    // Opens a startup window by queuing EVENT_SHORT_TIMEOUT; while it is queued
                    // isConnectivityReady is false, so network-unavailable and APN failures are
                    // ignored. Both the short timeout and the delayed database event end up in
                    // processPendingDatabaseOperations.
                    waitConnectivityStartup(startId, MessageSettings.getConnectivityWaitTimeout());
                    checkDatabaseLater(startId, MessageSettings.getInServiceWaitTimeout());
                    break;
                case EVENT_MESSAGING_STOP:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "onStart: service off...");
                    }
                    // Stops the service only if the network is now restricted; otherwise nothing
                    // happens for this start.
                    finishIfNeeded(startId);
                    break;
                case EVENT_RETRY_ALARM:
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - "
                                + "retry alarm expired, check pending messages");
                    }
                    checkDatabaseLater(startId, 0);
                    break;
                case EVENT_APN_CHANGED:
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - APN changed");
                    }
                    // Waits RETRY_INTERVAL (10 s) after an APN change before checking the
                    // database.
                    checkDatabaseLater(startId, RETRY_INTERVAL);
                    break;
                case EVENT_APN_CONNECTED:
                    // Only posts the event; the handler checks for itself that the MMS APN is
                    // really connected before acting.
                    mServiceHandler.sendDelayed(EVENT_MMS_APN_CONNECTED, 0);
                    break;
            }

            if (LOCAL_LOG) {
                Logger.verbose(TAG, "MMS-THREAD " + "- onStartCommand END");
            }
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * Unconditionally schedules EVENT_CHECK_PENDING ten seconds ahead; handleCreateTransaction
     * cancels it whenever a new transaction is queued.
     */
    private void checkPendingIfNecessary() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "checkPendingIfNecessary");
        }

        if (LOCAL_LOG) {
            Logger.debug(TAG, "Start timer to check pending transactions");
        }
        mServiceHandler.sendDelayed(EVENT_CHECK_PENDING, RETRY_INTERVAL);
    }

    /**
     * Returns true for every restriction, including network-unavailable during the startup window
     * where finishService is skipped, so callers back off either way. It returns false only when
     * no restriction applies.
     */
    private boolean finishIfNeeded(int startId) {
        boolean stop = true;

        NetworkManager.NetworkRestriction networkState = NetworkManager.getNetworkRestriction();

        if (networkState == NetworkManager.NetworkRestriction.RESTRICTED_AIRPLANE_MODE) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - "
                        + "Airplane was turned on, stop service");
            }
            finishService(startId, Transaction.Failure.AIRPLANE_MODE);
        } else if (networkState == NetworkManager.NetworkRestriction.RESTRICTED_DATA_DISABLED) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - "
                        + "Data was disabled, stop service");
            }
            finishService(startId, Transaction.Failure.DATA_DISABLED);
        } else if (networkState == NetworkManager.NetworkRestriction.RESTRICTED_NETWORK_UNAVAILABLE) {
            // A missing network only ends the service once the startup window is over; during it
            // the call merely logs.
            if (isConnectivityReady()) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "MMS-STATUS - "
                            + "Network unavailable, stop service");
                }
                finishService(startId, Transaction.Failure.NETWORK_AVAILABILITY);
            } else {
                Logger.warn(TAG, "MMS-STATUS - Ignore MMS Network availability - "
                        + "Connectivity is not ready");
            }
        } else {
            stop = false;
        }
        return stop;
    }

    /**
     * Asks the persister for pending messages as of now, re-arms the pending-check timer, then
     * either finishes with no failure when there are none or posts one creation event per usable
     * row. The creations run later on this same handler thread, after this method returns.
     */
    private void processPendingDatabaseOperations(int startId) {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "processPendingDatabaseOperations");
        }

        if (finishIfNeeded(startId)) {
            return;
        } else {

            long current = System.currentTimeMillis();
            Cursor cursor = PduPersister.getPduPersister(this)
                    .getPendingMessages(current);

            // A null cursor is treated like an empty one, so the service finishes with
            // Failure.NONE.
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }

            try {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "MMS-STATUS - " + "Process pending MMS messages on database"
                            + " older than " + DateFormat.format("kk:mm:ss.", current));
                }

                // Armed before any launch so that, if none of the rows becomes a queued
                // transaction, EVENT_CHECK_PENDING still fires ten seconds later; a queued
                // transaction cancels it.
                checkPendingIfNecessary();

                if (count == 0) {

                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - " + "No pending messages on database");
                    }
                    finishService(startId, Transaction.Failure.NONE);
                } else {

                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - " + "Number of pending messages on database: "
                                + count);
                    }

                    // The id and type column indexes are resolved once; a missing column throws
                    // here, and the finally block still closes the cursor.
                    int columnIndexOfMsgId = cursor.getColumnIndexOrThrow("msg_id");
                    int columnIndexOfMsgType = cursor.getColumnIndexOrThrow("msg_type");
                    while (cursor.moveToNext()) {
                        int type = cursor.getInt(columnIndexOfMsgType);
                        int transactionType = getTransactionType(type);
                        int failureType = cursor.getInt(cursor
                                .getColumnIndexOrThrow("err_type"));
                        long retryAt = cursor.getLong(cursor
                                .getColumnIndexOrThrow("due_time"));
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "processPendingDatabaseOperations, check, " + "msgId="
                                    + cursor.getLong(columnIndexOfMsgId) + ", transactionType="
                                    + transactionType + ", " + "failureType=" + failureType
                                    + ", retryAt=" + retryAt);
                        }

                        // Only unknown and retrieve rows are filtered; send and read-report rows
                        // are always launched. For retrieve, err_type 10 or more is skipped as
                        // permanent, err_type 0 is skipped when the download manager exists and is
                        // not automatic, and transient values 1 to 9 are always retried; for
                        // example err_type 3 is launched.
                        switch (transactionType) {
                            case TRANSACTION_TYPE_UNKNOWN:
                                Logger.warn(TAG, "transactionType = " + TRANSACTION_TYPE_UNKNOWN);
                                continue;

                            case TRANSACTION_TYPE_RETRIEVE:
                                if (isPermanentFailure(failureType)) {
                                    if (LOCAL_LOG) {
                                        Logger.debug(TAG, "MMS-STATUS - "
                                                + "Skip download for MMS with permanent failure");
                                    }
                                    continue;
                                } else if (isNoFailure(failureType)) {
                                    DownloadManager downloadManager = mManager.getDownloadManager();
                                    if (downloadManager != null && !downloadManager.isAuto()) {
                                        if (LOCAL_LOG) {
                                            Logger.debug(TAG, "MMS-STATUS - "
                                                    + "Skip retry for MMS since auto-retry is disabled");
                                        }
                                        continue;
                                    }
                                }
                                break;
                        }

                        // The message URI is the MMS content URI with msg_id appended as its last
                        // path segment.
                        Uri uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI,
                                cursor.getLong(columnIndexOfMsgId));
                        TransactionBundle args = new TransactionBundle(transactionType, uri.toString());

                        if (LOCAL_LOG) {
                            Logger.debug(TAG, "MMS-STATUS - "
                                    + "Found pending transaction, uri=" + uri);
                        }
                        launchTransaction(startId, args);
                    }
                }
            } finally {
                // Closes the cursor on every path, including the empty case and exceptions thrown
                // from the row loop.
                SqliteManager.closeCursor(cursor);
            }
        }
    }

    /**
     * A positive id uses stopSelf(startId), which the platform ignores if a newer start has
     * arrived; the handler paths pass -1, which stops the service unconditionally.
     */
    private void stopSelfNow(int startId) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD " + "- stopSelf - thread: " + getTreadInfo() + " startId:"
                    + startId);
        }
        if (LOCAL_LOG) {
            Logger.debug(TAG, "MMS-STATUS - " + "Stop service");
        }
        if (startId > 0) {
            stopSelf(startId);
        } else {
            stopSelf();
        }
    }

    /**
     * err_type values of 10 and above count as permanent; for example 10 is permanent and 9 is
     * not.
     */
    private static boolean isPermanentFailure(int failureType) {
        return failureType >= 10;
    }

    /**
     * err_type 0 means the row has no recorded failure.
     */
    private static boolean isNoFailure(int failureType) {
        return failureType == 0;
    }

    /**
     * Maps a stored PDU type to the transaction that handles it: 130 (notification) becomes a
     * retrieve, 128 a send and 135 a read report; anything else is logged and returns -1, which
     * the caller skips.
     */
    private int getTransactionType(int msgType) {
        int transactionType = TRANSACTION_TYPE_UNKNOWN;
        switch (msgType) {
            case MESSAGE_TYPE_NOTIFICATION_IND:
                transactionType = TRANSACTION_TYPE_RETRIEVE;
                break;
            case MESSAGE_TYPE_SEND_REQ:
                transactionType = TRANSACTION_TYPE_SEND;
                break;
            case MESSAGE_TYPE_READ_REC_IND:
                transactionType = TRANSACTION_TYPE_READ;
                break;
            default:
                Logger.warn(TAG, "MMS-STATUS - " + "Unrecognized MESSAGE_TYPE: " + msgType);
                break;
        }
        return transactionType;
    }

    /**
     * The start id goes into msg.arg1 and the bundle into msg.obj, which handleMessage hands back
     * to handleCreateTransaction on the worker thread.
     */
    private void launchTransaction(int startId, TransactionBundle txnBundle) {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "launchTransaction - " + getTreadInfo());
        }
        mServiceHandler.sendDelayedNoCancel(startId, txnBundle, EVENT_CREATE_TRANSACTION, 0);
    }

    /**
     * Builds the transaction outside the lock, then under it drops nulls and duplicates. A new
     * transaction cancels the pending-check timer, joins the queue and triggers
     * EVENT_HANDLE_NEXT_PENDING_TRANSACTION with its type in arg1, which lets checkPending refresh
     * the new-message indicator for notifications if the network turns out to be restricted.
     */
    private void handleCreateTransaction(int startId, TransactionBundle txnBundle) {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "handleCreateTransaction - " + getTreadInfo());
        }

        Transaction transaction = createTransaction(startId, txnBundle);

        synchronized (mProcessing) {
            if (transaction != null && !isDuplicate(transaction)) {

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "Cancel timer to check pending transactions");
                }
                mServiceHandler.cancel(EVENT_CHECK_PENDING);

                addToPending(transaction);
                mServiceHandler.sendDelayed(transaction.getType(), EVENT_HANDLE_NEXT_PENDING_TRANSACTION, 0);
            }
        }
    }

    /**
     * Checks the pending queue first and then the processing list with isEquivalent. A retrieve
     * request that matches a pending notification forces that notification to download instead of
     * adding a second transaction. Callers already holding mProcessing can call this because Java
     * monitors are re-entrant.
     */
    private boolean isDuplicate(Transaction transaction) {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isDuplicate - " + getTreadInfo());
        }

        synchronized (mProcessing) {

            for (Transaction pendingTransaction : mPending) {
                if (pendingTransaction.isEquivalent(transaction)) {
                    Logger.warn(TAG, "MMS-STATUS - "
                            + "isDuplicate - Transaction already pending: " + transaction);
                    if (transaction.getType() == TRANSACTION_TYPE_RETRIEVE
                            && pendingTransaction.getType() == TRANSACTION_TYPE_NOTIFICATION) {
                        NotificationTransaction nt = (NotificationTransaction) pendingTransaction;
                        nt.forceDownload();
                    }
                    return true;
                }
            }

            for (Transaction processingTransaction : mProcessing) {
                if (processingTransaction.isEquivalent(transaction)) {
                    Logger.warn(TAG, "MMS-STATUS - "
                            + "isDuplicate - Transaction already processing: " + transaction);
                    return true;
                }
            }
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isDuplicate - " + false);
        }
        return false;
    }

    /**
     * Chooses connection settings first: an MMSC carried in the bundle wins; otherwise, with a
     * secondary MMSC enabled, settings are resolved for the bundle's URI with RetrieveType.ANY;
     * otherwise they stay null and refreshApn fills them in before processing.
     */
    private Transaction createTransaction(int serviceId, TransactionBundle txnBundle) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "createTransaction");
        }

        Transaction transaction = null;
        try {

            TransactionSettings transactionSettings = null;
            String mmscUrl = txnBundle.getMmscUrl();
            if (mmscUrl != null) {
                Logger.warn(TAG, "MMS-STATUS Transaction Bundle with mmsc filled, mmsc=" + mmscUrl);
                transactionSettings = new TransactionSettings(mmscUrl, txnBundle.getProxyAddress(),
                        txnBundle.getProxyPort());
            } else if (MessageSettings.getMmsSecondaryMmscEnabled()) {
                transactionSettings = new TransactionSettings(this,
                        TransactionSettings.RetrieveType.ANY,
                        null,
                        txnBundle.getUri());
            } else if (LOCAL_LOG) {
                Logger.debug(TAG, "Transaction Bundle with no mmsc filled");
            }

            // Each case assigns the transaction as its last step, so an exception inside a
            // constructor leaves it null; the catch block then deletes nothing and the caller
            // receives null.
            switch (txnBundle.getTransactionType()) {
                case TRANSACTION_TYPE_NOTIFICATION:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "NOTIFICATION_TRANSACTION");
                    }
                    String uri = txnBundle.getUri();
                    if (uri != null) {
                        transaction = mManager.createNotificationTransaction(this, serviceId,
                                transactionSettings, uri);
                    } else {
                        byte[] pushData = txnBundle.getPushData();
                        PduParser parser = new PduParser(pushData);
                        GenericPdu pdu = parser.parse();

                        // Push data is accepted only if it parses to a PDU of type 130; anything
                        // else, including a failed parse, yields no transaction.
                        if ((null != pdu)
                                && (pdu.getMessageType() == MESSAGE_TYPE_NOTIFICATION_IND)) {
                            transaction = mManager.createNotificationTransaction(this, serviceId,
                                    transactionSettings,
                                    (NotificationInd) pdu);
                        } else {
                            Logger.warn(TAG, "MMS-STATUS - " + "Invalid PUSH data.");
                            transaction = null;
                        }
                    }
                    break;

                case TRANSACTION_TYPE_RETRIEVE:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "RETRIEVE_TRANSACTION");
                    }
                    transaction = mManager.createRetrieveTransaction(this, serviceId,
                            transactionSettings,
                            txnBundle.getUri());
                    break;

                case TRANSACTION_TYPE_SEND:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "SEND_TRANSACTION");
                    }
                    transaction = new SendTransaction(this,
                            serviceId,
                            transactionSettings,
                            txnBundle.getUri());
                    break;

                case TRANSACTION_TYPE_READ:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "READREC_TRANSACTION");
                    }
                    transaction = new ReadRecTransaction(this, serviceId, transactionSettings,
                            txnBundle.getUri());
                    break;

                default:
                    Logger.warn(TAG, "MMS-STATUS - " + "Invalid transaction type: "
                            + txnBundle.getTransactionType());
                    transaction = null;
                    break;

            }

        } catch (Exception ex) {
            Logger.warn(TAG, "MMS-STATUS - "
                    + "Exception occurred while creating transaction: " + transaction, ex);
            deleteTransaction(transaction);
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "createTransaction OUT - " + transaction);
        }
        return transaction;
    }

    /**
     * Aborts every started transaction with the given reason. With waitAbort false the observers
     * are removed first; finishService passes true and the voice-call timeout passes false. The
     * transactions stay in mProcessing. An exception ends the loop for the remaining transactions
     * and is only logged.
     */
    private void abortProcessing(boolean waitAbort, Transaction.Failure reason) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "abortProcessing, reason=" + reason);
        }
        try {
            synchronized (mProcessing) {
                for (Transaction transaction : mProcessing) {
                    Logger.info(TAG, "MMS-STATUS - "
                            + "Abort transaction=" + transaction);
                    if (!waitAbort) {
                        transaction.removeObservers();
                    }
                    transaction.abortTransaction(reason, true);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "MMS-STATUS - "
                    + "Exception while aborting transaction: ", ex);
        }
    }

    /**
     * Rebuilds started transactions that failed for the given reason: each match is taken out of
     * mProcessing through the iterator, which avoids a concurrent-modification error. The
     * manager's copy joins the pending queue; when the manager returns null the old transaction is
     * simply dropped.
     */
    private void resumeTransaction(Transaction.Failure reason) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "resumeTransaction START");
        }
        try {
            synchronized (mProcessing) {
                Iterator<Transaction> iterator = mProcessing.iterator();
                while (iterator.hasNext()) {
                    Transaction transaction = iterator.next();
                    if (transaction.getFailedReason() == reason) {
                        iterator.remove();
                        Transaction resumedTransaction = mManager.createTransaction(transaction);
                        if (resumedTransaction == null) {
                            Logger.warn(TAG, "MMS-STATUS - "
                                    + "Resume not supported, transaction="
                                    + transaction);
                        } else {
                            if (LOCAL_LOG) {
                                Logger.debug(TAG, "MMS-STATUS - "
                                        + "Resume transaction " + resumedTransaction);
                            }
                            addToPending(resumedTransaction);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "MMS-STATUS - " + "Exception while resuming transaction: ", ex);
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "resumeTransaction END");
        }
    }

    /**
     * Empties the processing list from the front, detaching each transaction from the retry
     * scheduler and from this service. Called only from onDestroy.
     */
    private void discardProcessing() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "discardProcessing");
        }
        try {
            synchronized (mProcessing) {
                while ((!mProcessing.isEmpty())) {
                    Transaction transaction = mProcessing.remove(0);
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - "
                                + "Discard processing transaction, transaction=" + transaction);
                    }
                    transaction.detach(mRetryScheduler);
                    deleteTransaction(transaction);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "MMS-STATUS - "
                    + "Exception while discarding transactions ", ex);
        }
    }

    /**
     * Drops queued transactions without notifying or detaching them;
     * processPendingFailedTransactions also uses it to clear the whole queue.
     */
    private void discardPending() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "discardPending");
        }
        synchronized (mProcessing) {
            while ((!mPending.isEmpty())) {
                Transaction transaction = mPending.remove(0);
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "MMS-STATUS - "
                            + "Discard pending transaction, transaction=" + transaction);
                }
            }
        }
    }

    /**
     * Marks every queued transaction with the failure reason; started transactions are not touched
     * here.
     */
    private void notifyFailure(Transaction.Failure reason) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "notifyFailure, reason=" + reason);
        }
        try {
            synchronized (mProcessing) {
                for (Transaction transaction : mPending) {
                    Logger.info(TAG, "MMS-STATUS - "
                            + "Fail transaction=" + transaction);
                    transaction.notifyFailure(reason);
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "MMS-STATUS - "
                    + "Exception while failing transaction: ", ex);
        }
    }

    private boolean hasProcessing() {
        synchronized (mProcessing) {
            return !mProcessing.isEmpty();
        }
    }

    private boolean hasPending() {
        synchronized (mProcessing) {
            return !mPending.isEmpty();
        }
    }

    /**
     * Re-enters the same monitor through the two helpers, which is allowed because Java monitors
     * are re-entrant.
     */
    private boolean hasTransactions() {
        synchronized (mProcessing) {
            return hasProcessing() || hasPending();
        }
    }

    /**
     * With Failure.NONE it only restarts the next retry alarm. With a real failure it aborts
     * started transactions unless the cause is network availability, marks queued ones failed and
     * posts an event to drain them. For example, airplane mode with one queued and none started
     * marks that one failed, and the service stays up until the drain empties the queue.
     */
    private void finishService(int startId, Transaction.Failure failure) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, true, true, "finishService, startId=" + startId
                    + ", failureReason=" + failure);
        }

        if (failure == Transaction.Failure.NONE) {

            mRetryScheduler.restartNextRetryAlarm();

        } else if (failure != Transaction.Failure.NONE) {
            // Started transactions keep running when the network is merely unavailable; every
            // other failure aborts them.
            if (hasProcessing() && failure != Transaction.Failure.NETWORK_AVAILABILITY) {

                abortProcessing(true, failure);
            }
            if (hasPending()) {

                notifyFailure(failure);
                mServiceHandler.sendDelayed(EVENT_PROCESS_PENDING_FAILED_TRANSACTIONS, 0);
            }
        }

        // Connectivity and the wake lock are released, and the service stopped, only when both
        // lists are empty.
        if (!hasTransactions()) {
            endMmsConnectivity();

            stopSelfNow(startId);
        }
    }

    /**
     * The start id goes in arg1 for processPendingDatabaseOperations; the log shows whole seconds,
     * so 10000 ms prints as 10.
     */
    private void checkDatabaseLater(int startId, long delay) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkDatabaseLater, timeout=" + delay);
        }
        if (delay > 0 && LOCAL_LOG) {
            Logger.debug(TAG, "Database will be checked in " + delay / 1000L + " seconds");
        }
        mServiceHandler.sendDelayed(startId, EVENT_HANDLE_CHECK_DATABASE, delay);
    }

    /**
     * Discards any leftover work, stops telephony callbacks, then sets the flag so queued events
     * are dropped. EVENT_SERVICE_STOP releases the wake lock and quits the looper on the worker
     * thread itself.
     */
    @Override
    public void onDestroy() {
        mMainState = MainState.ON_DESTROY;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD " + "- onDestroy, instance=" + this + ", thread="
                    + getTreadInfo() + ", num threads=" + Thread.activeCount());
        }

        if (hasTransactions()) {
            Logger.warn(TAG, "MMS-STATUS - "
                    + "TransactionService exiting with transaction still pending");
            discardPending();
            discardProcessing();
        }

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mOnDestroyCalled = true;
        mHandleState = HandleState.QUITTING;
        mServiceHandler.sendDelayed(EVENT_SERVICE_STOP, 0);
    }

    /**
     * Binding is not supported; the service runs only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker HandlerThread, so all transaction creation, queue processing and
     * connectivity requests are serialized on that one thread.
     */
    private final class ServiceHandler extends MsgHandler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (LOCAL_LOG) {
                Logger.verbose(TAG, "handleMessage - " + getTreadInfo());
                Logger.verbose(TAG, "handleMessage - "
                        + "Handling incoming message:," + " mainState=" + mMainState
                        + ", handleState=" + mHandleState + ", msg=" + msg);
            }

            // Stops late events from touching lists and connectivity that onDestroy has already
            // torn down.
            if (msg.what != EVENT_SERVICE_STOP && mOnDestroyCalled) {
                Logger.warn(TAG, "MMS-STATUS - "
                        + "Discard new event after onDestroy: " + msg.what);
                return;
            }

            switch (msg.what) {

                // Tells the network manager the call has ended, then waits 30 seconds before
                // EVENT_PENDING_MESSAGE resumes transactions aborted with VOICE_CALL_TOO_LONG.
                case EVENT_CALL_IDLE:
                    NetworkManager.onCallDropped();
                    if (hasTransactions()) {
                        if (LOCAL_LOG) {
                            Logger.debug(TAG, "MMS-STATUS - "
                                    + "Pending transactions will be processed after 30 seconds");
                        }
                        sendDelayed(EVENT_PENDING_MESSAGE, 30 * 1000L);
                    }
                    break;

                // Both events run the database pass with arg1 as start id. When
                // EVENT_SHORT_TIMEOUT fires it is no longer queued, so isConnectivityReady is
                // already true during that pass.
                case EVENT_HANDLE_CHECK_DATABASE:
                case EVENT_SHORT_TIMEOUT:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "handleMessage - "
                                + "EVENT_HANDLE_CHECK_DATABASE");
                    }
                    processPendingDatabaseOperations(msg.arg1);
                    break;

                // Aborts with observers removed; the aborted transactions stay in mProcessing with
                // this reason, which is where resumeTransaction looks for them after the call.
                case EVENT_VOICE_CALL_TIMEOUT:
                    if (hasProcessing()) {
                        Logger.warn(TAG, "MMS-STATUS - "
                                + "Voice call too long while processing MMS message");
                        abortProcessing(false, Transaction.Failure.VOICE_CALL_TOO_LONG);
                    } else {
                        Logger.warn(TAG, "MMS-STATUS - "
                                + "Voice call too long but no MMS message being processed");
                    }

                    break;

                // Posted 30 seconds after the APN was found already active. It drops any duplicate
                // queued copy and asks for the feature again with continued=true, so while
                // transactions remain, each round re-arms the next one.
                case EVENT_CONTINUE_MMS_CONNECTIVITY:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "handleMessage - "
                                + "EVENT_CONTINUE_MMS_CONNECTIVITY");
                    }
                    cancel(EVENT_CONTINUE_MMS_CONNECTIVITY);
                    checkMmsConnectivity(true);
                    break;

                // Timer set by the database pass or by an APN retry; it re-checks restrictions and
                // either finishes the service or requests MMS connectivity.
                case EVENT_CHECK_PENDING:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "handleMessage - "
                                + "EVENT_CHECK_PENDING");
                    }
                    cancel(EVENT_CHECK_PENDING);
                    checkMmsConnectivity(false);
                    break;

                // Moves call-aborted transactions back to the queue; -1 matches no transaction
                // type, so checkPending never updates the new-message indicator from here.
                case EVENT_PENDING_MESSAGE:
                    resumeTransaction(Transaction.Failure.VOICE_CALL_TOO_LONG);
                    checkPending(-1);
                    break;

                // Acts only if the network manager confirms the MMS APN is up: it resets the
                // failure count, ends the startup window, cancels the switch timeout and starts
                // the next queued transaction.
                case EVENT_MMS_APN_CONNECTED:
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "handleMessage - "
                                + "EVENT_MMS_APN_CONNECTED");
                    }

                    if (LOCAL_LOG) {
                        NetworkManager.showAllNetworkInfo();
                    }
                    if (mNetworkManager.isMmsApnConnected()) {
                        Logger.info(TAG, "MMS-STATUS "
                                + "MMS APN connected!");
                        mNumApnConnectionFailures = 0;
                        handleConnectivityStarted();
                        cancel(EVENT_APN_SWITCH_TIMEOUT);
                        if (hasTransactions()) {
                            processPendingTransaction();
                        }
                    }
                    break;

                // Timeouts during a call or the startup window are ignored and not counted.
                // Otherwise the first two retry after 2 seconds; the third is permanent: it logs a
                // checkin record, resets the count, marks queued transactions failed and still
                // hands the next one to processPendingTransaction.
                case EVENT_APN_SWITCH_TIMEOUT:
                    Logger.warn(TAG, "MMS-STATUS - "
                            + "APN switch timeout");
                    if (!ignoreApnFailure()) {
                        if (isPermanentAPNFailure()) {
                            Logger.warn(TAG, "MMS-STATUS - " + "Can not switch APN to MMS");
                            mNumApnConnectionFailures = 0;
                            CheckinLogger checkin = new CheckinLogger(2, "MMS_TRANSACTION");
                            checkin.addField("status", "apnSwFail");
                            checkin.addField("timeout", 1);
                            checkin.log();
                            if (hasPending()) {
                                notifyFailure(Transaction.Failure.APN_CONNECTION_TIMEOUT);
                                processPendingTransaction();
                            }
                        } else {
                            Logger.warn(TAG,
                                    "MMS-STATUS - Try to switch APN again, num retries="
                                            + mNumApnConnectionFailures);
                            mServiceHandler.sendDelayed(EVENT_CHECK_PENDING, 2000);
                        }
                    }

                    break;

                // Posted by finishService after it marked queued transactions failed; it only acts
                // if something is still queued.
                case EVENT_PROCESS_PENDING_FAILED_TRANSACTIONS:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "handleMessage - "
                                + "EVENT_PROCESS_PENDING_FAILED_TRANSACTIONS");
                    }

                    if (hasPending()) {
                        processPendingFailedTransactions();
                    } else {
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "handleMessage - "
                                    + "no pending failed transactions to process");
                        }
                    }
                    break;

                case EVENT_CREATE_TRANSACTION:
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "handleMessage - "
                                + "EVENT_CREATE_TRANSACTION");
                    }
                    handleCreateTransaction(msg.arg1, (TransactionBundle)msg.obj);
                    break;

                // arg1 carries the transaction type set by handleCreateTransaction or onResult.
                case EVENT_HANDLE_NEXT_PENDING_TRANSACTION:
                    int type = msg.arg1;

                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "handleMessage - "
                                + "EVENT_HANDLE_NEXT_PENDING_TRANSACTION, transaction type="
                                + type);
                    }

                    checkPending(type);
                    break;

                // quit() is called from inside the looper's own handler, so the thread ends after
                // this message returns.
                case EVENT_SERVICE_STOP:
                    releaseWakeLock();
                    getLooper().quit();

                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "MMS-THREAD " + "- handleMessage, exit transaction service, "
                                + getTreadInfo() + ", num threads = " + Thread.activeCount());
                    }

                    mHandleState = HandleState.QUIT;
                    break;

                default:
                    Logger.warn(TAG, "MMS-STATUS - "
                            + "unknown what=" + msg.what);
                    break;
            }
        }

        /**
         * When the network is restricted, finishIfNeeded has already finished the service (or
         * skipped it during the startup window); notification arrivals then refresh the
         * new-message indicator. Otherwise the next queued transaction is started if any work
         * exists.
         */
        private void checkPending(int type) {

            if (finishIfNeeded(-1)) {

                if (type == TRANSACTION_TYPE_NOTIFICATION) {

                    MessagingNotification.updateNewMessageIndicator(TransactionService.this, true);
                }
            } else if (hasTransactions()) {
                processPendingTransaction();
            }
        }

        /**
         * With nothing to do it finishes with Failure.NONE, which also restarts the retry alarm
         * and stops the service. Otherwise it requests the MMS feature; only FAILED ends the
         * service with APN_CONNECTION, while IN_PROGRESS waits for APN_CONNECTED or the switch
         * timeout.
         */
        private void checkMmsConnectivity(boolean continued) {

            if (finishIfNeeded(-1)) {
                return;
            }

            if (!hasTransactions()) {
                Logger.info(TAG, "MMS-STATUS - "
                        + "No transactions, it is not necessary to check MMS APN/transactions");
                finishService(-1, Transaction.Failure.NONE);
            } else {

                MMSNetworkState state = beginMmsConnectivity(continued);
                if (state == MMSNetworkState.FAILED) {

                    finishService(-1, Transaction.Failure.APN_CONNECTION);
                }
            }
        }

        /**
         * The caller has checked that the queue is non-empty, so index 0 exists. If the head is a
         * notification the whole queue is discarded, whatever the types of the later entries;
         * otherwise only the head is started.
         */
        private void processPendingFailedTransactions() {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "processPendingFailedTransaction - "
                        + "pending transactions = " + mPending.size());
            }

            Transaction pendingTransaction = mPending.get(0);
            if (pendingTransaction.getType() == TRANSACTION_TYPE_NOTIFICATION) {
                discardPending();
            } else {
                processPendingTransaction();
            }
        }

        /**
         * Takes the head of the queue under the lock and notes how many are started. A popped
         * transaction that cannot be processed finishes the service with INTERNAL using its own
         * service id; an IOException is only logged. With nothing queued and nothing started, the
         * service finishes with INTERNAL; with something still started, onResult will continue the
         * chain.
         */
        private void processPendingTransaction() {

            if (LOCAL_LOG) {
                Logger.verbose(TAG, "processPendingTransaction - " + getTreadInfo());
            }

            Transaction transaction = null;
            int count = 0;
            synchronized (mProcessing) {
                if (mPending.size() != 0) {
                    transaction = mPending.remove(0);
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "processPendingTransaction - "
                                + "Removing from pending, transaction: " + transaction);
                    }
                }
                count = mProcessing.size();
            }

            if (transaction != null) {
                try {
                    int serviceId = transaction.getServiceId();
                    if (!processTransaction(transaction)) {
                        Logger.warn(TAG, "MMS-STATUS - " + "process transaction failure");
                        finishService(serviceId, Transaction.Failure.INTERNAL);
                    }
                } catch (IOException e) {
                    Logger.warn(TAG, "Connection failed. " + e.getMessage(), e);
                }
            } else if (count == 0) {
                Logger.warn(TAG, "MMS-STATUS - " + "pending transaction not found!");
                finishService(-1, Transaction.Failure.INTERNAL);
            }
        }

        /**
         * Uses the extra info of the connected MMS network as the APN name: a name gives SINGLE
         * settings for that APN, no name gives DEFAULT. Without a connected MMS network the
         * transaction's settings stay null.
         */
        private void refreshApn(int networkType, Transaction transaction) {

            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - " + "Retrieve APN settings");
            }

            NetworkInfo info = mNetworkManager.getConnectedMmsNetwork();
            if (info == null) {
                Logger.warn(TAG, "MMS-STATUS - "
                        + "Retrieve APN settings failed, no MMS APN connected");
            } else {

                String name = info.getExtraInfo();
                TransactionSettings.RetrieveType retrieveType;
                if (name == null) {
                    Logger.warn(TAG, "MMS-STATUS - no APN name");
                    retrieveType = TransactionSettings.RetrieveType.DEFAULT;
                } else {
                    Logger.info(TAG, "MMS-STATUS - " + "Active APN=" + name);
                    retrieveType = TransactionSettings.RetrieveType.SINGLE;
                }

                TransactionSettings transSettings = new TransactionSettings(TransactionService.this,
                        retrieveType,
                        name);
                transaction.setConnectionSettings(transSettings);
                transaction.setNetworkType(networkType);
                transaction.setNetworkInfo(info);

            }

        }

        /**
         * The transaction has just been popped from the queue, so it is checked again for
         * duplicates and put back before connectivity is requested. IN_PROGRESS leaves it queued
         * for APN_CONNECTED; a suspended or failed request during a call or the startup window
         * also leaves it queued. Any other result other than CONNECTED records APN_CONNECTION on
         * it, and it still goes on to be processed.
         */
        private boolean processTransaction(Transaction transaction) throws IOException {
            boolean success = false;
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "processTransaction - " + getTreadInfo());
            }

            if (transaction != null) {

                int networkType = mTelephonyManager.getNetworkType();

                Logger.info(TAG, "MMS-STATUS - " + "Process transaction, gsm mode="
                        + MessageSettings.isGSM() + ", network=" + networkType);

                // An equivalent transaction already queued or started wins; this one is dropped
                // and success is reported so the caller does not finish the service.
                synchronized (mProcessing) {
                    if (isDuplicate(transaction)) {
                        success = true;
                        return success;
                    }

                    addToPending(transaction);
                }

                // Transactions already marked FAILED, or with no state, skip the connectivity
                // request and go straight to processing.
                TransactionState state = transaction.getState();
                if (state != null && state.getState() != Transaction.State.FAILED) {

                    MMSNetworkState mmsNetState = beginMmsConnectivity(false);
                    if (mmsNetState == MMSNetworkState.IN_PROGRESS) {

                        success = true;
                        return success;
                    } else if (mmsNetState == MMSNetworkState.SUSPENDED
                            || mmsNetState == MMSNetworkState.FAILED) {
                        if (ignoreApnFailure()) {

                            if (transaction.getType() == TRANSACTION_TYPE_NOTIFICATION) {

                                MessagingNotification.updateNewMessageIndicator(TransactionService.this,
                                        true);
                            }
                            success = true;
                            return success;
                        }
                    }

                    if (mmsNetState != MMSNetworkState.CONNECTED) {
                        transaction.notifyFailure(Transaction.Failure.APN_CONNECTION);

                        CheckinLogger checkin = new CheckinLogger(2, "MMS_TRANSACTION");
                        checkin.addField("status", "apnSwFail");
                        // The result is the enum ordinal, so SUSPENDED logs 2 and FAILED logs 3.
                        checkin.addField("result", mmsNetState.ordinal());
                        checkin.log();

                    }
                }

                // Settings chosen in createTransaction are kept; only a transaction without any
                // gets settings from the currently connected MMS APN.
                if (transaction.getConnectionSettings() == null) {
                    refreshApn(networkType, transaction);
                }

                synchronized (mProcessing) {
                    moveToProcessing(transaction);
                }

                Logger.info(TAG, "MMS-STATUS - " + "Starting transaction: "
                        + transaction);

                // The manager and this observer are attached before process() so that its outcome
                // reaches onResult.
                mManager.onTransactionProcess(transaction);
                transaction.setManager(mManager);
                transaction.attach(TransactionService.this);
                transaction.process();

                success = true;
            }

            return success;
        }
    }

    /**
     * Releases the wake lock when the instance is collected; super.finalize runs even if that
     * fails.
     */
    @Override
    protected void finalize() throws Throwable {
        mMainState = MainState.FINALIZE;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "finalize, instance=" + this + ", thread=" + getTreadInfo());
        }
        try {
            releaseWakeLock();
        } catch (Exception ex) {
            Logger.warn(TAG, "MMS-STATUS - "
                    + "Exception while finalizing service", ex);
        } finally {
            super.finalize();
        }
    }

    /**
     * Removes the finished transaction from mProcessing and, if more are queued, schedules the
     * next. It then broadcasts the completion with the state ordinal and, on success, the content
     * URI. Receives are announced and notified, and sends update the rate controller. The finally
     * block detaches the service and finishes once both lists are empty.
     */
    @Override
    public void onResult(Observable observable) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onResult - " + getTreadInfo());
        }

        Transaction transaction = (Transaction)observable;
        TransactionState state = transaction.getState();
        Transaction.State result = state.getState();

        if (result == Transaction.State.SUCCESS) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - "
                        + "Transaction completed: " + transaction);
            }
        } else {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - " + "Transaction failed: " + transaction);
            }
        }

        try {
            synchronized (mProcessing) {
                mProcessing.remove(transaction);
                if (LOCAL_LOG) {
                    Logger.debug(TAG,
                            "Remove transaction from processing list: " + transaction);
                }
                if (mPending.size() > 0) {
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "MMS-STATUS - "
                                + "Process next pending transaction");
                    }
                    // arg1 is 4, which matches none of the transaction types 0 to 3, so
                    // checkPending only takes its processing branch for this event.
                    mServiceHandler.sendDelayed(4, EVENT_HANDLE_NEXT_PENDING_TRANSACTION, 0);
                }
            }

            // Sent for success, failure and unknown states alike; receivers distinguish them by
            // the "state" ordinal.
            Intent intent = new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION");
            intent.putExtra("state", result.ordinal());
            switch (result) {
                case SUCCESS:
                    intent.putExtra("uri", state.getContentUri());

                    switch (transaction.getType()) {
                        case TRANSACTION_TYPE_NOTIFICATION:
                        case TRANSACTION_TYPE_RETRIEVE:
                            MessagingNotification.updateNewMessageIndicator(this, true);
                            MessagingNotification.updateDownloadFailedNotification(this);
                            if (LOCAL_LOG) {
                                Logger.debug(TAG, "MMS-STATUS - "
                                        + "MMS is fully received");
                            }

                            // The received message URI is sent both as the intent data and as the
                            // "URI" extra, and its sender is looked up for the HDMI toast.
                            Uri mmsUri = state.getContentUri();
                            Intent intentMms = new Intent("com.motorola.blur.messaging.MMS_RECEIVED_ACTION", mmsUri);
                            intentMms.putExtra("URI", mmsUri.toString());
                            sendBroadcast(intentMms);

                            handleHdmiMmsReceived(MessageUtils.getMmsFrom(this, mmsUri));
                            break;
                        case TRANSACTION_TYPE_SEND:
                            RateController.getInstance().update();
                            break;
                    }
                    break;
                case FAILED:
                    break;
                default:
                    Logger.warn(TAG, "MMS-STATUS - " + "update, transaction state unknown: "
                            + transaction + " " + result);
                    break;
            }

            if (LOCAL_LOG) {
                Logger.debug(TAG, "Broadcasting intent with result state="
                        + result + ", ordinal=" + result.ordinal());
            }

            sendBroadcast(intent);
        } finally {

            // The service id is read before detaching so finishService stops the service for the
            // start that created this transaction.
            int serviceId = transaction.getServiceId();

            transaction.detach(this);
            if (!hasTransactions()) {
                finishService(serviceId, Transaction.Failure.NONE);
            }
        }
    }

    /**
     * Only while HDMI output is on: the sender address is resolved to a contact name and handed to
     * the toast handler, which shows it on the looper that handler was created on.
     */
    private void handleHdmiMmsReceived(String fromAddress) {
        if (MessageUtils.isHdmiOn(this)) {
            Message msg = Message.obtain(mHdmiToastHandler);
            Bundle data = new Bundle();
            data.putString("fromAddress", Contact.get(fromAddress, true).getName());
            msg.setData(data);
            mHdmiToastHandler.sendMessage(msg);
        }
    }

    /**
     * A partial wake lock keeps the CPU running while MMS connectivity is held; the tag counts
     * instances, so the second service instance in a process uses "MMS-Connectivity-2".
     */
    private void createWakeLock() {

        if (mWakeLock == null) {
            PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
            mWakeId ++;
            String name = "MMS-Connectivity-" + mWakeId;
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
            mWakeLock.setReferenceCounted(false);
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "createWakeLock " + name + ", instance=" + this + ", lock="
                        + mWakeLock + " " + getTreadInfo());
            }
        }
    }

    /**
     * Taken when a connectivity request succeeds or is in progress; the isHeld check makes
     * repeated calls harmless.
     */
    private void acquireWakeLock() {

        synchronized (mWakeLock) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "acquireWakeLock, instance=" + this + ", lock=" + mWakeLock + ", "
                        + getTreadInfo());
            }

            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "acquireWakeLock done, held=" + mWakeLock.isHeld());
                }
            }
        }
    }

    /**
     * Exceptions are swallowed because this runs from finally blocks, finalize and the stop event,
     * where a throw would skip the remaining cleanup.
     */
    private void releaseWakeLock() {
        try {
            synchronized (mWakeLock) {

                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "releaseWakeLock, instance=" + this + ", lock=" + mWakeLock
                            + ", " + getTreadInfo());
                }

                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "releaseWakeLock done, held=" + mWakeLock.isHeld());
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warn(TAG, "MMS-STATUS - " + "Exception while releasing wake lock", ex);
        }
    }

    /**
     * The APN is already up, so the startup window ends at once and a keep-alive request is
     * scheduled 30 seconds later.
     */
    private void handleApnAlreadyActive(boolean continued) {

        if (continued) {
            Logger.info(TAG, "MMS-STATUS - Extending MMS connectivity accepted, check again after seconds="
                    + 30);
        } else {
            Logger.info(TAG, "MMS-STATUS - " + "MMS already active");
        }

        handleConnectivityStarted();

        mServiceHandler.sendDelayed(EVENT_CONTINUE_MMS_CONNECTIVITY, 30 * 1000L);
    }

    /**
     * Arms the 60-second switch timeout, which EVENT_MMS_APN_CONNECTED cancels on success.
     */
    private void handleApnSwitchAccepted() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "MMS-STATUS - " + "Request to start MMS connectivity accepted");
        }

        mServiceHandler.sendDelayed(EVENT_APN_SWITCH_TIMEOUT, MMS_TIMEOUT_APN_SWITCH);
    }

    /**
     * Only logs the data state and whether it is suspended; nothing is decided from it.
     */
    private void showData() {
        boolean isSuspended = mTelephonyManager.getDataState() == TelephonyManager.DATA_SUSPENDED;
        if (LOCAL_LOG) {
            Logger.debug(TAG, "Data State, state=" + mTelephonyManager.getDataState()
                    + ", suspended=" + isSuspended);
        }
    }

    /**
     * During a call on a device that cannot carry voice and data together, it reports SUSPENDED
     * without making a request. Otherwise it asks for the MMS feature on the mobile network:
     * already active gives CONNECTED and arms the keep-alive, request started gives IN_PROGRESS
     * and arms the switch timeout, and any other result gives FAILED. Both success paths take the
     * wake lock that endMmsConnectivity releases.
     */
    protected MMSNetworkState beginMmsConnectivity(boolean continued) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "beginMmsConnectivity");
        }

        MMSNetworkState status = MMSNetworkState.FAILED;
        boolean onCall;

        showData();

        NetworkManager.retrieveAPNMccMnc();

        onCall = NetworkManager.isOnCall();
        // Both conditions must hold; with concurrent voice and data a call does not hold back MMS
        // traffic.
        if (onCall && !NetworkManager.isConcurrentVoiceAndData()) {
            NetworkManager.onDataSuspended();
            status = MMSNetworkState.SUSPENDED;
        } else {
            int result = mNetworkManager.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE,
                    NetworkManager.getDefaultMMSFeature());

            if (result == Phone.APN_ALREADY_ACTIVE) {
                handleApnAlreadyActive(continued);
                acquireWakeLock();
                status = MMSNetworkState.CONNECTED;
            } else if (result == Phone.APN_REQUEST_STARTED) {
                handleApnSwitchAccepted();
                acquireWakeLock();
                status = MMSNetworkState.IN_PROGRESS;
            } else {
                Logger.warn(TAG, "MMS-STATUS - "
                        + "Cannot establish MMS connectivity, invalid result=" + result);
                status = MMSNetworkState.FAILED;
            }
        }
        if (LOCAL_LOG) {
            Logger.debug(TAG, "beginMmsConnectivity, return=" + status);
        }
        return status;
    }

    /**
     * Detaches the service and removes the transaction from mProcessing if present; the pending
     * queue is left unchanged. Any Throwable is logged so cleanup inside catch blocks cannot throw
     * again.
     */
    private void deleteTransaction(Transaction transaction) {
        try {
            if (transaction != null) {
                transaction.detach(this);
                synchronized (mProcessing) {
                    if (mProcessing.contains(transaction)) {
                        mProcessing.remove(transaction);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.warn(TAG, "MMS-STATUS - " + "Unexpected Throwable.", t);
        }
    }

    /**
     * Cancels the keep-alive first so the APN is not re-requested after being released; the wake
     * lock is released even if stopping the feature throws.
     */
    protected void endMmsConnectivity() {

        Logger.info(TAG, "MMS-STATUS - " + "No more transactions, release MMS connection");

        try {
            mServiceHandler.cancel(EVENT_CONTINUE_MMS_CONNECTIVITY);
            mNetworkManager.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                    NetworkManager.getDefaultMMSFeature());
        } finally {
            releaseWakeLock();
        }
    }

    /**
     * Does nothing when the configured timeout is 0 or voice and data can run together; otherwise
     * the configured value is used directly as the delay of EVENT_VOICE_CALL_TIMEOUT.
     */
    public void startTimeoutForVoiceCall(String cause, boolean onlyIfProcessing) {

        if (MessageSettings.getMmsTransferTimeoutForVoiceCall() != 0
                && !NetworkManager.isConcurrentVoiceAndData()) {
            if (!onlyIfProcessing || hasProcessing()) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "MMS-STATUS - "
                            + "Start voice call timeout, timeout="
                            + MessageSettings.getMmsTransferTimeoutForVoiceCall()
                            + ", reason=" + cause);
                }
                mServiceHandler.sendDelayed(
                        EVENT_VOICE_CALL_TIMEOUT,
                        MessageSettings.getMmsTransferTimeoutForVoiceCall());
            }
        }
    }

    /**
     * Cancels only when a timeout is configured, matching the condition that can start one.
     */
    public void stopTimeoutForVoiceCall() {
        if (MessageSettings.getMmsTransferTimeoutForVoiceCall() != 0) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - " + "Stop voice call timeout");
            }

            mServiceHandler.cancel(EVENT_VOICE_CALL_TIMEOUT);
        }
    }

    /**
     * Service lifecycle marks, used only in log output.
     */
    private static enum MainState {
        INIT,
        ON_CREATE,
        ON_START,
        ON_DESTROY,
        FINALIZE;
    }

    /**
     * Worker looper state, used only in log output.
     */
    private static enum HandleState {
        INIT,
        STARTED,
        QUITTING,
        QUIT;
    }

    /**
     * Outcome of beginMmsConnectivity; its declaration order fixes the ordinals logged in checkin
     * records, CONNECTED 0 through FAILED 3.
     */
    private static enum MMSNetworkState {
        CONNECTED,
        IN_PROGRESS,
        SUSPENDED,
        FAILED;
    }

    /**
     * Takes no lock itself; the caller must hold mProcessing, as processTransaction does.
     */
    private void moveToProcessing(Transaction transaction) {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Move transaction to processing list, transaction: "
                    + transaction);
        }
        mPending.remove(transaction);
        mProcessing.add(transaction);
    }

    /**
     * Takes no lock itself; every caller holds mProcessing while adding.
     */
    private void addToPending(Transaction transaction) {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Add transaction to pending list, transaction: " + transaction);
        }
        mPending.add(transaction);
    }

    /**
     * False only while an EVENT_SHORT_TIMEOUT is queued, that is from the service-state-on start
     * until that timeout fires or connectivity starts.
     */
    boolean isConnectivityReady() {
        return !mServiceHandler.hasMessages(EVENT_SHORT_TIMEOUT);
    }

    /**
     * APN failures are not counted or acted on during a voice call or inside the startup window.
     */
    private boolean ignoreApnFailure() {
        if (NetworkManager.isOnCall()) {
            Logger.warn(TAG, "MMS-STATUS - "
                    + "Ignore switch failure since voice call is connected");
            return true;
        } else if (!isConnectivityReady()) {
            Logger.warn(TAG, "MMS-STATUS - "
                    + "Ignore switch failure, Connectivity is not ready");
            return true;
        }
        return false;
    }

    /**
     * Counts the failure as a side effect, so each call is one timeout; see
     * MAX_NUM_APN_CONNECTION_FAILURES for the threshold.
     */
    private boolean isPermanentAPNFailure() {
        mNumApnConnectionFailures ++;
        return mNumApnConnectionFailures > MAX_NUM_APN_CONNECTION_FAILURES;
    }

    /**
     * Opens the startup window; the start id rides along so the timeout can run the database pass
     * for that start.
     */
    private void waitConnectivityStartup(int startId, long timeout) {
        mServiceHandler.sendDelayed(startId, EVENT_SHORT_TIMEOUT, timeout);
    }

    /**
     * Closes the startup window early once connectivity is known to be up, making
     * isConnectivityReady true.
     */
    private void handleConnectivityStarted() {
        mServiceHandler.cancel(EVENT_SHORT_TIMEOUT);
    }
}
