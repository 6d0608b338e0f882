package com.motorola.messaging.pdu.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The PDUs loaded from the mms store, keyed by message id, so that "content://mms/inbox/5" and
 * "content://mms/5" name the same entry.
 */
public final class PduCache {
    private static final String AUTHORITY = "mms";

    // Message boxes as the store numbers them (Telephony.BaseMmsColumns.MESSAGE_BOX_*).
    private static final String[] BOX_NAMES = { null, "inbox", "sent", "drafts", "outbox" };

    private static PduCache sInstance;

    private final HashMap<Long, PduCacheEntry> mEntries = new HashMap<Long, PduCacheEntry>();

    private PduCache() {
    }

    public static synchronized PduCache getInstance() {
        if (sInstance == null) {
            sInstance = new PduCache();
        }
        return sInstance;
    }

    public synchronized void put(Uri uri, PduCacheEntry entry) {
        long id = messageId(uri);
        if (id != -1) {
            mEntries.put(id, entry);
        }
    }

    /**
     * The entry of a message Uri, null when not cached.
     */
    public synchronized PduCacheEntry get(Uri uri) {
        long id = messageId(uri);
        return id == -1 ? null : mEntries.get(id);
    }

    /**
     * Drops what a Uri names: one message, the messages of one box, or (for content://mms and
     * any other Uri) everything.
     *
     * @return the entry of a single message, or null
     */
    public synchronized PduCacheEntry purge(Uri uri) {
        long id = messageId(uri);
        if (id != -1) {
            return mEntries.remove(id);
        }
        int box = messageBox(uri);
        if (box <= 0) {
            mEntries.clear();
            return null;
        }
        Iterator<PduCacheEntry> it = mEntries.values().iterator();
        while (it.hasNext()) {
            if (it.next().getMessageBox() == box) {
                it.remove();
            }
        }
        return null;
    }

    /**
     * The message id of content://mms/&lt;id&gt; or content://mms/&lt;box&gt;/&lt;id&gt;, else -1.
     */
    private static long messageId(Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
            return -1;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1 || (segments.size() == 2 && messageBox(uri) > 0)) {
            try {
                return Long.parseLong(segments.get(segments.size() - 1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * The box content://mms/&lt;box&gt;[/...] names, else 0.
     */
    private static int messageBox(Uri uri) {
        if (uri == null || !AUTHORITY.equals(uri.getAuthority())
                || uri.getPathSegments().isEmpty()) {
            return 0;
        }
        String first = uri.getPathSegments().get(0);
        for (int box = 1; box < BOX_NAMES.length; box++) {
            if (BOX_NAMES[box].equals(first)) {
                return box;
            }
        }
        return 0;
    }
}
