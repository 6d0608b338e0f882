package com.motorola.messaging.activity;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import com.motorola.messaging.R;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.ImageResizer;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SaveMediaCommand;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.MOSmsManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComposeMessageActivity extends MessagingListActivity
implements View.OnClickListener, WorkingMessage.MessageStatusListener {

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private EditText mTextEditor;
    private ListView mMsgListView;

    private WorkingMessage mWorkingMessage; // The message currently being edited

    private Conversation mConversation; // The current conversation we are working in

    private class ShareMediaTask extends AsyncTask<Void, Void, Void> {
        private MediaModel mModel;
        private SaveMediaCommand.SaveMediaResult mResult;

        public ShareMediaTask(MediaModel model) {
            mModel = model;
        }

        @Override
        protected void onPreExecute() {
            mDialogBundle.putLong("progress_min_duration", 1500L);
            showDialog(103, mDialogBundle);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mResult = mModel.save("shared", true);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The listener is attached before dismissing dialog 103, so the chooser or the error
            // handling runs only once the progress dialog is gone. If the activity is finishing,
            // the dialog is not dismissed here and neither runs.
            mLastProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mResult.isSuccess()) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, mResult.getSavedUri());
                        intent.setType(mModel.getRawContentType().toLowerCase());
                        startActivity(Intent.createChooser(intent, null));
                    } else {
                        processSaveMediaResult(mResult);
                    }
                }
            });

            if (!isFinishing()) {
                dismissDialog(103);
            }
        }
    }


    private static class DeleteMessageListener implements DialogInterface.OnClickListener {
        private DeleteMessageTask mTask;

        public DeleteMessageListener(DeleteMessageTask task) {
            mTask = task;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Clearing the task after the first click keeps a second click from executing the same
            // AsyncTask again, which AsyncTask rejects.
            if (mTask != null) {
                mTask.execute();
                mTask = null;
            }
            dialog.dismiss();
        }
    }


    private class DeleteMessageTask extends AsyncTask<Void, Void, Void> {
        private StringBuilder mSmsWhereClause;
        private StringBuilder mMmsWhereClause;
        private String mNoLockedString = " AND locked=0";
        private String mWhereClauseColumn = "_id";

        private int mTotalToBeDeleted;
        private int mOriginalMsgCount;
        private int mTotalDeleted;
        private boolean mDeleteProtected;

        private List<Long> mMsgIdArray = new ArrayList<Long>();

        public DeleteMessageTask(long msgId, String msgType, boolean deleteProtected) {
            long[] mmsIdArray = null;
            long[] smsIdArray = null;

            // Any type other than "sms", including null, is treated as MMS.
            if (TextUtils.equals(msgType, "sms")) {
                smsIdArray = new long[1];
                smsIdArray[0] = msgId;
            } else {
                mmsIdArray = new long[1];
                mmsIdArray[0] = msgId;
            }

            initialize(smsIdArray, mmsIdArray, deleteProtected);
        }

        public DeleteMessageTask(long[] smsIdArray, long[] mmsIdArray, boolean deleteProtected) {
            initialize(smsIdArray, mmsIdArray, deleteProtected);
        }

        private void initialize(long[] smsIdArray, long[] mmsIdArray, boolean deleteProtected) {
            mDeleteProtected = deleteProtected;
            mSmsWhereClause = MessageUtils.buildMultipleWhereClause(mWhereClauseColumn,
                    smsIdArray);
            if (smsIdArray != null) {
                for (long id : smsIdArray) {
                    mMsgIdArray.add(id);
                }
            }
            mMmsWhereClause = MessageUtils.buildMultipleWhereClause(mWhereClauseColumn,
                    mmsIdArray);
            if (mmsIdArray != null) {
                for (long id : mmsIdArray) {
                    // MMS ids are stored negated to tell them apart from SMS ids
                    mMsgIdArray.add(-id);
                }
            }
            // Counts requested ids, not rows removed. Locked messages excluded by the where clause
            // make mTotalDeleted smaller than this.
            mTotalToBeDeleted = (smsIdArray == null ? 0 : smsIdArray.length);
            mTotalToBeDeleted += (mmsIdArray == null ? 0 : mmsIdArray.length);
        }

        @Override
        protected void onPreExecute() {
            // Taken on the UI thread before deletion so onPostExecute can tell whether the list
            // became empty.
            mOriginalMsgCount = mMsgListAdapter.getCount();
            // The progress dialog appears only for multi-message deletes; onPostExecute dismisses
            // under the same count condition.
            if (mTotalToBeDeleted > 1) {
                showDialog(102);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each table is deleted from only when a where clause was built for it.
            if (mSmsWhereClause != null) {
                // The builder is appended to in place, so this must run only once per task.
                // AsyncTask allows only one execute.
                mSmsWhereClause.append(mDeleteProtected ? "" : mNoLockedString);
                mTotalDeleted += SqliteManager.delete(ComposeMessageActivity.this,
                        getContentResolver(), Telephony.Sms.CONTENT_URI, mSmsWhereClause.toString(), null);
            }
            if (mMmsWhereClause != null) {
                mMmsWhereClause.append(mDeleteProtected ? "" : mNoLockedString);
                mTotalDeleted += SqliteManager.delete(ComposeMessageActivity.this,
                        getContentResolver(), Telephony.Mms.CONTENT_URI, mMmsWhereClause.toString(), null);
            }

            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity",
                        "DeleteMessageTask - doinBackground: mOriginalMsgCount = "
                        + mOriginalMsgCount);
                Logger.verbose("ComposeMsgActivity",
                        "DeleteMessageTask - doinBackground: mTotalToBeDeleted = "
                        + mTotalToBeDeleted);
                Logger.verbose("ComposeMsgActivity",
                        "DeleteMessageTask - doinBackground: mTotalDeleted = "
                        + mTotalDeleted);
            }

            // Logs the number actually deleted, not the number requested.
            CheckinLogger logger = new CheckinLogger(3, "MSG_DELETED");
            logger.addField("numMsgs", mTotalDeleted);
            logger.log();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Compares the adapter count taken in onPreExecute with the rows actually deleted,
            // e.g. 3 shown minus 3 deleted gives 0. An emptied conversation drops its thread id
            // and its adapter, so later code must handle a null mMsgListAdapter.
            if ((mOriginalMsgCount - mTotalDeleted) <= 0) {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity",
                            "DeleteMessageTask - Total message count is now 0. Close cursor");
                }
                mRecipientBarManager.switchToReadWrite();
                mConversation.clearThreadId();
                mMsgListAdapter.changeCursor(null);
                mMsgListAdapter = null;
                mMsgListView.setAdapter(null);
            }

            // Pending SMS entries are cleared only when SMS ids were part of this delete.
            if (mSmsWhereClause != null) {
                deletePendingSms();
            }

            onContentDeleted();

            if (mTotalToBeDeleted > 1 && !isFinishing()) {
                dismissDialog(102);
            }
        }

        private void deletePendingSms() {
            if (MessageSettings.getSmsMmsErrorCodesEnable()) {
                if (!mDeleteProtected) {
                    // mDeleteProtected must not change between doInBackground and here: the suffix
                    // " AND locked=0" was appended exactly when it was false, and this strips that
                    // many characters back off the clause.
                    mSmsWhereClause.setLength(
                        mSmsWhereClause.length() - mNoLockedString.length() );
                }
                // Pending entries are keyed by msg_id, so every occurrence of the column name in
                // the clause is rewritten, e.g. "_id" becomes "msg_id".
                final String whereClause =
                    mSmsWhereClause.toString().replace( mWhereClauseColumn, "msg_id" );

                Runnable deleteRunnable = new Runnable () {
                    @Override
                    public void run() {
                        try {
                            MOSmsManager.deletePendingUsingWhere(whereClause);
                        } catch ( SQLiteException sqe ) {
                            SqliteManager.checkSQLiteException (ComposeMessageActivity.this, sqe);
                        }
                    }
                };

                // Runs off the UI thread at low priority; SQLite failures go to
                // checkSQLiteException instead of propagating.
                TaskManager.getInstance().runLowPriorityTask(deleteRunnable, "delete_pending");
            }
        }

        public void setDeleteProtectedMessage(boolean deleteProtected){
            mDeleteProtected = deleteProtected;
        }
    }

    private final class BackGroundQueryHandler extends AsyncQueryHandler {
        public BackGroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "onQueryComplete");
            }
            switch(token) {
                case 9700:
                    if (LOCAL_LOG) {
                        Logger.debug("ComposeMsgActivity", "onQueryComplete");
                    }
                    if (cursor != null) {
                        if (LOCAL_LOG) {
                            Logger.debug("ComposeMsgActivity", "cursor.count = "
                                    + cursor.getCount());
                        }
                        if (mMsgListAdapter != null) {
                            int newSelectionPos = -1;
                            // An id of -1 means no message was requested, so the list keeps its
                            // default position.
                            long targetMsgId = getIntent().getLongExtra("select_id", -1);
                            if (targetMsgId != -1) {
                                String targetMsgType = getIntent().getStringExtra(
                                        "select_type");
                                // The cursor is positioned before changeCursor, so the matching
                                // row index is read while the cursor is still only ours.
                                if (moveCursorToMessage(cursor, targetMsgId, targetMsgType)) {
                                    newSelectionPos = cursor.getPosition();
                                }
                            }
                            mMsgListAdapter.changeCursor(cursor);
                            // Scroll the list to the requested message.
                            if (newSelectionPos != -1) {
                                mComposerHandler.blockMessage(4);
                                // Offsets the row by the recipient bar height so the selected
                                // message is not placed under the bar.
                                mMsgListView.setSelectionFromTop(newSelectionPos,
                                        mRecipientBarManager.getHeight());
                            }

                            mTextEditor.requestFocus();
                        } else {
                            Logger.warn("ComposeMsgActivity", "Adapter is null after query - abort.");
                            SqliteManager.closeCursor(cursor);
                            finish();
                        }
                    } else {
                        Logger.warn("ComposeMsgActivity",
                                "Cannot init the cursor for the message list - abort.");
                        finish();
                    }
                    break;
                case 9701:
                    // Only whether any row came back is used: true when the conversation has at
                    // least one match.
                    mDialogBundle.putBoolean("delete_conv_has_protected",
                            cursor != null && cursor.getCount() > 0);
                    showDialog(7, mDialogBundle);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            switch (token) {
                case 9804:
                    onContentDeleted();
                    // Nothing is logged when no rows were deleted.
                    if (result > 0) {
                        CheckinLogger logger = new CheckinLogger(3, "MSG_DELETED");
                        logger.addField("numMsgs", result);
                        logger.addField("action", "delConv");
                        logger.log();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    private Bundle mDialogBundle = new Bundle();
    private ProgressDialog mLastProgressDialog;

    private String mLargestEmailRecipient;

    private MessageListAdapter mMsgListAdapter;

    private RecipientBarManager mRecipientBarManager;

    /*
     * While true, the next text edit skips the SMS-to-MMS conversion check
     * and clears the flag.
     */
    private boolean mSmsToMmsConversionConfirmed = true;

    private CounterUpdateManager mCounterUpdateManager = new CounterUpdateManager();

    private final ComposerHandler mComposerHandler = new ComposerHandler();

    private class AddMultipleImagesTask extends AsyncTask<Parcelable, Void, Integer> {
        private ProgressDialog mDialog;
        private int mCount = 0;
        private List<File> mResizedImageFiles = new ArrayList<File>();

        AddMultipleImagesTask(int count) {
            super();
            mCount = count;
        }

        public void abort() {
            // The null check stops later calls, such as the dismiss listener after the cancel
            // button, from dismissing and cancelling again.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
                // cancel(false) does not interrupt the image being attached; the loop sees
                // isCancelled only after that image is done.
                cancel(false);
            }
        }

        @Override
        protected void onPreExecute() {
            // show progress dialog
            mDialog = new ProgressDialog(ComposeMessageActivity.this);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setTitle(R.string.images_shrink_title);
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            abort();
                        }
                    });
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    abort();
                }
            });
            // One progress step is published per image, so the bar reaches max only if every image
            // is processed.
            mDialog.setMax(mCount);
            mDialog.show();
            mDialog.setOwnerActivity(ComposeMessageActivity.this);
        }

        @Override
        protected Integer doInBackground(Parcelable... uris) {
            int result = 0;

            try {
                for (Parcelable uri : uris) {
                    result = mWorkingMessage.setMMSAttachment(1, (Uri) uri, true);

                    // Too large for the message: try a resized copy
                    if ((result == -4) || (result == -2)) {
                        result = resizeImage((Uri) uri);
                    }

                    // The loop stops on -2 or -5; other non-zero results are only logged and the
                    // next image is still tried. The returned value is the last image's result.
                    if(isFatalResult(result)) {
                        break;
                    }

                    publishProgress();
                    if (isCancelled()) {
                        finish();
                        break;
                    }
                }
            } finally {
                mWorkingMessage.saveAsMms();
                for (File file : mResizedImageFiles) {
                    if (!file.delete()) {
                        Logger.error("ComposeMsgActivity", "File could not be deleted.");
                    }
                }
                mResizedImageFiles.clear();
            }

            return Integer.valueOf(result);
        }

        @Override
        protected void onCancelled() {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity",
                        "AddMultipleImagesTask.onCancelled " + this);
            }
        }

        private boolean isFatalResult(int result) {
            boolean isFatal = false;

            if (result != 0) {
                // -2 is still fatal here because it can only reach this point after resizing has
                // already been tried.
                if ((result == -2) || (result == -5)) {
                    isFatal = true;
                }

                Logger.warn("ComposeMsgActivity",
                        "AddMultipleImagesTask - Non OK result = " + result);
            }

            return isFatal;
        }

        @Override
        protected void onProgressUpdate(Void... v) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.incrementProgressBy(1);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity",
                        "AddMultipleImagesTask.onPostExecute START " + this
                        + " - result: " + result);
            }
            try {
                if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                    mDialog.dismiss();
                }

                switch(result.intValue()) {
                    // -50 closes the composer; -5 and -2 show the error dialog unless the activity
                    // is already finishing.
                    case -50:
                        finish();
                        break;
                    case -5:
                    case -2:
                        if (!isFinishing()) {
                            showDialog(42);
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                if (LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity",
                            "AddMultipleImagesTask.onPostExecute - END " + this);
                }
            }
        }

        private int resizeImage(Uri uri) {

            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "resizeImage, uri=" + uri);
            }

            File resizedImageFile = null;
            // Starts as -2 so a failed or empty resize is reported as fatal by isFatalResult.
            int result = -2;
            try {
                ImageResizer imageResizer = new ImageResizer(ComposeMessageActivity.this, uri);

                ContentRestriction cr = ContentRestrictionManager.getContentRestriction(
                        Model.CreationMode.SLIDESHOW);
                // The size limit depends on the non-text SMIL size already in the message, so each
                // added image leaves a smaller budget for the next.
                resizedImageFile = imageResizer.getResizedImageFile(false, cr.getMmsMaxImageWidth(),
                        cr.getMmsMaxImageHeight(), MessageUtils.getMediaSizeLimit(cr,
                                mWorkingMessage.getCurrentNonTextSmilSize()));
            } catch (MmsException e) {
                Logger.error("ComposeMsgActivity", "Unknown error when resizing image.");
            }

            if (resizedImageFile != null) {
                // Tracked so doInBackground's finally block can delete the file.
                mResizedImageFiles.add(resizedImageFile);
                result = mWorkingMessage.setMMSAttachment(1,
                        Uri.fromFile(resizedImageFile), true);
            }

            return result;
        }
    }


    /**
     * Constrains edits of an SMS so that it does not span more messages than the
     * threshold: either offers conversion to MMS or limits the inserted text.
     */
    private class MMSConversionFilter implements InputFilter {
        private int mThreshold;

        /**
         * Constructor of the filter.
         *
         * @param threshhold the filter starts to take effect when the message count
         *        of the resulting text is greater than the threshold.
         */
        MMSConversionFilter(int threshhold) {
            mThreshold = threshhold;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                Spanned dest, int dstart, int dend) {

            // Returning null accepts the edit unchanged. The confirmation flag is cleared on every
            // pass through here, including when the message already requires MMS.
            if (mWorkingMessage.requiresMms() || mSmsToMmsConversionConfirmed) {
                mSmsToMmsConversionConfirmed = false; //Reset cnf flag
                return null; // We don't need to edit for MMS mode
                // or convert SMS to MMS has been confirmed.
            }

            // Build the text as it would look after this edit.
            StringBuilder newText = new StringBuilder(dest);

            // Filter will be called before text is inserted, so we need to delete
            // the destination range included.
            newText.delete(dstart, dend);

            // Insert the source string to destination.
            newText.insert(dstart, source, start, end);

            String tempNewText = newText.toString();

            // The length is measured with the longest email recipient appended after a space, so
            // the count includes it.
            if (null != mLargestEmailRecipient) {
                tempNewText =  tempNewText + " "
                + mLargestEmailRecipient;
            }

            int[] params = SmsMessageExtension.calculateLength(tempNewText,
                    MessageSettings.getSmsForce7BitEncoding(),
                    MessageSettings.getIfSupportNationalTable(),
                    MessageSettings.getIfSupportLockingShiftTable(),
                    MessageSettings.getCurrentLanguage());
            // Element 0 is the number of SMS parts and element 3 the encoding type.
            int msgCount = params[0];
            int encodetype = params[3];

            CharSequence filteredText = null;
            if (msgCount > mThreshold) {
                if (MessageSettings.getSmsToMmsConversionEnabled()) {
                    mDialogBundle.putCharSequence("convert_to_mms_new_text", newText);
                    showDialog(14, mDialogBundle);
                    // Returning the replaced range of dest rejects the edit; the proposed text
                    // waits in the bundle for dialog 14.
                    filteredText = dest.subSequence(dstart, dend);
                } else {
                    Toast.makeText(ComposeMessageActivity.this, R.string.cannot_add_more_text,
                            Toast.LENGTH_SHORT).show();
                    // If the edit would switch encoding, the remaining-unit count no longer
                    // applies, so the whole insertion is rejected.
                    if (encodetype != mCounterUpdateManager.getEncodeType()) {
                        filteredText = dest.subSequence(dstart, dend);
                    } else {
                        if (mCounterUpdateManager.getUnitsRemaining() > 0) {
                            // Keeps only as many characters of the insertion as units remain, e.g.
                            // inserting "hello" with 3 units left keeps "hel".
                            filteredText = source.subSequence(start,
                                    start + mCounterUpdateManager.getUnitsRemaining());
                        } else {
                            filteredText = dest.subSequence(dstart, dend);
                        }
                    }
                }
            }

            return filteredText;
        }
    }
}
