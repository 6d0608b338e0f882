package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;

/**
 * One checkin event: an id and the fields added to it, written by log() as
 * "[ID=id;ver=..;key1=value1;key2=value2]" through logger.CheckinLogger.
 */
public class CheckinLogger {

    private final String mId;
    private final StringBuilder mFields = new StringBuilder();

    /**
     * Must be called once before events are logged.
     */
    public static void init(Context context) {
        com.motorola.messaging.logger.CheckinLogger.init(context);
    }

    /**
     * @param level the event's priority: 2 for failures, 3 for deletions, 4 for sent and received
     *            messages. The checkin log takes no priority, so it is not passed on.
     * @param id the event id, e.g. "SMS_SENT".
     */
    public CheckinLogger(int level, String id) {
        mId = id;
    }

    public void addField(String key, String value) {
        if (mFields.length() > 0) {
            mFields.append(';');
        }
        mFields.append(key).append('=').append(value);
    }

    public void addField(String key, int value) {
        addField(key, String.valueOf(value));
    }

    public void addField(String key, long value) {
        addField(key, String.valueOf(value));
    }

    public void addField(String key, boolean value) {
        addField(key, String.valueOf(value));
    }

    public void log() {
        com.motorola.messaging.logger.CheckinLogger.logEvent(mId, mFields.toString());
    }
}
