package com.motorola.messaging.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.motorola.messaging.activity.ConfirmRateLimitActivity;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;

/**
 * Limits how many MMS are sent in an hour: each sent message is recorded in the MMS store's rate
 * table, and past the limit the user is asked whether to go on sending.
 */
public class RateController {
    private static final String TAG = "RateController";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private static final int RATE_LIMIT = 100;
    private static final long ONE_HOUR = 60 * 60 * 1000L;

    /**
     * How long the sender waits for the user's answer, in ms.
     */
    public static final long ANSWER_TIMEOUT = 20000L;

    private static final int NO_ANSWER = 0;
    private static final int ANSWER_YES = 1;
    private static final int ANSWER_NO = 2;

    private static RateController sInstance;

    private final Context mContext;
    private int mAnswer;

    private RateController(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "init");
        }
        if (sInstance != null) {
            Logger.warn(TAG, "Already initialized.");
            return;
        }
        sInstance = new RateController(context.getApplicationContext());
    }

    public static RateController getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    /**
     * Records one sent MMS.
     */
    public void update() {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.Rate.SENT_TIME, System.currentTimeMillis());
        SqliteManager.insert(mContext, mContext.getContentResolver(),
                Telephony.Mms.Rate.CONTENT_URI, values);
    }

    /**
     * Whether the limit of MMS sent within the last hour is reached. Older records are dropped.
     */
    public boolean isLimitSurpassed() {
        String[] oneHourAgo = new String[] {
                String.valueOf(System.currentTimeMillis() - ONE_HOUR)
        };
        SqliteManager.delete(mContext, mContext.getContentResolver(),
                Telephony.Mms.Rate.CONTENT_URI, Telephony.Mms.Rate.SENT_TIME + "<=?", oneHourAgo);

        int count = 0;
        Cursor c = SqliteManager.query(mContext, mContext.getContentResolver(),
                Telephony.Mms.Rate.CONTENT_URI, new String[] { Telephony.Mms.Rate.SENT_TIME },
                Telephony.Mms.Rate.SENT_TIME + ">?", oneHourAgo, null);
        if (c != null) {
            try {
                count = c.getCount();
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isLimitSurpassed, sent in the last hour=" + count);
        }
        return count >= RATE_LIMIT;
    }

    /**
     * Asks the user whether to send past the limit and blocks the calling (worker) thread until
     * the answer comes or ANSWER_TIMEOUT passes.
     *
     * @return true if the user allowed sending, false if refused or unanswered
     */
    public synchronized boolean isAllowedByUser() {
        mAnswer = NO_ANSWER;
        Intent intent = new Intent(mContext, ConfirmRateLimitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);

        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
        long left = ANSWER_TIMEOUT;
        while (mAnswer == NO_ANSWER && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
            left = deadline - System.currentTimeMillis();
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isAllowedByUser, answer=" + mAnswer);
        }
        return mAnswer == ANSWER_YES;
    }

    /**
     * The user's answer, given by the confirmation screen.
     */
    public synchronized void setAnswer(boolean allowed) {
        mAnswer = allowed ? ANSWER_YES : ANSWER_NO;
        notifyAll();
    }
}
