/*
 * Keeps a progress dialog on screen for at least a minimum number of milliseconds. show records
 * the start time, and dismiss either closes at once or posts the close for the remaining time. For
 * example, minimum 1000 and dismiss after 300 closes 700 ms later.
 */
package com.motorola.messaging.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.motorola.messaging.logger.Logger;

public class MinDurationProgressDialog extends ProgressDialog {

    private Handler mHandler;
    private long mMinDuration;
    private long mStartTime;
    
    public MinDurationProgressDialog(long minDuration, Context context) {
        super(context);
        mMinDuration = minDuration;
        mHandler = new Handler();
    }
    
    @Override
    public void show() {
        // Drops a close left pending by an earlier dismiss, so a re-shown dialog is not closed
        // early.
        mHandler.removeCallbacks(mDismissRunnable);
        mStartTime = SystemClock.uptimeMillis();
        super.show();
    }
    
    @Override
    public void dismiss() {
        long duration = SystemClock.uptimeMillis() - mStartTime;
        long timeLeft = mMinDuration - duration;
        if (timeLeft > 0) {
            mHandler.postDelayed(mDismissRunnable, timeLeft);
        } else {
            mDismissRunnable.run();
        }
    }

    private Runnable mDismissRunnable = new Runnable() {
        public void run() {
            try {
                MinDurationProgressDialog.super.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.error("MinDurationProgressDialog", "Not able to dismiss progress dialog.");
            }
        }
    };
}
