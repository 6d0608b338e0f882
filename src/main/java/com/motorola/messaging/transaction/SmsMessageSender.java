package com.motorola.messaging.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.Sms7BitEncodingTranslator;
import com.motorola.messaging.provider.MessageProjection;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.receiver.MessageStatusReceiver;
import com.motorola.messaging.receiver.SmsReceiver;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.util.ArrayList;
import java.util.Random;

/**
 * Sends one text to each destination separately. Each destination gets its own outbox row, thread
 * lookup and radio send, and all of them share one common id.
 */
public class SmsMessageSender implements MessageSender {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    private static final String SMS_SENT_ACTION = "com.motorola.contracts.messaging.intent.SMS_SENT";
    private static final String[] SERVICE_CENTER_PROJECTION = { "reply_path_present",
            "service_center" };
    private static final String[] LOCKED_PROJECTION = { MessageProjection.PROJECTION[4] };

    private final String[] mDests;
    private final String mMessageText;
    private final int mNumberOfDests;
    private final Context mContext;
    private final int mPriority;
    private final int mCommonIdForDests;
    private final int mPendingNoOfDests;
    private final int mLocked;

    private long mMessageId = -1;
    private boolean mIsResend = false;
    private boolean mRequestDeliveryReport = false;
    private Uri mUri = null;

    /**
     * Constructor SMS sender if no message Id is mentioned, this is used for
     * multiple SMS
     *
     * @param context
     *            Application context
     * @param dests
     *            list of recipients
     * @param text
     *            SMS text
     * @param priority
     *            SMS priority
     * @param requestReport
     *            SMS delivery report is requested
     */
    public SmsMessageSender(Context context, String[] dests, String text, int priority,
            boolean requestReport) {
        mContext = context;
        mMessageText = text;
        mNumberOfDests = dests.length;
        // check if message priority feature is disabled
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            mPriority = priority;
        } else {
            // With the priority feature off, every send uses priority 0 whatever the caller
            // passed.
            mPriority = 0;
        }
        // set the pending number of destinations
        mPendingNoOfDests = mNumberOfDests;
        // generate a random id
        Random r = new Random();
        mCommonIdForDests = r.nextInt();
        // Copies the array so later changes by the caller don't affect the send.
        mDests = new String[mNumberOfDests];
        System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
        mRequestDeliveryReport = requestReport;
        mLocked = 0;
    }

    /**
     * Overloaded constructor, if msgId is mentioned, this is used for resending
     * message
     *
     * @param context
     *            Application Context
     * @param dests
     *            list of recipients
     * @param text
     *            the SMS text
     * @param msgId
     *            the message ID of the stored message
     * @param commonId
     *            the commonId to uniquely identify the case of multiple
     *            destination. Pass -1 to generate a new one.
     * @param noOfDests
     *            the number of recipients that were yet to be sent this
     *            message
     * @param priority
     *            SMS priority
     * @param locked
     *            lock value to apply to the resent message
     * @param requestReport
     *            SMS delivery report is requested
     */
    public SmsMessageSender(Context context, String[] dests, String text, long msgId, int commonId,
            int noOfDests, int priority, int locked, boolean requestReport) {
        mContext = context;
        mMessageText = text;
        mNumberOfDests = dests.length;
        // check if message priority feature is disabled
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            mPriority = priority;
        } else {
            mPriority = 0;
        }
        mMessageId = msgId;
        mIsResend = true;
        mPendingNoOfDests = noOfDests;
        // -1 is the sentinel for generating a new id. nextInt can itself return -1, which is then
        // used as is.
        if (commonId == -1) {
            // generate a random id
            Random r = new Random();
            mCommonIdForDests = r.nextInt();
        } else {
            // we already have a common id to identify
            mCommonIdForDests = commonId;
        }
        mDests = new String[mNumberOfDests];
        mLocked = locked;
        System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
        mRequestDeliveryReport = requestReport;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {
        if (LOCAL_LOG) {
            Logger.debug("SmsMessageSender", "sendMessage");
        }

        // Sanity-check:
        if (((mMessageText == null) || (mNumberOfDests == 0))) {
            throw new MmsException("Null message body or dest.");
        }

        // Just show a notification for now.
        if (MessageSettings.isRestrictionEnabled()) {
            MessageUtils.showRestrictionWarning(mContext, "out");
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String callbackNumber;
        if (MessageSettings.getSmsMmsCallbackNumEnable()
                && prefs.getBoolean("pref_key_enable_callback_number", false)) {
            callbackNumber = prefs.getString("pref_key_sms_mms_callback_number",
                    null);
            // An enabled but blank callback number falls back to the device's own number.
            if (TextUtils.isEmpty(callbackNumber)) {
                callbackNumber = ContactUtils.getOwnMSISDN();
            }
        } else {
            callbackNumber = null;
        }
        long timestamp = System.currentTimeMillis();

        String messageText = mMessageText;
        if (MessageSettings.getSmsForce7BitEncoding()) {
            // Convert to 7-bit English if possible. The text won't be broken
            // apart.
            String str = new Sms7BitEncodingTranslator(mContext).translate(mMessageText, false);
            // A null translation keeps the untranslated text.
            if (str != null) {
                messageText = str;
            }
        }
        // Checked after translation, since translation may change the text.
        if (TextUtils.isEmpty(messageText) && !MessageSettings.isSendBlankSmsEnabled()) {
            Logger.warn("SmsMessageSender", "SMS-STATUS - Tried to send an empty message");
            return false;
        }
        // A single-element array reused for every destination. For email targets it holds the
        // gateway number instead of the recipient.
        String[] destAddrs = new String[1];
        // send a separate message to each address
      for (int j = 0; j < mNumberOfDests; j++) {
            // Skip empty destination addresses
            if (TextUtils.isEmpty(mDests[j])) {
                Logger.warn("SmsMessageSender",
                        "SMS-STATUS - Message will not be sent! dest addr = " + mDests[j]);
                continue;
            }

            destAddrs[0] = mDests[j];

            // Divide the short message into several message if necessary:
            ArrayList<String> messages;
            String sendText;
            Boolean isEmail = false;
            // check if smsEmailFeature is enabled and dest address is email
            // address
            if (!MessageSettings.isSmsEmailEnabled()
                    || (!ContactUtils.isEmailAddress(mDests[j]) && !ContactUtils
                            .isAliasAddress(mDests[j]))) {
            	messages = SmsManagerExtension.divideMessage(messageText,
            			MessageSettings.getIfSupportNationalTable(),
            			MessageSettings.getIfSupportLockingShiftTable(),
            			MessageSettings.getSmsForce7BitEncoding(),
            			MessageSettings.getCurrentLanguage());
                sendText = messageText;
            } else {
                // send to the email gateway with the email address as part of
                // the text

                if (LOCAL_LOG) {
                    Logger.verbose("SmsMessageSender",
                            "insert SMS email address, emailGatewayNumber="
                                    + MessageSettings.getSmsEmailGatewayNumber());
                }
                sendText = Telephony.Mms.extractAddrSpec(mDests[j]) + " " + messageText;
                isEmail = true;
                destAddrs[0] = MessageSettings.getSmsEmailGatewayNumber();
                // Email text is split without the national, locking-shift or language settings
                // used for normal sends.
                messages = SmsManagerExtension.divideMessage(sendText);
            }

            // When blank sending is enabled, an empty split still proceeds. messageCount is then
            // 0, so no intents are built and the one RRC path is not taken.
            if (messages.size() == 0 && !MessageSettings.isSendBlankSmsEnabled()) {
                Logger.warn("SmsMessageSender",
                        "SMS-STATUS - Message will not be sent! messages.size() = "
                                + messages.size());
                continue;
            }

            // Persist the message in the outbox for this destination
            try {
                // Stores the original text and the original address, not the translated text or
                // the email gateway number and prefixed text that actually go out. If this throws,
                // mUri keeps the previous destination's value, or null on the first.
                mUri = MOSmsManager.addMessageToOutbox(mDests[j], mMessageText, mPriority, null,
                        timestamp, mRequestDeliveryReport, 0L);
                // Add the checkin stub
                CheckinLogger checkin = new CheckinLogger(4, "SMS_SENT");
                checkin.addField("msgSize", sendText.length());
                checkin.addField("numDests", mNumberOfDests);
                checkin.addField("numSeg", messages.size());
                checkin.addField("requestReport", mRequestDeliveryReport);
                checkin.addField("isEmail", isEmail);
                checkin.log();

            } catch (SQLiteException e) {
                SqliteManager.checkSQLiteException(mContext, e);
                continue;
            }
            int messageCount = messages.size();
            if (messageCount == 1
                    || (MessageSettings.isSendBlankSmsEnabled() && messages.size() == 0)) {
                // We got a single short message
                Logger.info("SmsMessageSender",
                        "SMS-STATUS - Sending short SMS Message, uri=" + mUri);
            } else {
                // We got a concatenated message
                Logger.info("SmsMessageSender",
                        "SMS-STATUS - Sending Concatenated SMS Message, uri=" + mUri
                                + ", segments=" + messageCount);
            }

            ArrayList<PendingIntent> deliveryIntents =
                    new ArrayList<PendingIntent>(messageCount);
            ArrayList<PendingIntent> sentIntents =
                    new ArrayList<PendingIntent>(messageCount);
            try {
                if (LOCAL_LOG) {
                    Logger.debug("SmsMessageSender",
                            "SMS-STATUS - The target address is " + mDests[j]);
                }

                if (mIsResend) {
                    // It's a resend message, the older failed attempt is
                    // replaced by the newly persisted one.
                    int newMessageId = Integer.parseInt(mUri.getLastPathSegment());
                    Uri uri = Uri.parse("content://sms/");
                    // get the uri of the current resending message uri
                    Uri uriOfResending = ContentUris.withAppendedId(uri, (int) mMessageId);
                    if(MessageSettings.getSmsMmsErrorCodesEnable())
                    {
                        // Moves the pending id from the old row to the new one before the old row
                        // is deleted below.
                        MOSmsManager.updateMsgPendingId((int) mMessageId, newMessageId);
                    }
                    if (mLocked != 0) {
                        updateLockField(mUri, mLocked, mContext);
                    }

                    // delete the older failed attempt
                    SqliteManager.delete(mContext, mContext.getContentResolver(),
                            uriOfResending, null, null);
                }
            } catch (SQLiteException e) {
                SqliteManager.checkSQLiteException(mContext, e);
            }

            // make sure a valid thread exists
            long threadId = ConversationManager.getOrCreateThreadId(true, mDests[j]);
            // Null unless the thread's latest message had a reply path.
            String scAddr = getOutgoingServiceCenter(threadId);
            for (int i = 0; i < messageCount; i++) {
                // do we need to request delivery report from the server?
                if (mRequestDeliveryReport) {
                    if (LOCAL_LOG) {
                        Logger.debug("SmsMessageSender", "Create intent for delivery report");
                    }

                    // if yes, then we need to specify an intent to handle
                    // those piece of information which will be broadcasted
                    // re the delivery report
                    Intent intent =
                            new Intent("com.motorola.contracts.messaging.intent.SMS_DELIVERED",
                                    mUri, mContext, MessageStatusReceiver.class);
                    // Only the last part carries the delivery report intent.
                    deliveryIntents.add(i == messageCount - 1
                            ? PendingIntent.getBroadcast(mContext, 0, intent,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                            : null);
                } else {
                    if (LOCAL_LOG) {
                        Logger.debug("SmsMessageSender", "Delivery report disabled");
                    }
                }

                // also why do we need sent intent? so that we can update the
                // database when a message is successfully sent; use this for
                // actual number of destinations
                Intent sendIntent =
                        new Intent(SMS_SENT_ACTION, mUri, mContext,
                                SmsReceiver.class);
                sendIntent.setDataAndType(mUri, Uri.parse("custom://"
                        + SystemClock.elapsedRealtime() + "-" + i).toString());
                // All parts of every destination carry the same set id, along with the part and
                // destination counts, so the receiver can tell when the whole batch is done.
                sendIntent.putExtra("destinations_set_id", mCommonIdForDests);
                sendIntent.putExtra("max_parts", messageCount);
                // On a fresh send this equals the destination count. On a resend it is the number
                // still pending.
                sendIntent.putExtra("max_destinations", mPendingNoOfDests);

                sentIntents.add(PendingIntent.getBroadcast(mContext, 0, sendIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE));
            }

            // finally send the whole thing
            if (LOCAL_LOG) {
                Logger.verbose("SmsMessageSender", "sendMultipartTextMessage");
            }
            int encodingMethod = MessageSettings.getEncodingMethod();
            String languageTable = MessageSettings.getCurrentLanguage();
            // One RRC mode applies only to single-segment messages. Earlier destinations go
            // through sendTextMessageMore with just the first part and its intents. Only the last
            // index takes the sendMultipartTextMessage branch.
            if (MessageSettings.getOneRRCConnectionEnabled() && messageCount == 1) {
                if (LOCAL_LOG) {
                    Logger.verbose("SmsMessageSender", "One RRC Enabled");
                }
                PendingIntent sIntent =
                        ((sentIntents != null) && (sentIntents.size() > 0)) ? sentIntents.get(0)
                                : null;
                PendingIntent dIntent =
                        ((deliveryIntents != null) && (deliveryIntents.size() > 0)) ? deliveryIntents
                                .get(0) : null;

                // If the last destination was skipped by a continue above, no iteration reaches
                // this branch.
                if (j == (mNumberOfDests - 1)) {
                    // send last message or One Sms Message
                    if (LOCAL_LOG) {
                        Logger.verbose("SmsMessageSender",
                                 "One RRC: Send last message or One SMS Message");
                    }
                    SmsManagerExtension.sendMultipartTextMessage(destAddrs[0], scAddr, messages,
                            sentIntents, deliveryIntents, callbackNumber, mPriority,
                            encodingMethod, languageTable);
                } else {
                    if (LOCAL_LOG) {
                        Logger.verbose("SmsMessageSender",
                                "One RRC: Send Multi Destination addrs");
                    }
                    SmsManagerExtension.sendTextMessageMore(destAddrs[0], scAddr, messages.get(0),
                                                            sIntent, dIntent, callbackNumber,
                                                            mPriority,encodingMethod,languageTable);
                }
            } else {
                if (LOCAL_LOG) {
                    Logger.verbose("SmsMessageSender", "One RRC Disabled");
                }
                SmsManagerExtension.sendMultipartTextMessage(destAddrs[0], scAddr, messages,
                                                             sentIntents, deliveryIntents,
                                                             callbackNumber, mPriority, encodingMethod, languageTable);

            }

            // since the new outgoing message has been added to the threads
            // table, check to see if we've hit the limit.
            Recycler.getInstance().deleteOldMessagesByThread(mContext, threadId);
        }

        return false;
    }

    /**
     * Gets the service center of the most recent message in the @threadId thread if that
     * message has a reply path present, otherwise null.
     *
     * @param threadId identifier of the thread to get the service center for
     * @return service center of the most recent message in the thread, or null if
     * it does not exist or has no reply path;
     */
    private String getOutgoingServiceCenter(long threadId) {

        Cursor cursor = null;

        try {
            cursor = SqliteManager.query(mContext,
                    mContext.getContentResolver(), Telephony.Sms.CONTENT_URI,
                    SERVICE_CENTER_PROJECTION, "thread_id = " + threadId, null,
                    "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is reply_path_present and column 1 is service_center. Only the value 1
                // counts as a reply path.
                return (1 == cursor.getInt(0)) ? cursor.getString(1) : null;
            }

            return null;
        } finally {
            // Runs on every path, including a null cursor and early returns.
            SqliteManager.closeCursor(cursor);
        }
    }

    /**
     * Writes the lock column of one message row. Any failure is rethrown as an MmsException
     * without the cause.
     */
    protected static void updateLockField(Uri msgUri, int lockValue, Context context)
            throws MmsException {
        ContentValues editValues = new ContentValues();
        editValues.put(LOCKED_PROJECTION[0], lockValue);
        try {
            SqliteManager.update(context, context.getContentResolver(), msgUri,
                    editValues, null, null);
        } catch (Exception e) {
            throw new MmsException();
        }
    }

    public Uri getMessageUri() {
        return mUri;
    }
}
