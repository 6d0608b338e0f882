/*
 * Holds the content URIs for a tasks provider's events and tagged events, plus the default time
 * zone's raw offset from UTC.
 */
package com.motorola.messaging.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.TimeZone;

public final class Tasks {

    /**
     * Cannot instantiate it
     */
    private Tasks() {
    }

    public static final class Events implements BaseColumns {

        /**
         * The content:// style URL for task events
         */
        public static final Uri CONTENT_URI;
        public static final Uri TAGGED_CONTENT_URI;
        public static long OFFSET_TIME_IN_MILLSECONDS;

        static {

            CONTENT_URI = Uri.parse("content://com.motorola.blur.tasks.provider/events");
            TAGGED_CONTENT_URI = Uri
                    .parse("content://com.motorola.blur.tasks.provider/tagged_events");

            // Read once when Events is first initialized; the raw offset excludes daylight saving
            // and does not follow later time-zone changes.
            OFFSET_TIME_IN_MILLSECONDS = TimeZone.getDefault().getRawOffset();
        }

        // no instances
        private Events() {
        }
    }
}
