/*
 * execute runs the save in a fixed order: choose the folder, make sure it exists, compare the
 * usable space with the media size, pick the file name with getTargetFile, then copy the bytes in
 * 8 KB blocks. Each outcome is returned as a SaveMediaResult that holds an ERROR_ code, and a file
 * only on success. Failures while opening or copying are logged and reported as ERROR_GENERIC
 * rather than thrown.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.motorola.messaging.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one media part to a file the user can reach. Without an output folder the file goes to
 * the shared storage's Download folder (the phone memory when that storage is emulated, the SD
 * card otherwise); with one, to that folder under the application's cache, for sharing. DRM
 * content is copied as received, so it stays protected.
 */
public class SaveMediaCommand {
    private static final String TAG = "SaveMediaCommand";

    /**
     * The codes a SaveMediaResult carries; only ERROR_NONE counts as success.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_GENERIC = 1;
    public static final int ERROR_SDCARD_MISSING = 2;
    public static final int ERROR_SDCARD_UNAVAILABLE = 3;
    public static final int ERROR_NOT_ENOUGH_MEMORY = 4;

    private final Context mContext;
    private final MediaModel mMedia;
    private final String mOutputFolder;
    /**
     * When false, an existing file with the same name is kept and the new copy gets a numbered
     * name.
     */
    private final boolean mCanOverwrite;

    /**
     * Outcome of one execute call; on failure the file is null, so the name, folder and uri
     * getters return null.
     */
    public static class SaveMediaResult {
        private final int mError;
        private final File mFile;
        private final boolean mSavedToPhoneMemory;

        SaveMediaResult(int error, File file, boolean savedToPhoneMemory) {
            mError = error;
            mFile = file;
            mSavedToPhoneMemory = savedToPhoneMemory;
        }

        public boolean isSuccess() {
            return mError == ERROR_NONE;
        }

        /**
         * One of the ERROR_ codes.
         */
        public int getError() {
            return mError;
        }

        public boolean isSavedToPhoneMemory() {
            return mSavedToPhoneMemory;
        }

        public String getSavedFileName() {
            return mFile == null ? null : mFile.getName();
        }

        /**
         * Only the last folder name is returned, not the full path.
         */
        public String getSdCardFolderName() {
            return (mFile == null || mFile.getParentFile() == null) ? null
                    : mFile.getParentFile().getName();
        }

        public Uri getSavedUri() {
            return mFile == null ? null : Uri.fromFile(mFile);
        }
    }

    public SaveMediaCommand(Context context, MediaModel media, String outputFolder,
            boolean canOverwrite) {
        mContext = context;
        mMedia = media;
        mOutputFolder = outputFolder;
        mCanOverwrite = canOverwrite;
    }

    public SaveMediaResult execute() {
        File folder;
        boolean phoneMemory;
        // The shared storage is used only when mounted read-write; a removed card gets its own
        // code, and every other state, such as read-only, gives ERROR_SDCARD_UNAVAILABLE.
        if (mOutputFolder == null) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_REMOVED.equals(state)) {
                return new SaveMediaResult(ERROR_SDCARD_MISSING, null, false);
            } else if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return new SaveMediaResult(ERROR_SDCARD_UNAVAILABLE, null, false);
            }
            folder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // On emulated storage the Download folder lives in the phone memory, and the result
            // reports that.
            phoneMemory = Environment.isExternalStorageEmulated();
        } else {
            folder = new File(mContext.getCacheDir(), mOutputFolder);
            // The cache is internal storage, so it always counts as phone memory.
            phoneMemory = true;
        }
        // mkdirs also creates missing parents; a folder that neither exists nor can be made ends
        // the save before any file is opened.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.error(TAG, "Cannot create " + folder);
            return new SaveMediaResult(ERROR_GENERIC, null, phoneMemory);
        }

        // A size of 0 or less skips the check, so an unknown size still attempts the copy; e.g.
        // 500000 bytes against 400000 usable gives ERROR_NOT_ENOUGH_MEMORY.
        int size = mMedia.getSize();
        if (size > 0 && folder.getUsableSpace() < size) {
            return new SaveMediaResult(ERROR_NOT_ENOUGH_MEMORY, null, phoneMemory);
        }

        File file = getTargetFile(folder);
        InputStream in = null;
        OutputStream out = null;
        try {
            if (mMedia.isDrmProtected()) {
                in = new ByteArrayInputStream(mMedia.getDrmObject().getOriginalData());
            } else {
                in = mContext.getContentResolver().openInputStream(mMedia.getUri());
            }
            // openInputStream may return null; turning that into an IOException sends it through
            // the same cleanup and ERROR_GENERIC path.
            if (in == null) {
                throw new IOException("No data at " + mMedia.getUri());
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "Failed to save " + mMedia.getSrc(), e);
            // Removes the partly written file so no truncated copy is left behind.
            file.delete();
            return new SaveMediaResult(ERROR_GENERIC, null, phoneMemory);
        } finally {
            close(in);
            close(out);
        }
        return new SaveMediaResult(ERROR_NONE, file, phoneMemory);
    }

    /**
     * The media's name in the folder; when that file exists and may not be overwritten, "name_1",
     * "name_2" ... before the extension.
     */
    private File getTargetFile(File folder) {
        // The media's src becomes the file name, with '/' replaced so it cannot point into a
        // subfolder; e.g. "a/b.jpg" becomes "a_b.jpg".
        String name = mMedia.getSrc();
        if (name == null || name.length() == 0) {
            name = "media";
        }
        name = name.replace('/', '_');
        File file = new File(folder, name);
        if (mCanOverwrite) {
            return file;
        }
        // dot > 0 keeps a leading dot as part of the base, so ".nomedia" has no extension and its
        // numbered copy is ".nomedia_1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Counts up until a free name is found; e.g. with pic.jpg and pic_1.jpg present, this
        // returns pic_2.jpg.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, base + "_" + i + extension);
        }
        return file;
    }

    /**
     * A failure to close is only logged, so it cannot change the result execute has already
     * chosen.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.warn(TAG, "Failed to close", e);
            }
        }
    }
}
