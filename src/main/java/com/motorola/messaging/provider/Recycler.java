/*
 * Keeps stored SMS and MMS within two caps: a per-conversation limit read from settings, and a
 * device-wide total of 10000 messages. Callers run one of the deleteOldMessagesByThread overloads
 * after inserting a message. Each first trims that message's thread through
 * deleteMessagesForThread, and falls back to the global sweep in deleteOldMessages only when the
 * thread trim removed nothing. Both paths skip locked rows, split the selected ids into SMS and
 * MMS lists, delete each list through its own provider URI via SqliteManager, and send a check-in
 * event with the deleted count.
 */
package com.motorola.messaging.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;

import java.util.ArrayList;

public class Recycler {
    /**
     * Set once at class load from the development flag; gates every verbose and debug line in this
     * class.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private static final String[] MSG_PROJECTION        = { "date" };

    private static final String[] MESSAGE_PROJECTION    = { "thread_id" };

    private static final Uri      CONTENT_URI_ALL_MESSAGES  = Uri.parse("content://mms-sms/complete-conversations");

    private static final String[] THREAD_PROJECTION         = { "message_count" };

    /**
     * Column order matters: index 1 is read as the transport type, index 2 as the message id and
     * index 3 as the thread id.
     */
    private static final String[] DELETE_PROJECTION         = { "date", "transport_type", "_id", "thread_id" };

    private static Recycler mInstance;

    /**
     * Lazily builds one shared instance on first use; later calls return the same object.
     */
    public static Recycler getInstance() {
        if (mInstance == null) {
            mInstance = new Recycler();
        }
        return mInstance;
    }

    /**
     * Global sweep: sums message_count over all threads, subtracts the 10000 cap and the number of
     * locked messages, then deletes that many unlocked messages with the smallest normalized_date.
     */
    private void deleteOldMessages(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose("Recycler", "deleteOldMessages");
        }
        //get total messages count
        Uri threadUri = Telephony.Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build();

        // The "simple=true" threads query returns one row per thread, so summing column 0 gives
        // the device-wide message total.
        Cursor cursor = SqliteManager.query(context, context.getContentResolver(), threadUri, THREAD_PROJECTION, null, null, null);
        int totalMsgCount = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        totalMsgCount += cursor.getLong(0);

                    } while (cursor.moveToNext());
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }

            // Turns the total into the excess over the 10000 cap. If the query fails, the total
            // stays 0 and nothing is deleted.
            totalMsgCount -= 10000;
        }
        if (totalMsgCount > 0) {
            //get locked msgs count
            int lockedMsgCount = 0;

            cursor = SqliteManager.query(context, context.getContentResolver(), CONTENT_URI_ALL_MESSAGES, MSG_PROJECTION, "locked=1", null, null);
            if (cursor != null) {
                try {
                    lockedMsgCount = cursor.getCount();
                } finally {
                    SqliteManager.closeCursor(cursor);
                }
            }

            // Locked messages count toward the total but can never be deleted. Example: 10500
            // messages with 100 locked gives an excess of 500, and 400 unlocked messages are
            // removed.
            int numMsgsToDelete = totalMsgCount - lockedMsgCount;
            if (numMsgsToDelete > 0) {

                //Get numMsgsToDelete -- limited to non-protected messages
                cursor = SqliteManager.query(context, context.getContentResolver(), CONTENT_URI_ALL_MESSAGES, DELETE_PROJECTION, "locked=0", null, "normalized_date ASC LIMIT " + numMsgsToDelete);

                if (cursor != null) {
                    ArrayList<Long> smsIds = new ArrayList<Long>();
                    ArrayList<Long> mmsIds = new ArrayList<Long>();

                    try {
                        if (cursor.moveToFirst()) {
                            do {
                                String type = cursor.getString(1);
                                long msgId = cursor.getLong(2);
                                long threadId = cursor.getLong(3);
                                // Rows whose transport is not "mms" are treated as SMS and deleted
                                // through the SMS URI.
                                if ("mms".equals(type)) {
                                    mmsIds.add(Long.valueOf(msgId));
                                } else {
                                    smsIds.add(Long.valueOf(msgId));
                                }
                                // Drops each touched thread from the conversation cache so its
                                // counts and snippet are reloaded after the delete.
                                Conversation.removeConversationFromCache(threadId);
                            } while (cursor.moveToNext());
                        }
                    } finally {
                        SqliteManager.closeCursor(cursor);
                    }
                    //delete SMS
                    if (smsIds.size() > 0) {
                        // One delete per transport with a multi-id where clause on _id, because
                        // SMS and MMS rows live behind different provider URIs.
                        StringBuilder sb = MessageUtils.buildMultipleWhereClause("_id", smsIds);
                        SqliteManager.delete(context, context.getContentResolver(), Telephony.Sms.CONTENT_URI, sb.toString(), null);

                        // The "maxMsg" label marks deletions made by the global cap; the
                        // per-thread path logs "maxThd" instead.
                        CheckinLogger logger = new CheckinLogger(3, "MSG_DELETED");
                        logger.addField("numMsgs", smsIds.size());
                        logger.addField("limit", "maxMsg");
                        logger.log();
                    }
                    //delete MMS
                    if (mmsIds.size() > 0) {
                        StringBuilder sb = MessageUtils.buildMultipleWhereClause("_id", mmsIds);
                        SqliteManager.delete(context, context.getContentResolver(), Telephony.Mms.CONTENT_URI, sb.toString(), null);

                        CheckinLogger logger = new CheckinLogger(3, "MSG_DELETED");
                        logger.addField("numMsgs", mmsIds.size());
                        logger.addField("limit", "maxMsg");
                        logger.log();
                    }
                }
            }
        }
    }

    /**
     * Called when a new message has been inserted into the thread, so there may be too many.
     *
     * @param context
     * @param threadId
     */
    public void deleteOldMessagesByThread(Context context, long threadId) {
        if (LOCAL_LOG) {
            Logger.verbose("Recycler", "deleteOldMessagesByThread this: " + this + " threadId: " + threadId);
        }
        {
            // Per-thread trim comes first, keeping at most getMessageLimit() unlocked messages in
            // the thread.
            boolean deletedMsg = deleteMessagesForThread(context, threadId, getMessageLimit());

            // The global sweep runs only when the thread trim removed nothing, so a single insert
            // triggers at most one kind of cleanup.
            if (!deletedMsg) {
                deleteOldMessages(context);
            }
        }
    }

    /**
     * Called when a new message has been inserted into the thread, so there may be too many.
     *
     * @param context
     * @param uri
     */
    public void deleteOldMessagesByThread(Context context, Uri uri) {

        if (LOCAL_LOG) {
            Logger.verbose("Recycler", "deleteOldMessagesByThread with URI, uri = " + uri);
        }
        if (uri == null) {
            Logger.warn("Recycler", "Invalid uri while deleting old messages from thread");
            return;
        }
        long threadId = 0;
        boolean deletedMsg = false;
        // The last path segment of the inserted message's URI is taken as its row id.
        String msgId = uri.getLastPathSegment();
        ContentResolver resolver = context.getContentResolver();
        Uri queryUri = null;

        // The authority decides whether the id is looked up in the MMS or the SMS table. Any other
        // authority is rejected without any cleanup.
        if (uri.getAuthority().equals(Telephony.Mms.CONTENT_URI.getAuthority())) {
            queryUri = Telephony.Mms.CONTENT_URI;
        } else if (uri.getAuthority().equals(Telephony.Sms.CONTENT_URI.getAuthority())) {
            queryUri = Telephony.Sms.CONTENT_URI;
        } else {
            Logger.warn("Recycler", "Invalid uri authority while deleting old messages from thread");
            return;
        }

        // The locked=0 filter means a locked message returns no row, so threadId stays 0 and only
        // the global sweep runs.
        Cursor cursor = SqliteManager.query(context, resolver, queryUri, MESSAGE_PROJECTION, "_id=? AND locked=0",
                new String[] { String.valueOf(msgId) }, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
                if (LOCAL_LOG) {
                    Logger.debug("Recycler", "threadId = " + threadId);
                }
                // A thread id of 0 means no matching row was found; the per-thread trim is skipped
                // and deletedMsg stays false.
                if (threadId != 0) {
                    deletedMsg = deleteMessagesForThread(context, threadId, getMessageLimit());
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }

        if (!deletedMsg) {
            deleteOldMessages(context);
        }
    }


    /**
     * The per-conversation limit comes from MessageSettings; this class does not cache it.
     */
    public int getMessageLimit() {
        return MessageSettings.getConversationMessageLimit();
    }

    /**
     * Writes the value straight through. It is not clamped to getMessageMinLimit or
     * getMessageMaxLimit here.
     */
    public void setMessageLimit(Context context, int value) {
        MessageSettings.setConversationsMessageLimit(value);
    }

    public int getMessageMinLimit() {
        return 10;
    }

    public int getMessageMaxLimit() {
        return 1000;
    }

    /**
     * Deletes unlocked messages in the thread beyond the keep count. Returns true only when at
     * least one row was actually deleted.
     */
    private boolean deleteMessagesForThread(Context context, long threadId, int keep) {
        if (LOCAL_LOG) {
            Logger.verbose("Recycler", "deleteMessagesForThread, threadId=" + threadId);
        }

        // -1 is treated as "no thread", and nothing is queried.
        if (threadId == -1) {
            return false;
        }

        boolean wrote = false;
        ContentResolver cr = context.getContentResolver();
        Uri conversationUri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);

        Cursor cursor = SqliteManager.query(context, context.getContentResolver(), conversationUri, DELETE_PROJECTION, "locked=0", null, null);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                // Example: 120 unlocked rows with keep 100 gives 20 to delete. A value of zero or
                // less returns false without deleting anything.
                int numberToDelete = count - keep;

                if (LOCAL_LOG) {
                    Logger.verbose("Recycler", "deleteMessagesForThread keep: " + keep + " count: " + count + " numberToDelete: " + numberToDelete);
                }

                if (numberToDelete <= 0) {
                    return false;
                }
                /**
                 * Move the cursor to the last message that needs to be deleted,
                 * then walk back to the first one.
                 */
                cursor.move(numberToDelete);

                // Sums the rows reported deleted by the SMS delete and the MMS delete. The
                // check-in event below is sent with this sum even when it is 0.
                long cntDeleted = 0;

                // empty list holds all the MMS msgids and SMS msgids
                ArrayList<Long> mmsIds = new ArrayList<Long>();
                ArrayList<Long> smsIds = new ArrayList<Long>();
                // From the before-first position, move(20) lands on row index 19. Walking back
                // with moveToPrevious collects rows 19 down to 0, which is exactly numberToDelete
                // ids, taken in the provider's row order for this thread.
                do {
                    String type = cursor.getString(1);
                    long msgId = cursor.getLong(2);
                    if ("mms".equals(type)) {
                        mmsIds.add(Long.valueOf(msgId));
                    } else {
                        smsIds.add(Long.valueOf(msgId));
                    }
                } while (cursor.moveToPrevious());

                //delete SMS
                if (smsIds.size() > 0) {
                    StringBuilder sb = MessageUtils.buildMultipleWhereClause("_id", smsIds);
                    cntDeleted = SqliteManager.delete(context, cr, Telephony.Sms.CONTENT_URI, sb.toString(), null);
                }

                //delete MMS
                if (mmsIds.size() > 0) {
                    StringBuilder sb = MessageUtils.buildMultipleWhereClause("_id", mmsIds);
                    cntDeleted += SqliteManager.delete(context, cr, Telephony.Mms.CONTENT_URI, sb.toString(), null);
                }

                // walk the cursor to its end
                while (cursor.moveToNext()) {
                }

                if (LOCAL_LOG) {
                    Logger.verbose("Recycler", "deleteMessagesForThread cntDeleted: " + cntDeleted);
                }

                CheckinLogger logger = new CheckinLogger(3, "MSG_DELETED");
                logger.addField("numMsgs", cntDeleted);
                logger.addField("limit", "maxThd");
                logger.log();

                // Only a positive deleted count stops the caller from falling back to the global
                // sweep.
                wrote = cntDeleted > 0;

            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
        return wrote;
    }
}
