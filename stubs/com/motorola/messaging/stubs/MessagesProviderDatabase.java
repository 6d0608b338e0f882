/*
 * Stand-in for the platform's SMS/MMS message store database (the one database behind the
 * platform telephony providers with authorities "sms", "mms" and "mms-sms"). Robolectric has no
 * such provider; SmsProvider, MmsProvider and MmsSmsProvider in this package share this database
 * and keep the threads table in step through updateThreads().
 */
package com.motorola.messaging.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class MessagesProviderDatabase {
    public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/conversations");

    private static final Map<Context, SQLiteDatabase> sDbs =
            new WeakHashMap<Context, SQLiteDatabase>();

    private MessagesProviderDatabase() {
    }

    /**
     * One in-memory database per application instance (Robolectric makes a new application for
     * each test, so each test starts with an empty store, and work that a test left running keeps
     * to its own).
     */
    public static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        SQLiteDatabase db = sDbs.get(app);
        if (db == null) {
            db = SQLiteDatabase.create(null);
            createTables(db);
            sDbs.put(app, db);
        }
        return db;
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0,"
                + " recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                + " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " has_attachment INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0,"
                + " sub_id INTEGER DEFAULT -1, priority INTEGER DEFAULT 0,"
                + " stack_type INTEGER DEFAULT 0, failure_cause INTEGER DEFAULT 0,"
                + " callback_number TEXT)");
        // The app's own per-destination send bookkeeping for SMS (not a stock table).
        db.execSQL("CREATE TABLE message_pending (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " msg_id INTEGER, address TEXT, retry_count INTEGER DEFAULT 0,"
                + " total_segments INTEGER DEFAULT 0, total_destinations INTEGER DEFAULT 0,"
                + " destinations_set_id INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
        // The messages on the SIM card.
        db.execSQL("CREATE TABLE icc (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " index_on_icc INTEGER, address TEXT, body TEXT, date INTEGER,"
                + " status INTEGER, service_center TEXT, priority INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER,"
                + " m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER,"
                + " rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
                + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER,"
                + " d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " text_only INTEGER DEFAULT 0, image_resize_status INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER,"
                + " cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                + " _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER,"
                + " charset INTEGER)");
        db.execSQL("CREATE TABLE rate (sent_time INTEGER)");
        db.execSQL("CREATE TABLE pending_msgs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " proto_type INTEGER, msg_id INTEGER, msg_type INTEGER,"
                + " err_type INTEGER DEFAULT 0, err_code INTEGER DEFAULT 0,"
                + " retry_index INTEGER DEFAULT 0, due_time INTEGER DEFAULT 0,"
                + " last_try INTEGER DEFAULT 0)");
    }

    /** "a AND (b)", or whichever of the two is non-empty. */
    public static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return a + " AND (" + b + ")";
    }

    /** Joins two selection-argument arrays (either may be null). */
    public static String[] args(String[] a, String[] b) {
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The distinct thread ids of the rows of table that match the selection. */
    public static Set<Long> threadIds(SQLiteDatabase db, String table, String selection,
            String[] selectionArgs) {
        Set<Long> ids = new HashSet<Long>();
        Cursor c = db.query(true, table, new String[] { "thread_id" },
                and("thread_id IS NOT NULL", selection), selectionArgs, null, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /**
     * The canonical address id of an address: an existing row that is the same phone number or
     * (for e-mail addresses) the same address ignoring case, else a new row.
     */
    public static long getOrCreateCanonicalAddressId(SQLiteDatabase db, String address) {
        boolean email = address.indexOf('@') >= 0;
        Cursor c = db.query("canonical_addresses", new String[] { "_id", "address" },
                null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                String other = c.getString(1);
                if (other == null) {
                    continue;
                }
                boolean same = email ? address.equalsIgnoreCase(other)
                        : PhoneNumberUtils.compare(address, other);
                if (same) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues(1);
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /**
     * The thread for exactly this set of recipients (space-separated sorted canonical address ids
     * in recipient_ids), made if there is none yet.
     */
    public static synchronized long getOrCreateThreadId(SQLiteDatabase db,
            Collection<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String recipient : recipients) {
            if (TextUtils.isEmpty(recipient)) {
                continue;
            }
            long id = getOrCreateCanonicalAddressId(db, recipient);
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids = ?",
                new String[] { recipientIds }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues(3);
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        return db.insert("threads", null, values);
    }

    /**
     * Thread upkeep runs under the class lock, as the app stores messages from several threads.
     * Recomputes each thread from its messages: the latest message gives date and snippet;
     * message_count counts non-draft SMS and shown MMS (send req, notification, retrieve conf);
     * read is 0 while an inbox message is unread; error is set by a failed SMS or an MMS with a
     * permanent failure; has_attachment by an MMS part other than text or SMIL. A thread left
     * without any message is deleted.
     */
    public static synchronized void updateThreads(SQLiteDatabase db, Collection<Long> threadIds) {
        for (Long threadId : threadIds) {
            updateThread(db, threadId);
        }
    }

    private static void updateThread(SQLiteDatabase db, long threadId) {
        String[] arg = new String[] { String.valueOf(threadId) };
        long total = count(db, "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ?)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ?)",
                new String[] { arg[0], arg[0] });
        if (total == 0) {
            db.delete("threads", "_id = ?", arg);
            return;
        }
        ContentValues values = new ContentValues();
        Cursor c = db.rawQuery("SELECT date, snippet, snippet_cs FROM ("
                + " SELECT date AS date, body AS snippet, 0 AS snippet_cs FROM sms"
                + " WHERE thread_id = ?"
                + " UNION ALL SELECT date * 1000, sub, sub_cs FROM pdu WHERE thread_id = ?"
                + " AND m_type IN (128, 130, 132))"
                + " ORDER BY date DESC LIMIT 1", new String[] { arg[0], arg[0] });
        try {
            if (c.moveToFirst()) {
                values.put("date", c.getLong(0));
                values.put("snippet", c.getString(1));
                values.put("snippet_cs", c.getInt(2));
            } else {
                values.putNull("snippet");
            }
        } finally {
            c.close();
        }
        values.put("message_count", count(db,
                "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type != 3)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND msg_box != 3"
                + " AND m_type IN (128, 130, 132))", new String[] { arg[0], arg[0] }));
        long unread = count(db,
                "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type = 1 AND read = 0)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = ? AND msg_box = 1"
                + " AND read = 0 AND m_type IN (130, 132))", new String[] { arg[0], arg[0] });
        values.put("read", unread == 0 ? 1 : 0);
        long errors = count(db,
                "SELECT (SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type = 5)"
                + " + (SELECT COUNT(*) FROM pdu JOIN pending_msgs ON pending_msgs.msg_id = pdu._id"
                + " AND pending_msgs.proto_type = 1 WHERE pdu.thread_id = ?"
                + " AND pending_msgs.err_type >= 10)", new String[] { arg[0], arg[0] });
        values.put("error", errors == 0 ? 0 : 1);
        long attachments = count(db, "SELECT COUNT(*) FROM part JOIN pdu ON part.mid = pdu._id"
                + " WHERE pdu.thread_id = ? AND part.ct NOT IN ('text/plain', 'application/smil')",
                arg);
        values.put("has_attachment", attachments == 0 ? 0 : 1);
        db.update("threads", values, "_id = ?", arg);
    }

    private static long count(SQLiteDatabase db, String sql, String[] args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Deletes threads that have no SMS and no MMS. Returns how many went. */
    public static synchronized int deleteObsoleteThreads(SQLiteDatabase db) {
        return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms"
                + " WHERE thread_id IS NOT NULL UNION SELECT thread_id FROM pdu"
                + " WHERE thread_id IS NOT NULL)", null);
    }

    /** Tells observers of the message store and of the conversation list about a change. */
    public static void notifyChange(Context context, Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
        context.getContentResolver().notifyChange(MMS_SMS_URI, null);
    }
}
