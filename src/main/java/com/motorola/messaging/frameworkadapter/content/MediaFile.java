package com.motorola.messaging.frameworkadapter.content;

public class MediaFile {

    /**
     * Null gives false; lower-casing first makes the match ignore case.
     */
    public static boolean isMimeTypeSupported(String mimeType) {
        if (mimeType == null)
            return false;
        // a file type of 0 means the MIME type is unknown to the framework
        return android.media.MediaFile.getFileTypeForMimeType(mimeType.toLowerCase()) != 0;
    }
}
