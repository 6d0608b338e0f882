/*
 * Exposes the "settings" table of SettingsDatabaseHelper's database through a content provider:
 * queries by whole table or by row id, row updates, and a special update that reloads settings
 * through the helper. onCreate must run first, because query and update use the helper and
 * resolver it creates. After a row update changes at least one row, the changed setting (or every
 * setting) is re-read and pushed into MessageSettings' static cache. Observers of the settings
 * content URI are then notified. Insert and delete do nothing.
 */
package com.motorola.messaging.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.motorola.contracts.messaging.Provider;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * SettingsProvider Provides setting data.
 */

public class MessageSettingsProvider extends ContentProvider {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * Maps the settings authority: "settings" to SETTINGS, "settings/<number>" to SETTINGS_ID, and
     * anything else to NO_MATCH.
     */
    private static final UriMatcher mUriMatcher;
    private static final int SETTINGS = 1;
    private static final int SETTINGS_ID = 2;

    private ContentResolver mContentResolver;
    /**
     * Stays null until onCreate, and query and update dereference it without a check.
     */
    private SettingsDatabaseHelper mDatabaseHelper = null;

    static {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI("com.motorola.messaging.settings", "settings", SETTINGS);
        mUriMatcher.addURI("com.motorola.messaging.settings", "settings/#", SETTINGS_ID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No rows are ever deleted, so this always reports 0.
        return 0;
    }

    /**
     * Returns the dir type for the whole table and the item type for one row. Any other URI throws
     * IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String uriType;
        switch (mUriMatcher.match(uri)) {
            case SETTINGS:
                uriType = "vnd.android.cursor.dir/settings";
                break;
            case SETTINGS_ID:
                uriType = "vnd.android.cursor.item/settings";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri.toString());
        }

        return uriType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts are ignored and yield no new row URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "onCreate - START");
        }

        // The null check keeps a repeated onCreate from replacing the existing helper and
        // resolver.
        if (mDatabaseHelper == null) {
            if (LOCAL_LOG) {
                Logger.verbose(MessageSettingsProvider.class.getSimpleName(),
                        "Initializing SettingsDatabaseHelper object.");
            }

            Context context = getContext();
            mContentResolver = context.getContentResolver();
            mDatabaseHelper = new SettingsDatabaseHelper(context);
        }

        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "onCreate - END");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "query - START");
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("settings");

        switch (mUriMatcher.match(uri)) {
            case SETTINGS:
                break;
            case SETTINGS_ID:
                // the "#" pattern guarantees a numeric segment
                qb.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri.toString());
        }

        String orderBy;
        // A null or empty sort order falls back to ascending _id.
        if (sortOrder != null && sortOrder.length() != 0) {
            orderBy = sortOrder;
        } else {
            orderBy = "_id";
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        if (c != null) {
            // The cursor is told to refresh when a change is notified on the queried URI.
            c.setNotificationUri(mContentResolver, uri);
        }

        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "query - END");
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "update - START");
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;

        // Update does not consult the UriMatcher. Any URI ending in load_static_settings hands the
        // writable database to the helper, ignores values and selection, and returns 0.
        if (uri.getLastPathSegment().equals("load_static_settings")) {
            mDatabaseHelper.loadSettingsProvider(db);
        } else {
            // update the specified setting
            count = db.update("settings", values, selection, selectionArgs);
            // When no row changes, the SQLException below stops update before the cache refresh
            // and the change notification.
            if (count > 0) {
                // since MessageSettings is caching static settings, we update
                // them
                updateStaticSettings(selection, selectionArgs);
            } else {
                throw new SQLException("Failed to update row into " + uri);
            }
        }

        // Sent after either branch, always to the fixed settings content URI rather than the URI
        // passed in.
        mContentResolver.notifyChange(Provider.MessageSettingsColumns.CONTENT_URI, null);
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug(MessageSettingsProvider.class.getSimpleName(),
                    "Update notification was sent");
        }

        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "update - END");
        }

        return count;
    }

    /**
     * Re-reads the settings from the database after a write, so the static cache receives the
     * stored values rather than the ContentValues passed in.
     */
    private void updateStaticSettings(String selection, String[] selectionArgs) {

        if (LOCAL_LOG) {
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(),
                    "updateStaticSettings()");
            Logger.verbose(MessageSettingsProvider.class.getSimpleName(), "selection -> " + selection);
            if (selectionArgs != null) {
                for (String selectionArg : selectionArgs) {
                    Logger.verbose(MessageSettingsProvider.class.getSimpleName(),
                            "selectionArgs -> " + selectionArg);
                }
            } else {
                Logger.verbose(MessageSettingsProvider.class.getSimpleName(),
                        "selectionArgs -> null");
            }
        }

        // Only a single named setting is reloaded; anything else reloads all settings
        if ("name=?".equals(selection) && selectionArgs != null
                && selectionArgs.length == 1) {
        } else {
            // For example, selection "_id=?" with args {"3"} is cleared here, so the whole table
            // is read and pushed to the cache.
            selection = null;
            selectionArgs = null;
        }

        // Keyed by setting name, so if two rows share a name the later row read wins.
        Map<String, String> settings = new HashMap<String, String>();
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

        Cursor cursor = db.query("settings", new String[] {
                "name", "value"
            }, selection, selectionArgs, null, null, null);

        // A null cursor skips the cache update entirely.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String value = cursor.getString(1);

                    if (LOCAL_LOG) {
                        Logger.verbose(MessageSettingsProvider.class.getSimpleName(),
                                "Updating static setting: name = " + name + ", value = " + value);
                    }

                    settings.put(name, value);
                }
                // Called once after all rows are read, even with an empty map when no row matched.
                // It runs inside the try, so the cursor is closed even if it throws.
                MessageSettings.updateStaticSettings(settings);
            } finally {
                cursor.close();
            }
        }
    }

}
