package com.motorola.contracts.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class Provider {

    /**
     * Authority URI
     */
    private static final Uri AUTHORITY_URI = Uri
            .parse("content://com.motorola.messaging.settings");

    /**
     * Update a setting based on the key and value.<br>
     * <b>Note:</b> Only works with rows that exist in the database. Updating a
     * non-existant setting will have no effect on the database.
     * 
     * @param name Name of setting to update.
     * @param value Value of setting.
     * @return True if the setting updated, false otherwise.
     */
    public static boolean updateSettingValue(String name, String value, Context context) {
        ContentValues values = new ContentValues();
        values.put("value", value);

        int count = 0;
        try {
            // Only rows whose name column matches are changed; a missing setting is not inserted.
            int rows = context.getContentResolver().update(
                    MessageSettingsColumns.CONTENT_URI, values, "name=?",
                    new String[] {
                            name
                    });
            count = rows;
        } catch (IllegalArgumentException e) {
            // The failure is only logged, and the method then reports false as if no row matched.
            Log.i("Provider", "Setting " + name + " could not be updated!", e);
        }

        // True when at least one row changed, including several rows sharing the name.
        return count == 0 ? false : true;
    }

    public static class MessageSettingsColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "settings");
    }
}
