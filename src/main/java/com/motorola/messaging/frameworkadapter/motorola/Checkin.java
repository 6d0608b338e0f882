/*
 * Static pass-through that hands the caller's content resolver, an event tag and a value to
 * CheckinLog.logEvent.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.ContentResolver;

import com.motorola.checkinwrapper.CheckinLog;

public class Checkin {
    public static void logEvent(ContentResolver contentResolver, String tag, String value) {
        CheckinLog.logEvent(contentResolver, tag, value);
    }

}
