package com.motorola.messaging.drm;

import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the rendered form of DRM parts in the application's private storage.
 */
public class DrmUtils {
    private static final String TAG = "DrmUtils";
    private static final String DRM_FOLDER = "drm";

    private DrmUtils() {
    }

    private static File getStorage(Context context) {
        return new File(context.getCacheDir(), DRM_FOLDER);
    }

    /**
     * Writes the media of the DRM part to a private file and returns its uri.
     *
     * @throws IOException when the content is encrypted or cannot be written
     */
    public static Uri insert(Context context, DrmWrapper drmObj) throws IOException {
        byte[] data = drmObj.getDecryptedData();
        if (data == null) {
            throw new IOException("DRM content cannot be rendered");
        }
        File folder = getStorage(context);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = File.createTempFile("drm", null, folder);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /**
     * Deletes every file that insert wrote.
     */
    public static void cleanupStorage(Context context) {
        File[] files = getStorage(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                Logger.warn(TAG, "Failed to delete " + file);
            }
        }
    }
}
