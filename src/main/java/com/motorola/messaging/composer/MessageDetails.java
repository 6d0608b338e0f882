/*
 * Builds the human-readable "message details" text for one row of a message list cursor. Column 0
 * selects between the MMS and SMS paths, and for MMS column 16 selects notification or
 * full-message formatting. Both MMS paths load the PDU through PduPersister by the id in column 1.
 * The SMS path reads every field straight from the cursor. Each path appends newline-separated
 * labelled lines to a StringBuilder using string resources; on debug builds the MMS path also adds
 * retry data from RetryScheduler.
 */
package com.motorola.messaging.composer;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.motorola.messaging.R;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.transaction.RetryScheduler;
import com.motorola.messaging.transaction.UTManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.util.Set;

public class MessageDetails {

    /**
     * Set once from Logger.MSG_DEVELOPMENT; it only gates the extra verbose and debug log calls
     * below.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * get the details of a message
     *
     * @param context The context
     * @param cursor The cursor to get the details from
     * @param messageSize The size of the message
     * @return a string containing the details
     */
    public static String getMessageDetails(Context context, Cursor cursor, int messageSize) {

        // A null cursor yields null, while an MMS row of an unhandled type yields an empty string,
        // so callers must handle both.
        if (cursor == null) {
            return null;
        }

        if ("mms".equals(cursor.getString(0))) {
            int msgType = cursor.getInt(16);
            // Type 130 goes to the notification formatter and types 128 and 132 to the
            // full-message formatter; any other value logs a warning and returns "".
            switch (msgType) {
                case 130:
                    return getNotificationIndDetails(context, cursor);
                case 128:
                case 132:
                    return getMultimediaMessageDetails(context, cursor, messageSize);
                default:
                    Logger.warn("MessageDetails", "MMS-STATUS - No details could be retrieved.");
                    return "";
            }
        } else {
            return getTextMessageDetails(context, cursor);
        }
    }

    /**
     * get the details of a notification indication
     *
     * @param context The context
     * @param cursor The cursor to get the details from
     * @return a string containing the details
     */
    private static String getNotificationIndDetails(Context context, Cursor cursor) {
        // Only the logging is gated; the details are built either way.
        if (LOCAL_LOG) {
            Logger.verbose("MessageDetails", "getNotificationIndDetails");
        }
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();

        //get MM_ID
        long messageId = cursor.getLong(1);
        // The PDU is addressed by appending the cursor's column 1 id to the MMS content URI; the
        // loaded object is cast to NotificationInd, so the row must really hold that kind of PDU.
        Uri msgUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);

        NotificationInd nInd;
        try {
            PduPersister pduPer = PduPersister.getPduPersister(context);
            nInd = (NotificationInd)pduPer.load(msgUri);
        } catch (MmsException e) {
            Logger.warn("MessageDetails", "MMS-STATUS - Failed to load the message: " + msgUri, e);
            // A load failure returns a single localized error line instead of partial details.
            return context.getResources().getString(R.string.reading_message_failed);
        }

        //Message in
        details.append(res.getString(R.string.message_details));
        details.append(res.getString(R.string.multimedia_message_prompt));

        //From:
        String from = MessageUtils.extractEncStr(context, nInd.getFrom());
        details.append('\n');
        details.append(res.getString(R.string.received_from));
        // An empty or null extracted sender falls back to the unknown-sender string.
        details.append(TextUtils.isEmpty(from) ? res.getString(R.string.unknown_sender) : from);

        //Download before:
        details.append('\n');
        // The expiry is multiplied by 1000 as a long before formatting, the same scaling applied
        // to msg.getDate() in the full-message path.
        details.append(res.getString(R.string.expiry_prompt,
                MessageUtils.formatLongTimeStampString(context, nInd.getExpiry() * 1000L)));

        //Subject:
        EncodedStringValue subject = nInd.getSubject();
        if (subject != null) {
            if (LOCAL_LOG) {
                Logger.verbose("MessageDetails", "getNotificationIndDetails, subject"
                        + subject.getString());
            }
            details.append('\n');
            details.append(res.getString(R.string.subject_label));
            details.append(subject.getString());
        }

        //Message class
        if (nInd.getMessageClass() != null) {
            details.append('\n');
            details.append(res.getString(R.string.message_class_label));
            // The message class is raw bytes, turned into text with the platform default charset.
            details.append(new String(nInd.getMessageClass()));
        }

        //Message size:
        details.append('\n');
        details.append(res.getString(R.string.size_label));
        // Rounds the byte count up to whole kilobytes of 1024: 1 byte gives 1, 1024 gives 1, 1025
        // gives 2, and 0 gives 0.
        long size = (nInd.getMessageSize() + 1023L) / 1024L;
        details.append(context.getString(R.string.kbyte, Long.valueOf(size)));

        //Retrieve status
        int errorCause = cursor.getInt(21);
        // Any column 21 value other than 128 is shown as an error, with its description from
        // NetworkManager followed by the numeric code.
        if (errorCause != 128) {
            details.append('\n');
            details.append(context.getString(R.string.send_error) + " ");

            String errorName = NetworkManager.getMMSMTErrorDescription(errorCause);
            details.append(errorName + ", " + errorCause);
        }
        return details.toString();
    }

    /**
     * get the details of a message
     *
     * @param context The context
     * @param cursor The cursor to get the details from
     * @param messageSize The size of the message
     * @return a string containing the details
     */
    private static String getMultimediaMessageDetails(Context context, Cursor cursor,
            int messageSize) {
        // A type of 130 is handed to the notification formatter, so this method also copes when
        // called directly with a notification row.
        int type = cursor.getInt(16);

        if (type == 130) {
            return getNotificationIndDetails(context, cursor);
        }

        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();

        //get MM_ID
        long messageId = cursor.getLong(1);
        Uri msgUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);

        MultimediaMessagePdu msg;
        try {
            PduPersister pduPer = PduPersister.getPduPersister(context);
            // The cast to MultimediaMessagePdu lets later instanceof checks add the sender only
            // for RetrieveConf and the Bcc line only for SendReq.
            msg = (MultimediaMessagePdu)pduPer.load(msgUri);
        } catch (MmsException e) {
            Logger.warn("MessageDetails", "MMS-STATUS - Failed to load the message: " + msgUri, e);
            return context.getResources().getString(R.string.reading_message_failed);
        }

        //Message in
        details.append(res.getString(R.string.message_details));
        details.append(res.getString(R.string.multimedia_message_prompt_deep));

        //From
        if (msg instanceof RetrieveConf) {
            RetrieveConf retrieveConf = (RetrieveConf)msg;
            String from = MessageUtils.extractEncStr(context, retrieveConf.getFrom());
            details.append('\n');
            details.append(res.getString(R.string.received_from));
            details.append(TextUtils.isEmpty(from) ? res.getString(R.string.unknown_sender) : from);
        }

        // To address
        Set<String> recipients = ConversationManager.getRecipients(msg);
        details.append('\n');
        details.append(res.getString(R.string.to_address_label));

        if (recipients != null) {
            for (String sender : recipients) {
                // Online album addresses are replaced by an overlay-resolved display string
                // instead of the raw address.
                if (ContactUtils.isOnlineAlbumAddress(sender)) {
                    details.append(context.getString(OverlayResources
                            .getStringOverlaidResourceId(context, R.string.online_album_address)));
                } else {
                    details.append(sender);
                }
                details.append(";");
            }
            // Each recipient is followed by ';', so trimming one character removes the separator
            // after the last one.
            details.setLength(details.length() - 1);
        } else {
            // With a null recipient set the "To" label stays with nothing after it and only a
            // warning is logged.
            Logger.warn("MessageDetails", "MMS-STATUS - Recipient list is empty!");
        }

        // Bcc
        if (msg instanceof SendReq) {
            EncodedStringValue[] values = ((SendReq)msg).getBcc();
            if ((values != null) && (values.length > 0)) {
                details.append('\n');
                details.append(res.getString(R.string.bcc_label));
                details.append(EncodedStringValue.concat(values));
            }
        }

        int msgBox = cursor.getInt(17);
        // Box 4 gets no timestamp line; box 3 is labelled as sending, box 1 as received, and every
        // other box as sent.
        if (msgBox != 4) {
            //Sent or received
            details.append('\n');
            if (msgBox == 3) {
                details.append(res.getString(R.string.sending_label));
            } else if (msgBox == 1) {
                details.append(res.getString(R.string.received_label));
            } else {
                details.append(res.getString(R.string.sent_label));
            }
            details.append(MessageUtils.formatLongTimeStampString(context, msg.getDate() * 1000L));
        }

        //Subject:
        if (MessageSettings.getMmsSubjectEnable()) {
            details.append('\n');
            details.append(res.getString(R.string.subject_label));
            EncodedStringValue subject = msg.getSubject();
            if (subject != null) {
                String subStr = subject.getString();
                // The subject length is added to the incoming size, so the size shown below
                // includes the subject when the subject feature is enabled.
                messageSize += subStr.length();
                details.append(subStr);
            }
        }

        int errorType = cursor.getInt(20);
        int errorCode = cursor.getInt(21);

        // An error type from 1 to 10 is described through the mobile-originated error table using
        // column 21; otherwise boxes 1 and 2 still get an unknown-error line.
        if ((errorType <= 10) && (errorType > 0)) {
            details.append('\n');
            details.append(context.getString(R.string.send_error) + " ");
            String errorName = NetworkManager.getMMSMOErrorDescription(errorCode);
            details.append(errorName);
        } else if (2 == msgBox
                || 1 == msgBox) {
            details.append('\n');
            details.append(context.getString(R.string.send_error) + " ");
            details.append(context.getString(R.string.send_error_unknown));
        }

        int resizeStatus = cursor.getInt(22);
        // A status of 0 adds nothing; see getResizeDescription for the values that produce text.
        if (resizeStatus != 0) {
            details.append('\n');
            details.append(getResizeDescription(context, resizeStatus));
        }

        if (MessageSettings.getSmsMmsPriorityEnable()) {
            //Priority
            details.append('\n');
            details.append(res.getString(R.string.priority_label));
            details.append(getPriorityDescription(context, msg.getPriority()));
        }

        //Message size:
        details.append('\n');
        details.append(res.getString(R.string.size_label));
        // Rounds up to whole kilobytes of 1000: 1500 gives 2, 1000 gives 1, and 0 gives 1 because
        // (0 - 1) / 1000 truncates to 0 in Java.
        details.append(context.getString(R.string.kbyte, Integer.valueOf((messageSize - 1) / 1000
                + 1)));

        // Retry diagnostics are appended only on debug builds.
        if (Logger.IS_DEBUG_BUILD) {
            getDebugDetails(msgUri, details);
        }

        return details.toString();
    }

    /**
     * get debug details
     *
     * @param msgUri the message URI
     * @param details a StringBuilder to append the details to
     */
    private static void getDebugDetails(Uri msgUri, StringBuilder details) {
        // Reset on every call, before any retry data is read.
        UTManager.reset();

        // Add retries information
        RetryScheduler.RetryData data = RetryScheduler.getInstance().getRetryData(msgUri);
        // Without retry data for this URI nothing is added, not even the error detail.
        if (data != null) {
            details.append('\n');
            details.append("Attempts to send/receive: " + data.retryIndex);

            // Last try
            if (data.lastTry != 0) {
                details.append('\n');
                // "kk" formats the hour on a 24-hour clock running from 1 to 24.
                details.append("Last try:     "
                        + DateFormat.format("kk:mm:ss", data.lastTry));
            }

            // Due time
            if (data.dueTime != 0) {
                details.append('\n');
                details.append("Retry at:     "
                        + DateFormat.format("kk:mm:ss", data.dueTime));
            }

            // Error type
            if (data.errorType != 0) {
                details.append('\n');
                details.append("Error type: " + data.errorType);
            }

            // Last Error
            String errorDetail = NetworkManager.getMMSErrorDetail(msgUri);
            if (errorDetail != null) {
                details.append('\n');
                details.append("Error detail: " + errorDetail);
            }
        }
    }

    /**
     * get the details of a message
     *
     * @param context The context
     * @param cursor The cursor to get the details from
     * @return a string containing the details
     */
    private static String getTextMessageDetails(Context context, Cursor cursor) {
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();
        // A row whose address holds a comma is treated as one message of a group conversation and
        // gets its own short format, skipping everything below.
        if (getIndividualGroupMessageDetails(context, cursor, details)) {
            return details.toString(); // Details of individual message of group
                                        // conversation.
        }

        //Message in
        details.append(res.getString(R.string.message_details));
        details.append(res.getString(R.string.sms_message_prompt));

        // From or to
        int stackType = cursor.getInt(10);
        details.append('\n');
        int smsMsgType = cursor.getInt(8);
        // The SMS type in column 8 decides whether the address in column 5 is labelled as
        // recipient or sender.
        if (Telephony.Sms.isOutgoingFolder(smsMsgType)) {
            details.append(res.getString(R.string.to_address_label));
        } else {
            details.append(res.getString(R.string.received_from));
        }
        details.append(cursor.getString(5));

        // Date
        details.append('\n');
        long date;
        // Type 1 uses column 3 when the network-timestamp setting is on, else column 2; a zero
        // value from either falls back to column 2.
        if (smsMsgType == 1) {
            if (MessageSettings.getSmsMmsNetworkTimestamp()) {
                date = cursor.getLong(3);
            } else {
                date = cursor.getLong(2);
            }

            if (date == 0L) {
                date = cursor.getLong(2);
            }
            details.append(res.getString(R.string.received_label));
            details.append(MessageUtils.formatLongTimeStampString(context, date));
        } else if (smsMsgType == 5 || smsMsgType == 4
                || smsMsgType == 6) {
            // No date for these message types
        } else {
            date = cursor.getLong(2);
            details.append(res.getString(R.string.sent_label));
            details.append(MessageUtils.formatLongTimeStampString(context, date));
        }

        // Status
        if (smsMsgType == 5) {
            details.append(res.getString(R.string.status_available));
        } else if (stackType == -1) {
            details.append(res.getString(R.string.no_stack_status_available));
        } else if (smsMsgType == 4 || smsMsgType == 6) {
            // For types 4 and 6, airplane mode shows a no-service status instead of pending.
            if (isAirplaneModeOn(context)) {
                details.append(res.getString(R.string.status_no_service));
            } else {
                details.append(res.getString(R.string.status_pending));
            }
        }

        //Priority
        if (MessageSettings.getSmsMmsPriorityEnable()
                && (stackType == SmsManagerExtension.SMS_STACK_TYPE_CDMA)) {
            details.append('\n');
            details.append(res.getString(R.string.priority_label));
            int priority = cursor.getInt(7);
            String priorityName = res.getString(R.string.priority_normal);
            if (priority == 2) {
                priorityName = res.getString(R.string.priority_high);
            }
            details.append(priorityName);
        }

        int errorCode = cursor.getInt(11);
        int errorCause = cursor.getInt(12);
        smsMsgType = cursor.getInt(8);

        if (LOCAL_LOG) {
            Logger.debug("MessageDetails", "getTextMessageDetails, smsMsgType=" + smsMsgType
                    + ", stackType=" + stackType + ", resultCode=" + errorCause + ", errorCode="
                    + errorCode);

        }
        // Error lines are limited to types 2 and 5 and suppressed for the FDN check failure code.
        boolean showErrorCode =
                showErrorCode(errorCause)
                        && (smsMsgType == 2 || smsMsgType == 5);
        if (showErrorCode) {
            if (stackType == SmsManagerExtension.SMS_STACK_TYPE_CDMA) {
                // For CDMA a cause of -1 replaces the code with 32768 before both are passed to
                // the CDMA error lookup.
                if (errorCause == -1) {
                    errorCode = 32768;
                }

                details.append('\n');
                details.append(context.getString(R.string.send_error) + " ");
                String errorName = NetworkManager.getCDMASMSErrorDescription(errorCause, errorCode);
                details.append(errorName + ", " + errorCode);
            } else if (stackType == SmsManagerExtension.SMS_STACK_TYPE_GSM
                    && errorCause != -1) {
                details.append('\n');
                details.append(context.getString(R.string.send_error) + " ");
                details.append(errorCode);
            }
        }
        return details.toString();
    }

    /**
     * Returns true once it has filled the details for a group row; the caller then returns the
     * builder as is.
     */
    private static boolean getIndividualGroupMessageDetails(Context context, Cursor cursor,
            StringBuilder details) {
        Resources res = context.getResources();
        boolean isGroup = false;
        String recipient = cursor.getString(5);
        // A null address is not a group, and any comma in the column 5 address marks the row as
        // one.
        if (recipient != null && recipient.contains(",")) {
            isGroup = true;
        }

        if (isGroup) {
            details.append(res.getString(R.string.details_individual_message_of_group));
            details.append(res.getString(R.string.to_address_label));
            details.append(recipient);
            details.append(res
                    .getString(R.string.details_individual_message_details_sent_successfully, MessageUtils
                            .formatLongTimeStampString(context, cursor.getLong(2))));
            details.append(res.getString(R.string.details_individual_message_details_delivered_sataus));
        }
        return isGroup;
    }

    /*
     * The FDN check failure result code is not shown in the details.
     */
    static boolean showErrorCode(int resultCode) {
        // Every result code except the FDN check failure allows an error line.
        return resultCode != SmsManagerExtension.RESULT_ERROR_FDN_CHECK_FAILURE;
    }

    private static String getPriorityDescription(Context context, int priority) {
        Resources res = context.getResources();
        String priorityDescription = "";
        // 128 maps to low, 130 to high, and every other value, including an unset one, to normal.
        switch (priority) {
            case 128:
                priorityDescription = res.getString(R.string.priority_low);
                break;
            case 130:
                priorityDescription = res.getString(R.string.priority_high);
                break;
            default:
                priorityDescription = res.getString(R.string.priority_normal);
                break;
        }
        return priorityDescription;
    }

    private static String getResizeDescription(Context context, int resizeStatus) {
        Resources res = context.getResources();
        String resizeDescription = "";
        // Status 1 describes a resized message and 2 a resized image; any other value returns an
        // empty string.
        switch (resizeStatus) {
            case 1:
                resizeDescription = res.getString(R.string.multimedia_message_resized_message);
                break;
            case 2:
                resizeDescription = res.getString(R.string.multimedia_image_resized_message);
                break;
        }
        return resizeDescription;
    }

    /**
     * Returns true, if device is currently in airplane mode
     */
    private static boolean isAirplaneModeOn(Context context) {
        // A missing airplane-mode setting is read as 0, meaning off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

}
