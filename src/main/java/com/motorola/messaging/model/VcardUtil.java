package com.motorola.messaging.model;

import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.vcard.VCardEntry;
import com.motorola.messaging.vcard.VCardEntryConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads the vCard at a uri.
 */
public class VcardUtil {
    private static final String TAG = "VcardUtil";

    private VcardUtil() {
    }

    /**
     * The first card at the uri; null when there is none or it cannot be read.
     */
    public static VCardEntry parseVCard(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            List<VCardEntry> entries = new VCardEntryConstructor().parse(in);
            return entries.isEmpty() ? null : entries.get(0);
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "Failed to read the vCard at " + uri, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "Failed to close " + uri, e);
                }
            }
        }
    }

    /**
     * The display name of the first card at the uri, or null.
     */
    public static String getVcardName(Context context, Uri uri) {
        VCardEntry entry = parseVCard(context, uri);
        return entry == null ? null : entry.getDisplayName();
    }
}
