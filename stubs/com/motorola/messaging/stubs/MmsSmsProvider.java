/*
 * Stand-in for the platform's combined SMS/MMS provider, authority "mms-sms"
 * (content://mms-sms). Robolectric has none. Serves what the app calls: the thread list
 * (conversations, with or without ?simple=true), one thread's SMS and MMS rows
 * (conversations/<id>, and all threads' rows in complete-conversations), thread deletes and
 * read marks, obsolete-thread cleanup (conversations/obsolete), threadID?recipient=... (gets or
 * makes the thread for a recipient set), canonical-addresses and canonical-address/<id>, the MMS
 * pending table (pending, ?protocol=&message=), search?pattern=, draft and locked[/<id>].
 * Shares its database with SmsProvider and MmsProvider.
 * Install with Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms").
 */
package com.motorola.messaging.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Set;

public class MmsSmsProvider extends ContentProvider {
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri MMS_URI = Uri.parse("content://mms");

    /** The SMS and the shown MMS of all threads, as one table (drafts are left out). */
    private static final String MESSAGES = "(SELECT 'sms' AS transport_type, _id, thread_id,"
            + " date, date AS normalized_date, date_sent, read, seen, locked, address, body,"
            + " priority, type, status, stack_type, error_code, failure_cause, callback_number,"
            + " NULL AS sub, NULL AS sub_cs, NULL AS m_type, NULL AS msg_box, NULL AS d_rpt,"
            + " NULL AS rr, NULL AS err_type, NULL AS resp_st, NULL AS image_resize_status,"
            + " NULL AS m_id FROM sms WHERE type != 3"
            + " UNION ALL SELECT 'mms', _id, thread_id, date, date * 1000, date_sent, read, seen,"
            + " locked, NULL, NULL, pri, NULL, st, NULL, NULL, NULL, NULL, sub, sub_cs, m_type,"
            + " msg_box, d_rpt, rr, (SELECT err_type FROM pending_msgs WHERE proto_type = 1"
            + " AND msg_id = pdu._id), resp_st, image_resize_status, m_id FROM pdu"
            + " WHERE msg_box != 3 AND m_type IN (128, 130, 132))";

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return MessagesProviderDatabase.get(getContext());
    }

    private static boolean isId(String segment) {
        return segment.matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        String first = seg.isEmpty() ? "" : seg.get(0);
        Cursor c;
        if (first.equals("conversations") && seg.size() == 1) {
            // This stub ignores the simple query parameter and always returns rows of the threads
            // table, sorted newest first unless the caller sorts; the platform provider returns
            // threads rows only for simple=true and otherwise gives one row per conversation built
            // from its newest message.
            c = db.query("threads", projection, selection, selectionArgs, null, null,
                    sortOrder == null ? "date DESC" : sortOrder);
        } else if (first.equals("conversations") && seg.size() == 2 && isId(seg.get(1))) {
            c = queryMessages(projection, MessagesProviderDatabase.and("thread_id = ?",
                    selection), MessagesProviderDatabase.args(new String[] { seg.get(1) },
                    selectionArgs), sortOrder);
        } else if (first.equals("complete-conversations") && seg.size() == 1) {
            c = queryMessages(projection, selection, selectionArgs, sortOrder);
        } else if (first.equals("threadID") && seg.size() == 1) {
            List<String> recipients = uri.getQueryParameters("recipient");
            if (recipients.isEmpty()) {
                throw new IllegalArgumentException("No recipient in " + uri);
            }
            long id = MessagesProviderDatabase.getOrCreateThreadId(db, recipients);
            MatrixCursor thread = new MatrixCursor(new String[] { "_id" });
            thread.addRow(new Object[] { id });
            return thread;
        } else if (first.equals("canonical-addresses") && seg.size() == 1) {
            c = db.query("canonical_addresses", projection, selection, selectionArgs, null,
                    null, sortOrder);
        } else if (first.equals("canonical-address") && seg.size() == 2) {
            c = db.query("canonical_addresses", projection,
                    MessagesProviderDatabase.and("_id = ?", selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(1) }, selectionArgs),
                    null, null, sortOrder);
        } else if (first.equals("pending") && seg.size() == 1) {
            c = db.query("pending_msgs", projection, pendingWhere(uri, selection),
                    pendingArgs(uri, selectionArgs), null, null, sortOrder);
        } else if (first.equals("search") && seg.size() == 1) {
            c = search(uri.getQueryParameter("pattern"));
        } else if (first.equals("draft") && seg.size() == 1) {
            c = db.rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
                    + " FROM (SELECT _id, thread_id FROM sms WHERE type = 3"
                    + " UNION ALL SELECT _id, thread_id FROM pdu WHERE msg_box = 3)"
                    + (selection == null ? "" : " WHERE " + selection)
                    + (sortOrder == null ? "" : " ORDER BY " + sortOrder), selectionArgs);
        } else if (first.equals("locked") && seg.size() <= 2) {
            String where = seg.size() == 2 ? "thread_id = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            c = queryMessages(projection, MessagesProviderDatabase.and(
                    MessagesProviderDatabase.and("locked = 1", where), selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs), sortOrder);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(),
                MessagesProviderDatabase.MMS_SMS_URI);
        return c;
    }

    /** Messages of the union, oldest first unless the caller sorts. */
    private Cursor queryMessages(String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null ? "*" : android.text.TextUtils.join(", ", projection));
        sql.append(" FROM ").append(MESSAGES);
        if (selection != null) {
            sql.append(" WHERE ").append(selection);
        }
        sql.append(" ORDER BY ").append(sortOrder == null ? "normalized_date ASC" : sortOrder);
        return db().rawQuery(sql.toString(), selectionArgs);
    }

    /**
     * SMS bodies and MMS text parts that contain the pattern, newest first, with the columns
     * _id, thread_id, address, body, date.
     */
    private Cursor search(String pattern) {
        String like = "%" + (pattern == null ? "" : pattern) + "%";
        return db().rawQuery("SELECT _id, thread_id, address, body, date FROM ("
                + " SELECT _id, thread_id, address, body, date FROM sms"
                + " WHERE type != 3 AND body LIKE ?"
                + " UNION ALL SELECT pdu._id, pdu.thread_id, NULL, part.text, pdu.date * 1000"
                + " FROM pdu JOIN part ON part.mid = pdu._id WHERE pdu.msg_box != 3"
                + " AND part.ct = 'text/plain' AND part.text LIKE ?)"
                + " ORDER BY date DESC", new String[] { like, like });
    }

    /** protocol=sms|mms and message=<id> query parameters narrow the pending rows. */
    private static String pendingWhere(Uri uri, String selection) {
        String where = null;
        if (uri.getQueryParameter("protocol") != null) {
            where = "proto_type = ?";
        }
        if (uri.getQueryParameter("message") != null) {
            where = MessagesProviderDatabase.and(where, "msg_id = ?");
        }
        return MessagesProviderDatabase.and(where, selection);
    }

    private static String[] pendingArgs(Uri uri, String[] selectionArgs) {
        String protocol = uri.getQueryParameter("protocol");
        String message = uri.getQueryParameter("message");
        String[] args = null;
        if (protocol != null) {
            args = new String[] { "mms".equals(protocol) ? "1" : "0" };
        }
        if (message != null) {
            args = MessagesProviderDatabase.args(args, new String[] { message });
        }
        return MessagesProviderDatabase.args(args, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 1 && seg.get(0).equals("pending")) {
            long id = db().insert("pending_msgs", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if (first.equals("conversations") && seg.size() == 2 && seg.get(1).equals("obsolete")) {
            return MessagesProviderDatabase.deleteObsoleteThreads(db);
        }
        if (first.equals("pending") && seg.size() == 1) {
            return db.delete("pending_msgs", pendingWhere(uri, selection),
                    pendingArgs(uri, selectionArgs));
        }
        if (!first.equals("conversations") || seg.size() > 2
                || (seg.size() == 2 && !isId(seg.get(1)))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A conversation delete takes the thread's (or every thread's) SMS and MMS that match
        // the selection; a thread left empty goes with them.
        String where = seg.size() == 2 ? "thread_id = ?" : "thread_id IS NOT NULL";
        String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
        where = MessagesProviderDatabase.and(where, selection);
        whereArgs = MessagesProviderDatabase.args(whereArgs, selectionArgs);
        Set<Long> threads = MessagesProviderDatabase.threadIds(db, "sms", where, whereArgs);
        int count = db.delete("sms", where, whereArgs);
        MessagesProviderDatabase.updateThreads(db, threads);
        int mmsCount = MmsProvider.deleteMessages(db, where, whereArgs);
        if (mmsCount > 0) {
            MmsProvider.sendDeleted(getContext(), uri);
        }
        count += mmsCount;
        if (seg.size() == 2) {
            MessagesProviderDatabase.updateThreads(db,
                    java.util.Collections.singleton(Long.parseLong(seg.get(1))));
        } else {
            MessagesProviderDatabase.deleteObsoleteThreads(db);
        }
        notifyStores(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        String first = seg.isEmpty() ? "" : seg.get(0);
        if (first.equals("pending") && seg.size() == 1) {
            return db.update("pending_msgs", values, pendingWhere(uri, selection),
                    pendingArgs(uri, selectionArgs));
        }
        if (first.equals("canonical-address") && seg.size() == 2) {
            int count = db.update("canonical_addresses", values,
                    MessagesProviderDatabase.and("_id = ?", selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(1) }, selectionArgs));
            notifyStores(uri);
            return count;
        }
        if (first.equals("conversations") && seg.size() == 2 && isId(seg.get(1))) {
            // Marks (e.g. read=1, seen=1) on all the thread's SMS and MMS that match.
            String where = MessagesProviderDatabase.and("thread_id = ?", selection);
            String[] whereArgs = MessagesProviderDatabase.args(new String[] { seg.get(1) },
                    selectionArgs);
            int count = db.update("sms", values, where, whereArgs)
                    + db.update("pdu", values, where, whereArgs);
            MessagesProviderDatabase.updateThreads(db,
                    java.util.Collections.singleton(Long.parseLong(seg.get(1))));
            notifyStores(uri);
            return count;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void notifyStores(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(SMS_URI, null);
        getContext().getContentResolver().notifyChange(MMS_URI, null);
        getContext().getContentResolver().notifyChange(MessagesProviderDatabase.MMS_SMS_URI,
                null);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub, unlike the platform provider, which reports the
        // combined mms-sms directory type.
        return null;
    }
}
