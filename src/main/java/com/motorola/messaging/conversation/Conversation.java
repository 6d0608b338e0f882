/*
 * Keeps one Conversation per thread id in a static map, and every access to that map locks it.
 * Lookups by thread id or by recipients check the map first; on a miss they read the thread row
 * through loadFromThreadRow and cache the result only when the row exists. Thread-list cursors
 * fill the map through createFromCursor and cacheFromCursor. Static helpers start queries and
 * deletes through an AsyncQueryHandler or run store writes as background tasks, then drop deleted
 * threads from the map and from the draft state. Instance methods hold a thread's recipients and
 * id, create the thread when one is needed, and mark its messages read.
 */
package com.motorola.messaging.conversation;

import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MessagingNotification;

import java.util.HashMap;

/**
 * One conversation thread: its id, recipients, message count, date, snippet and read, error and
 * attachment flags, with a process-wide cache keyed by thread id.
 */
public class Conversation {
    private static final String TAG = "Conversation";

    /**
     * The thread list query with simple=true; it serves both the list and single-row reads, whose
     * columns are read at ThreadFilter's indexes.
     */
    private static final Uri ALL_THREADS_URI =
            Telephony.Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();

    private static final Uri OBSOLETE_THREADS_URI =
            android.provider.Telephony.Threads.OBSOLETE_THREADS_URI;

    private static final Uri LOCKED_URI = android.provider.Telephony.MmsSms.CONTENT_LOCKED_URI;

    private static final String[] LOCKED_PROJECTION = { "_id" };

    /**
     * Read by deleteEmpty, which deletes a thread only when this count is 0.
     */
    private static final String[] COUNT_PROJECTION = { "message_count" };

    /** The cache, by thread id. */
    private static final HashMap<Long, Conversation> sCache = new HashMap<Long, Conversation>();

    /**
     * Application context where one exists: conversations live in a static cache, so holding a
     * passed-in activity would keep it reachable.
     */
    private final Context mContext;
    /**
     * 0 or less means no thread yet; getUri then returns null and hasDraft returns false.
     */
    private long mThreadId;
    private ContactList mRecipients = new ContactList();
    private int mMessageCount;
    private long mDate;
    private String mSnippet;
    private boolean mHasUnreadMessages;
    private boolean mHasError;
    private boolean mHasAttachment;

    /**
     * Runs the deletion that a confirmation dialog asks for.
     */
    public interface DeleteThreadExecutor {
        void execute();

        void setDeleteProtectedMessage(boolean deleteProtected);

        boolean isSingleThread();
    }

    private Conversation(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The conversation of a thread, from the cache or the store. A thread that doesn't exist
     * gives a conversation whose thread id is 0.
     */
    public static Conversation get(Context context, long threadId) {
        // A cache hit returns the shared instance, so every caller asking for the same thread id
        // works on one object.
        Conversation conv = getFromCache(threadId);
        if (conv != null) {
            return conv;
        }
        conv = new Conversation(context);
        // A thread id of 0 or less skips the query; a missing row leaves the new conversation
        // uncached with thread id 0 and no recipients.
        if (threadId > 0 && conv.loadFromThreadRow(threadId)) {
            cache(conv);
        }
        return conv;
    }

    /**
     * The conversation with these recipients, from the cache or by looking up their thread.
     */
    public static Conversation get(Context context, ContactList recipients) {
        // A linear scan over every cached conversation, comparing recipient lists with
        // ContactList.equals.
        synchronized (sCache) {
            for (Conversation c : sCache.values()) {
                if (c.mRecipients.equals(recipients)) {
                    return c;
                }
            }
        }
        Conversation conv = new Conversation(context);
        // An empty list gives thread 0 without calling getOrCreateThreadId.
        long threadId = recipients.isEmpty() ? 0
                : ConversationManager.getOrCreateThreadId(false, recipients);
        if (threadId > 0 && conv.loadFromThreadRow(threadId)) {
            cache(conv);
        }
        // Set after loading, so this replaces the recipients read from the row, and the returned
        // conversation holds the caller's list even when no thread was found.
        conv.mRecipients = recipients;
        return conv;
    }

    public static Conversation createNew(Context context) {
        return new Conversation(context);
    }

    /**
     * Builds the conversation of the cursor's current row (a ThreadFilter cursor) and caches it.
     */
    public static Conversation createFromCursor(Context context, Cursor c) {
        // fillFromCursor reads the current row only; the cursor is not moved.
        Conversation conv = new Conversation(context);
        conv.fillFromCursor(c);
        // Replaces any cached conversation with that id, so references to the older object no
        // longer match the cache.
        cache(conv);
        return conv;
    }

    /**
     * Fills the cache from every row of the cursor, leaving the cursor before its first row.
     */
    public static void cacheFromCursor(Context context, Cursor c) {
        if (c == null) {
            return;
        }
        // Starting at -1 makes the first moveToNext land on row 0, whatever position the cursor
        // had before.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            createFromCursor(context, c);
        }
        // Reset again so a caller that iterates with moveToNext starts at the first row.
        c.moveToPosition(-1);
    }

    public static boolean hasCachedValues() {
        synchronized (sCache) {
            return !sCache.isEmpty();
        }
    }

    /**
     * The cached conversation whose recipients are these addresses, or null.
     */
    public static Conversation getCached(String[] addresses) {
        synchronized (sCache) {
            for (Conversation c : sCache.values()) {
                // Returns the first match; the iteration order of a HashMap's values is
                // unspecified.
                if (c.mRecipients.matches(addresses)) {
                    return c;
                }
            }
        }
        return null;
    }

    public static void removeConversationFromCache(long threadId) {
        synchronized (sCache) {
            sCache.remove(threadId);
        }
    }

    /**
     * Deletes the threads that have no messages left.
     */
    public static void removeObsoleteConversations(Context context) {
        SqliteManager.delete(context, context.getContentResolver(), OBSOLETE_THREADS_URI, null, null);
    }

    /**
     * Marks every new incoming message as seen, off the UI thread.
     */
    public static void markAllConversationsAsSeen(final Context context) {
        TaskManager.getInstance().runBackgroundTask(new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(1);
                values.put("seen", 1);
                SqliteManager.update(context, context.getContentResolver(),
                        Telephony.Sms.Inbox.CONTENT_URI, values, "seen=0", null);
                SqliteManager.update(context, context.getContentResolver(),
                        Telephony.Mms.Inbox.CONTENT_URI, values, "seen=0", null);
            }
        }, "mark_all_seen");
    }

    public static void startQuery(AsyncQueryHandler handler, int token, String selection) {
        // Drops a pending query with the same token before a new one starts.
        handler.cancelOperation(token);
        handler.startQuery(token, null, ALL_THREADS_URI, ThreadFilter.PROJECTION, selection, null,
                "date DESC");
    }

    /**
     * Asks for the locked messages of a thread, or of all threads when threadId is not above 0.
     */
    public static void startQueryHasProtectedMessages(AsyncQueryHandler handler, long threadId,
            int token, Object cookie) {
        // Example: threadId 12 gives LOCKED_URI with 12 appended; 0 or -1 gives LOCKED_URI itself.
        Uri uri = threadId > 0 ? ContentUris.withAppendedId(LOCKED_URI, threadId) : LOCKED_URI;
        handler.startQuery(token, cookie, uri, LOCKED_PROJECTION, null, null, null);
    }

    /**
     * Deletes a thread (or all threads), keeping locked messages unless deleteAll.
     */
    public static void startDelete(AsyncQueryHandler handler, int token, boolean deleteAll,
            long threadId) {
        Uri uri = threadId > 0 ? ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId)
                : Telephony.Threads.CONTENT_URI;
        // locked=0 limits the delete to unlocked messages; a null selection deletes all of them.
        handler.startDelete(token, null, uri, deleteAll ? null : "locked=0", null);
        // The cache and draft state change at once, before the asynchronous delete has finished.
        if (threadId > 0) {
            removeConversationFromCache(threadId);
            DraftCache.getInstance().setDraftState(threadId, false);
        } else {
            // When all threads are deleted, the whole cache is cleared.
            synchronized (sCache) {
                sCache.clear();
            }
        }
    }

    public static void deleteMultiple(Context context, boolean deleteProtected, long[] threadIds) {
        // Runs on the calling thread, with one delete per thread id.
        for (long threadId : threadIds) {
            SqliteManager.delete(context, context.getContentResolver(),
                    ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId),
                    deleteProtected ? null : "locked=0", null);
            removeConversationFromCache(threadId);
            DraftCache.getInstance().setDraftState(threadId, false);
        }
    }

    /**
     * Deletes a thread that has no messages and no draft.
     */
    public static void deleteEmpty(Context context, long threadId) {
        // A thread with a draft is kept even when it has no messages.
        if (threadId <= 0 || DraftCache.getInstance().hasDraft(threadId)) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        // The count comes from the thread list row for this id.
        Cursor c = SqliteManager.query(context, context.getContentResolver(), ALL_THREADS_URI,
                COUNT_PROJECTION, "_id=?", new String[] { String.valueOf(threadId) }, null);
        if (c == null) {
            return;
        }
        try {
            // Only a row that exists and has message_count 0 leads to a delete; a missing row or a
            // count above 0 keeps the thread.
            if (c.moveToFirst() && c.getInt(0) == 0) {
                SqliteManager.delete(context, context.getContentResolver(), uri, null, null);
                removeConversationFromCache(threadId);
            }
        } finally {
            SqliteManager.closeCursor(c);
        }
    }

    public static void asyncDeleteEmpty(final Context context, final long threadId) {
        TaskManager.getInstance().runBackgroundTask(new Runnable() {
            public void run() {
                deleteEmpty(context, threadId);
            }
        }, "delete_empty");
    }

    public static void setDraftState(long threadId, boolean hasDraft) {
        DraftCache.getInstance().setDraftState(threadId, hasDraft);
    }

    /**
     * The confirmation for deleting threads; the caller sets its text and creates it.
     */
    public static AlertDialog.Builder buildConfirmDeleteThreadDialog(
            final DeleteThreadExecutor executor, boolean hasProtected, Context context) {
        // Inflated with no parent because setView on the builder attaches it to the dialog.
        final View contents = View.inflate(context, R.layout.generic_checkbox_dialog, null);
        final CheckBox checkbox = (CheckBox) contents.findViewById(R.id.checkbox);
        checkbox.setText(R.string.delete_unprotected);
        // The checkbox is shown only when there are locked messages to choose about.
        checkbox.setVisibility(hasProtected ? View.VISIBLE : View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.confirm_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .setView(contents)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox state is passed to the executor on click, before execute
                        // runs.
                        executor.setDeleteProtectedMessage(checkbox.isChecked());
                        executor.execute();
                    }
                })
                .setNegativeButton(R.string.no, null);
        return builder;
    }

    public long getThreadId() {
        return mThreadId;
    }

    public void setThreadId(long threadId) {
        mThreadId = threadId;
    }

    /**
     * The thread id, made in the store first if there is none yet.
     */
    public synchronized long ensureThreadId() {
        // Synchronized, so two calls on one conversation cannot both request a thread; after the
        // first succeeds, later calls see an id above 0 and return it.
        if (mThreadId <= 0) {
            mThreadId = ConversationManager.getOrCreateThreadId(true, mRecipients);
            if (mThreadId > 0) {
                // Cached only when an id came back; otherwise the id stays 0 or less and the next
                // call tries again.
                cache(this);
            }
        }
        return mThreadId;
    }

    public synchronized void clearThreadId() {
        // Removed under the old id before the reset; resetting first would remove key 0 instead.
        removeConversationFromCache(mThreadId);
        mThreadId = 0;
    }

    public Uri getUri() {
        return mThreadId > 0 ? ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, mThreadId)
                : null;
    }

    public ContactList getRecipients() {
        return mRecipients;
    }

    /**
     * Replaces the recipients; the conversation then has no thread until one is made for them.
     */
    public synchronized void setRecipients(ContactList list) {
        mRecipients = list;
        // The old thread id no longer fits the new recipients, so ensureThreadId will look up or
        // create a new one.
        mThreadId = 0;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void updateCount(int count) {
        mMessageCount = count;
    }

    public boolean hasDraft() {
        // No thread means no draft, without asking DraftCache.
        return mThreadId > 0 && DraftCache.getInstance().hasDraft(mThreadId);
    }

    public void setDraftState(boolean hasDraft) {
        if (mThreadId > 0) {
            DraftCache.getInstance().setDraftState(mThreadId, hasDraft);
        }
    }

    /**
     * Marks the thread's messages read and seen, then updates the notifications.
     *
     * @param now run on this thread (true) or as a background task
     * @param onlyIfUnread do nothing when the conversation has no unread messages
     */
    public void markAsRead(boolean now, boolean onlyIfUnread) {
        // onlyIfUnread tests mHasUnreadMessages as last read from the thread row or cleared by
        // this method.
        if (mThreadId <= 0 || (onlyIfUnread && !mHasUnreadMessages)) {
            return;
        }
        Runnable task = new Runnable() {
            public void run() {
                ContentValues values = new ContentValues(2);
                values.put("read", 1);
                values.put("seen", 1);
                // Only rows with read=0 are changed, and seen is set on those same rows.
                SqliteManager.update(mContext, mContext.getContentResolver(), getUri(), values,
                        "read=0", null);
                // Cleared after the write, so a later call with onlyIfUnread returns early.
                mHasUnreadMessages = false;
                MessagingNotification.updateAllNotifications(mContext);
            }
        };
        if (now) {
            // The write and the notification update run on the calling thread.
            task.run();
        } else {
            TaskManager.getInstance().runBackgroundTask(task, "mark_as_read");
        }
    }

    public boolean hasInvalidAddresses() {
        // One invalid contact is enough; an empty list gives false.
        for (Contact c : mRecipients) {
            if (!c.isValid()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasValidRecipients() {
        // An empty list gives false.
        for (Contact c : mRecipients) {
            if (c.isValid()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOnlineAlbumRecipients() {
        for (Contact c : mRecipients) {
            if (c.isOnlineAlbum()) {
                return true;
            }
        }
        return false;
    }

    long getDate() {
        return mDate;
    }

    String getSnippet() {
        return mSnippet;
    }

    boolean hasUnreadMessages() {
        return mHasUnreadMessages;
    }

    boolean hasError() {
        return mHasError;
    }

    boolean hasAttachment() {
        return mHasAttachment;
    }

    @Override
    public String toString() {
        // Example: thread 7 gives the serialized recipients in brackets followed by "(tid 7)".
        return "[" + mRecipients.serialize() + "] (tid " + mThreadId + ")";
    }

    private static Conversation getFromCache(long threadId) {
        synchronized (sCache) {
            return sCache.get(threadId);
        }
    }

    private static void cache(Conversation conv) {
        synchronized (sCache) {
            // Keyed by the thread id at the time of the call; a later change to mThreadId does not
            // move the entry.
            sCache.put(conv.mThreadId, conv);
        }
    }

    private boolean loadFromThreadRow(long threadId) {
        // The same query as the list, filtered to one id, so fillFromCursor can read the same
        // column indexes.
        Cursor c = SqliteManager.query(mContext, mContext.getContentResolver(), ALL_THREADS_URI,
                ThreadFilter.PROJECTION, "_id=?", new String[] { String.valueOf(threadId) }, null);
        if (c == null) {
            return false;
        }
        try {
            // A missing row is logged and leaves every field unchanged.
            if (!c.moveToFirst()) {
                Logger.warn(TAG, "loadFromThreadRow: no thread " + threadId);
                return false;
            }
            fillFromCursor(c);
            return true;
        } finally {
            SqliteManager.closeCursor(c);
        }
    }

    private void fillFromCursor(Cursor c) {
        mThreadId = c.getLong(ThreadFilter.COLUMN_ID);
        mDate = c.getLong(ThreadFilter.COLUMN_DATE);
        mMessageCount = c.getInt(ThreadFilter.COLUMN_MESSAGE_COUNT);
        // The snippet is decoded using the charset stored in its own column.
        mSnippet = MessageUtils.extractEncStrFromCursor(c, ThreadFilter.COLUMN_SNIPPET,
                ThreadFilter.COLUMN_SNIPPET_CHARSET);
        // read 0 means the thread has unread messages; error and attachment count as set for any
        // non-zero value.
        mHasUnreadMessages = c.getInt(ThreadFilter.COLUMN_READ) == 0;
        mHasError = c.getInt(ThreadFilter.COLUMN_ERROR) != 0;
        mHasAttachment = c.getInt(ThreadFilter.COLUMN_ATTACHMENT) != 0;
        // Recipients are built from the thread's space-separated canonical ids through
        // ContactList.
        mRecipients = ContactList.getByIdsInCache(c.getString(ThreadFilter.COLUMN_RECIPIENTS_IDS));
    }
}
