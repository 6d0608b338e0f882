/*
 * Maps canonical address ids to their numbers through one process-wide instance that holds a
 * context and a HashMap. init must run before any other call, since every method reads the static
 * instance; it stores the instance and queues fill as a background task that loads all canonical
 * address rows at once. getAddresses looks each id up in the map and, on a miss, reads that single
 * row through readNumber, which stores what it finds. updateNumbers writes changed addresses to
 * the store and to the map. Every read and write of the map locks the instance, because fill runs
 * on a pool thread while lookups come from other threads.
 */
package com.motorola.messaging.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.provider.SqliteManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Canonical address ids and their numbers: threads keep their recipients as space-separated
 * canonical address ids.
 */
public class RecipientIdCache {
    private static final Uri ALL_CANONICAL = Uri.parse("content://mms-sms/canonical-addresses");

    /**
     * Used with an id appended as the last path segment, by readNumber and updateNumbers.
     */
    private static final Uri SINGLE_CANONICAL = Uri.parse("content://mms-sms/canonical-address");

    /**
     * Columns are read by position: index 0 is the id, index 1 the number.
     */
    private static final String[] PROJECTION = { "_id", "address" };

    private static RecipientIdCache sInstance;

    /**
     * Id to number, guarded by locking sInstance rather than the map itself.
     */
    private final HashMap<Long, String> mCache = new HashMap<Long, String>();
    private final Context mContext;

    public static class Entry {
        public long id;
        public String number;

        public Entry(long id, String number) {
            this.id = id;
            this.number = number;
        }
    }

    private RecipientIdCache(Context context) {
        mContext = context;
    }

    /**
     * Keeps the context and fills the cache in the background.
     */
    public static void init(Context context) {
        // The instance is stored before the fill is queued, so lookups made while the fill is
        // still pending find it and fall back to readNumber.
        sInstance = new RecipientIdCache(context);
        TaskManager.getInstance().runBackgroundTask(new Runnable() {
            public void run() {
                fill();
            }
        }, "recipient_id_cache_fill");
    }

    private static void fill() {
        Context context = sInstance.mContext;
        Cursor c = SqliteManager.query(context, context.getContentResolver(), ALL_CANONICAL,
                PROJECTION, null, null, null);
        // A failed query leaves the map empty; getAddresses then reads each id from the store as
        // it is asked for.
        if (c == null) {
            return;
        }
        try {
            // The lock is held across the whole loop, so lookups on other threads wait until every
            // row is stored.
            synchronized (sInstance) {
                while (c.moveToNext()) {
                    sInstance.mCache.put(c.getLong(0), c.getString(1));
                }
            }
        } finally {
            SqliteManager.closeCursor(c);
        }
    }

    /**
     * The numbers of space-separated ids; an id that the store doesn't know is left out.
     */
    public static List<Entry> getAddresses(String spaceSepIds) {
        List<Entry> numbers = new ArrayList<Entry>();
        if (TextUtils.isEmpty(spaceSepIds)) {
            return numbers;
        }
        // Splitting on a single space: "3  7" yields "3", "", "7"; the empty piece fails parseLong
        // and is skipped.
        for (String idString : spaceSepIds.split(" ")) {
            long id;
            try {
                id = Long.parseLong(idString);
            } catch (NumberFormatException e) {
                continue;
            }
            String number;
            synchronized (sInstance) {
                number = sInstance.mCache.get(id);
            }
            // A miss costs one query for that id; readNumber caches a found number so the next
            // lookup does not query.
            if (number == null) {
                number = readNumber(id);
            }
            // Example: "5 9" where only 5 has a row gives one Entry, for id 5.
            if (number != null) {
                numbers.add(new Entry(id, number));
            }
        }
        return numbers;
    }

    private static String readNumber(long id) {
        Context context = sInstance.mContext;
        Cursor c = SqliteManager.query(context, context.getContentResolver(),
                ContentUris.withAppendedId(SINGLE_CANONICAL, id), PROJECTION, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // With no row nothing is cached, so each later lookup of this id queries again.
            if (!c.moveToFirst()) {
                return null;
            }
            String number = c.getString(1);
            synchronized (sInstance) {
                sInstance.mCache.put(id, number);
            }
            return number;
        } finally {
            SqliteManager.closeCursor(c);
        }
    }

    /**
     * Writes the address of each modified contact to its canonical address row.
     */
    public static void updateNumbers(long threadId, ContactList contacts) {
        Context context = sInstance.mContext;
        for (Contact contact : contacts) {
            // Unmodified contacts are skipped and their flag is left unchanged.
            if (!contact.isAddressModified()) {
                continue;
            }
            long id = contact.getRecipientId();
            // A contact with no recipient id (0 or less) has no row to write, but its flag is
            // still cleared below.
            if (id > 0) {
                ContentValues values = new ContentValues(1);
                values.put("address", contact.getAddress());
                SqliteManager.update(context, context.getContentResolver(),
                        ContentUris.withAppendedId(SINGLE_CANONICAL, id), values, null, null);
                synchronized (sInstance) {
                    // The map gets the same address as the store, so the next getAddresses returns
                    // it without a query.
                    sInstance.mCache.put(id, contact.getAddress());
                }
            }
            contact.setIsAddressModified(false);
        }
    }
}
