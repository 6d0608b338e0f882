/*
 * Stand-in for the device vendor's check-in logging library (com.motorola.checkinwrapper), which
 * no package registry serves. The device library hands events to the phone's usage statistics;
 * this stand-in writes them to the Android log.
 */
package com.motorola.checkinwrapper;

import android.content.ContentResolver;
import android.util.Log;

public class CheckinLog {

    /**
     * Logs one event under tag. The resolver, which the device library writes through, is not
     * used here.
     */
    public static void logEvent(ContentResolver resolver, String tag, String value) {
        Log.i(tag, value);
    }
}
