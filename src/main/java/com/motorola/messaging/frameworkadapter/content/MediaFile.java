package com.motorola.messaging.frameworkadapter.content;

public class MediaFile {

    /**
     * Null gives false; lower-casing first makes the match ignore case.
     */
    public static boolean isMimeTypeSupported(String mimeType) {
        if (mimeType == null)
            return false;
        // a MIME type is supported when the framework knows it
        return android.webkit.MimeTypeMap.getSingleton().hasMimeType(mimeType.toLowerCase());
    }
}
