/*
 * Formats a timestamp relative to the current time. A moment within the last 24 hours that falls
 * on the same weekday gets the time alone. Anything else gets a date, with the year added when the
 * year differs, and the time prefixed when abbrevRelative is set. The two wrappers differ only in
 * whether month names are abbreviated. Two shared Time objects are reused under a class lock, so
 * concurrent callers cannot overwrite each other's values mid-comparison.
 */
package com.motorola.messaging.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

public class DateUtil {
    /**
     * Created lazily on first use and overwritten on every call, so they are only valid inside the
     * synchronized block.
     */
    private static Time sNowTime;
    private static Time sThenTime;
    
    public static String getShortDateTime(Context context, long then) {
        return getRelativeTimeSpanString(context, then, DateUtils.FORMAT_ABBREV_MONTH, 0, true).toString();
    }
    
    public static String getLongDateTime(Context context, long then) {
        return getRelativeTimeSpanString(context, then, 0, 0, true).toString();
    }
    
    public static String getRelativeTimeSpanString(Context context, long then, int flags, int contactSpecificFlags, boolean abbrevRelative) {     
        String result;
        
        long nowMillis = System.currentTimeMillis();
        // Negative when then lies in the future, which excludes the time-only branch below.
        long durationMillis = nowMillis - then;

        synchronized(DateUtil.class) {
            if (sNowTime == null) {
                sNowTime = new Time();                
            }
            if (sThenTime == null) {
                sThenTime = new Time();
            }

            sNowTime.set(nowMillis);
            sThenTime.set(then);

            // Time-of-day text, used only as the prefix of the date branches.
            String secondPatternId = DateUtils.formatDateRange(context, then, then, DateUtils.FORMAT_SHOW_TIME | contactSpecificFlags);
            // Example: now is Tuesday 10:00 and then is Monday 23:00. The 11-hour gap is under a
            // day, but the weekdays differ, so a date is shown instead of a time.
            if(durationMillis >= 0 && durationMillis < DateUtils.DAY_IN_MILLIS 
                    && sNowTime.weekDay == sThenTime.weekDay) {
                result = DateUtils.formatDateRange(context, then, then, DateUtils.FORMAT_SHOW_TIME | contactSpecificFlags);
            } else if (sNowTime.year != sThenTime.year) {
                String formattedTime = DateUtils.formatDateRange(context, then, then, DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR | flags);               
                // With abbrevRelative the result reads as time, comma, date; otherwise it is the
                // date alone.
                result = abbrevRelative ? secondPatternId + ", " + formattedTime : formattedTime;                
            } else {
                String formattedTime = DateUtils.formatDateRange(context, then, then, DateUtils.FORMAT_SHOW_DATE | flags);
                result = abbrevRelative ? secondPatternId + ", " + formattedTime : formattedTime;                
            }
        }
        return result;
    }
}
