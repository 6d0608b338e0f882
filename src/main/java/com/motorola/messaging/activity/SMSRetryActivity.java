/*
 * Decides what happens after an outgoing SMS fails: ask the user to retry, schedule an automatic
 * retry, or give up, and shows the yes/no retry dialog. The static methods initRetrySingle and
 * initRetryMultiple check whether a messaging screen is in front, then queue a Runnable on
 * TaskManager. That Runnable reads the message's pending retry data and does one of three things:
 * start this activity with a Retry bundle when a messaging screen is in front, set an alarm 10
 * seconds ahead through RetryScheduler, or run the matching cancel task. When the activity starts,
 * onCreate rebuilds the Retry from its extras and ties a retry task to "yes" and a cancel task to
 * "no" and to dismissal. Retries stop once the stored retry count reaches 3.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.transaction.MOSmsManager;
import com.motorola.messaging.transaction.PendingData;
import com.motorola.messaging.transaction.RetryScheduler;
import com.motorola.messaging.transaction.SmsReceiverService;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.util.MessagingNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity used to display SMS Retry dialog
 *
 */
public class SMSRetryActivity extends Activity {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    /**
     * Labels passed to runBackgroundTask so each kind of queued work is named.
     */
    private static final String SINGLE_MSG_RETRY_TASK = "single_msg_retry";
    private static final String MULTIPLE_MSG_RETRY_TASK = "multiple_msg_retry";
    private static final String CANCEL_SMS_RETRY_TASK = "cancel_sms_retry";
    private static final String TAG = "SMSRetryActivity";
    /**
     * initRetrySingle compares the incoming message uri with this value; on a match the message is
     * only marked failed and never offered for retry.
     */
    private static final Uri FAILED_URI = Uri.parse("//");
    /**
     * Set by showRetryDialog so the button handlers and onDestroy can dismiss the same dialog.
     */
    private AlertDialog mDialog = null;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The extras come from finishRetry in one of the retry tasks; the retry type parsed from
        // them picks the single-message or multi-message dialog.
        SmsReceiverService.Retry retry = new SmsReceiverService.Retry(bundle);
        int retryType = retry.getRetryType();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onCreate, retryType=" + retryType);
        }

        switch (retryType) {
            // Single message: the bundle also carries "title" and "error_code", both put by
            // SingleMessageRetryTask.finishRetry; the error code falls back to -1 if absent.
            case 1:
                String title = bundle.getString("title");
                final int errorCode = bundle.getInt(
                        "error_code", -1);
                final Uri msgUri = retry.getUri();
                int pendingId = retry.getPendingId();
                final int retryCount = retry.getRetryCount();
                final RetrySingleMessageTask positiveTask =
                        new RetrySingleMessageTask(msgUri, retryCount, pendingId);
                final CancelRetrySingleMessageTask negativeTask =
                        new CancelRetrySingleMessageTask(msgUri, pendingId, errorCode);
                showRetryDialog(title, positiveTask, negativeTask);
                break;
            // Several messages to the same destinations: the title already holds the ';'-joined
            // recipient list built by MultipleMessageRetryTask.
            case 2:
                title = bundle.getString("title");
                int destCommonId = retry.getDestsCommonId();
                ArrayList<Uri> uriList = retry.getUriList();
                RetryMultipleMessageTask positiveTask2 =
                            new RetryMultipleMessageTask(uriList, destCommonId);
                CancelRetryMultipleMessageTask negativeTask2 =
                        new CancelRetryMultipleMessageTask(
                                uriList, getApplicationContext());
                showRetryDialog(title, positiveTask2, negativeTask2);
                break;
            // An unknown type shows no dialog and closes the activity at once, so no empty screen
            // stays open.
            default:
                Logger.error(TAG,
                        "Wrong retry type. Can't display retry dialog");
                finish();
        }
    }

    /**
     * To be called in background.
     */
    public static boolean initRetrySingle(Uri msgUri, int errorCode,
            boolean retryNeeded, Context context) {
        // Returns false only when msgUri equals FAILED_URI, where the message is just marked
        // failed. Otherwise it returns true, meaning a retry decision has been queued. The
        // foreground check runs on the caller's thread before queuing, so the task uses the screen
        // state at the time of the call.
        boolean markMsgFailedInDb = false;
        boolean mActivityResult = isComposerTopActivity(context);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "initRetrySingle, mActivityResult="
                    + mActivityResult);
        }
        Runnable task;
        // Example: a uri equal to FAILED_URI queues MarkMessageAsFailedTask and returns false; any
        // other uri queues SingleMessageRetryTask and returns true.
        if (msgUri.equals(FAILED_URI)) {
            task = new MarkMessageAsFailedTask(msgUri, errorCode,
                    context.getApplicationContext());
            markMsgFailedInDb = true;
        } else { // the failed uri shouldn't have retry
            task = new SingleMessageRetryTask(msgUri, errorCode, retryNeeded,
                    mActivityResult, context.getApplicationContext());
        }
        // The task runs later, so the return value reports which path was chosen, not whether the
        // retry worked.
        TaskManager.getInstance().runBackgroundTask(task, SINGLE_MSG_RETRY_TASK);
        return !markMsgFailedInDb;
    }

    /**
     * To be called in background.
     */
    public static void initRetryMultiple(String bundleUriList,
            int destCommonId, Context context) {
        // bundleUriList is a ';'-separated string of message uris; it is split and checked later,
        // inside MultipleMessageRetryTask on the background thread.
        boolean mActivityResult = isComposerTopActivity(context);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "initRetryMultiple, mActivityResult="
                    + mActivityResult);
        }
        Runnable task = new MultipleMessageRetryTask(bundleUriList,
                    destCommonId, mActivityResult, context.getApplicationContext());
        TaskManager.getInstance().runBackgroundTask(task, MULTIPLE_MSG_RETRY_TASK);
    }

    /**
     * Verify whether the top activity is one of the messaging screens
     * (composer, retry dialog or conversation list)
     *
     * @param context
     * @return true if it is, false otherwise
     */
    private static boolean isComposerTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Only the front task's top activity is examined; a null or empty result counts as no
        // messaging screen, so no dialog is shown.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && tasks.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = tasks.get(0);
            String topActivityName = taskInfo.topActivity.getClassName();
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "Top Activity=" + topActivityName);
            }
            // True for the composer, this retry dialog, or the conversation list; these are the
            // screens over which a retry dialog may pop up.
            return topActivityName.equals(ComposeMessageActivity.class.getName())
                    || topActivityName.equals(SMSRetryActivity.class.getName())
                    || topActivityName.equals(ConversationListActivity.class.getName());
        }
        return false;
    }

    /**
     * The positive runnable runs right away on the thread that delivers the click, while the
     * negative runnable goes to a background task. Each path finishes the activity and dismisses
     * the dialog.
     */
    private void showRetryDialog(String title, final Runnable positiveRunnable,
            final Runnable negativeRunnable) {

        // The builder both creates and shows the dialog, so it appears as soon as onCreate calls
        // this method.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(2131427588)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // retry sms
                                positiveRunnable.run();
                                SMSRetryActivity.this.finish();
                                mDialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel sms retry
                                TaskManager.getInstance().runBackgroundTask(
                                        negativeRunnable, CANCEL_SMS_RETRY_TASK);
                                SMSRetryActivity.this.finish();
                                mDialog.dismiss();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener(){
                    /** {@inheritDoc} */
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Backing out of the dialog counts as "no", so the cancel task still runs
                        // and the pending retry is not left behind.
                        TaskManager.getInstance().runBackgroundTask(
                                negativeRunnable, CANCEL_SMS_RETRY_TASK);
                        SMSRetryActivity.this.finish();
                        mDialog.dismiss();
                    }
                })
                .show();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Dismisses a dialog still on screen when the activity is destroyed without a button
        // press, which keeps the activity's window from leaking.
        if( mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Passes the message uri, pending id and error code to MOSmsManager.cancelRetry. It runs from
     * the single-message dialog's "no" path and from SingleMessageRetryTask once a retry is not
     * allowed.
     */
    private static class CancelRetrySingleMessageTask implements Runnable {
        private Uri mInternalMsgUri;
        private int mInternalPendingId;
        private int mInternalErrorCode;

        CancelRetrySingleMessageTask(Uri retryUri,
                int pendingId, int errorCode) {
            mInternalMsgUri = retryUri;
            mInternalPendingId = pendingId;
            mInternalErrorCode = errorCode;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            MOSmsManager.cancelRetry(
                    mInternalMsgUri, mInternalPendingId, mInternalErrorCode);
        }
    }

    /**
     * Retries one message, passing on the retry count and pending id that travelled through the
     * intent extras.
     */
    private static class RetrySingleMessageTask implements Runnable {
        private Uri mInternalMsgUri;
        private int mInternalRetryCount;
        private int mInternalPendingId;

        RetrySingleMessageTask(Uri retryUri, int retryCount, int pendingId) {
            mInternalMsgUri = retryUri;
            mInternalRetryCount = retryCount;
            mInternalPendingId = pendingId;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            MOSmsManager.retrySms(
                    mInternalMsgUri, mInternalRetryCount, mInternalPendingId);
        }
    }

    /**
     * For each uri whose message row can still be queried, it looks up the pending id and deletes
     * that row under MESSAGE_PENDING. A uri whose query returns null or no row is skipped.
     */
    private static class CancelRetryMultipleMessageTask implements Runnable {
        private List<Uri> mInternalMessageUriList;
        private Context mContext;

        CancelRetryMultipleMessageTask(List<Uri> messageUriList, Context context) {
            mInternalMessageUriList = messageUriList;
            mContext = context;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            // One PendingData object is reused for every uri; retrievePendingData refills it on
            // each pass, so its values describe only the current uri.
            PendingData pendings = new PendingData();
            for (Uri uri : mInternalMessageUriList) {
                Cursor c = SqliteManager.query(mContext,
                        mContext.getContentResolver(), uri,
                        MOSmsManager.SMS_RETRY_PROJECTION, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            MOSmsManager.retrievePendingData(uri, pendings);

                            // Builds the pending row uri from its id, for example pendingId 7
                            // gives MESSAGE_PENDING with /7 appended.
                            Uri pendingUri = ContentUris.withAppendedId(
                                    MOSmsManager.MESSAGE_PENDING, pendings.pendingId);
                            SqliteManager.delete(mContext, mContext
                                    .getContentResolver(), pendingUri, null,
                                    null);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if the lookup or the
                        // delete throws.
                        SqliteManager.closeCursor(c);
                    }
                }
            }
        }
    }

    /**
     * Retries every listed message against the shared destination id in one call to
     * MOSmsManager.retryMultipleSms.
     */
    private static class RetryMultipleMessageTask implements Runnable {
        private List<Uri> mInternalMessageUriList;
        private int mCommonDestId;

        RetryMultipleMessageTask(List<Uri> messageUriList, int commonDestId) {
            mInternalMessageUriList = messageUriList;
            mCommonDestId = commonDestId;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            MOSmsManager.retryMultipleSms(mInternalMessageUriList, mCommonDestId);
        }
    }

    /**
     * Runs on a background thread. It splits the uri string, keeps only the messages that can
     * still be retried while building their recipient list, then asks the user, sets an alarm, or
     * cancels.
     */
    private static class MultipleMessageRetryTask implements Runnable {
        /**
         * Filled by parseMessageUriList with only the retryable uris; these are the messages later
         * retried or cancelled.
         */
        private ArrayList<Uri> mMessageUriList = new ArrayList<Uri>();
        private int mDestCommonIdForDests;
        private int mRetryCount = 1;
        private String mRecipients;
        private String mMsgUriStringList;
        private boolean mCanDisplayDialog;
        private Context mContext;

        /**
         * To be invoked in background thread!
         *
         * @param msgUriStringList uri list string with ';' delimiter
         * @param destCommonId
         * @param context
         */
        MultipleMessageRetryTask(String msgUriStringList, int destCommonId,
                boolean canDisplayDialog, Context context) {
            mContext = context;
            mDestCommonIdForDests = destCommonId;
            mCanDisplayDialog = canDisplayDialog;
            mMsgUriStringList = msgUriStringList;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "MultipleMessageRetryTask");
            }
            // Persists information and checks if retry is needed
            mRecipients = parseMessageUriList(mMsgUriStringList);
            // finishRetry reads mRecipients and mMessageUriList, so the parse step must run first.
            finishRetry();
        }

        private void finishRetry() {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "finishRetry, mDestCommonIdForDests="
                        + mDestCommonIdForDests + ", retryCount="
                        + mRetryCount + ", mCanDisplayDialog="
                        + mCanDisplayDialog);
            }

            // An empty recipient string means no message qualified, so the cancel task runs over
            // the collected uris instead of showing a dialog.
            if (mRecipients.length() == 0 || mRetryCount >= 3) {
                new CancelRetryMultipleMessageTask(mMessageUriList, mContext).run();
            } else {
                final SmsReceiverService.Retry retry =
                        new SmsReceiverService.Retry(mMessageUriList, mDestCommonIdForDests);
                // With a messaging screen in front, the title is a resource string followed by the
                // recipients, for example "...A;B". Otherwise an alarm is set 10000 ms from now.
                if (mCanDisplayDialog) {
                    Bundle bundle = retry.getBundle();
                    bundle.putString("title", mContext
                            .getString(2131427436) + mRecipients);
                    // FLAG_ACTIVITY_NEW_TASK is needed because mContext is an application context,
                    // not an activity. MULTIPLE_TASK lets another retry dialog open in its own
                    // task.
                    Intent intent = new Intent(mContext,
                            SMSRetryActivity.class).putExtras(bundle)
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(intent);
                } else {
                    RetryScheduler.setSmsRetryAlarm(retry.getUri(),
                            true, retry, System.currentTimeMillis()
                                    + 10000L);
                }
            }
        }

        private String parseMessageUriList(String bundle) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "getDestinationsStrAndSetUris, bundle="
                        + bundle);
            }
            // Example: "u1;u2" yields two uri strings, each queried on its own below.
            String[] uriStrings = bundle.split(";");
            PendingData pendings = new PendingData();
            StringBuilder recipients = new StringBuilder();
            for (String uriStr : uriStrings) {
                Uri uri = Uri.parse(uriStr);
                Cursor c = SqliteManager.query(mContext, mContext
                        .getContentResolver(), uri,
                        MOSmsManager.SMS_RETRY_PROJECTION, null, null, null);
                if (c == null) {
                    continue;
                }
                try {
                    if (c.moveToFirst()) {
                        MOSmsManager.retrievePendingData(uri, pendings);
                        int pendingId = pendings.pendingId;
                        int retryCount = pendings.retryCount;
                        // column 4 holds the result code
                        int resultCode = c
                                .getInt(4);
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "parseMessageUriList, pending id="
                                    + pendingId + ", mRetryCount=" + retryCount
                                    + ", resultCode=" + resultCode);
                        }
                        // A message stays in the list only for a temporary error with fewer than 3
                        // retries. With retryCount 2 it is kept; at 3, or on a permanent error,
                        // its pending row is deleted.
                        if (MOSmsManager.isTemporaryError(resultCode)
                                && retryCount < 3) {
                            // column 2 holds the recipient address
                            recipients.append(c
                                    .getString(2));
                            recipients.append(";");
                            mMessageUriList.add(uri);

                        } else { // Not retryable any more
                            MOSmsManager.deletePending(pendingId);
                        }
                    }
                } finally {
                    SqliteManager.closeCursor(c);
                }
            }
            // Removes the trailing separator, so "A;B;" becomes "A;B"; an empty builder is left as
            // it is.
            if (recipients.length() > 0) {
                recipients.setLength(recipients.length() - 1);
            }
            return recipients.toString();
        }
    }

    /**
     * Marks one failed message, reads its pending retry data, then offers a retry, schedules one,
     * or cancels.
     */
    private static class SingleMessageRetryTask implements Runnable {
        private boolean mRetryNeeded = false;
        private int mRetryCount = 1;
        private int mPendingId;
        private int mErrorCode;
        private Uri mMessageUri;
        private boolean mCanDisplayDialog;
        private Context mContext;

        SingleMessageRetryTask(Uri msgUri, int errorCode,
                boolean retryNeeded, boolean canDisplayDialog, Context context) {
            mContext = context;
            mCanDisplayDialog = canDisplayDialog;
            mMessageUri = msgUri;
            mErrorCode = errorCode;
            mRetryNeeded = retryNeeded;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "SingleMessageRetryTask");
            }
            // Persists information and checks if retry is needed
            MarkMessageAsFailedTask task = new MarkMessageAsFailedTask(
                    mMessageUri, mErrorCode, mContext);
            // The message is moved to the failed folder before its pending data is read, so it
            // shows as failed whichever branch finishRetry takes.
            task.run();
            PendingData pendings = new PendingData();
            MOSmsManager.retrievePendingData(mMessageUri, pendings);
            mPendingId = pendings.pendingId;
            mRetryCount = pendings.retryCount;
            finishRetry();
        }

        private void finishRetry() {
            if (LOCAL_LOG) {
                Logger
                        .verbose(TAG, "finishRetry, retryCount=" + mRetryCount
                                + ", mRetryNeeded=" + mRetryNeeded
                                + ", mCanDisplayDialog=" + mCanDisplayDialog);
            }
            // Both conditions must hold. Example: retryCount 2 with mRetryNeeded true leads to a
            // dialog or an alarm; retryCount 3 or mRetryNeeded false leads to the cancel task.
            if (mRetryCount < 3 && mRetryNeeded) {
                final SmsReceiverService.Retry retry = new SmsReceiverService.Retry(mMessageUri, mPendingId,
                        mRetryCount);
                if (mCanDisplayDialog) {
                    Bundle bundle = retry.getBundle();
                    bundle.putString("title", mContext
                            .getString(2131427587));
                    // The error code rides along in the extras so the dialog's cancel path can
                    // hand it to MOSmsManager.cancelRetry.
                    bundle.putInt("error_code", mErrorCode);
                    Intent intent = new Intent(mContext,
                            SMSRetryActivity.class).putExtras(bundle)
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(intent);
                } else {
                    RetryScheduler.setSmsRetryAlarm(retry.getUri(),
                            true, retry, System.currentTimeMillis()
                                    + 10000L);
                }

            } else {
                new CancelRetrySingleMessageTask(mMessageUri, mPendingId,
                        mErrorCode).run();
            }
        }
    }

    /**
     * Moves the message into folder 5 as message type 1 with the given error code, then posts a
     * send-failed notification through MessagingNotification.
     */
    private static class MarkMessageAsFailedTask implements Runnable {
        private Uri mFailedUri;
        private int mInternalErrorCode;
        private Context mContext;

        MarkMessageAsFailedTask(Uri failedUri, int errorCode, Context context) {
            mFailedUri = failedUri;
            mContext = context;
            mInternalErrorCode = errorCode;
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            // Move to the failed folder (5) as an SMS (1)
            TransactionManager.getInstance().getMOSmsManager()
                    .moveMessageToFolder(
                            mFailedUri,
                            5,
                            1,
                            mInternalErrorCode);
            // Notify the user that the message has failed to send.
            MessagingNotification.notifySendFailed(mContext, true);
        }
    }
}
