/*
 * Stand-in for the platform's SMS store, the telephony provider with authority "sms"
 * (content://sms). Robolectric has none. Serves what the app calls: the message table and its
 * folders (inbox 1, sent 2, draft 3, outbox 4, failed 5, queued 6, as
 * android.provider.Telephony.TextBasedSmsColumns), content://sms/<id>,
 * content://sms/conversations/<thread id>, the app's own table content://sms/message_pending,
 * and the SIM store (content://sms/icc, icc/<index on icc>, insert through content://sms/sim,
 * content://sms/icccapacity).
 * Install with Robolectric.setupContentProvider(SmsProvider.class, "sms").
 */
package com.motorola.messaging.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SmsProvider extends ContentProvider {
    /** How many messages the stand-in SIM card holds. */
    public static final int ICC_CAPACITY = 30;

    private static final Uri ICC_URI = Uri.parse("content://sms/icc");

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return MessagesProviderDatabase.get(getContext());
    }

    /** The type column value a folder name stands for, or 0 for none. */
    private static int folderType(String name) {
        switch (name) {
            case "inbox": return 1;
            case "sent": return 2;
            case "draft": return 3;
            case "outbox": return 4;
            case "failed": return 5;
            case "queued": return 6;
            default: return 0;
        }
    }

    private static boolean isId(String segment) {
        return segment.matches("\\d+");
    }

    /**
     * Where-clause (with args in out[0]) that the uri itself selects in the sms table, or null
     * when the uri is not a message uri.
     */
    private static String uriWhere(List<String> seg, String[][] out) {
        out[0] = null;
        if (seg.isEmpty()) {
            return "";
        }
        if (seg.size() == 1 && isId(seg.get(0))) {
            out[0] = new String[] { seg.get(0) };
            return "_id = ?";
        }
        if (seg.get(0).equals("conversations") && seg.size() == 2 && isId(seg.get(1))) {
            out[0] = new String[] { seg.get(1) };
            return "thread_id = ?";
        }
        int type = folderType(seg.get(0));
        if (type == 0) {
            return null;
        }
        if (seg.size() == 2 && isId(seg.get(1))) {
            out[0] = new String[] { seg.get(1) };
            return "type = " + type + " AND _id = ?";
        }
        return seg.size() == 1 ? "type = " + type : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> seg = uri.getPathSegments();
        Cursor c;
        if (seg.size() == 1 && seg.get(0).equals("icccapacity")) {
            MatrixCursor capacity = new MatrixCursor(new String[] { "capacity" });
            capacity.addRow(new Object[] { ICC_CAPACITY });
            return capacity;
        } else if (!seg.isEmpty() && seg.get(0).equals("icc")) {
            String where = seg.size() == 2 ? "index_on_icc = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            c = db().query("icc", projection, MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs), null, null,
                    sortOrder == null ? "index_on_icc" : sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), ICC_URI);
            return c;
        } else if (!seg.isEmpty() && seg.get(0).equals("message_pending")) {
            String where = seg.size() == 2 ? "_id = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            return db().query("message_pending", projection,
                    MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs), null, null,
                    sortOrder);
        }
        String[][] out = new String[1][];
        String where = uriWhere(seg, out);
        if (where == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c = db().query("sms", projection, MessagesProviderDatabase.and(where, selection),
                MessagesProviderDatabase.args(out[0], selectionArgs), null, null,
                sortOrder == null ? "date DESC" : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://sms"));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues(initialValues);
        if (seg.size() == 1 && (seg.get(0).equals("sim") || seg.get(0).equals("icc"))) {
            return insertIcc(values);
        }
        if (seg.size() == 1 && seg.get(0).equals("message_pending")) {
            long id = db.insert("message_pending", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }
        int type = seg.isEmpty() ? 0 : folderType(seg.get(0));
        if (seg.size() > 1 || (!seg.isEmpty() && type == 0)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (type != 0) {
            values.put("type", type);
        } else if (!values.containsKey("type")) {
            values.put("type", 1);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        Long threadId = values.getAsLong("thread_id");
        String address = values.getAsString("address");
        if ((threadId == null || threadId <= 0) && address != null) {
            values.put("thread_id", MessagesProviderDatabase.getOrCreateThreadId(db,
                    Collections.singletonList(address)));
        }
        long id = db.insert("sms", null, values);
        if (id < 0) {
            return null;
        }
        Long newThreadId = values.getAsLong("thread_id");
        if (newThreadId != null) {
            MessagesProviderDatabase.updateThreads(db, Collections.singleton(newThreadId));
        }
        Uri result = ContentUris.withAppendedId(Uri.parse("content://sms"), id);
        MessagesProviderDatabase.notifyChange(getContext(), result);
        return result;
    }

    /**
     * Stores a message on the SIM: the folder type becomes the SIM status (inbox as read,
     * sent, else unsent), at the lowest free index. Null when the SIM is full.
     */
    private Uri insertIcc(ContentValues values) {
        SQLiteDatabase db = db();
        Integer type = values.getAsInteger("type");
        values.remove("type");
        int status = SmsManager.STATUS_ON_ICC_UNSENT;
        if (type != null && type == 1) {
            status = SmsManager.STATUS_ON_ICC_READ;
        } else if (type != null && type == 2) {
            status = SmsManager.STATUS_ON_ICC_SENT;
        }
        if (!values.containsKey("status")) {
            values.put("status", status);
        }
        int index = 1;
        Cursor c = db.query("icc", new String[] { "index_on_icc" }, null, null, null, null,
                "index_on_icc");
        try {
            while (c.moveToNext() && c.getInt(0) == index) {
                index++;
            }
        } finally {
            c.close();
        }
        if (index > ICC_CAPACITY) {
            return null;
        }
        values.put("index_on_icc", index);
        if (db.insert("icc", null, values) < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(ICC_URI, null);
        return ICC_URI.buildUpon().appendPath(String.valueOf(index)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        if (!seg.isEmpty() && seg.get(0).equals("icc")) {
            String where = seg.size() == 2 ? "index_on_icc = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            int count = db.delete("icc", MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs));
            getContext().getContentResolver().notifyChange(ICC_URI, null);
            return count;
        }
        if (!seg.isEmpty() && seg.get(0).equals("message_pending")) {
            String where = seg.size() == 2 ? "_id = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            return db.delete("message_pending", MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs));
        }
        String[][] out = new String[1][];
        String where = uriWhere(seg, out);
        if (where == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        where = MessagesProviderDatabase.and(where, selection);
        String[] whereArgs = MessagesProviderDatabase.args(out[0], selectionArgs);
        Set<Long> threads = MessagesProviderDatabase.threadIds(db, "sms", where, whereArgs);
        int count = db.delete("sms", where, whereArgs);
        if (count > 0) {
            MessagesProviderDatabase.updateThreads(db, threads);
            MessagesProviderDatabase.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        if (!seg.isEmpty() && seg.get(0).equals("message_pending")) {
            String where = seg.size() == 2 ? "_id = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            return db.update("message_pending", values,
                    MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs));
        }
        String[][] out = new String[1][];
        String where = uriWhere(seg, out);
        if (where == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        where = MessagesProviderDatabase.and(where, selection);
        String[] whereArgs = MessagesProviderDatabase.args(out[0], selectionArgs);
        Set<Long> threads = MessagesProviderDatabase.threadIds(db, "sms", where, whereArgs);
        int count = db.update("sms", values, where, whereArgs);
        if (count > 0) {
            Long newThreadId = values.getAsLong("thread_id");
            if (newThreadId != null) {
                threads.add(newThreadId);
            }
            MessagesProviderDatabase.updateThreads(db, threads);
            MessagesProviderDatabase.notifyChange(getContext(), uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every uri in this stub, unlike the platform SMS provider, which reports
        // a MIME type for its message uris.
        return null;
    }
}
