/*
 * Sends one outgoing MMS stored at a content URI. It loads the stored send request, stamps it with
 * the current date and, depending on settings, the device's own number, encodes and posts it, then
 * checks the parsed confirmation against the request before moving the message to the Sent box.
 * process() hands this object to a high-priority task runner, so run() executes on a worker
 * thread. State shared with the base Transaction (mUri, mTransactionState, the failure reason)
 * drives the finally block. That block broadcasts the outcome while mUri is still set, may flag
 * the message's images for resizing after a transmission timeout, and ends the transaction.
 */
package com.motorola.messaging.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduComposer;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendConf;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;

import java.util.Arrays;

import org.apache.http.HttpException;

/**
 * Implements Runnable so that process() can submit this instance itself as the background task.
 */
public class SendTransaction extends Transaction implements Runnable {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * The URI string also serves as the transaction id. When either is null, failure is reported
     * at once, but construction still completes.
     */
    public SendTransaction(Context context, int serviceId,
            TransactionSettings connectionSettings, String uri) {
        super(context, serviceId, connectionSettings);

        mUri = Uri.parse(uri);
        mId = uri;

        if ((mId == null) || (mUri == null)) {
            notifyFailure(Failure.INTERNAL);
        }

        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction",
                    "new SendTransaction, uri=" + mUri + ", transId=" + mId);
        }
    }

    public SendTransaction(SendTransaction tran) {
        super(tran);
    }

    /**
     * Only schedules run() under the task name "send_transaction" and returns without waiting for
     * the send.
     */
    public void process() {
        TaskManager.getInstance()
                .runHighPriorityTask(this, "send_transaction");
    }

    public void run() {
        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction", "MMS-THREAD run - START, thread: " +
                    Thread.currentThread().getName() + " - " +
                    Thread.currentThread().getId());
        }
        if (LOCAL_LOG) {
            Logger.debug("SendTransaction",
                "MMS-STATUS - Starting transmission" + ", transaction=" + this
                + ", gsm mode=" + MessageSettings.isGSM()
                + ", world=" + MessageSettings.isWorldPhone());
        }

        SendReq sendReq = null;
        boolean needToResizeImage = false;

        try {
            // The start time is recorded before any abort check, so aborted runs have one too.
            mStartedTime = System.currentTimeMillis();

            // A return from inside this try still runs the finally block, so even an
            // already-failed transaction gets the broadcast and finishTransaction().
            if (mTransactionState.getState() == Transaction.State.FAILED) {
                Logger.warn("SendTransaction",
                        "MMS-STATUS - Transaction aborted");
                return;
            }

            if (!hasValidApn()) {
                Logger.warn("SendTransaction", "MMS-STATUS - Transaction aborted, invalid APN");

                notifyFailure(Failure.TEMPORARY, "Invalid APN");
                return;
            }

            RateController rateCtlr = RateController.getInstance();
            // Sending is blocked only when the limit is surpassed and the user has not allowed
            // more; either condition alone lets the send continue.
            if (rateCtlr.isLimitSurpassed() && !rateCtlr.isAllowedByUser()) {
                Logger.warn("SendTransaction", "MMS-STATUS - Sending rate limit surpassed");

                notifyFailure(Failure.TEMPORARY, "Sending rate limit surpassed");
                return;
            }

            PduPersister persister = PduPersister.getPduPersister(mContext);
            sendReq = (SendReq) persister.load(mUri);

            // Resize the images if this message was flagged for it after an
            // earlier transmission timeout.
            if (MessageSettings.getMmsMaximumPictureSizeForRetry() != 0) {
                // Images are resized only when the stored status is 1. The flag is reused later to
                // mark the images as resized on success and to avoid flagging them again in
                // finally.
                needToResizeImage = needsAutomaticResize(mUri);
                if (needToResizeImage) {
                    MessageUtils.resizeImage(mContext, mUri, sendReq);
                }
            }

            ContentValues values;
            Long millis;
            // The last path segment must be numeric; otherwise Long.valueOf throws and the outer
            // catch handles it as a generic failure.
            millis = Long.valueOf(mUri.getLastPathSegment()).longValue();
            MessageItem.clearCache(millis.longValue(), "mms");

            // The date is stored in seconds, e.g. 1234567 ms becomes 1234. The same value is
            // compared with the reloaded date after sending.
            millis = Long.valueOf(System.currentTimeMillis() / 1000);
            sendReq.setDate(millis);
            values = new ContentValues(1);
            values.put("date", millis);
            SqliteManager.update(mContext, mContext.getContentResolver(),
                    mUri, values, null, null);

            // Format 0 leaves the sender unset, format 1 uses the device's own number, and any
            // other value fails the transaction as internal.
            switch (MessageSettings.getMmsFromFormat()) {
            case 0:
                break;

            case 1: {
                String line1Number = ContactUtils.getOwnMSISDN();
                Logger.info("SendTransaction", "MMS-STATUS - Set from=" + line1Number);
                if (!TextUtils.isEmpty(line1Number)) {
                    // The leading '+' is stripped so that addPlusPrefix can add the country code
                    // before putting '+' back, e.g. "+15550100" is sent as "15550100" unless that
                    // option is on.
                    if (line1Number.startsWith("+")) {
                        line1Number = line1Number.substring(1);
                    }
                    sendReq.setFrom(new EncodedStringValue(line1Number));
                    if (MessageSettings.getMmsNumberPlusPrefixEnabled()) {
                        addPlusPrefix(sendReq, line1Number);
                    }
                } else {
                    // An empty or null own number fails the send as temporary instead of sending
                    // without a sender.
                    notifyFailure(Failure.TEMPORARY, "invalid from");
                    return;
                }
                break;
            }

            default:
                notifyFailure(Failure.INTERNAL, "invalid from format");
                return;
            }

            // The numeric message id is the key for the sending progress token, which is removed
            // once sendPdu returns.
            long tokenKey = ContentUris.parseId(mUri);

            try {
                // Both timers start before the PDU is composed and sent. They are stopped right
                // after sendPdu returns, or in either exception handler.
                startTimeout(1,
                        MessageSettings.getMmsNoProgressTimeout());
                startTimeout(0,
                        MessageSettings.getMmsTransmissionTimeout());

                byte[] response = sendPdu(
                        SendingProgressTokenManager
                                .get(Long.valueOf(tokenKey)),
                        new PduComposer(mContext, sendReq).make());

                SendingProgressTokenManager.remove(tokenKey);
                stopTimeouts();

                // A null response or an unparsable confirmation returns without notifyFailure in
                // this method. The finally block then reports whatever state the transaction
                // already has.
                if (response == null) {
                    Logger.warn("SendTransaction", "MMS-STATUS - sendPdu failed");
                    return;
                }
                SendConf resp = (SendConf) new PduParser(response).parse();
                if (resp == null) {
                    Logger.warn("SendTransaction", "MMS-STATUS - No M-Send.conf received");
                    return;
                }
                byte[] reqId = sendReq.getTransactionId();
                byte[] resId = resp.getTransactionId();
                if ((resId == null) || (reqId == null)) {
                    Logger.warn("SendTransaction", "MMS-STATUS - Null transaction id");
                    return;
                }
                // Transaction ids are compared byte for byte. Clearing mUri makes the finally
                // block skip both the broadcast and the resize flagging.
                if (!Arrays.equals(reqId, resId)) {
                    Logger.warn("SendTransaction", "MMS-STATUS - Inconsistent Transaction-ID"
                            + ": req=" + new String(reqId)
                            + ", conf=" + new String(resId));
                    mUri = null;
                    notifyFailure(Failure.INTERNAL);
                    return;
                }
                try {
                    // Reloading confirms that a message still exists at mUri after the network
                    // round trip. A load failure is treated as the message having been deleted
                    // meanwhile.
                    sendReq = (SendReq) persister.load(mUri);
                } catch (Throwable t) {
                    Logger.warn("SendTransaction", "MMS-STATUS - Inconsistent uri: mUri="
                            + mUri + " after sending. Original message was probably deleted.");
                    mUri = null;
                    notifyFailure(Failure.INTERNAL);
                    return;
                }
                long storedDate = sendReq.getDate();
                // The stored date must equal the one written before sending. A difference means
                // the row at mUri is no longer the message that was sent.
                if (storedDate != millis.longValue()) {
                    Logger.warn("SendTransaction", "MMS-STATUS - Inconsistent uri: mUri="
                            + mUri + ", storedDate=" + storedDate
                            + ", sentDate=" + millis.longValue());
                    mUri = null;
                    notifyFailure(Failure.INTERNAL);
                    return;
                }
                int respStatus = getResponseStatus(resp);
                // Returns true only for status 128. For any other status the failure and the raw
                // status have already been recorded, so this branch simply returns.
                boolean treatedRespStatus = treatNetworkResponseStatus(respStatus);
                if (treatedRespStatus) {
                    values = new ContentValues(3);
                    values.put("resp_st", Integer.valueOf(respStatus));
                    String respMessageId = PduPersister.toIsoString(resp
                            .getMessageId());
                    values.put("m_id", respMessageId);

                    // Mark the images of this message as resized.
                    if (needToResizeImage) {
                        values.put("image_resize_status", 2);
                    }

                    SqliteManager.update(mContext, mContext.getContentResolver(),
                            mUri, values, null, null);

                    // The message is moved to the Sent box only after its status and message id
                    // are written. The URI returned by the move becomes the state's content URI.
                    Uri sendsUri = persister.move(mUri, Telephony.Mms.Sent.CONTENT_URI);

                    // This is the only place SUCCESS is set, and the success flag of the broadcast
                    // depends on it.
                    mTransactionState.setState(Transaction.State.SUCCESS);
                    mTransactionState.setContentUri(sendsUri);
                } else {
                    return;
                }
            } catch (HttpException e) {
                Logger.warn("SendTransaction", "MMS-STATUS - exception, stack=" +
                        Logger.getStackTraceString(e));

                stopTimeouts();
                // Network exceptions write the fixed status 129 to the message row before
                // treatException() classifies the failure.
                updateStatus(129);

                treatException(e);
                return;
            }
        } catch (Throwable t) {
            Logger.warn("SendTransaction", "MMS-STATUS generic exception - " +
                    Logger.getStackTraceString(t));
            stopTimeouts();
            updateStatus(129);
            treatException(t);
            return;
        } finally {
            sendMmsSendingStatusBroadcast(
                    mContext,
                    mTransactionState.getState() == Transaction.State.SUCCESS);

            // A message is flagged for resizing only when all of these hold: the URI is still set,
            // the failure was a transaction timeout, this run did not already resize, and a retry
            // picture size is configured. canResize() then decides based on the request's content.
            if (mUri != null &&
                    (getFailedReason() == Failure.TRANSACTION_TIMEOUT) &&
                    !needToResizeImage && (MessageSettings.getMmsMaximumPictureSizeForRetry() != 0)) {
                if (MessageUtils.canResize(mContext, sendReq)) {
                    setAutomaticResize();
                }
            }

            // finishTransaction() runs last on every path, including early returns and exceptions.
            finishTransaction();
        }

        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction", "MMS-THREAD - run END, thread: " +
                    Thread.currentThread().getName() + " - " +
                    Thread.currentThread().getId());
        }
    }

    /**
     * Skipped entirely when mUri was cleared. The message id sent in the intent is the numeric
     * last path segment of the URI.
     */
    private void sendMmsSendingStatusBroadcast(Context context, boolean success) {
        if (mUri != null) {
            String messageId = mUri.getLastPathSegment();
            Intent intent = new Intent("com.motorola.contracts.messaging.intent.SEND_STATUS");
            intent.putExtra("type", "MMS_SENT");
            intent.putExtra("status", success);
            intent.putExtra("id", Long.parseLong(messageId));
            context.sendBroadcast(intent);
        }
    }

    private void setAutomaticResize() {
        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction", "setAutomaticResize, uri=" + mUri);
        }
        ContentValues values = new ContentValues(1);
        values.put("image_resize_status", 1); // RESIZE_NEEDED_IMAGE

        SqliteManager.update(mContext, mContext.getContentResolver(), mUri, values, null, null);
    }

    /**
     * A null cursor or an empty result leaves the status at 0, which yields false.
     */
    private boolean needsAutomaticResize(Uri uri) {
        boolean needsResize = false;
        Cursor cursor = SqliteManager.query(mContext, mContext.getContentResolver(),
                uri, new String[] {
                    "image_resize_status"
                }
                , null, null, null);
        int imageResizeStatus = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    imageResizeStatus = cursor.getInt(0);
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }

        needsResize = (imageResizeStatus == 1); // RESIZE_NEEDED_IMAGE
        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction", "needsAutomaticResize, uri=" + uri
                + ", result=" + needsResize);
        }
        return needsResize;
    }

    /**
     * Only 128 counts as complete. Any other value is logged, reported as a NETWORK failure, and
     * stored as the message's response status.
     */
    private boolean treatNetworkResponseStatus(int responseStatus) {
        boolean processingComplete = (responseStatus == 128);
        if (!processingComplete) {
            Logger.error("SendTransaction", "MMS-STATUS - MMSC error, response status="
                    + responseStatus);
            notifyFailure(Failure.NETWORK);
            updateStatus(responseStatus);
        }
        return processingComplete;
    }

    /**
     * Writes only the resp_st column of the row at mUri.
     */
    private void updateStatus(int responseStatus) {
        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction", "updateStatus, status=" + responseStatus);
        }
        ContentValues values = new ContentValues(1);
        values.put("resp_st", responseStatus);
        SqliteManager.update(mContext, mContext.getContentResolver(),
                mUri, values, null, null);
    }

    public int getType() {
        return 2;
    }

    /**
     * Adds a '+' sign, and the MMS country code where it is missing, to the
     * sender number and to recipient numbers longer than 9 digits that do
     * not already start with '+'.
     */
    private void addPlusPrefix(SendReq sendReq, String line1Number) {

        if (LOCAL_LOG) {
            Logger.verbose("SendTransaction", "addPlusPrefix, lineNumber=" + line1Number);
        }
        // When no country code is configured, only the '+' is added.
        String msisdn = MessageSettings.getMmsCountryCode();

        // Handling for sender number
        if (line1Number != null) {
            // For example, with code "44" the number "1234567890" becomes "+441234567890". A
            // number already starting with "44" only gains the '+'.
            if ((msisdn != null) && !line1Number.startsWith(msisdn)) {
                line1Number = msisdn + line1Number;
            }
            // The sender always gets '+', whatever its length, because the caller has already
            // stripped any leading '+'.
            line1Number = "+" + line1Number;
            sendReq.setFrom(new EncodedStringValue(line1Number));
            if (LOCAL_LOG) {
                Logger.verbose("SendTransaction", "addPlusPrefix, lineNumber=" + line1Number);
            }
        }

        // Handling for recipient numbers
        EncodedStringValue[] reicientNumbers;
        // The same setting picks both the list read here and the list written back below, so To
        // and Cc are never mixed.
        if (MessageSettings.getMmsUseCCForRecipients()) {
            reicientNumbers = sendReq.getCc();
        } else {
            reicientNumbers = sendReq.getTo();
        }
        if (null != reicientNumbers) {
            int nNumberCount = reicientNumbers.length;
            if (nNumberCount > 0) {
                EncodedStringValue[] newNumbers = new EncodedStringValue[nNumberCount];
                for (int i = 0; i < nNumberCount; i++) {
                    String toNumber = reicientNumbers[i].getString();
                    // Only messagable numbers with more than 9 characters and no leading '+' are
                    // changed. For example, "5551234" stays as it is.
                    if (ContactUtils.isMessagableNumber(toNumber) && !toNumber.startsWith("+")
                            && (toNumber.length() > 9)) {
                        if ((msisdn != null) && !toNumber.startsWith(msisdn)) {
                            toNumber = msisdn + toNumber;
                        }
                        toNumber = "+" + toNumber;
                        if (LOCAL_LOG) {
                            Logger.verbose("SendTransaction", "addPlusPrefix, toNumber=" + toNumber);
                        }
                    }
                    // Every entry is copied into the new array, unchanged ones included, so the
                    // rewritten list keeps its length and order.
                    newNumbers[i] = new EncodedStringValue(toNumber);
                }
                if (MessageSettings.getMmsUseCCForRecipients()) {
                    sendReq.setCc(newNumbers);
                } else {
                    sendReq.setTo(newNumbers);
                }
            }
        }
    }
}
