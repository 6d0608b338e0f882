/*
 * Serves a single scrap file in the app's cache folder as a JPEG, whatever URI is asked for.
 * getScrapPath prefers the external cache and falls back to the internal one, making the folder
 * before returning the path. openFile opens that path read-write, creating and emptying it, for
 * any mode containing "w", and read-only otherwise. Query, insert, update and delete do nothing
 * and return null or 0.
 */
package com.motorola.messaging.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one scrap file that the camera writes a new picture to
 * (Telephony.Mms.ScrapSpace.CONTENT_URI).
 */
public class TempFileProvider extends ContentProvider {
    private static final String SCRAP_FILE = ".temp.jpg";

    /**
     * The absolute path of the scrap file; its folder is made if needed.
     */
    public static String getScrapPath(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used instead.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // The mkdirs result is ignored; a folder that already exists is fine.
        dir.mkdirs();
        return new File(dir, SCRAP_FILE).getAbsolutePath();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Modes such as "w", "rw", "wt" and "wa" all truncate, so each writer starts from an empty
        // file. A read-only open of a file not yet written throws FileNotFoundException.
        int modeBits = mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | ParcelFileDescriptor.MODE_TRUNCATE
                : ParcelFileDescriptor.MODE_READ_ONLY;
        // The uri is not looked at; every URI maps to the same file.
        return ParcelFileDescriptor.open(new File(getScrapPath(getContext())), modeBits);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
