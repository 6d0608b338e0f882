/*
 * Shows a long toast that explains why an incoming MMS download or an outgoing MMS send failed,
 * then finishes at once. onStart reads the failure details from the launching intent and picks the
 * download (MT) or send (MO) path by the is_download flag. Each path takes its error text from
 * NetworkManager.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.transaction.NetworkManager;

/**
 * Shows a toast describing why an MMS download or send failed, then finishes.
 */
public class MMSRetryActivity extends Activity {
    protected static final boolean DEBUG = true;
    protected static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(2131165184);

        Intent intent = getIntent();
        // Missing extras default to false and -1, so an intent without is_download is treated as a
        // send failure.
        boolean isDownload = intent.getBooleanExtra("is_download", false);
        int retrieveStatus = intent.getIntExtra("retrieve_status", -1);
        int response = intent.getIntExtra("response_status", -1);

        if (LOCAL_LOG) {
            Logger.verbose("MMSRetryActivity",
                    "onStart, is_download=" + isDownload + ", retrieve_status=" + retrieveStatus
                    + ", response_status=" + response);
        }

        if (isDownload) {
            showToastForMTMMSFail(retrieveStatus);
        } else {
            showToastForMOMMSFail(response);
        }
        // The activity finishes as soon as the toast is queued, so it never stays on screen.
        finish();
    }

    /**
     * Logs the retrieve status as an error, then shows NetworkManager's description of that status
     * for the incoming message.
     */
    private void showToastForMTMMSFail(int statusCode) {
        Logger.error("MMSRetryActivity", "MT MMS - Server returned an error code: " + statusCode);
        String errorString = NetworkManager.getMMSMTErrorDescription(statusCode);
        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }

    /**
     * Logs the send response status as an error, then shows NetworkManager's description of that
     * status for the outgoing message.
     */
    private void showToastForMOMMSFail(int responseStatus) {
        Logger.error("MMSRetryActivity", "MO MMS - Server returned an error code: " + responseStatus);
        String errorString = NetworkManager.getMMSMOErrorDescription(responseStatus);
        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }
}
