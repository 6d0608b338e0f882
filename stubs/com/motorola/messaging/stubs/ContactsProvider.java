/*
 * Stand-in for the platform's contacts provider, authority "com.android.contacts"
 * (android.provider.ContactsContract). Robolectric has none. Serves what the app calls: data
 * rows (Data.CONTENT_URI, Phone.CONTENT_URI, Email.CONTENT_URI), the phone and e-mail filters
 * (Phone/Email.CONTENT_FILTER_URI/<text>, ?limit=), the phone lookup
 * (PhoneLookup.CONTENT_FILTER_URI/<number>) and contact photos (contacts/<id>/photo,
 * profile/photo, as ContactsContract.Contacts.openContactPhotoInputStream reads them).
 * Contacts are added the ContactsContract way: insert into RawContacts.CONTENT_URI, then into
 * Data.CONTENT_URI with raw_contact_id and a mimetype (StructuredName sets the display name,
 * Photo the photo). One contact per raw contact.
 * Install with Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 */
package com.motorola.messaging.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

/**
 * Keeps contacts and their data rows in one in-memory SQLite database and answers the contacts
 * uris by turning path segments into where-clauses on a joined data view. Unlike the platform
 * provider, it never aggregates raw contacts, so each contact id equals its raw contact id.
 */
public class ContactsProvider extends ContentProvider {
    /**
     * Data rows joined with their contact, under the column names ContactsContract gives them.
     */
    private static final String DATA_VIEW = "(SELECT data._id AS _id,"
            + " data.raw_contact_id AS raw_contact_id, data.raw_contact_id AS contact_id,"
            + " data.mimetype AS mimetype, data.data1 AS data1, data.data2 AS data2,"
            + " data.data3 AS data3, data.data4 AS data4, data.data15 AS data15,"
            + " contacts.display_name AS display_name,"
            + " CASE WHEN EXISTS (SELECT 1 FROM data AS p WHERE p.raw_contact_id"
            + " = data.raw_contact_id AND p.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "')"
            + " THEN 'content://com.android.contacts/contacts/' || data.raw_contact_id"
            + " || '/photo' END AS photo_thumb_uri"
            + " FROM data JOIN contacts ON contacts._id = data.raw_contact_id)";

    private static Context sApp;
    private static SQLiteDatabase sDb;

    private SQLiteDatabase mDb;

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
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
                + " data4 TEXT, data15 BLOB)");
        return db;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        String where;
        String[] whereArgs = null;
        String limit = uri.getQueryParameter("limit");
        if (seg.size() == 1 && seg.get(0).equals("data")) {
            where = null;
        } else if (seg.size() == 2 && seg.get(0).equals("data") && seg.get(1).equals("phones")) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        } else if (seg.size() == 2 && seg.get(0).equals("data") && seg.get(1).equals("emails")) {
            where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
        } else if (seg.size() == 4 && seg.get(0).equals("data") && seg.get(2).equals("filter")
                && (seg.get(1).equals("phones") || seg.get(1).equals("emails"))) {
            // Names with a word that starts with the text, or numbers / addresses that start
            // with it.
            boolean phones = seg.get(1).equals("phones");
            // Matching here is plain LIKE prefix matching on names, raw values and digits, not the
            // platform's name-lookup and normalized-number matching.
            String text = seg.get(3);
            where = "mimetype = '" + (phones ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE)
                    + "' AND (display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?"
                    + (phones ? " OR REPLACE(REPLACE(REPLACE(data1, '-', ''), ' ', ''), '+', '')"
                            + " LIKE ?" : "") + ")";
            String digits = text.replaceAll("[^0-9]", "");
            whereArgs = phones
                    ? new String[] { text + "%", "% " + text + "%", text + "%",
                            (digits.isEmpty() ? text : "%" + digits) + "%" }
                    : new String[] { text + "%", "% " + text + "%", text + "%" };
            if (sortOrder == null) {
                sortOrder = "display_name";
            }
        } else if (seg.size() == 2 && seg.get(0).equals("phone_lookup")) {
            where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE
                    + "' AND PHONE_NUMBERS_EQUAL(data1, ?)";
            whereArgs = new String[] { seg.get(1) };
            return mDb.query("(SELECT contact_id AS _id, contact_id, display_name,"
                    + " data1 AS number, data2 AS type, data3 AS label, photo_thumb_uri,"
                    + " mimetype, data1 FROM " + DATA_VIEW + ")", projection,
                    MessagesProviderDatabase.and(where, selection),
                    MessagesProviderDatabase.args(whereArgs, selectionArgs), null, null,
                    sortOrder, limit);
        } else if (seg.size() == 3 && seg.get(0).equals("contacts")
                && seg.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            where = "mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id = ?";
            whereArgs = new String[] { seg.get(1) };
        } else if (seg.size() == 2 && seg.get(0).equals("profile")
                && seg.get(1).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            // No profile (own contact card) is kept.
            where = "0";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mDb.query(DATA_VIEW, projection, MessagesProviderDatabase.and(where, selection),
                MessagesProviderDatabase.args(whereArgs, selectionArgs), null, null, sortOrder,
                limit);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() == 1 && seg.get(0).equals("raw_contacts")) {
            // Any values given with the raw contact, such as its account, are dropped here, where
            // the platform provider stores them.
            long id = mDb.insert("contacts", "display_name", new ContentValues());
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        }
        if (seg.size() == 1 && seg.get(0).equals("data")) {
            ContentValues row = new ContentValues(values);
            long id = mDb.insert("data", null, row);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                ContentValues name = new ContentValues(1);
                name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                mDb.update("contacts", name, "_id = ?",
                        new String[] { values.getAsString("raw_contact_id") });
            }
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting always throws here, whereas the platform provider deletes contacts, raw
        // contacts and data rows.
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updating always throws here, whereas the platform provider updates data and contact
        // rows.
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the platform provider gives a MIME type for its contact, raw
        // contact and data uris.
        return null;
    }
}
