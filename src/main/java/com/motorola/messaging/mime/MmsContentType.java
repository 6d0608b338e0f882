package com.motorola.messaging.mime;

import android.webkit.MimeTypeMap;

import com.google.android.mms.ContentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Content type rules for MMS parts. The media categories and the supported type lists are the
 * platform's MMS ContentType ones.
 */
public final class MmsContentType {

    // Alias types and the common type the platform's media support knows them by.
    private static final HashMap<String, String> COMMON_TYPES = new HashMap<String, String>();

    static {
        COMMON_TYPES.put(ContentType.IMAGE_JPG, ContentType.IMAGE_JPEG);
        COMMON_TYPES.put(ContentType.AUDIO_MP3, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_MPEG3, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_MPG, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_X_MP3, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_X_MPEG3, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_X_MPEG, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_X_MPG, ContentType.AUDIO_MPEG);
        COMMON_TYPES.put(ContentType.AUDIO_MID, ContentType.AUDIO_MIDI);
        COMMON_TYPES.put(ContentType.AUDIO_X_MID, ContentType.AUDIO_MIDI);
        COMMON_TYPES.put(ContentType.AUDIO_X_MIDI, ContentType.AUDIO_MIDI);
        COMMON_TYPES.put(ContentType.AUDIO_OGG, ContentType.AUDIO_OGG2);
    }

    private MmsContentType() {
    }

    public static boolean isTextType(String contentType) {
        return ContentType.isTextType(contentType);
    }

    public static boolean isImageType(String contentType) {
        return ContentType.isImageType(contentType);
    }

    public static boolean isAudioType(String contentType) {
        return ContentType.isAudioType(contentType);
    }

    public static boolean isVideoType(String contentType) {
        return ContentType.isVideoType(contentType);
    }

    /**
     * @return true for OMA DRM content and DRM messages.
     */
    public static boolean isDrmType(String contentType) {
        return ContentType.isDrmType(contentType);
    }

    /**
     * @return true for a vCalendar or iCalendar type, in any case.
     */
    public static boolean isCalendarType(String contentType) {
        return "text/x-vcalendar".equalsIgnoreCase(contentType)
                || "text/calendar".equalsIgnoreCase(contentType);
    }

    /**
     * @return true for a vCard type, in any case.
     */
    public static boolean isCardType(String contentType) {
        return "text/x-vcard".equalsIgnoreCase(contentType)
                || "text/vcard".equalsIgnoreCase(contentType);
    }

    public static ArrayList<String> getImageTypes() {
        return ContentType.getImageTypes();
    }

    public static ArrayList<String> getAudioTypes() {
        return ContentType.getAudioTypes();
    }

    public static ArrayList<String> getVideoTypes() {
        return ContentType.getVideoTypes();
    }

    /**
     * @return the common type for an alias type (e.g. "audio/mpeg" for "audio/mp3"), or the type
     *         itself when it is no alias.
     */
    public static String getCommonContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        String common = COMMON_TYPES.get(contentType.toLowerCase(Locale.ROOT));
        return common != null ? common : contentType;
    }

    /**
     * @return the type for the file name's extension, or null when it has none or the extension
     *         is unknown.
     */
    public static String getMimeTypeFromPath(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * @return true when every character is 7-bit ASCII.
     */
    public static boolean isASCII(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 0x80) {
                return false;
            }
        }
        return true;
    }
}
