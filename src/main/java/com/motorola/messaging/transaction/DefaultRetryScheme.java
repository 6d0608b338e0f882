/*
 * Builds a table of waiting intervals indexed by retry count, whose slots 1 to 4 come from the
 * message settings and whose slot 0 stays 0. The retry limit is taken from how many of those slots
 * are set in a row, and the retry count is clamped into the table's index range.
 */
package com.motorola.messaging.transaction;

import android.content.Context;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

public class DefaultRetryScheme extends AbstractRetryScheme {
    private static final boolean DEBUG = Logger.MSG_DEBUG_ALL;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private int mRetryLimit = 0;
    // Waiting intervals per retry; entries 1..4 are loaded from the settings.
    private int[] sDefaultRetryScheme = {0, 0, 0, 0, 0};

    public DefaultRetryScheme(Context context, int retriedTimes, int errorType) {
        super(retriedTimes, errorType);
        if (LOCAL_LOG) Logger.verbose("DefaultRetryScheme",
                                            "DefaultRetryScheme, retriedTimes=" + retriedTimes);
        loadRetryTimes();
        // Clamps the count into 0..4: a count of -2 becomes 0 and a count of 7 becomes 4, so
        // getWaitingInterval can always index the table.
        mRetriedTimes = mRetriedTimes >= 0 ? mRetriedTimes : 0;
        mRetriedTimes =(mRetriedTimes < sDefaultRetryScheme.length)
                                        ? mRetriedTimes : sDefaultRetryScheme.length - 1;
    }

    private void loadRetryTimes() {
        if (LOCAL_LOG) Logger.verbose("DefaultRetryScheme", "loadRetryTimes");
        sDefaultRetryScheme[1] = MessageSettings.getRetryTimeout1();
        sDefaultRetryScheme[2] = MessageSettings.getRetryTimeout2();
        sDefaultRetryScheme[3] = MessageSettings.getRetryTimeout3();
        sDefaultRetryScheme[4] = MessageSettings.getRetryTimeout4();
        mRetryLimit = getConfiguredRetryLimit();
    }

    /**
     * Counts set slots from index 1 up to the first zero. With timeouts 60, 300, 0, 900 the result
     * is 3, the last slot being ignored; with all four set it is 5; with the first unset it is 1.
     */
    private int getConfiguredRetryLimit() {
        int result = 1;
        while (result < sDefaultRetryScheme.length && sDefaultRetryScheme[result] != 0) {
            result++;
        }
        if (LOCAL_LOG) Logger.verbose("DefaultRetryScheme",
                "getConfiguredRetryLimit, result=" + result);
        return result;
    }

    public int getRetryLimit() {
        return mRetryLimit;
    }

    public long getWaitingInterval() {
        if (LOCAL_LOG) Logger.verbose("DefaultRetryScheme", "getWaitingInterval, numRetries="
                                        + mRetriedTimes + ", retry=" + sDefaultRetryScheme[mRetriedTimes]);
        // With zero retries this returns slot 0, which is always 0.
        return sDefaultRetryScheme[mRetriedTimes];
    }

}
