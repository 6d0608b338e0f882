package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.messaging.R;
import com.motorola.messaging.transaction.RateController;

/**
 * Asks the user whether to keep sending MMS once the hourly sending limit is reached, and hands
 * the answer to the RateController that is waiting for it. Cancelling the question refuses.
 */
public class ConfirmRateLimitActivity extends Activity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_limit_surpassed)
                .setMessage(R.string.confirm_rate_limit)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        answer(false);
                    }
                })
                .show();
    }

    private void answer(boolean allowed) {
        RateController.getInstance().setAnswer(allowed);
        finish();
    }
}
