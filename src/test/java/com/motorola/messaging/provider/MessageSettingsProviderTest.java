/*
 * Drives the settings content provider through a ContentResolver on one table Uri, reading it as
 * name/value rows and updating single values by name. Each check compares the rows read back, the
 * value MessageSettings reports from its cache, and whether a ContentObserver on the table Uri was
 * called. The tests cover an update by name=? with an argument, one by a literal where clause, and
 * one by an unknown name.
 */
package com.motorola.messaging.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageSettingsProviderTest {
    private static final Uri SETTINGS = Uri.parse("content://com.motorola.messaging.settings/settings");

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by the observer from observe(); JUnit builds a new instance for each test, so the flag
     * starts false in each.
     */
    private boolean mNotified;

    /**
     * Job: another app lists the settings as name/value rows, and an update of a known name
     * changes the row and the app's cached value and notifies observers of the table.
     */
    @Test
    public void settingsProviderJob() {
        Map<String, String> rows = readRows();
        assertEquals("307200", rows.get("mms_maximum_message_size"));
        assertTrue(rows.containsKey("mms_retry_timeout4"));
        // An unset gateway number is listed as an empty string rather than left out.
        assertEquals("", rows.get("sms_pref_key_email_gateway_num"));
        observe();

        ContentValues values = new ContentValues();
        values.put("value", "12345");
        int count = mResolver.update(SETTINGS, values, "name=?",
                new String[] { "sms_pref_key_email_gateway_num" });
        // Runs what is queued on the main looper, so a change notification dispatched there
        // reaches the observer before mNotified is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, count);
        assertTrue(mNotified);
        assertEquals("12345", readRows().get("sms_pref_key_email_gateway_num"));
        // The update also reaches the cached value the app reads, not only the stored row.
        assertEquals("12345", MessageSettings.getSmsEmailGatewayNumber());
    }

    /** A where clause other than name=? (as the shell's content tool sends) reloads every cached value. */
    @Test
    public void updateWithALiteralWhereReloadsTheCache() {
        ContentValues values = new ContentValues();
        values.put("value", "4");
        // A literal where clause with null arguments must still match exactly one row.
        assertEquals(1, mResolver.update(SETTINGS, values, "name='sms_mms_threshold'", null));

        // Reading through MessageSettings shows that the cached value was reloaded after the
        // update.
        assertEquals(4, MessageSettings.getSmsMmsThreshold());
    }

    /** An unknown name matches no row: the provider throws and notifies nobody. */
    @Test
    public void updateOfAnUnknownNameThrows() {
        observe();
        ContentValues values = new ContentValues();
        values.put("value", "1");
        try {
            // No row is named no_such_setting, so the update throws SQLException instead of
            // returning a count.
            mResolver.update(SETTINGS, values, "name=?", new String[] { "no_such_setting" });
            fail("no SQLException");
        } catch (SQLException expected) {
        }
        ShadowLooper.idleMainLooper();
        // Even after the looper runs, the failed update has sent no notification.
        assertFalse(mNotified);
        assertFalse(readRows().containsKey("no_such_setting"));
    }

    private void observe() {
        // notifyForDescendants is false, so only changes reported on the table Uri itself set the
        // flag.
        mResolver.registerContentObserver(SETTINGS, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                mNotified = true;
            }
        });
    }

    private Map<String, String> readRows() {
        Map<String, String> rows = new HashMap<String, String>();
        // Only name and value are projected; a later row with a name already seen would overwrite
        // it in the map.
        Cursor c = mResolver.query(SETTINGS, new String[] { "name", "value" }, null, null, null);
        try {
            while (c.moveToNext()) {
                rows.put(c.getString(0), c.getString(1));
            }
        } finally {
            c.close();
        }
        return rows;
    }
}
