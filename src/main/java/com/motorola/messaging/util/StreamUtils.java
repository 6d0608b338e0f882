/*
 * Copies an input stream into an output stream or a new file, reporting success as a boolean
 * instead of throwing.
 */
package com.motorola.messaging.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private StreamUtils() {    
    }
    
    /**
     * Closes target but never source, so the caller still owns the input; any IOException from
     * reading, writing or closing yields false.
     */
    public static boolean copyStreams(InputStream source, OutputStream target) {
        boolean success = false;
        try {
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = source.read(buffer)) >= 0) {
                    target.write(buffer, 0, len);
                }
            } finally {
                target.close();
            }
            success = true;
        } catch (IOException e) {
        }
        return success;

    }

    public static boolean copyToFile(final InputStream src, final File dst) {
        boolean success = false;
        try {
            // If the file cannot be opened, this returns false and closes nothing.
            OutputStream out = new FileOutputStream(dst);
            success = copyStreams(src, out);
        } catch (IOException ex) {
        }
        return success;
    }
}
