package com.motorola.messaging.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.addressingwidget.AddressingWidget;
import com.motorola.messaging.attachment.AttachmentManager;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.StorageMonitor;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.MOSmsManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MessagingNotification;
import com.motorola.messaging.view.DropdownButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

public class ComposeMessageActivity extends MessagingListActivity
        implements View.OnClickListener, WorkingMessage.MessageStatusListener {

    private static ContactList sEmptyContactList;
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private AttachmentManager mAttachmentManager;
    private View mBottomPanel;
    private Conversation mConversation;
    private boolean mExitOnSent;
    private MessageListAdapter mMsgListAdapter;
    private RecipientBarManager mRecipientBarManager;
    private Button mSendButton;
    private EditText mTextEditor;
    private WorkingMessage mWorkingMessage;

    private int mVKeypadAttempts = 0;

    private Bundle mDialogBundle = new Bundle();

    /**
     * Indicates if the message is added to the list view. When false,
     * showReadReportDialogIfNeeded() is not triggered.
     */
    private boolean mMessageAddedToList = true;

    private final ComposerHandler mComposerHandler = new ComposerHandler();
    private ContentResolver mContentResolver;

    private boolean mMsgSendingInProgress = false;

    private void initializeFocus() {
        if (!requestFocusOnRecipientBar()) {
            // Focus the text editor only if it is visible and editable.
            if (mTextEditor != null && mTextEditor.getVisibility() == View.VISIBLE) {
                if (mTextEditor.isEnabled()) {
                    mTextEditor.requestFocus();
                }
            }
        }

    }

    private boolean requestFocusOnRecipientBar() {
        boolean requestedFocusOnRecipient = false;
        AddressingWidget av = mRecipientBarManager.getComposerWidget();
        // A forced composer mode takes focus even when valid recipients are already present.
        // Calling hasValidRecipients(true) also resolves the widget as a side effect.
        if ((mRecipientBarManager.isComposerVisible() && !hasValidRecipients(true))
                || mRecipientBarManager.getForceComposerMode()) {

            av.requestFocus();
            requestedFocusOnRecipient = true;
        }

        return requestedFocusOnRecipient;
    }

    private void handleReadReport() {
        // The dialog and mark-as-read run once per added message, until the flag is set true
        // again.
        if (mMessageAddedToList) {
            showReadReportDialogIfNeeded();
            mConversation.markAsRead(false, false);
            mMessageAddedToList = false;
        }
    }

    private void onContentDeleted() {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "onContentDeleted");
        }
        sendBroadcast(new Intent("com.motorola.blur.conversations.THREAD_CHANGED"));
        MessagingNotification.updateAllNotifications(this);
        MOSmsManager.removeObsoletePending();
    }

    private void updateSendFailedNotification() {
        final long threadId = mConversation.getThreadId();
        // Threads not created yet have no id, so they have no failed-send notification to update.
        if (threadId > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    MessagingNotification.updateSendFailedNotificationForThread(
                            ComposeMessageActivity.this, threadId);
                }
            };
            TaskManager.getInstance().runLowPriorityTask(runnable, "update_send_failed_notif");
        }
    }

    private void totallyEnableView(View view) {
        if (view != null) {
            view.setEnabled(true);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setClickable(true);
        }
    }

    private void totallyDisableView(View view) {
        if (view != null) {
            // All four flags are cleared so the view takes neither keyboard nor touch focus and
            // ignores clicks. A null view is skipped.
            view.setEnabled(false);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setClickable(false);
        }
    }

    private void totallyDisableBottomPanel() {
        totallyDisableView(mBottomPanel);
        totallyDisableView(mSendButton);
        totallyDisableView(mTextEditor);
    }

    /**
     * Shows a toast when storage is low.
     *
     * @param finishOnLow whether to finish the activity when storage is low
     * @return true if storage is below the threshold
     */
    private boolean checkStorage(boolean finishOnLow) {
        // The toast appears on every call while storage is low. The return value is true even when
        // the activity is finishing.
        boolean isLow = true;
        if (StorageMonitor.isAvailStorageBelowThreshold()) {
            Logger.warn("ComposeMsgActivity", "checkLowStorage() - Storage is full!!!");
            Toast.makeText(this, 2131427773, Toast.LENGTH_LONG).show();
            if (finishOnLow) {
                finish();
            }
        } else {
            isLow = false;
        }
        return isLow;
    }

    private String getTreadInfo() {
        return "thread=(name=" + Thread.currentThread().getName() + ", id="
                + Thread.currentThread().getId() + ")";
    }

    private boolean hasValidRecipients(boolean resolveWidget) {
        boolean hasValidRecipients = false;
        // Without a recipient bar manager, both checks report false.
        if (mRecipientBarManager != null) {
            if (mRecipientBarManager.isComposerVisible()) {
                if (resolveWidget) {
                    // Resolving first turns pending typed text into addresses before they are
                    // checked.
                    mRecipientBarManager.resolveComposerWidget();
                }
                hasValidRecipients = mRecipientBarManager.hasValidAddress();
            } else {
                hasValidRecipients = mConversation.hasValidRecipients();
            }
        }
        return hasValidRecipients;
    }

    private boolean hasInvalidRecipients(boolean resolveWidget) {
        boolean hasInvalidRecipients = false;
        if (mRecipientBarManager != null) {
            if (mRecipientBarManager.isComposerVisible()) {
                if (resolveWidget) {
                    mRecipientBarManager.resolveComposerWidget();
                }
                hasInvalidRecipients = mRecipientBarManager.hasInvalidAddress();
            } else {
                hasInvalidRecipients = mConversation.hasInvalidAddresses();
            }
        }
        return hasInvalidRecipients;
    }

    private ContactList getRecipients() {
        ContactList recipients;
        if (mRecipientBarManager != null && mRecipientBarManager.isComposerVisible()) {
            // A shared empty list stands in while the composer widget is shown.
            if (sEmptyContactList == null) {
                sEmptyContactList = new ContactList();
            }
            recipients = sEmptyContactList;
        } else {
            recipients = mConversation.getRecipients();
        }
        return recipients;
    }

    private void loadDraft() {
        // A draft is never loaded over a working message that holds content worth saving.
        if (mWorkingMessage.isWorthSaving()) {
            Logger.warn("ComposeMsgActivity", "loadDraft() called with non-empty working message");
        } else {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "loadDraft: call WorkingMessage.loadDraft");
            }
            mWorkingMessage = WorkingMessage.loadDraft(this, mConversation);
        }
    }

    private void setSoftInputMode(boolean show) {
        // 4 = state visible, 2 = state hidden, 0x10 = adjust resize
        int state = show ? 4 : 2;
        getWindow().setSoftInputMode(state | 0x10);
    }

    private void openVirtualKeypadForMessageEditor() {
        // The keypad opens for the visible composer once drafts have loaded, or for any SENDTO
        // intent. Neither case applies while restriction mode is on.
        if ((!mWorkingMessage.isLoadingDrafts() && mRecipientBarManager.isComposerVisible()
                || "android.intent.action.SENDTO".equals(getIntent().getAction()))
                && !MessageSettings.isRestrictionEnabled()) {
            openVirtualKeypad();
        }
    }

    /**
     * Opens the soft keypad, retrying a few times with a short delay if it fails.
     */
    private void openVirtualKeypad() {
        setSoftInputMode(true);
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "Open virtual keypad ");
        }
        if (imm != null) {
            if (!imm.showSoftInput(getWindow().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT)) {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "Failed to open virtual keypad ");
                }
                // The first call plus up to three delayed retries, 50 ms apart, gives four tries
                // at most. The counter is reset on success and when giving up, so the next request
                // gets the full budget again.
                if (mVKeypadAttempts < 3) {
                    mVKeypadAttempts++;
                    mComposerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (LOCAL_LOG) {
                                Logger.verbose("ComposeMsgActivity",
                                        "Try to open virtual keypad with 50ms delay");
                            }
                            openVirtualKeypad();
                        }
                    }, 50L);
                } else {
                    if (LOCAL_LOG) {
                        Logger.verbose("ComposeMsgActivity",
                                "Number of attempts to open virtual keypad exceeded");
                    }
                    mVKeypadAttempts = 0;
                }
            } else {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "Virtual keypad opened ");
                }
                mVKeypadAttempts = 0;
            }
        }
    }

    @Override
    public void onAttachmentChanged() {
        // View updates are posted to the UI thread, since the status listener may be called from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAttachmentManager.update(mWorkingMessage);
                drawBottomPanel();
                updateImeOptions();
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onDraftsLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MessageUtils.slideBottomPanel(mBottomPanel, true);
                mAttachmentManager.update(mWorkingMessage);
                showSubjectEditor(mWorkingMessage.hasSubject());
                drawBottomPanel();
                showWarningBar(mWorkingMessage.hasMultipleRecipients());
                openVirtualKeypadForMessageEditor();
                setTextEditorCursorAtEnd();
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onMessageSent() {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "onMessageSent");
        }

        // Cleared before the exit branch so that deleteThreadIfEmpty() below may really delete the
        // thread instead of only clearing its id.
        mMsgSendingInProgress = false;

        if (!mExitOnSent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mComposerHandler.unblockMessage(4);
                    boolean isMemLow = checkStorage(true);
                    if (mMsgListAdapter.getCount() == 0 && !isMemLow) {
                        // restart query if message list becomes empty since last
                        // query result
                        startMsgListQuery();
                    }
                    mSendButton.setEnabled(true);
                    invalidateOptionsMenu();
                }
            });
        } else {
            // In exit-on-sent mode this runs on the calling thread, not through runOnUiThread.
            saveOrDiscardMsg();
            deleteThreadIfEmpty();
        }
    }

    @Override
    public void onPreMessageSent() {
        // Set before any UI work, so a deleteThreadIfEmpty() during the send only clears the
        // thread id and keeps the thread row.
        mMsgSendingInProgress = true;
        if (!mExitOnSent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset the message text and attachments.
                    resetMessage();
                    // Switch to read-only mode.
                    mRecipientBarManager.switchToReadOnly();
                    if (mMsgListAdapter == null) {
                        initMessageList();
                    }
                }
            });
        }
    }

    @Override
    public void onProtocolChanged(final boolean mms, final int sendResult) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean showToast = false;

                    if (!MessageSettings.getShowMessageGroupTypeWarningAvailable()) {
                        showToast = true;
                    } else {
                        if (mWorkingMessage.hasMultipleRecipients()) {
                            // Any bit of sendResult other than the lowest one forces the toast.
                            // For example, 1 gives 0 and 3 gives 2. A negative result stays
                            // negative after the mask and does not count.
                            if ((sendResult & ~1) > 0 || !MessageSettings.getShowMessageGroupTypeWarning()) {
                                showToast = true;
                            }
                        }
                        else {
                            showToast = true;
                        }
                    }
                    if (showToast) {
                        showConvertProtocolToast(mms);
                    }

                    drawBottomPanel();
                }
            });
        }
    }

    private boolean isConversationEmpty() {
        return isConversationEmpty(false);
    }

    private boolean isConversationEmpty(boolean checkDraft) {
        boolean conversationEmpty = true;
        // If we haven't established a thread id yet.
        long threadId = mConversation.getThreadId();
        // Order matters. A missing thread id wins, then the adapter's loaded cursor, and only then
        // the stored count. When checkDraft is set, a stored draft also makes the thread
        // non-empty.
        if (threadId <= 0) {
            // then it should be empty.
            conversationEmpty = true;
        } else if ((mMsgListAdapter != null) && (mMsgListAdapter.getCursor() != null)) {
            conversationEmpty = mMsgListAdapter.getCount() <= 0;
        } else if (checkDraft) {
            int count = mConversation.getMessageCount();
            conversationEmpty = count <= 0 && !mConversation.hasDraft();
        } else {
            int count = mConversation.getMessageCount();
            conversationEmpty = count <= 0;
        }
        return conversationEmpty;
    }

    /**
     * Checks to see if the thread is empty and the working message was
     * discarded. If so, the thread is deleted, or only its thread id is
     * cleared while a message is being sent.
     */
    private void deleteThreadIfEmpty() {
        // Both conditions are needed: a discarded draft in a thread that still has messages must
        // keep the thread.
        if (mWorkingMessage.isDiscarded() && isConversationEmpty()) {
            if (!mMsgSendingInProgress) {
                Conversation.asyncDeleteEmpty(this, mConversation.getThreadId());
            } else {
                mConversation.clearThreadId();
            }

        }
    }

    private int getMessageCount() {
        int messageCount = 0;
        // Returns 0 while no adapter exists, even if the conversation has messages. The stored
        // count is used only when the adapter has no cursor yet.
        if (mMsgListAdapter != null) {
            Cursor cursor = mMsgListAdapter.getCursor();
            if (cursor == null) {
                if (mConversation != null) {
                    messageCount = mConversation.getMessageCount();
                }
            } else {
                messageCount = mMsgListAdapter.getCount();
            }
        }
        return messageCount;
    }

    private void showConvertProtocolToast(boolean toMms) {
        int messageCount = getMessageCount();
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity",
                    "showConvertProtocolToast, toMms=%s, count=%d", toMms, messageCount);
        }
        int resId = toMms ? 2131427440 : 2131427441;
        Toast.makeText(ComposeMessageActivity.this, resId, Toast.LENGTH_LONG).show();
    }

    private void showReadReportDialogIfNeeded() {
        final long threadId = mConversation.getThreadId();
        if (threadId > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The activity may finish while this task waits in the queue, so this is
                    // checked here and again before the dialog is shown.
                    if (!isFinishing()) {
                        // Check for unread read status MMS in the thread.
                        Cursor cursor = MessageUtils.queryReadReport(ComposeMessageActivity.this,
                                threadId);

                        if (cursor != null) {
                            try {
                                if (cursor.moveToFirst()) {
                                    ArrayList<String> msgIDList = new ArrayList<String>();
                                    ArrayList<String> fromList = new ArrayList<String>();
                                    do {
                                        // Column 0 holds the MMS row id used to build its URI, and
                                        // column 1 holds the message id shown in the dialog.
                                        Uri uri = ContentUris.withAppendedId(
                                                Telephony.Mms.CONTENT_URI,
                                                cursor.getLong(0));
                                        // Get Msg id.
                                        msgIDList.add(cursor.getString(1));
                                        // Get "from" of each Msg Id.
                                        fromList.add(MessageUtils.getMmsFrom(
                                                ComposeMessageActivity.this, uri));
                                    } while (cursor.moveToNext());
                                    // The shared bundle is overwritten on each run, so the dialog
                                    // shows only the latest query's lists.
                                    mDialogBundle.putStringArrayList("msgId_list",
                                            msgIDList);
                                    mDialogBundle.putStringArrayList("from_list",
                                            fromList);
                                    // Launch Read Report Dialog on UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                showDialog(22, mDialogBundle);
                                            }
                                        }
                                    });
                                }
                            } finally {
                                // The cursor is closed even when it has no rows or a row fails to
                                // read.
                                SqliteManager.closeCursor(cursor);
                            }
                        }
                    }
                }
            };
            // Get read status state in background
            TaskManager.getInstance().runLowPriorityTask(runnable, "read_report_dialog");
        }
    }

    /**
     * Launches the appropriate activity, based on the media type of the MMS.
     *
     * @param smilModel the model from which to fetch the media.
     */
    private void viewMmsContent(SmilModel smilModel) {
        if (smilModel != null) {

            int mediaType = MessageUtils.getMMSMediaType(smilModel);
            Intent intent = null;
            switch (mediaType) {
                case 1:
                case 2:
                    intent = MessageUtils.getViewMediaIntent(this, smilModel.getSimpleSlide());
                    break;
                case 3:
                    boolean audioAsSlideshow = MessageSettings.playAudioAsSlideshow();
                    if (audioAsSlideshow) {
                        intent = getSlideshowActivityIntent(smilModel);
                    } else {
                        intent = MessageUtils.getViewMediaIntent(this, smilModel.getSimpleSlide());
                    }
                    break;
                case 4:
                    intent = getSlideshowActivityIntent(smilModel);
                    break;
                case 5:
                case 6:
                case 7:
                    // These media types open the first attachment, so the attachment list must not
                    // be empty here.
                    intent = MessageUtils.getViewMediaIntent(this, (MediaModel) smilModel.getAttachments().get(0));
                    break;
                case 8:
                    Bundle bundle = new Bundle();
                    smilModel.writeStateToBundle(bundle);
                    bundle.putInt("LIST_MODE", 0);
                    // Send a new Intent for listing attachments.
                    intent = new Intent(this, AttachmentListActivity.class);
                    intent.putExtras(bundle);
                    break;
                default:
                    break;
            }

            // Media types not listed above start nothing.
            if (intent != null) {
                startActivity(intent);
            }

        } else {
            Logger.error("ComposeMsgActivity", "Null model received");
        }
    }

    private Intent getSlideshowActivityIntent(SmilModel smilModel) {
        Bundle bundle = new Bundle();
        smilModel.writeStateToBundle(bundle);
        Intent intent = new Intent(this, SlideshowActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    private String extractTextFromUri(final Model.CreationMode mode, final Uri uri) {
        final StringBuffer message = new StringBuffer();
        try {
            final ParcelFileDescriptor fd = mContentResolver.openFileDescriptor(uri, "r");
            BufferedReader reader = null;
            try {
                final long textSize = fd.getStatSize();
                final long textSizeLimit = ContentRestrictionManager
                        .getContentRestriction(mode).getTextSizeLimit();

                // A stat size of -1, returned when the size is unknown, always passes this check.
                if (textSize > textSizeLimit) {
                    Logger.error("ComposeMsgActivity", "Maximum Size Allowed Limit. Message Size = " + (int) textSize
                            + " MaxSize Allowed :" + (int) textSizeLimit);
                    Toast.makeText(this, 2131427422, Toast.LENGTH_SHORT)
                    .show();
                    // Over the limit, the caller gets an empty string and the user gets a toast.
                    // Nothing is read.
                    return "";
                } else {
                    if (LOCAL_LOG){
                        Logger.debug("ComposeMsgActivity", "Within Size Allowed Limit. Message Size = "
                            + (int) textSize + " MaxSize Allowed :" + (int) textSizeLimit);
                    }
                }

                final InputStream inputstream = mContentResolver.openInputStream(uri);
                final InputStreamReader isr = new InputStreamReader(inputstream);
                reader = new BufferedReader(isr);
                String line;
                while ((line = reader.readLine()) != null) {
                    message.append(line);
                    // A separator follows every line, including the last. For example, "a" and "b"
                    // become "a\nb\n" with the default separator.
                    message.append(System.getProperty("line.separator", "\n"));
                }
            } finally {
                // The reader is closed before the descriptor. Each is closed only if it was
                // opened.
                if (reader != null) {
                    reader.close();
                }
                if (fd != null) {
                    fd.close();
                }
            }
        }
        catch (final IOException e) {
            Logger.warn("ComposeMsgActivity", "Problem reading uri. ", e);
        }
        return message.toString();
    }

    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private View mMultiSelectActionBarView;
        private DropdownButton mSelectionButton;
        private HashSet<Long> mSmsList = new HashSet<Long>();
        private HashSet<Long> mMmsList = new HashSet<Long>();

        // determine if it is multi selection or long press to get the msg info
        private boolean mIsMultiSelection = false;

        /**
         * Integer.MIN_VALUE lies outside any list position, so it means no target message has been
         * picked yet.
         */
        private int mTargetMsgPosition = Integer.MIN_VALUE;

        private int mLockedMessagesCounter = 0;
    }
}
