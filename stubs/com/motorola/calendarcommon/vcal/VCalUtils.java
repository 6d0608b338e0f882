/*
 * Stand-in for the device vendor's calendar library helper (com.motorola.calendarcommon.vcal),
 * which no package registry serves: only the members the app calls. It converts nothing: an
 * iCalendar attachment goes on as it is.
 */
package com.motorola.calendarcommon.vcal;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class VCalUtils {

    /** What parseVcal found in a calendar file. */
    public static class VCalInfo {
        /** True if the file holds a to-do (a VTODO component). */
        public boolean isVtodo;
    }

    /**
     * The uri of the calendar data in vCalendar 1.0 form. The stand-in has no converter, so it
     * gives back the uri it was given.
     */
    public static Uri vCalV2ToV1(Context context, Uri uri)
            throws FileNotFoundException, IOException {
        return uri;
    }

    /**
     * Reads the calendar file at uri.
     *
     * @throws FileNotFoundException if the uri cannot be opened
     */
    public static VCalInfo parseVcal(Context context, Uri uri)
            throws FileNotFoundException, IOException {
        VCalInfo info = new VCalInfo();
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().equalsIgnoreCase("BEGIN:VTODO")) {
                    info.isVtodo = true;
                    break;
                }
            }
        } finally {
            reader.close();
        }
        return info;
    }
}
