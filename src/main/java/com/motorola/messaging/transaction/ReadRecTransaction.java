/*
 * Sends a stored read report to the MMSC and, once a response comes back, moves it to the sent box
 * and marks the transaction successful. process() only queues run() as a high-priority task. run()
 * checks the state and APN, loads the persisted ReadRecInd, composes and posts it, and calls
 * finishTransaction from its finally block on every path.
 */
package com.motorola.messaging.transaction;

import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.PduComposer;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.ReadRecInd;
import com.motorola.messaging.provider.Telephony;

/**
 * Sends a read report (m-read-rec-ind) that MmsMessageSender.sendReadRec put in the outbox, and
 * moves it to the sent box once the MMSC has taken it.
 */
public class ReadRecTransaction extends Transaction implements Runnable {
    private static final String TAG = "ReadRecTransaction";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * @param context service context
     * @param serviceId the service's id for this transaction
     * @param connectionSettings the MMSC to post to
     * @param uri the outbox uri of the read report
     */
    public ReadRecTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri) {
        super(context, serviceId, connectionSettings);
        // The uri string doubles as the transaction id, so two requests for the same read report
        // share one id.
        mUri = Uri.parse(uri);
        mId = uri;

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "new ReadRecTransaction, uri=" + mUri + ", transId=" + mId);
        }
    }

    public ReadRecTransaction(ReadRecTransaction transaction) {
        super(transaction);
    }

    @Override
    public void process() {
        TaskManager.getInstance().runHighPriorityTask(this, "readrec_transaction");
    }

    public void run() {
        try {
            mStartedTime = System.currentTimeMillis();

            // A transaction already set to FAILED sends nothing, but the finally block still
            // finishes it.
            if (mTransactionState.getState() == Transaction.State.FAILED) {
                Logger.warn(TAG, "MMS-STATUS - Transaction aborted");
                return;
            }

            // An invalid APN is reported as a temporary failure, and the report is not moved out
            // of the outbox.
            if (!hasValidApn()) {
                Logger.warn(TAG, "MMS-STATUS - Transaction aborted, invalid APN");
                notifyFailure(Failure.TEMPORARY, "Invalid APN");
                return;
            }

            PduPersister persister = PduPersister.getPduPersister(mContext);
            ReadRecInd readRecInd = (ReadRecInd) persister.load(mUri);

            byte[] postingData = new PduComposer(mContext, readRecInd).make();
            byte[] response = sendPdu(postingData);
            // A null response leaves the state as it was and the report unmoved.
            if (response == null) {
                Logger.warn(TAG, "MMS-STATUS - sendPdu failed");
                return;
            }

            // The move comes only after the MMSC answered, and its sent-box uri becomes the
            // content uri.
            Uri sentUri = persister.move(mUri, Telephony.Mms.Sent.CONTENT_URI);
            mTransactionState.setState(Transaction.State.SUCCESS);
            mTransactionState.setContentUri(sentUri);
        } catch (Throwable t) {
            Logger.warn(TAG, "MMS-STATUS - exception, stack=" + Logger.getStackTraceString(t));
            treatException(t);
        } finally {
            finishTransaction();
        }
    }

    @Override
    public int getType() {
        return READREC_TRANSACTION;
    }
}
