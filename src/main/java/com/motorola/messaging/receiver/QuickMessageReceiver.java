/*
 * Sends a text to each recipient named in a broadcast, choosing SMS or MMS per recipient. The
 * recipient extra is split on semicolons; email or alias destinations go by MMS unless
 * SMS-to-email is enabled and the length checks pass, while phone numbers go by SMS unless the
 * character limit is exceeded. An MMS is built as a draft SendReq with one text slide and then
 * sent; both paths prune old messages in the thread afterwards. Send failures are logged and not
 * reported back to the sender of the broadcast.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestrictionException;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.MmsMessageSender;
import com.motorola.messaging.transaction.SmsMessageSender;
import com.motorola.messaging.util.MmsException;

import java.util.StringTokenizer;

/**
 * Receive a quick message intent and send out sms/mms based
 * on alias and message type
 */
@Deprecated
public class QuickMessageReceiver extends BroadcastReceiver {
    private static final String TAG = "QuickMsgReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(Intent.EXTRA_TEXT);
        String recipient = intent
                .getStringExtra("com.motorola.blur.util.messaging.QuickMessageUtil.extra.RECIPIENT_ID");
        // When the extra is absent, the delivery report request follows the report setting.
        boolean requestStatus = intent.getBooleanExtra(
                "com.motorola.blur.util.messaging.QuickMessageUtil.extra.REQUEST_STATUS",
                MessageSettings.getMmsSmsReportState());
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug(TAG, "Received an intent from Quickmessage to send: ["
                    + message + "] to " + recipient);
        }
        // Both the text and the recipient are required; either null or empty ends the broadcast
        // without sending anything.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(recipient))
            return;
        // Each token is handled on its own, so "A;B" sends twice; StringTokenizer skips empty
        // tokens between consecutive semicolons.
        StringTokenizer st = new StringTokenizer(recipient, ";");
        while (st.hasMoreTokens()) {
            String destination = st.nextToken();
            if (ContactUtils.isEmailAddress(destination)
                    || ContactUtils.isAliasAddress(destination)) {
                // Send via MMS if sms email is turned off
                boolean sendAsMMS = true;
                boolean addSubject = true;
                // With SMS email disabled both flags keep their true defaults, so the message
                // always goes by MMS with the default subject.
                if (MessageSettings.isSmsEmailEnabled()) {
                    // 1. Check if send as mms because this msg will be multiple
                    // segments
                    final boolean sendAsMMSSinceMultiSegments;
                    // 2. Check if send as mms because this msg will be encoded
                    // without 7bit
                    final boolean sendAsMMSSinceNon7BitEncoding;
                    // 3. Check if send as mms because this msg exceed the sms
                    // characters limit
                    final boolean sendAsMMSSinceExceededLimit;

                    // Get the address and message length (limits are applied to
                    // the subject+message)
                    String smsSubject = destination + " ";
                    // Length is measured on the destination, a space and the message together,
                    // because the SMS would carry that text. From the uses below, params[0] other
                    // than 1 sets the multi-segment flag, params[3] other than 1 sets the
                    // non-7-bit flag and chooses which character limit applies, and params[1] is
                    // compared with that limit.
                    int[] params = SmsMessageExtension.calculateLength(smsSubject
                            + message, MessageSettings
                            .getSmsForce7BitEncoding(), MessageSettings
                            .getIfSupportNationalTable(), MessageSettings
                            .getIfSupportLockingShiftTable(), MessageSettings
                            .getCurrentLanguage());

                    sendAsMMSSinceMultiSegments = ((params[0] != 1) && MessageSettings
                            .getSmsEmailConvertToMmsOnMultipleSegmentsEnabled());
                    sendAsMMSSinceNon7BitEncoding = ((params[3] != 1)
                            && !MessageSettings.getSmsForce7BitEncoding()
                            && MessageSettings
                                    .getSmsEmailConvertToMmsOnNon7BitEncodingEnabled());
                    sendAsMMSSinceExceededLimit = (MessageSettings
                            .getSMSCharacterLimitAvailable() && (params[1] > MessageSettings
                            .getSMSCharacterLimit((params[3] != 1))));

                    sendAsMMS = sendAsMMSSinceMultiSegments
                            || sendAsMMSSinceNon7BitEncoding
                            || sendAsMMSSinceExceededLimit;
                    // The subject is dropped only when the character limit forces MMS. Example:
                    // limit exceeded with one segment gives sendAsMMS true and addSubject false;
                    // multiple segments alone gives MMS with the subject.
                    addSubject = !sendAsMMSSinceExceededLimit;
                }

                if (sendAsMMS) {
                    sendMms(context, destination, message, addSubject);
                } else {
                    sendSms(context, destination, message, requestStatus);
                }
            } else {
                // Destinations that are neither email, alias nor messagable number are skipped
                // without any log.
                if (ContactUtils.isMessagableNumber(destination)) {
                    // check if exceed sms characters limit
                    int[] params = SmsMessageExtension.calculateLength(
                            message,
                            MessageSettings.getSmsForce7BitEncoding(),
                            MessageSettings.getIfSupportNationalTable(),
                            MessageSettings.getIfSupportLockingShiftTable(),
                            MessageSettings.getCurrentLanguage());
                    // For numbers only the character limit matters; segment count and encoding
                    // never force MMS here, and the MMS goes without a subject.
                    if (MessageSettings.getSMSCharacterLimitAvailable()
                            && (params[1] > MessageSettings
                                    .getSMSCharacterLimit((params[3] != 1)))) {
                        sendMms(context, destination, message, false);
                    } else {
                        sendSms(context, destination, message, requestStatus);
                    }
                }
            }
        }
    }

    /**
     * Send a SMS message
     *
     * @param requestStatus
     *            pass the request status TRUE or FALSE
     */
    private void sendSms(Context context, String destination, String message,
            boolean requestStatus) {
        try {
            SmsMessageSender sender = new SmsMessageSender(context,
                    new String[] { destination }, message,
                    0,
                    requestStatus);
            // Pruning runs only when sendMessage returns without MmsException, using the Uri the
            // sender reports afterwards.
            sender.sendMessage(-1L);
            Recycler.getInstance().deleteOldMessagesByThread(context, sender.getMessageUri());
        } catch (MmsException e) {
            Logger.warn(TAG, "Could not send sms in QuickMessageReceiver", e);
        }
    }

    /**
     * Send a MMS message
     */
    private void sendMms(Context context, String destination, String message,
            boolean addSubject) {
        PduPersister persister = PduPersister.getPduPersister(context);
        try {
            Uri messageUri = createTemporaryMmsMessage(context, message,
                    new String[] { destination }, persister, addSubject);
            // A null Uri means no draft was created, so nothing is sent or pruned.
            if (messageUri != null) {
                MmsMessageSender sender = new MmsMessageSender(context, messageUri);
                sender.sendMessage(0L);
                Recycler.getInstance().deleteOldMessagesByThread(context, messageUri);
            }
        } catch (MmsException e) {
            Logger.warn(TAG, "Could not send sms in QuickMessageReceiver", e);
        }
    }

    /**
     * Creates a draft MMS with a single text slide holding the body.
     */
    private Uri createTemporaryMmsMessage(Context context, String body,
            String[] addresses, PduPersister persister, boolean addSubject)
            throws MmsException {
        SendReq sendReq = new SendReq();
        // The default subject is read from a string resource only when addSubject is true;
        // otherwise no subject header is set.
        if (addSubject) {
            // Default subject string resource
            fillMessageHeaders(sendReq, addresses,
                    context.getString(2131427334));
        } else {
            fillMessageHeaders(sendReq, addresses, null);
        }

        SmilModel smil = SmilModel.createNew(Model.CreationMode.COMPOSE, true);

        SlideModel slide = new SlideModel();
        try {
            // A rejected slide is rethrown as MmsException so sendMms logs it like any other send
            // failure.
            smil.addSlide(slide);
        } catch (ContentRestrictionException e) {
            throw new MmsException();
        }
        // The current time in milliseconds makes the text part's file name differ between calls.
        TextModel media = new TextModel(context, "text_"
                + System.currentTimeMillis() + ".txt");
        try {
            slide.add(media);
        } catch (Exception ex) {
            Logger.error(TAG, "Exception while manipulating text", ex);
            throw new MmsException();
        }
        media.setText(body);
        ConversationManager.MessageData md = ConversationManager
                .createDraftMmsMessage(sendReq, smil);
        // Observers are removed once the draft is saved, after the model no longer needs to report
        // changes.
        smil.unregisterAllModelChangedObservers();
        // md is null when no draft was created, and the caller then skips sending.
        return (md == null) ? null : md.uri;
    }

    /**
     * Recipients go into Cc instead of To when the CC setting is on; an empty array leaves both
     * unset. The date is stored in seconds, so milliseconds are divided by 1000. Returns the array
     * it was given, which the caller here ignores.
     */
    private static String[] fillMessageHeaders(SendReq sendReq,
            String[] recipients, String subject) {
        EncodedStringValue[] encodedRecipientList = encodeStrings(recipients);
        if (encodedRecipientList != null) {
            if (MessageSettings.getMmsUseCCForRecipients()) {
                sendReq.setCc(encodedRecipientList);
            } else {
                sendReq.setTo(encodedRecipientList);
            }
        }

        // Set Subject
        if (!TextUtils.isEmpty(subject)) {
            sendReq.setSubject(new EncodedStringValue(subject));
        }
        sendReq.setDate(System.currentTimeMillis() / 1000L);
        return recipients;
    }

    /**
     * Returns null, not an empty array, for an empty input; fillMessageHeaders checks for null
     * before setting recipients.
     */
    private static EncodedStringValue[] encodeStrings(String[] array) {
        EncodedStringValue[] encodedArray = null;
        int count = array.length;
        if (count > 0) {
            encodedArray = new EncodedStringValue[count];
            for (int i = 0; i < count; i++) {
                encodedArray[i] = new EncodedStringValue(array[i]);
            }
        }
        return encodedArray;
    }
}
