/*
 * Writes outgoing and draft MMS messages to the telephony provider, finds or creates the
 * conversation thread for a set of addresses, and builds recipient address sets from MMS PDUs.
 * init must run before any other method, because every static method reads the context, resolver,
 * persister and instance fields it fills. Drafts go through several steps in order: the slide
 * model is turned into a PDU body, the body is written with retries, the model is synced with that
 * body, and older drafts in the same thread are deleted. Insert, persist and thread lookup each
 * loop a fixed number of times and treat an IllegalArgumentException as a failed attempt instead
 * of letting it escape. Thread and message-id lookups return 0 when no row is found.
 */
package com.motorola.messaging.conversation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.RetrieveConf;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This ConversationManager class contains strings and helper methods used in
 * sending SMS/MMS messages.
 */
public class ConversationManager {
    private static final String TAG = "ConversationManager";

    private static final boolean DEBUG = true;
    /**
     * Because DEBUG is fixed at true, verbose logging depends only on Logger.MSG_DEVELOPMENT.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    // The database table in use for conversations
    public static final int SMS_TABLE = 1;
    /**
     * getThreadId and getMessageId switch on these codes; a code of 0, which getMessageTable
     * returns for bad input, matches neither.
     */
    public static final int MMS_TABLE = 2;

    /**
     * These are static, shared by all callers and set only by init, so they stay null until init
     * runs.
     */
    protected static Context mContext = null;
    protected static PduPersister mPersister = null;
    protected static ContentResolver mResolver = null;
    /**
     * The static persist method reaches the protected instance persist through this object, so the
     * instance returned by TransactionManager decides how a PDU is written.
     */
    protected static ConversationManager mConversationManager = null;

    /**
     * thread_id is read from a message row; mid is read from an MMS part row and holds the id of
     * the message that owns the part.
     */
    private static final String[] THREAD_PROJECTION = { "thread_id" };
    private static final String[] PART_PROJECTION = { "mid" };

    /**
     * A wrapper over the data passed to the UI layer after a message has been
     * persisted to the db
     */
    public static class MessageData {
        /**
         * A null uri with threadId -1 is the "not persisted" state that the static persist starts
         * from and falls back to on failure.
         */
        public Uri uri = null;
        public long threadId = -1;

        @Override
        public String toString() {
            return "(uri=" + uri + ", threadId=" + threadId + ")";
        }
    }

    /**
     * Initialize the ConversationManager
     */
    public static void init(Context context) {
        if (LOCAL_LOG) Logger.verbose(TAG, "init");

        mContext = context;
        mResolver = mContext.getContentResolver();
        mPersister = PduPersister.getPduPersister(mContext);
        mConversationManager = TransactionManager.getInstance().getConversationManager();
    }

    /**
     * Get the threadId from a SMS or MMS entry
     */
    public static long getThreadId(int messageTable, long messageId) {
        // Stays 0 when the cursor is null or has no row, so callers cannot tell a missing message
        // apart from a thread id of 0.
        long threadId = 0;
        Uri uri = null;

        switch (messageTable) {
        case SMS_TABLE:
            uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
            break;

        case MMS_TABLE:
            uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId);
            break;

        default:
            break;
        }

        Cursor cursor = SqliteManager.query(mContext, mResolver, uri,
                THREAD_PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            }
            // The cursor is closed whether or not a row was found.
            SqliteManager.closeCursor(cursor);
        }

        if (LOCAL_LOG) Logger.verbose(TAG, "getThreadId, threadId=" + threadId);

        return threadId;
    }

    /**
     * Get the threadId from a SMS or MMS entry
     */
    public static long getThreadId(int messageTable, Uri uri) {
        if (LOCAL_LOG) Logger.verbose(TAG, "getThreadId, uri=" + uri);

        // The row is chosen only by the uri, so the uri must address one message.
        long threadId = 0;

        Cursor cursor = SqliteManager.query(mContext, mResolver, uri,
                THREAD_PROJECTION, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                threadId = cursor.getLong(0);
            }
            SqliteManager.closeCursor(cursor);
        }

        if (LOCAL_LOG) Logger.verbose(TAG, "getThreadId, threadId=" + threadId);

        return threadId;
    }

    public static int getMessageTable(String tableIdString) {
        // A malformed string is logged and gives 0, which is neither SMS_TABLE nor MMS_TABLE.
        int tableId = 0;
        try {
            tableId = Integer.parseInt(tableIdString);

        } catch (NumberFormatException ex) {
            Logger.warn(TAG, "Malfrmed number: " + ex.toString());
        }

        return tableId;
    }

    public static long getMessageId(int msgTable, String rowIdString) {
        long messageId = 0;
        int rowId = 0;

        try {
            rowId = Integer.parseInt(rowIdString);
        } catch (NumberFormatException ex) {
            Logger.warn(TAG, "Malfrmed number: " + ex.toString());
        }

        switch (msgTable) {
        case SMS_TABLE:
            messageId = rowId;
            break;
        case MMS_TABLE:
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://mms/part"),
                    rowId);
            Cursor cursor = SqliteManager.query(mContext, mResolver, uri,
                    PART_PROJECTION, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    messageId = (int) cursor.getLong(0);
                }
                SqliteManager.closeCursor(cursor);
            }
            break;
        default:
            break;
        }

        return messageId;
    }

    /**
     * Get or create a thread Id from a Contact List
     */
    public static final long getOrCreateThreadId(boolean createThread,
            ContactList contactList) {
        if (LOCAL_LOG) Logger.verbose(TAG, "getOrCreateThreadId (ContactList)");

        // Each address is swapped for the cached Contact's address when Contact.get returns one,
        // and the set drops repeated addresses before the thread lookup.
        HashSet<String> recipients = new HashSet<String>();

        for (Contact contact : contactList) {
            Contact cache = Contact.get(contact.getAddress(), true);
            if (cache != null) {
                recipients.add(cache.getAddress());
            } else {
                recipients.add(contact.getAddress());
            }
        }

        return getOrCreateThreadId(createThread, recipients);
    }

    /**
     * Get or create a thread Id from an address
     */
    public static final long getOrCreateThreadId(boolean createThread,
            String address) {

        if (LOCAL_LOG) Logger.verbose(TAG, "getOrCreateThreadId (address)");

        // An anonymous sender is keyed by an empty address instead of its own value.
        if (MessageUtils.isAnonymousMessage(address)) {
            address = "";
        }

        Set<String> recipients = new HashSet<String>();
        recipients.add(address);

        return getOrCreateThreadId(createThread, recipients);
    }

    /**
     * This counts total calls, not retries, so 2 means at most one retry.
     */
    private static final int MAX_CREATE_THREAD_FAILURES = 2;

    /**
     * Get or create a thread
     */
    public static final long getOrCreateThreadId(boolean createThread,
            Set<String> recipients) {

        if (LOCAL_LOG) Logger.verbose(TAG, "getOrCreateThreadId (recipients)");

        long threadId = -1;
        int numAttempts = 0;

        // With createThread false there is exactly one call, whatever it returns. With true, a
        // result of -1, including one caused by a caught IllegalArgumentException, triggers a
        // second call.
        do {
            numAttempts++;
            try {
                threadId = Telephony.Threads.notSafeGetOrCreateThreadId(mContext,
                        recipients);
            } catch (IllegalArgumentException ie) {
                Logger.warn(TAG, "MSG-STATUS - Unable to create/get thread id", ie);
                threadId = -1;

            }

        } while (createThread && threadId == -1 && numAttempts < MAX_CREATE_THREAD_FAILURES);

        if (LOCAL_LOG) Logger.verbose(TAG, true, true, "getOrCreateThreadId (recipients), isCreate=" + createThread
                + ", threadId=" + threadId + ", stack=");

        return threadId;
    }

    /* The max number of times to retry an insert operation */
    private static final int MAX_INSERT_FAILURES = 3;

    /**
     * Wrapper method for ContentResolver.insert. Retries insert operation
     * multiple times if not initially successful.
     */
    public static Uri insert(ContentResolver resolver, Uri url, ContentValues contentValues) {

        if (LOCAL_LOG) Logger.verbose(TAG, "insert");

        Uri uri = null;
        int numAttempts = 0;

        // Up to three calls to resolver.insert. An IllegalArgumentException counts like a null
        // result, and after three failures null is returned. Other exceptions from the resolver
        // propagate at once.
        do {
            numAttempts++;
            try {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "insert, attempt=" + numAttempts);
                }

                uri = resolver.insert(url, contentValues);

            } catch (IllegalArgumentException ie) {
                Logger.warn(TAG, "MSG-STATUS - Unable to insert or create thread", ie);

                uri = null;
            }

        } while (uri == null && numAttempts < MAX_INSERT_FAILURES);

        return uri;
    }

    /**
     * Persist a message to the telephony provider and get or create its
     * thread, retrying on failure. On failure, the returned data holds a null
     * uri and a threadId of -1.
     *
     * @param sendReq
     *            Pdu of the outgoing message to be persisted.
     * @param uri
     *            URI where the message should be stored.
     */
    private static MessageData persist(SendReq sendReq, Uri uri) throws MmsException {

        if (LOCAL_LOG) {
            Logger.verbose(TAG, true, true, "persist, uri=" + uri);
        }

        // The result starts in the failed state, so running out of attempts returns a null uri and
        // -1.
        MessageData messageData = new MessageData();
        messageData.threadId = -1;
        messageData.uri = null;

        int numAttempts = 0;

        // This is null when the PDU has no To, Cc or Bcc addresses; then no thread is looked up
        // and the loop waits only for a uri.
        Set<String> recipients = getAllRecipients(sendReq);

        do {
            numAttempts++;
            try {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "persist, attempt=" + numAttempts);
                }

                // Once a uri is stored, later attempts retry only the thread lookup, so the
                // message is not written again.
                if (messageData.uri == null) {
                    messageData.uri = mConversationManager.persist(numAttempts, recipients,
                            sendReq, uri);
                }

                if (recipients != null) {
                    // Each call may itself make two attempts, so a thread that never resolves
                    // costs up to 3 × 2 = 6 lookups.
                    messageData.threadId = getOrCreateThreadId(true, recipients);
                }

                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "persist, threadId=" + messageData.threadId);
                }

            } catch (IllegalArgumentException ie) {
                // Only persisting can throw here, since getOrCreateThreadId catches
                // IllegalArgumentException itself; clearing uri makes the next attempt write the
                // message again.
                Logger.warn(TAG, "MSG-STATUS - Unable to persist or create thread", ie);

                messageData.threadId = -1;
                messageData.uri = null;
            }
        } while ((recipients != null && messageData.threadId == -1 || messageData.uri == null)
                && numAttempts < MAX_INSERT_FAILURES);

        if (LOCAL_LOG) Logger.verbose(TAG, "persist, result=" + messageData);

        return messageData;
    }

    /**
     * By default the PDU is written through PduPersister with the merged To, Cc and Bcc set; an
     * overriding subclass also receives the attempt number.
     */
    protected Uri persist(int numAttempts, Set<String> recipients, SendReq sendReq, Uri uri)
            throws MmsException {
        return mPersister.persist(sendReq, uri, recipients);
    }

    /**
     * Creates a draft mms message.
     *
     * @return the persisted message data, or null on failure
     */
    public static MessageData createDraftMmsMessage(SendReq sendReq, SmilModel smil) {
        if (LOCAL_LOG) Logger.debug(TAG, "createDraftMmsMessage");

        MessageData messageData = null;
        try {
            // The body is attached to sendReq before persisting, so the stored message holds these
            // parts.
            PduBody pb = smil.toPduBody(mContext);

            sendReq.setBody(pb);

            messageData = persist(sendReq, Telephony.Mms.Draft.CONTENT_URI);

            // Sync runs before the null-uri check, so it runs even when persisting produced no
            // uri.
            smil.sync(pb);

            if (messageData.uri == null) {
                return null;
            }

            // Clean the old draft copies of this thread.
            long id = ContentUris.parseId(messageData.uri);
            deleteDraftMmsMessage(messageData.threadId, "_id != " + id);

        } catch (MmsException ex) {
            // An MmsException from building, persisting or syncing returns null, the same as a
            // missing uri.
            Logger.error(TAG, "Exception in createDraftMmsMessage");
            Logger.error(TAG, Logger.getStackTraceString(ex));
            messageData = null;
        }

        return messageData;
    }

    /**
     * Headers are rewritten only when sendReq is given, and parts are always rebuilt from the
     * slide model. A failure is logged and not rethrown, and a header failure skips the part
     * update.
     */
    public static void updateDraftMmsMessage(SendReq sendReq, SmilModel smil, Uri uri) {
        if (LOCAL_LOG) Logger.debug(TAG, "updateDraftMmsMessage uri=%s", uri);

        if (uri == null) {
            Logger.error(TAG, "updateDraftMmsMessage null uri");
            return;
        }

        try {
            if (sendReq != null) {
                Set<String> recipients = getAllRecipients(sendReq);
                mPersister.updateHeaders(uri, sendReq, recipients);
            }

            PduBody pb = smil.toPduBody(mContext);
            mPersister.updateParts(uri, pb);
            smil.sync(pb);

        } catch (MmsException ie) {
            Logger.error(TAG, "updateDraftMmsMessage: cannot update message " + uri);

        } catch (IllegalArgumentException ex) {
            Logger.error(TAG, "updateDraftMmsMessage (IllegalArgumentException): cannot update message " + uri);
        }
    }

    /**
     * 3 is the SMS provider's draft message type, so only draft rows in the thread match.
     */
    private static final String SMS_DRAFT_WHERE = "type=3";

    public static void deleteDraftSmsMessage(long threadId) {
        Uri uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
        SqliteManager.delete(mContext, mResolver, uri, SMS_DRAFT_WHERE, null);
    }

    public static void deleteDraftMmsMessage(long threadId) {
        deleteDraftMmsMessage(threadId, null);
    }

    private static void deleteDraftMmsMessage(long threadId, String where) {
        // The thread id and the extra clause are joined into one SQL selection string, with no
        // selection arguments.
        String threadClause = "thread_id = " + threadId;
        if (where != null) {
            threadClause += " AND " + where;
        }

        SqliteManager.delete(mContext, mResolver, Telephony.Mms.Draft.CONTENT_URI, threadClause, null);
    }

    /**
     * Deletes a thread from database.
     *
     * @param threadId the thread id
     */
    public static void deleteThread(long threadId) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "deleteThread START, threadId=" + threadId);
        }
        // With no selection, the delete covers the whole conversation at that thread uri.
        SqliteManager.delete(mContext, mResolver,
                ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId), null, null);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "deleteThread END, threadId=" + threadId);
        }
    }

    /**
     * These overloads only log, each behind LOCAL_LOG; the list forms number their entries from 1.
     */
    private static void showList(String msg, EncodedStringValue from) {
        if (LOCAL_LOG) Logger.verbose(TAG, msg + "=" + from.getString());
    }

    private static void showList(String msg, EncodedStringValue[] array) {
        if (LOCAL_LOG) {
            int index = 0;
            for (EncodedStringValue string : array) {
                index++;
                Logger.verbose(TAG, index + " - " + msg + "=" + string.getString());
            }
        }
    }

    private static void showList(String msg, List<String> array) {
        if (LOCAL_LOG) {
            int index = 0;
            for (String string : array) {
                index++;
                Logger.verbose(TAG, index + " - " + msg + "=" + string);
            }
        }
    }

    public static Set<String> getRecipients(RetrieveConf retrieveConf, boolean removeOwnPhone,
            boolean removeFrom){

        // Builds the address set of a received MMS. From is kept unless removeFrom is set, and Cc
        // is always added. Bcc is added only when it holds more than one entry, and To follows the
        // rule below.
        List<String> stringList = new ArrayList<String>();
        EncodedStringValue[] array;

        EncodedStringValue from = retrieveConf.getFrom();
        if (from != null) {
            showList("From", from);
            if (!removeFrom) {
                stringList.add(from.getString());
            }
        }

        int numCc = 0;
        array = retrieveConf.getCc();
        if (array != null) {
            if (LOCAL_LOG) showList("Cc", array);

            numCc = array.length;

            for (EncodedStringValue cc : array) {
                stringList.add(cc.getString());
            }
        }

        array = retrieveConf.getBcc();
        if (array != null) {
            if (LOCAL_LOG) showList("Bcc", array);

            int numBcc = array.length;

            // A lone Bcc entry is never added.
            if (numBcc > 1) {
                for (EncodedStringValue bcc : array) {
                    stringList.add(bcc.getString());
                }
            }
        }

        array = retrieveConf.getTo();
        if (array != null) {
            if (LOCAL_LOG) showList("To", array);

            int numTo = array.length;

            // To is left out only when removeOwnPhone is set, Cc is empty and To has one entry.
            // For example, one To and no Cc drops it, while two To entries are both kept.
            if (numCc != 0 || numTo != 1 || !removeOwnPhone) {
                for (EncodedStringValue to : array) {
                    stringList.add(to.getString());
                }
            }
        }

        // Duplicates are removed first, so the size check below counts distinct numbers.
        stringList = ContactUtils.removeDuplicatedNumbers(mContext, stringList);

        // Own number is removed only if it is known, removal was asked for, more than one number
        // remains, and From is present and is not own number.
        if (ContactUtils.getOwnMSISDN() != null && removeOwnPhone && stringList.size() > 1) {
            // With more than one recipient, remove own phone number only when
            // the message was not sent from own phone number.
            if (from != null && !PhoneNumberUtils.compare(ContactUtils.getOwnMSISDN(),
                        from.getString())) {
                boolean result = ContactUtils.removeOwnMSISDN(mContext, stringList);
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "Removed own phone number, result=" + result);
                }
            }
        }

        Set<String> recipients = new HashSet<String>();
        showList("All", stringList);
        recipients.addAll(stringList);

        return recipients;
    }

    /**
     * Returns the union of To and Cc, leaving out Bcc. It is null, not empty, when both are
     * absent.
     */
    public static Set<String> getRecipients(SendReq sendReq) {
        Set<String> recipients = null;
        EncodedStringValue[] array;

        array = sendReq.getTo();
        if (array != null) {
            recipients = new HashSet<String>();

            for (EncodedStringValue to : array) {
                recipients.add(to.getString());
            }
        }

        array = sendReq.getCc();
        if (array != null) {
            if (recipients == null) {
                recipients = new HashSet<String>();
            }
            for (EncodedStringValue cc : array) {
                recipients.add(cc.getString());
            }
        }

        return recipients;
    }

    public static Set<String> getBccRecipients(SendReq sendReq) {
        // Null when the PDU has no Bcc field.
        Set<String> bccset = null;
        EncodedStringValue[] array = sendReq.getBcc();

        if (array != null) {
            bccset = new HashSet<String>();

            for (EncodedStringValue bcc : array) {
                bccset.add(bcc.getString());
            }
        }

        return bccset;
    }

    public static Set<String> getRecipients(MultimediaMessagePdu message) {
        Set<String> recipients = null;

        // A received message keeps own number and drops the sender. Other PDU types that are not
        // send requests use To only.
        if (message instanceof RetrieveConf) {
            recipients = getRecipients((RetrieveConf) message, false, true);

        } else if (message instanceof SendReq) {
            recipients = getRecipients((SendReq) message);

        } else {
            EncodedStringValue[] array = message.getTo();
            if (array != null) {
                recipients = new HashSet<String>();

                for (EncodedStringValue to : array) {
                    recipients.add(to.getString());
                }
            }
        }

        return recipients;
    }

    public static Set<String> getAllRecipients(SendReq sendReq) {

        // Bcc is merged into the To/Cc set in place. When only Bcc exists, that set itself is
        // returned, and null is returned when all three are absent, which persist uses to skip the
        // thread lookup.
        Set<String> recipients = getRecipients(sendReq);
        Set<String> bccset = getBccRecipients(sendReq);

        if (bccset != null) {
            if (recipients == null) {
                recipients = bccset;
            } else {
                recipients.addAll(bccset);
            }
        }

        return recipients;
    }
}
