/*
 * Stand-in for the platform's APN table, the telephony provider with authority "telephony"
 * (content://telephony/carriers and carriers/current). Robolectric has none. It holds one
 * current MMS-capable APN whose MMSC URL and proxy point at this machine: set them with
 * setMmsc(...) (e.g. from the MMSC stand-in once it listens); by default the MMSC is
 * http://127.0.0.1:8080/mms with no proxy (setMmsc(null, null, -1) leaves no usable APN).
 * Install with Robolectric.setupContentProvider(TelephonyProvider.class, "telephony").
 */
package com.motorola.messaging.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class TelephonyProvider extends ContentProvider {
    private static volatile String sMmsc = "http://127.0.0.1:8080/mms";
    private static volatile String sProxy = null;
    private static volatile int sProxyPort = -1;

    private static Context sApp;
    private static SQLiteDatabase sDb;

    private SQLiteDatabase mDb;

    /**
     * Points the current APN at an MMSC. proxy may be null (no proxy, port ignored), e.g.
     * setMmsc("http://127.0.0.1:" + port + "/mms", null, -1). Applies to later queries.
     */
    public static void setMmsc(String mmscUrl, String proxy, int proxyPort) {
        sMmsc = mmscUrl;
        sProxy = proxy;
        sProxyPort = proxyPort;
    }

    @Override
    public boolean onCreate() {
        mDb = open(getContext());
        return true;
    }

    /**
     * One in-memory database per application instance (Robolectric makes a new application for
     * each test, so each test starts afresh).
     */
    private static synchronized SQLiteDatabase open(Context context) {
        Context app = context.getApplicationContext();
        if (sDb != null && sApp == app) {
            return sDb;
        }
        if (sDb != null) {
            sDb.close();
        }
        sApp = app;
        SQLiteDatabase db = SQLiteDatabase.create(null);
        sDb = db;
        db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " numeric TEXT, mcc TEXT, mnc TEXT, apn TEXT, type TEXT, mmsc TEXT,"
                + " mmsc2 TEXT, mmsproxy TEXT, mmsport TEXT, protocol TEXT, bearer INTEGER,"
                + " class INTEGER, current INTEGER)");
        ContentValues values = new ContentValues();
        values.put("name", "Loopback");
        values.put("numeric", "00101");
        values.put("mcc", "001");
        values.put("mnc", "01");
        values.put("apn", "loopback");
        values.put("type", "default,mms");
        values.put("protocol", "IP");
        values.put("bearer", 0);
        values.put("current", 1);
        db.insert("carriers", null, values);
        return db;
    }

    /** Writes the MMSC setting into the current APN row. */
    private void applyMmsc() {
        ContentValues values = new ContentValues();
        values.put("mmsc", sMmsc);
        values.put("mmsproxy", sProxy);
        values.put("mmsport", sProxy == null || sProxyPort < 0 ? null
                : String.valueOf(sProxyPort));
        mDb.update("carriers", values, "current = 1", null);
    }

    private static String where(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 1 && seg.get(0).equals("carriers")) {
            return null;
        }
        if (seg.size() == 2 && seg.get(0).equals("carriers") && seg.get(1).equals("current")) {
            return "current = 1";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String where = where(uri);
        applyMmsc();
        return mDb.query("carriers", projection, MessagesProviderDatabase.and(where, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The APN table is read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The APN table is read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The APN table is read-only here");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
