/*
 * Creates and upgrades the SQLite database behind the messaging settings provider: one table
 * holding name/value text pairs. On creation and on upgrade it first initializes the app settings,
 * then compiles a single INSERT statement and reuses it for each setting name. Each value is
 * fetched from MessageSettings' static settings, then bound and executed. Both paths close the
 * statement in a finally block and end by marking the settings provider as created in
 * MessageSettings.
 */
package com.motorola.messaging.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.motorola.messaging.MmsApp;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

/**
 * Database helper for the messaging settings.
 */
public class SettingsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constructor
     * @param context Context
     */
    public SettingsDatabaseHelper(Context context) {
        // The database version passed here is compared by SQLiteOpenHelper against the stored one
        // to decide between onCreate and onUpgrade.
        super(context, SETTINGS_DATABASE_NAME, null, SETTINGS_DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose("SettingsDatabaseHelper", "onCreate - START");
        }
        // Runs before any row is written, so that the getStaticSettingByName lookups in
        // saveSetting see initialized values.
        MmsApp.initializeMessagingAppSettings(mContext);

        // UNIQUE ON CONFLICT REPLACE on name makes inserting an existing name overwrite its row,
        // so reloading a setting never fails and never leaves a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (" + "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + "name"
                + " TEXT UNIQUE ON CONFLICT REPLACE,"
                + "value"
                + " TEXT" + ");");

        // Writes the full default set (both groups) into the new table.
        loadSettingsProvider(db);

        // Mark that the message settings provider has been created.
        MessageSettings.setMessageSettingsProviderCreated();

        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose("SettingsDatabaseHelper", "onCreate - END");
        }
    }

    /**
     * loadSettingsProvider
     * @param db SQLiteDatabase
     */
    public void loadSettingsProvider(SQLiteDatabase db) {

        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose("SettingsDatabaseHelper", "loadSettingsProvider()");
        }
        SQLiteStatement sqlStmt = null;
        try {
            // One compiled statement is rebound for each setting instead of compiling the SQL once
            // per row.
            sqlStmt = getInsertSQLiteStatement(db);
            //load non HSS6 settings
            loadPrePhoenixSettings(sqlStmt);

            //load HSS6 settings
            loadHSS6Settings(sqlStmt);
        } finally {
            if (sqlStmt != null) {
                sqlStmt.close();
            }
        }
    }

    private void loadPrePhoenixSettings(SQLiteStatement sqlStmt) {
        saveSetting("mms_country_code", sqlStmt);
        saveSetting("mms_max_image_height", sqlStmt);
        saveSetting("mms_max_image_width", sqlStmt);
        saveSetting("mms_maximum_message_size", sqlStmt);
        saveSetting("mms_non_ascii_file_name_support", sqlStmt);
        saveSetting("mms_online_album", sqlStmt);
        saveSetting("mms_user_agent", sqlStmt);
        saveSetting("mms_x_wap_profile_url", sqlStmt);

        saveSetting("sms_mms_show_network_timestamp", sqlStmt);
        saveSetting("sms_mms_threshold", sqlStmt);
        saveSetting("sms_pref_key_email_gateway_num", sqlStmt);
        saveSetting("sms_pref_key_to_email", sqlStmt);
    }

    private void loadHSS6Settings(SQLiteStatement sqlStmt) {
        saveSetting("mms_retry_timeout1", sqlStmt);
        saveSetting("mms_retry_timeout2", sqlStmt);
        saveSetting("mms_retry_timeout3", sqlStmt);
        saveSetting("mms_retry_timeout4", sqlStmt);
    }

    /**
     * The statement has two placeholders: 1 is the setting name and 2 is its value.
     */
    private static SQLiteStatement getInsertSQLiteStatement(SQLiteDatabase db) {
        return db.compileStatement("INSERT INTO " + "settings" + "('" + "name"
                + "', '" + "value" + "') values (?, ?);");
    }

    private void saveSetting(String name, SQLiteStatement sqlStmt) {
        String value = MessageSettings.getStaticSettingByName(name);
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("SettingsDatabaseHelper", "Loading setting " + name + " -> " + value);
        }
        // An empty string is stored for a missing value because SQLiteStatement.bindString rejects
        // null.
        if (value == null) value = "";

        sqlStmt.bindString(1, name);
        sqlStmt.bindString(2, value);
        sqlStmt.execute();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.warn("SettingsDatabaseHelper", "Upgrading message settings provider from version "
                + oldVersion + " to " + newVersion + ".");

        // Settings are initialized again here, since onUpgrade runs instead of onCreate and still
        // needs the static values.
        MmsApp.initializeMessagingAppSettings(mContext);
        int upgradeTo = oldVersion;
        SQLiteStatement sqlStmt = null;
        try {
            sqlStmt = getInsertSQLiteStatement(db);
            // Only databases at version 1 get the four retry-timeout rows added. Any other old
            // version inserts nothing, but the provider is still marked as created.
            switch (upgradeTo) {
                case 1:
                    Logger.warn("SettingsDatabaseHelper", "Upgrading version: " + upgradeTo);
                    loadHSS6Settings(sqlStmt);
                    break;
                default:
                    break;
            }
        } finally {
            if (sqlStmt != null) {
                sqlStmt.close();
            }
        }
        MessageSettings.setMessageSettingsProviderCreated();
    }

    private static final String SETTINGS_DATABASE_NAME = "settings.db";
    private static final int SETTINGS_DATABASE_VERSION = 2;
    private Context mContext;
}
