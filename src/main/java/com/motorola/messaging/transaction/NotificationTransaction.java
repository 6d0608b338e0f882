/*
 * Handles an incoming MMS notification by either deferring it or downloading the message, then
 * reporting the outcome with a notify-response PDU. process() only queues the object as a
 * high-priority TaskManager task, and run() does the work on that task's thread. run() checks the
 * transaction state and APN, then chooses the deferred or download path from auto mode or the
 * force flag. The download path fetches the PDU from the content location, parses it and stores it
 * if it is a retrieve-conf. Any thrown error goes to treatMTException, and finishTransaction runs
 * on every exit.
 */
package com.motorola.messaging.transaction;

import android.content.Context;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.dom.smil.SmilHelper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.NotifyRespInd;
import com.motorola.messaging.pdu.PduComposer;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;

import org.apache.http.HttpException;

public class NotificationTransaction extends MTTransaction implements Runnable{
    private static final String TAG = "NotificationTransaction";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * When true, run downloads even if the download manager is not in auto mode; forceDownload
     * must be called before run reads it.
     */
    private boolean mForceDownload = false;

    public NotificationTransaction(
            Context context, int serviceId,
            TransactionSettings connectionSettings, NotificationInd ind) {
        super(context, serviceId, connectionSettings);

        loadDownloadData(ind);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "new NotificationTransaction, uri=" + mUri
                    + ", transId=" + mId
                    + ", contentLocation=" + mContentLocation);
        }
    }

    public NotificationTransaction(
            Context context, int serviceId,
            TransactionSettings connectionSettings, String uriString) {
        super(context, serviceId, connectionSettings);

        loadDownloadData(uriString);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "new NotificationTransaction, uri=" + mUri +
                    ", transId=" + mId + ", contentLocation=" + mContentLocation);
        }
    }

    /**
     * Copies the force flag so that a copied transaction still bypasses the auto-retrieve setting.
     */
    public NotificationTransaction(NotificationTransaction trans) {
        super(trans);
        mForceDownload = trans.mForceDownload;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void process() {
        TaskManager taskManager = TaskManager.getInstance();
        // Returns at once; the download or deferral happens later in run on the task manager's
        // thread.
        taskManager.runHighPriorityTask(this, "notification_transaction");
    }

    @Override
    public void run() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MMS-THREAD - run START, thread: " +
                    Thread.currentThread().getName() + " - " + Thread.currentThread().getId());
        }
        mStartedTime = System.currentTimeMillis();

        boolean enabled;
        // Computed before the try block so that the finally block can read it.
        if (mDownloadManager.isAuto() || mForceDownload) {
            enabled = true;

        } else {
            enabled = false;
        }

        try {
            // A transaction already marked FAILED aborts here; the exception reaches
            // treatMTException, and finishTransaction still runs.
            if (mTransactionState.getState() == State.FAILED) {
                throw new MmsException("MMS-STATUS - Transaction aborted");
            }

            if (!hasValidApn()) {
                throw new MmsException("MMS-STATUS - Transaction aborted, invalid APN");
            }

            // If getPdu throws IOException, the data stays null and the parse block is skipped, so
            // status stays DEFERRED while the state is FAILED. updateTransactionState then leaves
            // FAILED in place, yet a deferred response is still sent.
            int status = PduHeaders.STATUS_DEFERRED;

            if (!enabled) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "run - autoDownload disabled");
                }
                status = PduHeaders.STATUS_DEFERRED;
                // After this early return, the finally block turns a still-INITIALIZED state into
                // SUCCESS and finishes the transaction.
                setDownloadState(mUri, DownloadManager.STATE_UNSTARTED);
                sendNotifyRespInd(status);
                return;
            }

            if (LOCAL_LOG) {
                Logger.debug(TAG, "MMS-STATUS - Starting automatic downloading: " + this);
            }
            setDownloadState(mUri, DownloadManager.STATE_DOWNLOADING);

            if (LOCAL_LOG) {
                Logger.verbose(TAG, "Content-Location: " + mContentLocation);
            }

            byte[] retrieveConfData = null;

            try {
                retrieveConfData = getPdu(mContentLocation);
                if (LOCAL_LOG) {
                    SmilHelper.showPdu("MT MMS", retrieveConfData);
                }

            } catch (IOException e) {
                mTransactionState.setState(State.FAILED);
            }

            if (retrieveConfData != null) {
                RetrieveConf retrieveConf;
                Object pdu = new PduParser(retrieveConfData).parse();
                // The parser may return another PDU type or null, and either case is treated as no
                // retrieve-conf.
                retrieveConf = (pdu instanceof RetrieveConf) ? (RetrieveConf) pdu : null;

                if (retrieveConf != null && !treatNetworkRetrieveStatus(retrieveConf)) {
                    // This early return sends no NotifyRespInd, but finally still finishes the
                    // transaction.
                    return;
                }

                // A missing retrieve-conf or a wrong message type takes the else branch, and its
                // UNRECOGNIZED status hits the default case in updateTransactionState, which only
                // logs.
                if (retrieveConf != null
                        && retrieveConf.getMessageType() == PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
                    mUri = persistMTMMS(retrieveConf);
                    // Uses the new URI returned by persistMTMMS, so the content location is
                    // recorded on the stored message.
                    RetrieveTransaction.updateContentLocation(mContext, mUri, mContentLocation);
                    status = PduHeaders.STATUS_RETRIEVED;
                } else {
                    Logger.warn(TAG, "Invalid M-RETRIEVE.CONF PDU.");
                    mTransactionState.setState(State.FAILED);
                    status = PduHeaders.STATUS_UNRECOGNIZED;
                }
            }

            // Failures here are only logged, so a failed response after a finished download is not
            // passed to treatMTException.
            try {
                updateTransactionState(status);
                sendNotifyRespInd(status);
            } catch (Throwable t) {
                Logger.warn(TAG, "MMS-STATUS - Ignore exception after download, stack=" +
                        Logger.getStackTraceString(t));
            }

        } catch (Throwable t) {
            Logger.warn(TAG, "MMS-STATUS - exception, stack=" +
                    Logger.getStackTraceString(t));
            treatMTException(t);

        } finally {
            // Covers the deferred path, where nothing else sets a final state; the download path
            // sets its own state through updateTransactionState.
            if (!enabled && mTransactionState.getState() == State.INITIALIZED) {
                mTransactionState.setState(State.SUCCESS);
            }
            finishTransaction();
        }
    }

    /**
     * Update the transaction state of the <code>TransactionState</code> from
     * the given download status.
     *
     * @param status the download status.
     */
    /* package */ void updateTransactionState(int status) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "status=0x" + Integer.toHexString(status));
        }
        // Update the transaction state of the TransactionState.
        switch (status) {
            case PduHeaders.STATUS_RETRIEVED:
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "run - status - STATUS_RETRIEVED");
                }
                mTransactionState.setState(State.SUCCESS);
                break;

            case PduHeaders.STATUS_DEFERRED:
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "run - status - STATUS_DEFERRED");
                }
                // Only INITIALIZED is upgraded, so a FAILED state set earlier, for example after
                // an IOException, is kept.
                if (mTransactionState.getState() == State.INITIALIZED) {
                    mTransactionState.setState(State.SUCCESS);
                }
                break;

            default:
                Logger.error(TAG, "MMS-STATUS run - status unknown");
                break;
        }
    }

    /**
     * Builds the response from the transaction id bytes and the given status; composing and
     * sending errors are passed to the caller.
     */
    protected void sendNotifyRespInd(int status)
            throws MmsException, HttpException, IOException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendNotifyRespInd - START");
        }
        NotifyRespInd notifyRespInd = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION,
                mId.getBytes(), status);

        // When the setting is on, the PDU is posted to the content location; otherwise it goes to
        // the destination chosen by the one-argument sendPdu.
        if (MessageSettings.getNotifyWapMmscEnable()) {
            // Send the notifyRespInd to the content location
            sendPdu(new PduComposer(mContext, notifyRespInd).make(), mContentLocation);
        } else {
            sendPdu(new PduComposer(mContext, notifyRespInd).make());
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendNotifyRespInd - END");
        }
    }

    /**
     * Only affects a run that has not yet read the flag, since run reads it once at its start.
     */
    public void forceDownload() {
        Logger.warn(TAG, "Force download: ignore auto-retrieve settings");
        mForceDownload = true;
    }
}
