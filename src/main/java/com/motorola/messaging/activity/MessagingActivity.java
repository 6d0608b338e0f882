/*
 * Base activity that wraps startActivityForResult. It records whether a result-returning
 * sub-activity was started. If no activity can handle the intent, it logs the error and shows
 * dialog 500, which onCreateDialog builds.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.util.MessageUtils;

public class MessagingActivity extends Activity {
    private static final String TAG = "MessagingActivity";

    protected boolean mWaitingForSubActivity;

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            // Cleared first, so a failed launch or a negative request code leaves the flag false.
            mWaitingForSubActivity = false;
            super.startActivityForResult(intent, requestCode);
            // Negative request codes ask for no result, so only codes of 0 or more mark a
            // sub-activity.
            if (requestCode >= 0) {
                // If this was a sub-activity, set the flag
                mWaitingForSubActivity = true;
            }
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "Activity could not be found!", e);
            showDialog(500);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case 500:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                MessageUtils.fillBuilderForActivityNotFound(this, builder);
                dialog = builder.create();
                break;

        }
        // Ids other than 500 get null.
        return dialog;
    }
}
