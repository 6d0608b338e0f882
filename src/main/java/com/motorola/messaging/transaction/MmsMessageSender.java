/*
 * Sends an outgoing MMS that is already stored at a given URI. sendMessage loads the PDU, which
 * must be a send request, applies the user's preference headers and the current date, writes the
 * headers back, moves the message to the outbox, logs a checkin, maps the message id to the
 * caller's token and starts TransactionService. The priority given to the constructor is kept only
 * when the priority setting is on, and updatePreferencesHeaders reduces it to either high or
 * normal. The static sendReadRec builds a read-report PDU, places it in the outbox and starts the
 * same service.
 */
package com.motorola.messaging.transaction;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.dom.smil.SmilHelper;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.GenericPdu;
import com.motorola.messaging.pdu.InvalidHeaderValueException;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.ReadRecInd;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.util.Set;

public class MmsMessageSender implements MessageSender {
    private static final String TAG = "MmsMessageSender";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = (DEBUG ? Logger.MSG_DEVELOPMENT : false);

    private final Context mContext;
    private final Uri mMessageUri;
    /**
     * Keeps PRIORITY_NORMAL unless the three-argument constructor runs while the priority setting
     * is on.
     */
    private int mPriority = PduHeaders.PRIORITY_NORMAL; // Pref default
    /**
     * Treated in updatePreferencesHeaders as a second value meaning normal, next to
     * PduHeaders.PRIORITY_NORMAL.
     */
    private int NORMAL_PRIORITY = 0;

    /**
     * The fields are assigned before the null check, and a null URI ends construction with
     * IllegalArgumentException.
     */
    public MmsMessageSender(Context context, int priority, Uri destUri) {
        mContext = context;
        mMessageUri = destUri;
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            mPriority = priority;
        }
        if (mMessageUri == null) {
            throw new IllegalArgumentException("Null message URI.");
        }
    }

    /**
     * Always keeps the default normal priority.
     */
    public MmsMessageSender(Context context, Uri destUri) {
        mContext = context;
        mMessageUri = destUri;
        if (mMessageUri == null) {
            throw new IllegalArgumentException("Null message URI.");
        }
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "sendMessage");
        }
        // Check Restrictions Control
        if (MessageSettings.isRestrictionEnabled()) {
            MessageUtils.showRestrictionWarning(mContext, "out");
            return false;
        }
        PduPersister persister = PduPersister.getPduPersister(mContext);
        GenericPdu pdu = persister.load(mMessageUri);
        if (LOCAL_LOG) {
            SmilHelper.showPdu("MO MMS", pdu);
        }
        if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
            throw new MmsException("Invalid message: " + pdu.getMessageType());
        }

        SendReq cMessageSend = (SendReq) (pdu);
        updatePreferencesHeaders(cMessageSend);
        cMessageSend.setMessageClass("personal".getBytes());

        // Update the 'date' field of the PDU right before sending it.
        long dateInSecs = System.currentTimeMillis() / 1000L;
        cMessageSend.setDate(dateInSecs);
    
        // Get number of recipients for checkin log
        Set<String> recipients = ConversationManager.getRecipients(cMessageSend);
        int numRecipients = recipients != null ? recipients.size() : 0;
        int numBcc = 0;
        // Falls back to Bcc only when getRecipients returns null, not when it returns an empty
        // set. In the fallback, dest_cnt stays 0 and dest_bcc_cnt counts the Bcc addresses.
        // Whichever set was found is passed to updateHeaders.
        if (recipients == null) {
            recipients = ConversationManager.getBccRecipients(cMessageSend);
            numBcc = recipients != null ? recipients.size() : 0;
        }

        // The headers are written at the original URI before the move, so the outbox copy carries
        // the new date and preference headers.
        persister.updateHeaders(mMessageUri, cMessageSend, recipients);
        persister.move(mMessageUri, Telephony.Mms.Outbox.CONTENT_URI);
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug(TAG, "MMS-STATUS - Send new MMS");
        }

        // Checkin
        CheckinLogger chkLog = new CheckinLogger(4,
                "MMS_SENT");
        chkLog.addField("numParts", cMessageSend.getBody().getPartsNum());
        chkLog.addField("size", cMessageSend.getMessageSize());
        chkLog.addField("msgType", pdu.getMessageType());
        chkLog.addField("dest_cnt", numRecipients);
        chkLog.addField("dest_bcc_cnt", numBcc);
        chkLog.log();

        // Mark this message so that listeners can track back to token and update sending progress
        SendingProgressTokenManager.put(ContentUris.parseId(mMessageUri), token);
        MessageUtils.startService(mContext, new Intent(mContext, TransactionService.class));
        return true;
    }

    /**
     * The expiry default 604800 equals 7 × 24 × 3600, one week in seconds. With the priority
     * setting on, any stored priority other than 0 or PRIORITY_NORMAL becomes PRIORITY_HIGH. The
     * value computed here is only the default, and a saved "pref_key_mms_priority" overrides it.
     * Delivery and read reports are off unless enabled in the preferences.
     */
    private void updatePreferencesHeaders(SendReq req) throws MmsException {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Expiry
        req.setExpiry(prefs.getLong("pref_key_mms_expiry",
                604800L));

        if (MessageSettings.getSmsMmsPriorityEnable()) {
            if (mPriority != NORMAL_PRIORITY && mPriority != PduHeaders.PRIORITY_NORMAL)
                mPriority = PduHeaders.PRIORITY_HIGH;
            else
                mPriority = PduHeaders.PRIORITY_NORMAL;
        }
        // Priority
        req.setPriority(prefs.getInt("pref_key_mms_priority", mPriority));

        // Delivery report
        boolean dr = prefs.getBoolean("pref_key_delivery_reports", false);
        req.setDeliveryReport(dr ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);

        // Read report
        boolean rr = prefs.getBoolean("pref_key_mms_read_reports", false);
        req.setReadReport(rr ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
    }

    /**
     * Builds a read report with the insert-address token as the From value and the given address
     * as the only To value, then stores it in the outbox. Header and persist errors are logged,
     * not thrown, and the service is started only after a successful persist.
     */
    public static void sendReadRec(Context context, String to, String messageId,
            int status) {
        final String insertAddress = "insert-address-token";

        EncodedStringValue[] sender = new EncodedStringValue[] {
                new EncodedStringValue(to)
        };
        try {
            ReadRecInd readRecInd = new ReadRecInd(new EncodedStringValue(
                    insertAddress.getBytes()), // Tag
                                               // Insert
                                               // address
                    messageId.getBytes(), // Message id
                    PduHeaders.CURRENT_MMS_VERSION, // MMS version
                    status, // Read status
                    sender // To
            );
            long dateInSecs = System.currentTimeMillis() / 1000;
            readRecInd.setDate(dateInSecs);

            PduPersister persister = PduPersister.getPduPersister(context);
            persister.persist(readRecInd, Telephony.Mms.Outbox.CONTENT_URI);

            if (Logger.MSG_DEVELOPMENT) {
                Logger.debug(TAG, "MMS-STATUS - Send Read Report");
            }
            MessageUtils.startService(context, new Intent(context, TransactionService.class));
        } catch (InvalidHeaderValueException e) {
            Logger.warn(TAG, "Invalid header value", e);
        } catch (MmsException e) {
            Logger.warn(TAG, "Persist message failed", e);
        }
    }

}
