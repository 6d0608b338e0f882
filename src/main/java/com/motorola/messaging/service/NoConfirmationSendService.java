/*
 * Sends a text message with no user confirmation on the IntentService worker thread. It accepts
 * only the SENDTO_NO_CONFIRMATION action, requires extras and recipients taken from the data URI's
 * scheme-specific part, and then either hands the intent to ComposeMessageActivity when showUI is
 * set or splits the recipients on semicolons and sends through SmsMessageSender. Every early
 * return and send failure is logged, never rethrown.
 */
package com.motorola.messaging.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.messaging.activity.ComposeMessageActivity;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.SmsMessageSender;

public class NoConfirmationSendService extends IntentService {
    public NoConfirmationSendService() {
        super(NoConfirmationSendService.class.getName());
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // delivers the same intent again.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("NoConfirmationSendService", "onHandleIntent");

        if (!"com.android.mms.intent.action.SENDTO_NO_CONFIRMATION".equals(intent.getAction())) {
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Logger.warn("NoConfirmationSendService", "Called to send SMS but no extras");
            return;
        }

        String message = extras.getString(Intent.EXTRA_TEXT);
        // For a URI such as "smsto:123;456" this yields "123;456"; a missing data URI leaves smsto
        // null and ends handling below.
        String smsto = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        if (TextUtils.isEmpty(smsto)) {
            Logger.warn("NoConfirmationSendService", "Called with no recipients");
            return;
        }

        boolean showUI = extras.getBoolean("showUI", false);
        // Checked before the empty-message test, so the UI opens even without text; NEW_TASK is
        // required because a Service context starts the activity.
        if (showUI) {
            intent.setClassName(this, ComposeMessageActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Logger.warn("NoConfirmationSendService", "Message cannot be empty");
            return;
        }

        // "123;456" becomes two recipients, "123" and "456".
        String[] dests = TextUtils.split(smsto, ";");
        int threadId = 0;
        SmsMessageSender smsMessageSender = new SmsMessageSender(this, dests, message, threadId,
                MessageSettings.getMmsSmsReportState());
        // Exceptions are logged and swallowed, so a failed send ends handling without crashing the
        // service or retrying.
        try {
            smsMessageSender.sendMessage(-1L);
        } catch (Exception e) {
            Log.e("NoConfirmationSendService",
                    "Failed to send SMS message, threadId=" + threadId, e);
        }
    }
}
