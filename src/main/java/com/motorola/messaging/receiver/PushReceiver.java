/*
 * Handles incoming WAP push broadcasts that carry MMS PDUs. onReceive filters by action and MIME
 * type, takes a short partial wake lock, and passes the intent to an AsyncTask that parses the
 * push bytes off the main thread. Delivery and read reports are matched to the conversation of the
 * sent message they refer to, stored in the inbox and moved into that thread; delivery reports
 * also trigger a status broadcast. Notifications are checked for duplicates by content location
 * under a shared lock, stored, pruned by the recycler and then handed to TransactionService for
 * download. Save failures inside the type dispatch are logged rather than propagated.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.DeliveryInd;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.GenericPdu;
import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.ReadOrigInd;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.TransactionService;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

/**
 * The BroadcastReceiver to listen for new incoming MMS Push Notifications
 */
public class PushReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = true;
    /**
     * Verbose logging in this file happens only when DEBUG and Logger.MSG_DEVELOPMENT are both
     * true.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    private static final String TAG = "PushReceiver";

    /**
     * Only broadcasts whose action is WAP_PUSH_RECEIVED and whose type is the MMS MIME type do any
     * work; every other intent is ignored. getAction() is checked for null first so the equals
     * call cannot throw.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onReceive() - START, app version="
                    + MessageSettings.getAppVersion() + ", intent received=" + intent);
        }
        // Make sure intent is valid
        if (intent.getAction() != null &&
                intent.getAction().equals("android.provider.Telephony.WAP_PUSH_RECEIVED") &&
                "application/vnd.wap.mms-message".equals(intent.getType())) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "Received PUSH Intent: " + intent);
            }
            // Hold a wake lock for 5 seconds, enough to give any
            // services we start time to take their own wake locks.
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // acquire(5000) makes the lock release itself after five seconds, so no release call
            // is needed here; it keeps the CPU awake while the background task starts.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MMS PushReceiver");
            wl.acquire(5000);
            // Parsing and database work run on the AsyncTask thread because onReceive runs on the
            // main thread; onReceive returns right after execute.
            new ReceivePushTask(context).execute(intent);
        }
    }

    /**
     * Parses one push intent and stores the resulting PDU; each broadcast gets a new instance
     * holding that context's persister and content resolver.
     */
    private static class ReceivePushTask extends AsyncTask<Intent,Void,Void> {
        private Context mContext;
        private PduPersister mPersister;
        /**
         * Static, so every task instance shares one lock. It makes the duplicate check and the
         * insert of a notification one step, so two pushes with the same content location running
         * at once cannot both pass the check and both be stored.
         */
        private static Object mDatabaseSemaphore = new Object();
        private ContentResolver mResolver;

        public ReceivePushTask(Context context) {
            mContext = context;
            mPersister = PduPersister.getPduPersister(mContext);
            mResolver = mContext.getContentResolver();
        }

        /**
         * Returns the inbox Uri of the stored notification, or null when a row with the same
         * content location already exists; the caller treats null as "skip the download". Casts
         * pdu to NotificationInd, so it must only be called for notification PDUs.
         */
        private Uri storeMmsNotification(final GenericPdu pdu) throws MmsException {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "storeMmsNotification");
            }
            // Store the MmsNotification
            NotificationInd nInd = (NotificationInd)pdu;
            Uri uri = null;

            // Check duplicate notification by comparing CT-L.
            synchronized(mDatabaseSemaphore) {
                if (isDuplicateNotification(mContext, nInd)) {
                    if (LOCAL_LOG) {
                        byte[] location = nInd.getContentLocation();
                        Logger.verbose(TAG, "Skip downloading duplicate message: "
                                + (location == null ? "" : new String(location)));
                    }
                } else {
                    // A missing sender is persisted as an empty encoded string instead of null.
                    if (pdu.getFrom() == null) {
                        if (LOCAL_LOG) {
                             Logger.debug(TAG, "MMS-STATUS - MMS notification with null recipient - setting empty");
                        }
                        pdu.setFrom(new EncodedStringValue(""));
                    }
                    uri = mPersister.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);
                }
            }
            return uri;
        }

        /**
         * On receive of a PUSH if it is recognized as one of the possible valid
         * messages, then it will be parsed and stored. If it is
         * a recognized message for an MMS then it will be stored, otherwise this
         * will break out of application flow
         * @param intents The action data contains an array of intents to process
         */
        @Override
        protected Void doInBackground(Intent... intents) {
            // Only the first intent is read; onReceive always passes exactly one.
            Intent intent = intents[0];
            byte[] pushData = intent.getByteArrayExtra("data");
            PduParser parser = new PduParser(pushData);

            // A null result is treated as invalid push data and nothing is stored.
            GenericPdu pdu = parser.parse();

            if (null == pdu) {
                Logger.warn(TAG, "MMS-STATUS - Invalid PUSH data");
            } else {
                PduPersister p = mPersister;
                ContentResolver resolver = mResolver;
                int type = pdu.getMessageType();
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "Receive Push, type=" + type);
                }
                try {
                    switch (type) {
                        // Delivery report
                        case 134:
                        // Read report
                        case 136: {
                            // findThreadId returns -1 when no sent message, or more than one,
                            // matches the report's message id; such reports are dropped before
                            // anything is stored.
                            long threadId = findThreadId(mContext, pdu, type);
                            if (threadId == -1) {
                                // The associated SendReq isn't found, therefore skip
                                // processing this PDU
                                break;
                            }

                            // The report is stored first and its thread_id is then overwritten
                            // with the original message's thread, so it lands in that
                            // conversation.
                            Uri uri = p.persist(pdu, Telephony.Mms.Inbox.CONTENT_URI);
                            if (type == 134) {
                                // The stored row is reloaded to read the delivery status; a status
                                // of 129 is broadcast as true, any other value as false.
                                DeliveryInd ind = (DeliveryInd) p.load(uri);
                                sendMmsDeliveryBroadcast(mContext, pdu,
                                        ind.getStatus() == 129);
                            }
                            // Update thread ID for ReadOrigInd & DeliveryInd.
                            ContentValues values = new ContentValues(1);
                            values.put("thread_id", threadId);
                            SqliteManager.update(mContext, resolver, uri, values, null, null);
                            break;
                        }

                        // Notification
                        case 130: {
                            // When the setting is on and the content location ends with byte 0x3d,
                            // the transaction id bytes are appended to it. Example: a 20-byte
                            // location ending in 0x3d plus a 6-byte transaction id gives a 26-byte
                            // location with the id starting at offset 20. This runs before
                            // storing, so the duplicate check and the stored row both use the
                            // extended location.
                            NotificationInd nInd = (NotificationInd) pdu;

                            /**
                             * Change the Mms content location url.
                             */
                            if (MessageSettings.getMmsTransIdEnable()) {
                                byte[] contentLocation = nInd.getContentLocation();
                                if (0x3d == contentLocation[contentLocation.length - 1]) {
                                    byte[] transactionId = nInd.getTransactionId();
                                    byte[] contentLocationWithId = new byte[contentLocation.length
                                            + transactionId.length];
                                    System.arraycopy(contentLocation, 0, contentLocationWithId, 0,
                                            contentLocation.length);
                                    System.arraycopy(transactionId, 0, contentLocationWithId,
                                            contentLocation.length, transactionId.length);
                                    nInd.setContentLocation(contentLocationWithId);
                                }
                            }
                            // A null Uri means the notification was a duplicate, so no pruning,
                            // logging or download follows.
                            Uri mUri = storeMmsNotification(pdu);
                            if (mUri != null) {
                                // Old messages in the thread of the new row are pruned as soon as
                                // it is stored.
                                Recycler.getInstance().deleteOldMessagesByThread(mContext, mUri);

                                if (LOCAL_LOG) {
                                   Logger.debug(TAG, "MMS-STATUS - Download new MMS (automatic)");
                                }
                                // Records the size and message type of each newly stored
                                // notification.
                                CheckinLogger logger = new CheckinLogger(4, "WAP_PUSH_RECEIVED");
                                logger.addField("size", nInd.getMessageSize());
                                logger.addField("msgType", nInd.getMessageType());
                                logger.log();

                                // We can fetch the whole message in background at this point.
                                Intent svc = new Intent(mContext, TransactionService.class);
                                // TransactionService gets the stored row's Uri as a string and
                                // type 0, and downloads the full message from there.
                                svc.putExtra("uri", mUri.toString());
                                svc.putExtra("type", 0);
                                MessageUtils.startService(mContext, svc);
                            }
                            break;
                        }
                        default:
                            Logger.warn(TAG, "MMS-STATUS - Received unrecognized PDU.");
                    }
                } catch (MmsException e) {
                    // MmsException from persist or load is logged with the PDU type; any
                    // RuntimeException, including a failed cast, is also logged so one bad push
                    // does not end the task with an exception.
                    Logger.warn(TAG, "MMS-STATUS - Failed to save the data from PUSH: type="
                            + type, e);
                } catch (RuntimeException e) {
                    Logger.warn(TAG, "MMS-STATUS - Unexpected RuntimeException.", e);
                }

                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "PUSH Intent processed.");
                }
            }
            return null;
        }

        /**
         * Broadcasts the delivery outcome for the sent message a report refers to. It finds that
         * row with the same m_id and m_type filter as findThreadId; the id extra is the row's _id
         * when exactly one row matches, otherwise -1. Nothing is broadcast when the report has no
         * message id.
         */
        private void sendMmsDeliveryBroadcast(Context context, GenericPdu pdu, boolean status) {
            byte[] messageId = ((DeliveryInd) pdu).getMessageId();
            if (messageId != null) {
                String mMessageId = new String(messageId);

                long msgId = -1;
                // Find messages which we sent and are waiting for long lost delivery reports
                StringBuilder selection = new StringBuilder(40);
                selection.append("m_id");
                selection.append('=');
                // sqlEscapeString wraps the id in single quotes and doubles any quote inside,
                // since the selection is built as text instead of with arguments; for example ab'c
                // becomes 'ab''c'.
                selection.append(DatabaseUtils.sqlEscapeString(mMessageId));
                selection.append(" AND ");
                selection.append("m_type");
                selection.append('=');
                selection.append(128);

                Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                        Telephony.Mms.CONTENT_URI,
                        new String[] { "_id" }, selection.toString(), null, null);

                if (cursor != null) {
                    try {
                        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                            msgId = cursor.getLong(0);
                        }
                    } finally {
                        SqliteManager.closeCursor(cursor);
                    }
                }
                Intent i = new Intent("com.motorola.contracts.messaging.intent.SEND_STATUS");
                i.putExtra("type", "MMS_DELIVERED");
                i.putExtra("status", status);
                i.putExtra("id", msgId);
                context.sendBroadcast(i);
            }
        }
    }

    /**
     * Finds the threadId of the SendReq that a delivery report or read report
     * refers to, using the message id of the report.
     * @param context app context to specify resource context
     * @param pdu pdu to analyze
     * @param messageType either the delivery indication or the read-orig indication type
     * @return threadId of the conversation the pdu matches to, -1 if no match
     */
    private static long findThreadId(Context context, GenericPdu pdu, int messageType) {
        long threadId = -1;
        byte[] messageIdBytes;

        // Only the two report types reach here; any type other than 134 is cast as a read report.
        if (messageType == 134) {
            messageIdBytes = ((DeliveryInd) pdu).getMessageId();
        } else {
            messageIdBytes = ((ReadOrigInd) pdu).getMessageId();
        }

        // A report without a message id cannot be matched to a sent message.
        if (messageIdBytes == null) {
            return -1;
        }
        String messageId = new String(messageIdBytes);

        StringBuilder selection = new StringBuilder(40);
        selection.append("m_id");
        selection.append('=');
        selection.append(DatabaseUtils.sqlEscapeString(messageId));
        selection.append(" AND ");
        selection.append("m_type");
        selection.append('=');
        selection.append(128);

        Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                Telephony.Mms.CONTENT_URI,
                new String[]{ "thread_id" }, selection.toString(), null, null);

        if (cursor != null) {
            try {
                // A count of zero or of several rows leaves threadId at -1, so an ambiguous match
                // is treated like no match.
                if (cursor.getCount() == 1) {
                    if (cursor.moveToFirst()) {
                        threadId = cursor.getLong(0);
                    }
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
        return threadId;
    }


    /**
     * Find if this is a duplicate. Compare the CT-L in PDU.
     */
    private static boolean isDuplicateNotification(Context context, NotificationInd nInd) {
        byte[] rawLocation = nInd.getContentLocation();
        // A notification with a null content location is never treated as a duplicate.
        if (rawLocation != null) {
            String location = new String(rawLocation);
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "MMS Location=" + location);
            }
            // The location is bound as a selection argument, so no escaping is needed; any MMS row
            // with the same ct_l counts, whatever its box or type.
            String selection = "ct_l = ?";
            String[] selectionArgs = new String[] { location };
            Cursor cursor = SqliteManager.query(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI,
                    new String[] { "_id" }, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if ((cursor.getCount() > 0)) {
                        // We already received the same message before.
                        return true;
                    }
                } finally {
                    SqliteManager.closeCursor(cursor);
                }
            }
        }
        return false;
    }
}
