/*
 * Forwards a MIME type support check to the framework media file class.
 */
package com.motorola.messaging.frameworkadapter.motorola;

public class MediaFile {
    public static boolean isMimeTypeSupported(String mimeType) {
    	return com.motorola.android.media.MediaFile.isMimeTypeSupported(mimeType);
    }
}
