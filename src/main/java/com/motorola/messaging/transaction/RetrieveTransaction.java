package com.motorola.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.dom.smil.SmilHelper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.AcknowledgeInd;
import com.motorola.messaging.pdu.PduComposer;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Activity for M-Retrieve transaction. After the transaction initiated, try to download MM pdu
 * from WAP MMSC
 *
 */
public class RetrieveTransaction extends MTTransaction implements Runnable {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    /**
     * Constructor for create this transaction
     *
     * @param context service context
     * @param transId int Transaction ID
     * @param connectionSettings TransactionSettings Connection settings
     * @param uri String The indication content URI of the retrieved message.
     */
    public RetrieveTransaction(Context context,
                               int transId,
                               TransactionSettings connectionSettings,
                               String uri) {
        super(context, transId, connectionSettings);
        // Runs before the log below, which prints mUri and mContentLocation.
        loadDownloadData(uri);
        if (LOCAL_LOG) {
            Logger.verbose("RetrieveTransaction", "new RetrieveTransaction, uri="
                            + (mUri) + ", transId=" + mId + ", contentLocation="
                            + (mContentLocation));
        }
    }

    /**
     * Copy constructor
     *
     * @param transaction transaction to copy
     */
    public RetrieveTransaction(RetrieveTransaction transaction) {
        super(transaction);
    }

    /**
     * Called when transaction is processed
     */
    @Override
    public void process() {
        // The download runs on a TaskManager high-priority task, not on the caller's thread.
        TaskManager.getInstance().runHighPriorityTask(this, "retrieve_transaction");
    }

    /**
     * MM download transaction
     */
    @Override
    public void run() {
        try {
            if (LOCAL_LOG) {
                Logger.verbose("RetrieveTransaction", "MMS-THREAD - run START, thread: "
                        + Thread.currentThread().getName() + " - "
                        + Thread.currentThread().getId());
            }

            mStartedTime = System.currentTimeMillis();
            setDownloadState(mUri, DownloadManager.STATE_DOWNLOADING);

            // Checked after setDownloadState, so the download state is written even for a
            // transaction that is already aborted.
            if (mTransactionState.getState() == Transaction.State.FAILED) {
                throw new MmsException("MMS-STATUS - Transaction aborted");
            }

            if (!hasValidApn()) {
                throw new MmsException("MMS-STATUS - Transaction aborted, invalid APN");
            }

            if (LOCAL_LOG) {
                Logger.debug("RetrieveTransaction",
                        "MMS-STATUS - Starting downloading: " + this);
            }

            byte[] resp = getPdu(mContentLocation);
            RetrieveConf retrieveConf = null;
            // Parse M-Retrieve.conf
            if (resp == null) {
                throw new MmsException("Invalid M-Retrieve.conf PDU.");
            }

            if (LOCAL_LOG) {
                SmilHelper.showPdu("MT MMS", resp);
            }

            // If the parser returns a different PDU type, the cast throws ClassCastException,
            // which the outer catch handles like any other failure.
            retrieveConf = (RetrieveConf)new PduParser(resp).parse();
            if (retrieveConf == null) {
                throw new MmsException("Invalid M-Retrieve.conf PDU.");
            }

            // When this returns false, nothing is stored and no acknowledgement is sent, but
            // finishTransaction still runs.
            if (treatNetworkRetrieveStatus(retrieveConf)) {
                // Checked before persisting, so a repeated m_id never creates a second row. The
                // duplicate still gets an acknowledgement below, even though the state is FAILED.
                if (isDuplicateMessage(mContext, retrieveConf)) {
                    mTransactionState.setState(Transaction.State.FAILED);
                    mTransactionState.setContentUri(mUri);

                    // Since this new URL is a duplicate message, just delete the corresponding
                    // NotificationInd except the thumbnail.
                    SqliteManager.delete(mContext, mContext.getContentResolver(), mUri, null, null);

                } else {
                    // Save the received PDU (must be a M-RETRIEVE.CONF).
                    Uri msg = persistMTMMS(retrieveConf);
                    mTransactionState.setState(Transaction.State.SUCCESS);
                    mTransactionState.setContentUri(msg);

                    // Make sure the ct_l is set to the msg that retrieval was based on
                    updateContentLocation(mContext, msg, mContentLocation);
                }

                // Notify target that we've got the MMS
                try {
                    // A failed acknowledgement is only logged; letting it reach the outer catch
                    // would send an already stored message through treatMTException.
                    sendAcknowledgeInd(retrieveConf);
                } catch (Throwable t) {
                    Logger.warn("RetrieveTransaction", "MMS-STATUS - Ignore exception after download, stack="
                            + Logger.getStackTraceString(t));
                }
            }

        } catch (Throwable t) {
            // Catches Throwable, including errors and the MmsExceptions thrown above, so every
            // failure is routed to treatMTException.
            Logger.warn("RetrieveTransaction", "MMS-STATUS - exception, stack=" + Logger.getStackTraceString(t));
            treatMTException(t);
        } finally {
            // Runs on every path (stored, duplicate, rejected by status or failed), so the
            // transaction is always finished exactly once here.
            finishTransaction();
        }
    }

    /**
     * This function checks if the current downloaded message already exists
     * in device storage based on the message ID.
     *
     * @param rc PDU Object
     * @return The boolean condition whether message already exists in device Storag
     */
    private static boolean isDuplicateMessage(Context context, RetrieveConf rc) {
        byte[] rawMessageId = rc.getMessageId();
        if (rawMessageId != null) {
            // Decoded with the platform default charset; it must match the text stored in m_id for
            // the lookup to find it.
            String messageId = new String(rawMessageId);
            // Check whether there are rows in the m_id
            String selection = "(m_id = ? AND m_type = ?)";

            String[] selectionArgs = new String[] {
                    messageId, String.valueOf(132)
            };

            Cursor c = SqliteManager.query(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI,
                    new String[] {
                            "_id"
                    }, selection, selectionArgs, null);

            // A null cursor counts as not a duplicate, so the message is stored.
            if (c != null) {
                try {
                    if ((c.getCount() > 0)) {
                        return true;
                    }
                } finally {
                    SqliteManager.closeCursor(c);
                }
            }
        }

        return false;
    }

    /**
     * Send Acknowledge.ind to MMSC
     *
     * @param retrieveConf M-Retrieve.conf received from MMSC
     * @throws MmsException if PDU encoding fails
     * @throws HttpException if sending Acknowledge.ind fails
     * @throws IOException - Socket IO exception
     */
    protected void sendAcknowledgeInd(RetrieveConf retrieveConf)
            throws MmsException, HttpException, IOException {
        /* Lookiing M-Retrieve.conf's Transaction-ID */
        byte[] tranId = retrieveConf.getTransactionId();
        // Without a transaction ID, no acknowledgement is sent and no error is raised.
        if (tranId != null) {
            // Create M-Acknowledge.ind
            AcknowledgeInd acknowledgeInd = new AcknowledgeInd(
                    PduHeaders.CURRENT_MMS_VERSION, tranId);

            // send M-Acknowledge.ind
            if (MessageSettings.getNotifyWapMmscEnable()) {
                // With the setting on, the acknowledgement goes to the content location; otherwise
                // the one-argument sendPdu picks the destination.
                sendPdu(new PduComposer(mContext,
                        acknowledgeInd).make(), mContentLocation);
            } else {
                sendPdu(new PduComposer(mContext,
                        acknowledgeInd).make());
            }
        }
    }

    /**
     * Update M_LOCATION from MMS MESSAGE received for message that trigger this retrieve procedure
     *
     * @param context of calling process
     * @param uri URI to access the mms msg which was to be updated.
     * @param location The location URI of the M-NotificationInd.
     */
    static void updateContentLocation(Context context, Uri uri, String location) {
        ContentValues values = new ContentValues(1);
        values.put("ct_l", location);
        SqliteManager.update(context, context.getContentResolver(), uri, values, null, null);
    }

    @Override
    public int getType() {
        return 1;
    }
}
