/*
 * Base for MMS transactions that send or fetch PDUs over HTTP, track how they end and report that
 * to observers. Each instance starts INITIALIZED and attaches the retry scheduler singleton at
 * construction. It gets its HTTP helper only when setManager is called, and sendPdu, getPdu and
 * abortTransaction depend on that helper. Subclasses implement process, move data through sendPdu
 * or getPdu (which count bytes for the final report), and record problems through notifyFailure or
 * treatException. Per-type timers posted on a Handler can abort the transfer, and
 * finishTransaction stops them, forces any non-success to FAILED with a reason, logs a summary and
 * notifies observers.
 */
package com.motorola.messaging.transaction;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.motorola.messaging.frameworkadapter.motorola.MotoConnectivity;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.pdu.SendConf;
import com.motorola.messaging.settings.MessageSettings;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpException;

/** Superclass for all transactions. Contains common functionality.
*  Extends Observable so the requestor can be notified when the
*  Transaction completes.
*/
public abstract class Transaction extends Observable {

    private static final String TAG =   "Transaction";

    private static final boolean DEBUG =      true;
    /**
     * Debug and verbose logging below runs only when DEBUG is set and the logger's development
     * flag is true.
     */
    private static final boolean LOCAL_LOG =     DEBUG ? Logger.MSG_DEVELOPMENT : false;

    /**
     * Type codes returned by getType; abortTransaction treats only SEND_TRANSACTION as a sending
     * transfer.
     */
    public static final int NOTIFICATION_TRANSACTION = 0;
    public static final int RETRIEVE_TRANSACTION     = 1;
    public static final int SEND_TRANSACTION         = 2;
    public static final int READREC_TRANSACTION      = 3;
    public static final int UNKNOWN_TRANSACTION      = 4;

    /**
     * Timer types double as indexes into mTransactionTimeout, so each must stay below
     * MAX_NUM_TIMEOUTS.
     */
    public static final int TRANSFER_TIMEOUT            = 0;
    public static final int NO_RESPONSE_TIMEOUT         = 1;
    private static final int MAX_NUM_TIMEOUTS = 2;

    /* Reason for the failure of the transaction. */
    public enum Failure {
        /**
         * NONE means no reason is recorded yet; finishTransaction replaces it with TEMPORARY when
         * the transaction ends FAILED.
         */
        NONE,
        NETWORK,
        TEMPORARY, // transient error
        INTERNAL,  // internal error
        VOICE_CALL_TOO_LONG,
        NETWORK_AVAILABILITY, // data connection not available
        AIRPLANE_MODE, // airplane mode is active
        DATA_DISABLED, //Background Data and Data Roaming (during Roaming) disabled
        APN_CONNECTION, //Connection using correct APN failed
        APN_CONNECTION_TIMEOUT, // connecting using an APN timed out
        NO_RESPONSE_TIMEOUT,
        TRANSACTION_TIMEOUT,
        MMS_EXPIRED
    }

    public enum State {
        /**
         * Nothing in this class sets SUCCESS; finishTransaction turns any state other than SUCCESS
         * into FAILED.
         */
        INITIALIZED,
        SUCCESS,
        FAILED
    }

    protected Context mContext;

    /**
     * Stamped in init; showTransactionResult measures the total duration from it.
     */
    private long mCreateTime;
    /**
     * Not assigned in this class, yet it is the base for the transfer duration and for the
     * early-timeout check in treatException, so it stays 0 unless something sets it.
     */
    protected long mStartedTime;

    // This uri is the URI for accessing the transaction record (e.g. m-retrieve.conf)
    protected Uri mUri;

    /**
     * Running byte counts, increased only after a transfer returns; together they give the
     * transfer rate in the result log. The copy constructor leaves both at their default 0.
     */
    private int mPduSentSize;
    private int mPduRecSize;
    protected String mContentLocation;

    /**
     * Exception text stored with the first recorded failure reason and printed in the result log.
     */
    private String mException;

    // Reason for the failure of the transaction.
    private Failure mFailedReason;

    /**
     * Each instance gets its own state object from init, so a copy never shares state with its
     * source.
     */
    protected TransactionState mTransactionState;

    // Timer for TRANSFER_TIMEOUT and NO_RESPONSE_TIMEOUT
    public TransactionTimeout mTransactionTimeout [] = new TransactionTimeout [MAX_NUM_TIMEOUTS];

    /**
     * Created in init with the no-argument constructor, so it binds to the Looper of the
     * constructing thread, and timer callbacks run on that thread.
     */
    private Handler mHandler;

    /**
     * Null until setManager; abortTransaction does nothing while it is null.
     */
    private HttpUtils mHttpManager;

    private final int mServiceId;
    protected TransactionSettings mTransactionSettings;

    private TransactionManager mManager;

    protected DownloadManager mDownloadManager;

    protected int mNetworkType;

    protected NetworkInfo mNetworkInfo;

    /**
     * Sole key for isEquivalent; a null id never matches.
     */
    protected String mId;

    public Transaction(Context context, int serviceId, TransactionSettings connectionSettings) {
        mUri = null;
        mPduSentSize = 0;
        mPduRecSize = 0;
        mContentLocation = null;
        mContext = context;
        mServiceId = serviceId;
        mTransactionSettings = connectionSettings;
        init();
    }

    /**
     * Copies only the id, URI, context, service id and settings. Counters, timers, failure reason,
     * network info and manager are not carried over, so setManager must be called again before any
     * transfer.
     */
    public Transaction(Transaction t) {
        mId = t.mId;
        mUri = t.mUri;
        mContext = t.mContext;
        mServiceId = t.mServiceId;
        mTransactionSettings = t.mTransactionSettings;
        init();
    }

    /**
     * Shared tail of both constructors: it resets the failure reason, starts the state at
     * INITIALIZED and attaches the retry scheduler singleton through the Observable base.
     */
    private void init() {
        mCreateTime = System.currentTimeMillis();
        mDownloadManager = TransactionManager.getInstance().getDownloadManager();
        mFailedReason = Failure.NONE;
        mTransactionState = new TransactionState();
        mTransactionState.setState(State.INITIALIZED);
        mHandler = new Handler();
        attach(RetryScheduler.getInstance());
    }

    /**
     * Must come before sendPdu, getPdu or abortTransaction, because the HTTP helper is obtained
     * here from the manager for this transaction; a null manager throws.
     */
    public void setManager(TransactionManager manager) {
        this.mManager = manager;
        this.mHttpManager = mManager.getHttpUtils(mContext, this);
    }

    /**
     * When a manager is set, it may remap the raw status from the send confirmation; without one,
     * the PDU value is returned unchanged.
     */
    protected int getResponseStatus(SendConf sc){
        int status = sc.getResponseStatus();
        if (mManager != null){
            status = mManager.onSentStatus(status);
        }
        return status;
    }

    /**
     * Same pattern as getResponseStatus, for the status in a retrieve confirmation.
     */
    protected int getRetrieveStatus(RetrieveConf rc){
        int status = rc.getRetrieveStatus();
        if (mManager != null){
            status = mManager.onRetrieveStatus(status);
        }
        return status;
    }

    public TransactionState getState(){
        return mTransactionState;
    }

    public abstract int getType();

    protected int getIpVersion(){
        // Returns 0 (unknown) when no network info is cached; the value selects the route setup in
        // sendPdu and getPdu.
        int rc=0; // for unknown;
        if (mNetworkInfo != null)
            rc = MotoConnectivity.getIpVersion(mNetworkInfo);
        return rc;
    }

    /**
     * Indicates if transaction has valid APN settings.
     *
     * @return    true if the APN settings are set and valid
     */
    public boolean hasValidApn() {
        // Null settings and invalid settings both give false; only the log message differs.
        boolean rc = false;
        if (mTransactionSettings == null) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "hasValidApn, APN was not set in Transaction");
            }
        }
        else if(!mTransactionSettings.isValid()) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "hasValidApn, Transaction does not have valid APN");
            }
        }
        else
            rc = true;
        return rc;
    }

    /** Get current failure reason */
    public Failure getFailedReason() {
        return mFailedReason;
    }

    /** Set current failure reason */
    private void setFailedReason(Failure failedReason, String exception){
        // The first reason wins. Because notifyFailure sets FAILED before calling here, a later
        // notifyFailure keeps the earlier reason and exception: NO_RESPONSE_TIMEOUT followed by
        // TEMPORARY stays NO_RESPONSE_TIMEOUT, and a warning is logged.
        if(mTransactionState != null && mTransactionState.getState() == State.FAILED
            && mFailedReason != Failure.NONE){
            Logger.warn(TAG, "already failed, reason=" + mFailedReason);
        }
        else{
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "MMS-STATUS - Transaction error, failed reason="+failedReason);
            }
            mFailedReason = failedReason;
            mException = exception;
        }
    }

    public void notifyFailure(Failure failedReason, String exception) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, true, true, "notifyFailure, failure reason=" + failedReason + ", exception=" + exception);
        }

        // Without a state object nothing is recorded, not even the reason.
        if(mTransactionState != null) {
            mTransactionState.setState(State.FAILED);
            setFailedReason(failedReason, exception);
        }
    }

    public void notifyFailure(Failure failedReason) {
        // An empty exception string counts as absent in the result log.
        notifyFailure(failedReason, "");
    }

    protected void treatException(Throwable cause) {
        // Maps the throwable's text to a failure reason; anything unmatched ends as TEMPORARY.
        String exception = cause.toString();

        // A broken pipe counts as TRANSACTION_TIMEOUT only while the picture-resize setting is on;
        // otherwise it falls through to TEMPORARY.
        if(MessageSettings.getMmsMicrocellPictureResizeEnabled()
                && exception.contains("Broken pipe")) {
            notifyFailure(Failure.TRANSACTION_TIMEOUT, exception);
            return;
        }
        else if (exception.contains("timed out")) {
            // A timeout that arrives sooner than the no-response limit is downgraded to TEMPORARY.
            // Example: started at 10000, failing at 25000 with a limit of 30000 gives 15000 <
            // 30000, so TEMPORARY; failing at 45000 gives 35000 and NO_RESPONSE_TIMEOUT.
            long nTimeSinceFailed = System.currentTimeMillis() - mStartedTime;
            int limit = MessageSettings.getMmsNoResponseTimeout();
            if (nTimeSinceFailed < limit) {
                Logger.warn(TAG, "Ignore timeout exception fast than limit=" + limit);
            }
            else {
                notifyFailure(Failure.NO_RESPONSE_TIMEOUT, exception);
                return;
            }
        }
        notifyFailure(Failure.TEMPORARY, exception);
    }
	
    /**
     * Synchronized, so timer callbacks and other callers abort one at a time on this instance.
     */
    public synchronized void abortTransaction(Failure reason, boolean isMandatory) {
        boolean shouldAbort = false;
        if(mHttpManager != null) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "abortTransaction, reason=" + reason + ", isMandatory=" + isMandatory);
            }
            final boolean isSending = getType() == SEND_TRANSACTION;

            // A mandatory abort always proceeds. Otherwise the HTTP helper decides, given the
            // transfer direction, whether the connection can still be cut.
            if (isMandatory) {
                shouldAbort = true;
            }
            else if (mHttpManager.shouldAbort(isSending)) {
                shouldAbort = true;
            }

            if (!shouldAbort) {
                Logger.warn(TAG, "MMS-STATUS: too late to abort transaction="+this);
            }
            else {
                // The reason is recorded before the connection is aborted, so any failure reported
                // afterwards, for example through treatException, does not replace it.
                notifyFailure(reason);
                mHttpManager.abort(isSending);
            }
        }
    }

    public boolean isEquivalent(Transaction transaction){
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isEquivalent, this=" + this + ", trans=" + transaction);
        }
        boolean rc;
        // Only the ids are compared. If either id is null the result is false, even when both
        // refer to the same object; a null argument throws.
        if (mId != null && transaction.mId != null)
            rc = mId.equals(transaction.mId);
        else{
            Logger.warn(TAG, "isEquivalent called for transaction with null transaction id");
            rc = false;
        }
        return rc;
    }

    /** get the service id */
    public int getServiceId() {
        return mServiceId;
    }

    /**
     * Process this transaction. When the specified transaction has been processed the TransactionManager
     * should be requested to notify the listeners with the result of the transaction.
     */
    public abstract void process();

    // Getter for the transaction id
    public String getTransactionId() {
        return mId;
    }

    // Getter for the ConnectionSettings
    public TransactionSettings getConnectionSettings() {
        return mTransactionSettings;
    }

    public void setConnectionSettings(TransactionSettings connectionSettings) {
        mTransactionSettings = connectionSettings;
    }

    /** Set network info*/
    public void setNetworkInfo(NetworkInfo networkInfo){
        mNetworkInfo = networkInfo;
    }

    /** Get a cached copy of network info */
    public NetworkInfo getNetworkInfo(){
        return mNetworkInfo;
    }

    /** Set network type, GPRS, UMTS, WIFI etc...*/
    public void setNetworkType(int i){
        mNetworkType = i;
    }

    /** Stop all timeouts and notify observers that the transaction is complete. */
    protected void finishTransaction(){
        // Timers stop first so none can fire and abort after the outcome is settled.
        stopTimeouts();
        mTransactionState.setContentUri(mUri);
        //Force failure for transactions that donot call notifyFailure
        if (mTransactionState.getState()!= State.SUCCESS)
            mTransactionState.setState(State.FAILED);
        // A failure with no reason gets TEMPORARY, passing along any exception text already
        // stored.
        if (mTransactionState.getState()== State.FAILED && mFailedReason == Failure.NONE){
            //Force failure reason temporary if not set by Transaction implementation
            notifyFailure(Failure.TEMPORARY, mException);
        }
        // The summary is logged before observers, including the retry scheduler, are told.
        showTransactionResult();
        notifyObservers();

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD - run END, thread: " + Thread.currentThread().getName() + " - " +  Thread.currentThread().getId());
        }
    }

    private void showTransactionResult(){
        long finished = System.currentTimeMillis();
        long transferDuration = finished - mStartedTime;
        long totalDuration = finished - mCreateTime;

        // Falls back to INITIALIZED only when there is no state object.
        State state = State.INITIALIZED;
        if(mTransactionState != null)
            state = mTransactionState.getState();
        String status = "" + state;

        String description = "";
        // Example: FAILED with NETWORK and a stored exception gives a status of "FAILED, failed
        // reason=NETWORK, exception=..." before the fixed fields.
        if(state == State.FAILED){
            description += "failed reason="+getFailedReason();
        }
        if (mException != null && !TextUtils.isEmpty(mException)){
            description += ", exception=" + mException;
        }

        if (!TextUtils.isEmpty(description)){
            status += ", " + description;
        }

        // The rate is total bytes times 1000 over the transfer milliseconds, added only for a
        // nonzero duration: 3000 bytes in 1500 ms gives 2000.
        status +=
                ", type=" + getType() +
                ", uri=" + mUri +
                ", trans id=" + mId +
                ", networkType=" + mNetworkType +
                ", ip version=" + getIpVersion() +
                ", networkInfo=" + "(" + mNetworkInfo + ")" +
                ", created=" + DateFormat.format("kk:mm:ss", mCreateTime) +
                ", started=" + DateFormat.format("kk:mm:ss", mStartedTime) +
                ", finished=" + DateFormat.format("kk:mm:ss", finished) +
                ", transfer duration=" + transferDuration + "ms" +
                ", total duration=" + totalDuration + "ms" +
                ", bytes sent=" + mPduSentSize +
                ", bytes rec=" + mPduRecSize;

        //Add rate of transfer.
        if(transferDuration != 0)
            status += ", rate=" + (((mPduSentSize + mPduRecSize)*1000)/transferDuration) + " bytes/seg";

        // Per-URI error details are kept only with local logging on: a failure stores the
        // description, and any other result clears the entry.
        if (LOCAL_LOG) {
            if (state == State.FAILED){
                NetworkManager.addMMSErrorDetail(mUri, "" + description);
            }
            else{
                NetworkManager.removeMMSErrorDetail(mUri);
            }
        }

        Logger.info(TAG, "MMS-STATUS-DURATION, result=" + status);
    }

    /**
     * Sends the pdu to the mmsc associated to the transaction settings.
     *
     * @param pdu
     * @return MMS.CONF/SEND.CONF pdu
     * @throws HttpException
     * @throws IOException
     */
    protected byte[] sendPdu(byte[] pdu) throws HttpException, IOException {
        // Uses -1L as the token when none is given, and the MMSC URL from the settings.
        return sendPdu(-1L, pdu, mTransactionSettings.getMmscUrl());
    }

    protected byte[] sendPdu(byte[] pdu, String mmsc) throws HttpException, IOException {
        return sendPdu(-1L, pdu, mmsc);
    }

    protected byte[] sendPdu(long token, byte[] pdu) throws HttpException, IOException {
        return sendPdu(token, pdu, mTransactionSettings.getMmscUrl());
    }

    protected byte[] sendPdu(long token, byte[] pdu, String mmsc) throws HttpException, IOException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendPdu START, send size=" + mPduSentSize);
        }

        // A route to the MMSC host is set up for the current IP version before connecting, and the
        // returned address is passed to the HTTP helper.
        InetAddress addr = NetworkManager.ensureRouteToHost(getIpVersion(), mmsc, mTransactionSettings);
        // The no-response timer slot, which may be null, is handed to the helper. The sent count
        // grows only after a response returns, so a throwing call adds nothing.
        byte[] resp = mHttpManager.httpConnection(
                token,
                addr,
                mmsc,
                pdu,
                1, // POST
                mTransactionTimeout[NO_RESPONSE_TIMEOUT],
                mTransactionSettings.isProxySet(),
                mTransactionSettings.getProxyAddress(),
                mTransactionSettings.getProxyPort());

        if (pdu != null) {
            mPduSentSize += pdu.length;
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendPdu END, send size=" + mPduSentSize);
        }

        return resp;
    }

    protected byte[] getPdu(String contentLocation) throws HttpException, IOException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getPdu START, rec size=" + mPduRecSize);
        }

        // GET with no body and no timer. The received count grows by the response length only when
        // the response is non-null.
        InetAddress addr = NetworkManager.ensureRouteToHost(getIpVersion(), contentLocation, mTransactionSettings);

        byte[] pdu = mHttpManager.httpConnection(
                -1L,
                addr,
                contentLocation,
                null,
                2, // GET
                null,
                mTransactionSettings.isProxySet(),
                mTransactionSettings.getProxyAddress(),
                mTransactionSettings.getProxyPort());

        if (pdu != null) {
            mPduRecSize += pdu.length;
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getPdu END, rec size=" + mPduRecSize);
        }

        return pdu;
    }

    public String toString() {
        String state = getClass().getName();
        state += ": uri=" + mUri;
        state += ": transId=" + mId;
        state += ": serviceId=" + mServiceId;
        state += ": state=" + getState();
        // The failure reason is appended only in the FAILED state.
        State transactionState = mTransactionState != null ? mTransactionState.getState() : State.INITIALIZED;
        if(transactionState == State.FAILED) {
            state += ": failed_reason=" + getFailedReason();
        }
        state += ": settings=" + mTransactionSettings;
        return state;
   }

   public void startTimeout(int type, int timeout) {
       // A timeout of 0 starts nothing and leaves any existing timer of that type running.
       // Otherwise the old timer is removed first, so at most one per type is pending.
       if (timeout != 0) {
           // First, stop any timer with the same type
           stopTimeout(type);

           if (LOCAL_LOG) {
               Logger.debug(TAG, "Start transaction timeout, type=" + type +", timeout=" + timeout + ", transaction=" + this);
           }

           // The type indexes the array, so only TRANSFER_TIMEOUT and NO_RESPONSE_TIMEOUT are
           // valid.
           this.mTransactionTimeout[type] = new TransactionTimeout(mHandler, type, this, timeout);
           this.mTransactionTimeout[type].start();
       }
   }

   public void stopTimeout(int type) {
       // Removes the pending callback and clears the slot; a type without a timer is left as is.
       if (mTransactionTimeout[type] != null){
           if (LOCAL_LOG) {
               Logger.debug(TAG, "Stop transaction timeout, type=" + type + ", transaction=" + this);
           }

           mTransactionTimeout[type].stop();
           mTransactionTimeout[type] = null;
       }
   }

   // Stop all timers in timeouts
   public void stopTimeouts() {
       // Covers every slot, so all pending timers of this transaction are removed.
       for (int i = 0; i < MAX_NUM_TIMEOUTS; i++) {
           stopTimeout(i);
       }
   }

   /**
    * Static class to encapsulate Transaction timeouts.  This class
    * is Runnable so it is able to execute an activity after a certain amount
    * of time elapses.
    */
   public static final class TransactionTimeout implements Runnable {
       private static final String TAG = "TransactionTimeout";

       private static final boolean DEBUG =      true;
       private static final boolean LOCAL_LOG =     DEBUG ? Logger.MSG_DEVELOPMENT : false;

       /**
        * The transaction also serves as the Handler token, so start and stop match callbacks by
        * this runnable and that token together.
        */
       Handler mHandler;
       int mType;
       long mTimeout;
       Transaction mTransaction;

       public TransactionTimeout(Handler handler, int type, Transaction transaction, long timeout) {
           mHandler = handler;
           mType = type;
           mTimeout = timeout;
           mTransaction = transaction;
       }

       public void start() {
           // Scheduled on the uptime clock, which does not advance during deep sleep, so the delay
           // is mTimeout ms of uptime from now.
           mHandler.postAtTime(this, mTransaction, SystemClock.uptimeMillis() + mTimeout);
       }

       public void stop() {
           mHandler.removeCallbacks(this, mTransaction);
       }

       public void restart() {
           // Pushes the deadline out to a full mTimeout from the moment of the call.
           stop();
           start();
       }

       public void run() {
           boolean mandatory;
           if (LOCAL_LOG) {
               Logger.verbose(TAG, "MMS-STATUS transaction timeout expired, type=" + mType + ", timeout=" + mTimeout +
                       ", transaction=" + mTransaction);
           }

           // A transfer timer aborts with TRANSACTION_TIMEOUT only if the HTTP helper agrees; a
           // no-response timer always aborts, with NO_RESPONSE_TIMEOUT.
           Failure reason = Failure.TRANSACTION_TIMEOUT;
           if (mType == NO_RESPONSE_TIMEOUT) {
               reason = Failure.NO_RESPONSE_TIMEOUT;
               mandatory = true;
           }
           else {
               mandatory = false;
           }

           // Runs on the Handler's thread and enters the synchronized abort, which does nothing if
           // setManager was never called.
           mTransaction.abortTransaction(reason, mandatory);
       }
   }
}
