/*
 * Formats events into a bracketed string and passes them to Checkin.logEvent under a fixed tag,
 * using the ContentResolver saved by init. init must run before logEvent, or a null resolver is
 * passed.
 */
package com.motorola.messaging.logger;

import android.content.ContentResolver;
import android.content.Context;

import com.motorola.messaging.frameworkadapter.motorola.Checkin;

public class CheckinLogger {

	
    private static ContentResolver mResolver = null;
	private static final String CHECKIN_TAG = "MOT_MSG_STATS";
	private static final String CHECKIN_VER = "0.1";

	
	public static void init(Context context) {
		mResolver = context.getContentResolver();
	}
	
    public static void logEvent(String id, String logData) {
    	String msg = formatLog(id, logData);
    	Checkin.logEvent(mResolver, CHECKIN_TAG, msg);
    }    

    /**
     * A null id or null data becomes empty. For example, id "A" with data "x=1" gives
     * [ID=A;ver=0.1;x=1].
     */
    private static String formatLog(String id, String logData) {

    	id = id == null ? "" : id;
    	logData = logData == null ? "" : logData;
        String out = "[ID=" + id + ";";
        String version = CHECKIN_VER;
        out += "ver=" + version + ";";
        out += logData + "]";
        
        return out;        
    }

}
