/*
 * Stand-in for the platform's MMS store, the telephony provider with authority "mms"
 * (content://mms). Robolectric has none. Serves what the app and its PDU persister call: pdu
 * rows (content://mms, mms/inbox|sent|drafts|outbox, mms/<id>, mms/<box>/<id>), parts with
 * their data files (mms/<id>/part, mms/part, mms/part/<id>; openFile on a part gives its data
 * file), addresses (mms/<id>/addr), the send rate table (mms/rate), delivery and read report
 * views (mms/report-status/<id>, mms/report-request/<id>). Pending rows
 * (content://mms-sms/pending) are made for MMS that wait in the outbox or as notifications in
 * the inbox, and dropped when the MMS leaves that state. Deletes
 * are broadcast as android.intent.action.CONTENT_CHANGED with the uri in "deleted_contents".
 * Install with Robolectric.setupContentProvider(MmsProvider.class, "mms").
 */
package com.motorola.messaging.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MmsProvider extends ContentProvider {
    private static final Uri MMS_URI = Uri.parse("content://mms");

    @Override
    public boolean onCreate() {
        return true;
    }

    private SQLiteDatabase db() {
        return MessagesProviderDatabase.get(getContext());
    }

    /** The msg_box value of a box name, or 0 for none. */
    private static int box(String name) {
        switch (name) {
            case "inbox": return 1;
            case "sent": return 2;
            case "drafts": return 3;
            case "outbox": return 4;
            default: return 0;
        }
    }

    private static boolean isId(String segment) {
        return segment.matches("\\d+");
    }

    /**
     * Where-clause for the pdu rows a uri names (args in out[0]), or null if it names none.
     */
    private static String pduWhere(List<String> seg, String[][] out) {
        out[0] = null;
        if (seg.isEmpty()) {
            return "";
        }
        if (seg.size() == 1 && isId(seg.get(0))) {
            out[0] = new String[] { seg.get(0) };
            return "_id = ?";
        }
        int box = box(seg.get(0));
        if (box == 0) {
            return null;
        }
        if (seg.size() == 2 && isId(seg.get(1))) {
            // The id alone names the message, whichever box it has moved to since.
            out[0] = new String[] { seg.get(1) };
            return "_id = ?";
        }
        return seg.size() == 1 ? "msg_box = " + box : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        String[][] out = new String[1][];
        String where = pduWhere(seg, out);
        Cursor c;
        if (where != null) {
            c = db.query("pdu", projection, MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(out[0], selectionArgs), null, null,
                    sortOrder == null ? "date DESC" : sortOrder);
        } else if (seg.get(0).equals("part")) {
            where = seg.size() == 2 ? "_id = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            c = db.query("part", projection, MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs), null, null,
                    sortOrder);
        } else if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("part")) {
            c = db.query("part", projection, MessagesProviderDatabase.and("mid = ?", selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(0) }, selectionArgs),
                    null, null, sortOrder == null ? "seq" : sortOrder);
        } else if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("addr")) {
            c = db.query("addr", projection,
                    MessagesProviderDatabase.and("msg_id = ?", selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(0) }, selectionArgs),
                    null, null, sortOrder);
        } else if (seg.size() == 1 && seg.get(0).equals("rate")) {
            c = db.query("rate", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (seg.size() == 2 && seg.get(0).equals("report-request")) {
            // The recipients of a sent MMS with the reports it asked for.
            c = db.query("addr JOIN pdu ON addr.msg_id = pdu._id",
                    new String[] { "addr.address AS address", "pdu.d_rpt AS d_rpt",
                            "pdu.rr AS rr" },
                    MessagesProviderDatabase.and("pdu._id = ? AND addr.type IN (151, 130, 129)",
                            selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(1) }, selectionArgs),
                    null, null, null);
            c = project(c, projection);
        } else if (seg.size() == 2 && seg.get(0).equals("report-status")) {
            // Delivery reports (134, recipient in To) and read reports (136, recipient in From)
            // received for the message id of a sent MMS.
            c = db.rawQuery("SELECT addr.address AS address,"
                    + " CASE WHEN pdu.m_type = 134 THEN pdu.st END AS delivery_status,"
                    + " CASE WHEN pdu.m_type = 136 THEN pdu.read_status END AS read_status"
                    + " FROM pdu JOIN addr ON addr.msg_id = pdu._id"
                    + " AND addr.type = CASE pdu.m_type WHEN 134 THEN 151 ELSE 137 END"
                    + " WHERE pdu.m_type IN (134, 136)"
                    + " AND pdu.m_id = (SELECT m_id FROM pdu WHERE _id = ?)"
                    + " ORDER BY pdu.date", new String[] { seg.get(1) });
            c = project(c, projection);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), MMS_URI);
        return c;
    }

    /** The columns of c in projection order (all of them for a null projection). */
    private static Cursor project(Cursor c, String[] projection) {
        if (projection == null) {
            return c;
        }
        android.database.MatrixCursor result = new android.database.MatrixCursor(projection);
        try {
            while (c.moveToNext()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int index = c.getColumnIndex(projection[i]);
                    row[i] = index < 0 || c.isNull(index) ? null : c.getString(index);
                }
                result.addRow(row);
            }
        } finally {
            c.close();
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        ContentValues values = new ContentValues(initialValues);
        if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("part")) {
            values.put("mid", Long.parseLong(seg.get(0)));
            return insertPart(values);
        }
        if (seg.size() == 1 && seg.get(0).equals("part")) {
            return insertPart(values);
        }
        if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("addr")) {
            values.put("msg_id", Long.parseLong(seg.get(0)));
            long id = db.insert("addr", null, values);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }
        if (seg.size() == 1 && seg.get(0).equals("rate")) {
            db.insert("rate", null, values);
            return uri;
        }
        int box = seg.isEmpty() ? 0 : box(seg.get(0));
        if (seg.size() > 1 || (!seg.isEmpty() && box == 0)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (box != 0) {
            values.put("msg_box", box);
        } else if (!values.containsKey("msg_box")) {
            values.put("msg_box", 1);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis() / 1000L);
        }
        long id = db.insert("pdu", null, values);
        if (id < 0) {
            return null;
        }
        updatePending(db, id);
        Long threadId = values.getAsLong("thread_id");
        if (threadId != null) {
            MessagesProviderDatabase.updateThreads(db, Collections.singleton(threadId));
        }
        Uri result = box != 0 ? ContentUris.withAppendedId(uri, id)
                : ContentUris.withAppendedId(MMS_URI, id);
        MessagesProviderDatabase.notifyChange(getContext(), result);
        return result;
    }

    /** Adds a part row with a data file of its own (written through openFile). */
    private Uri insertPart(ContentValues values) {
        SQLiteDatabase db = db();
        long id = db.insert("part", null, values);
        if (id < 0) {
            return null;
        }
        if (!values.containsKey("_data")) {
            File dir = new File(getContext().getFilesDir(), "parts");
            dir.mkdirs();
            ContentValues data = new ContentValues(1);
            data.put("_data", new File(dir, "PART_" + id).getPath());
            db.update("part", data, "_id = ?", new String[] { String.valueOf(id) });
        }
        Long mid = values.getAsLong("mid");
        if (mid != null) {
            MessagesProviderDatabase.updateThreads(db,
                    MessagesProviderDatabase.threadIds(db, "pdu", "_id = ?",
                            new String[] { String.valueOf(mid) }));
        }
        return Uri.parse("content://mms/part/" + id);
    }

    /**
     * Keeps the MMS pending row in step with a pdu row: one is wanted while the MMS waits in the
     * outbox or is a notification in the inbox.
     */
    private static void updatePending(SQLiteDatabase db, long msgId) {
        String[] arg = new String[] { String.valueOf(msgId) };
        boolean wanted = false;
        int type = 0;
        Cursor c = db.query("pdu", new String[] { "msg_box", "m_type" }, "_id = ?", arg,
                null, null, null);
        try {
            if (c.moveToFirst()) {
                type = c.getInt(1);
                wanted = c.getInt(0) == 4 || (c.getInt(0) == 1 && type == 130);
            }
        } finally {
            c.close();
        }
        Cursor p = db.query("pending_msgs", new String[] { "_id" },
                "proto_type = 1 AND msg_id = ?", arg, null, null, null);
        boolean present;
        try {
            present = p.getCount() > 0;
        } finally {
            p.close();
        }
        if (wanted && !present) {
            ContentValues values = new ContentValues();
            values.put("proto_type", 1);
            values.put("msg_id", msgId);
            values.put("msg_type", type);
            db.insert("pending_msgs", null, values);
        } else if (!wanted && present) {
            db.delete("pending_msgs", "proto_type = 1 AND msg_id = ?", arg);
        }
    }

    /** Deletes parts with their data files. */
    private static int deleteParts(SQLiteDatabase db, String where, String[] whereArgs) {
        Cursor c = db.query("part", new String[] { "_data" }, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        return db.delete("part", where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        if (seg.size() == 1 && seg.get(0).equals("rate")) {
            return db.delete("rate", selection, selectionArgs);
        }
        if (!seg.isEmpty() && seg.get(0).equals("part")) {
            String where = seg.size() == 2 ? "_id = ?" : null;
            String[] whereArgs = seg.size() == 2 ? new String[] { seg.get(1) } : null;
            where = MessagesProviderDatabase.and(where, selection);
            whereArgs = MessagesProviderDatabase.args(whereArgs, selectionArgs);
            Set<Long> threads = MessagesProviderDatabase.threadIds(db, "pdu",
                    "_id IN (SELECT mid FROM part" + (where == null ? "" : " WHERE " + where)
                    + ")", whereArgs);
            int count = deleteParts(db, where, whereArgs);
            MessagesProviderDatabase.updateThreads(db, threads);
            return count;
        }
        if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("part")) {
            int count = deleteParts(db, MessagesProviderDatabase.and("mid = ?", selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(0) }, selectionArgs));
            MessagesProviderDatabase.updateThreads(db, MessagesProviderDatabase.threadIds(db,
                    "pdu", "_id = ?", new String[] { seg.get(0) }));
            return count;
        }
        if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("addr")) {
            return db.delete("addr", MessagesProviderDatabase.and("msg_id = ?", selection),
                    MessagesProviderDatabase.args(new String[] { seg.get(0) }, selectionArgs));
        }
        String[][] out = new String[1][];
        String where = pduWhere(seg, out);
        if (where == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = deleteMessages(db, MessagesProviderDatabase.and(where, selection),
                MessagesProviderDatabase.args(out[0], selectionArgs));
        if (count > 0) {
            MessagesProviderDatabase.notifyChange(getContext(), uri);
            sendDeleted(getContext(), uri);
        }
        return count;
    }

    /**
     * Deletes pdu rows with their parts, addresses and pending rows, and updates their threads.
     * Also used by the mms-sms stand-in for conversation deletes.
     */
    static int deleteMessages(SQLiteDatabase db, String where, String[] whereArgs) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query("pdu", new String[] { "_id" }, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        Set<Long> threads = MessagesProviderDatabase.threadIds(db, "pdu", where, whereArgs);
        for (String id : ids) {
            String[] arg = new String[] { id };
            deleteParts(db, "mid = ?", arg);
            db.delete("addr", "msg_id = ?", arg);
            db.delete("pending_msgs", "proto_type = 1 AND msg_id = ?", arg);
            db.delete("pdu", "_id = ?", arg);
        }
        MessagesProviderDatabase.updateThreads(db, threads);
        return ids.size();
    }

    /** Tells the app (as the platform does) which MMS uri had rows deleted. */
    static void sendDeleted(Context context, Uri uri) {
        Intent intent = new Intent("android.intent.action.CONTENT_CHANGED");
        intent.putExtra("deleted_contents", uri);
        context.sendBroadcast(intent);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        SQLiteDatabase db = db();
        if (seg.size() == 2 && seg.get(0).equals("part")) {
            int count = db.update("part", values, MessagesProviderDatabase.and("_id = ?",
                    selection), MessagesProviderDatabase.args(new String[] { seg.get(1) },
                    selectionArgs));
            MessagesProviderDatabase.updateThreads(db, MessagesProviderDatabase.threadIds(db,
                    "pdu", "_id IN (SELECT mid FROM part WHERE _id = ?)",
                    new String[] { seg.get(1) }));
            return count;
        }
        if (seg.size() == 2 && isId(seg.get(0)) && seg.get(1).equals("addr")) {
            return db.update("addr", values, MessagesProviderDatabase.and("msg_id = ?",
                    selection), MessagesProviderDatabase.args(new String[] { seg.get(0) },
                    selectionArgs));
        }
        String[][] out = new String[1][];
        String where = pduWhere(seg, out);
        if (where == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        where = MessagesProviderDatabase.and(where, selection);
        String[] whereArgs = MessagesProviderDatabase.args(out[0], selectionArgs);
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query("pdu", new String[] { "_id" }, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        Set<Long> threads = MessagesProviderDatabase.threadIds(db, "pdu", where, whereArgs);
        int count = 0;
        for (Long id : ids) {
            count += db.update("pdu", values, "_id = ?", new String[] { String.valueOf(id) });
            updatePending(db, id);
        }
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
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        File file;
        if (seg.size() == 2 && seg.get(0).equals("part")) {
            Cursor c = db().query("part", new String[] { "_data" }, "_id = ?",
                    new String[] { seg.get(1) }, null, null, null);
            try {
                if (!c.moveToFirst() || c.getString(0) == null) {
                    throw new FileNotFoundException("No part " + uri);
                }
                file = new File(c.getString(0));
            } finally {
                c.close();
            }
        } else {
            throw new FileNotFoundException("No file for " + uri);
        }
        if (mode.contains("w")) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 2 && seg.get(0).equals("part")) {
            Cursor c = db().query("part", new String[] { "ct" }, "_id = ?",
                    new String[] { seg.get(1) }, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        // Any uri other than a single part gives null here, whereas the platform provider answers
        // with an MMS directory or item type.
        return null;
    }
}
