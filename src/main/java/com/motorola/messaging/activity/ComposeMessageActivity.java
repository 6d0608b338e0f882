package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.attachment.AttachmentManager;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.view.InteractiveActionBar;
import com.motorola.messaging.view.WarningBar;
import java.util.regex.Pattern;

public class ComposeMessageActivity extends MessagingListActivity
        implements View.OnClickListener, WorkingMessage.MessageStatusListener {
    private static ContactList sEmptyContactList;
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private static final Uri SIM_CARD_URI = Uri.parse("content://sms/sim");

    // Private intent extras.
    private static final String FORWARDED_MESSAGE = "forwarded_message";
    private static final String EXIT_ON_SENT = "exit_on_sent";
    private static final String REPLY_TO_SENDER = "reply_to_sender";

    // Database access stuff
    private BackGroundQueryHandler mBackgroundQueryHandler;
    private ContentResolver mContentResolver;

    // Views
    private ListView mMsgListView;
    private Button mSendButton;
    private EditText mTextEditor;
    private TextView mTextCounter;
    private LinearLayout mSubjectContainer;
    private EditText mSubjectTextEditor;
    private View mBottomPanel;
    private WarningBar mWarningBar;
    private InteractiveActionBar mInteractiveActionBar;

    // Actionbar
    private ActionBar mActionBar;

    // Managers
    private AttachmentManager mAttachmentManager;
    private RecipientBarManager mRecipientBarManager;
    private NetworkManager mNetworkManager;

    // Adapters
    private MessageListAdapter mMsgListAdapter;

    // Async Tasks
    private AsyncTask<Void,Void,Void> mPopulatingTask;
    private AddMultipleImagesTask mAddMultipleImagesTask;

    private int mVKeypadAttempts = 0;

    // Model
    private WorkingMessage mWorkingMessage;
    private Conversation mConversation;

    // Misc variables
    private Pattern mHighlight;
    private Bundle mDialogBundle = new Bundle();
    private boolean mExitOnSent;
    private boolean mMessageAddedToList = true;
    private boolean mSmsToMmsConversionConfirmed = true;
    private Boolean mAddCallItemOption;
    private String mLargestEmailRecipient;
    private ModeCallback mModeCallback;
    private String mResizedVideoFileName;

    // Dialog
    private ProgressDialog mWaitingDialog;
    private ProgressDialog mLastProgressDialog;

    private CounterUpdateManager mCounterUpdateManager = new CounterUpdateManager();

    private final ComposerHandler mComposerHandler = new ComposerHandler();
    private boolean mMsgSendingInProgress = false;

    private final Handler mAttachmentEditorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    launchSlideShowEditor();
                    break;

                case 2:
                case 3:
                case 4:
                    // These codes store the message as MMS first, then show the content like codes
                    // 6, 8 and 9.
                    mWorkingMessage.saveAsMms();
                    // FALLTHROUGH

                case 6:
                case 8:
                case 9:
                    mRecipientBarManager.resolveComposerWidget();
                    SmilModel smilModel = mWorkingMessage.getSmilModel();
                    viewMmsContent(smilModel);
                    break;

                case 5:
                    mWorkingMessage.setMMSAttachment(0, null, false);
                    mTextEditor.requestFocus();
                    break;

                case 7:
                    launchAttachmentList();
                    break;

                default:
                    break;
            }
        }
    };

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        int mTextLenght = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Length before the change, read by afterTextChanged to detect the empty/non-empty
            // transition.
            mTextLenght = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            handleReadReport();
            if (mWorkingMessage != null) {
                // Compared before setText, because afterwards the stored text always equals s and
                // every change would look old.
                boolean isNewEntry = !TextUtils.equals(mWorkingMessage.getText(), s);
                mWorkingMessage.setText(s);

                // Detach the watcher while the counters are updated.
                mTextEditor.removeTextChangedListener(mTextEditorWatcher);
                mCounterUpdateManager.updateText(s, start, before, count, isNewEntry);
                mTextEditor.addTextChangedListener(mTextEditorWatcher);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The menu is rebuilt only when the text goes from empty to non-empty or back, e.g. 0
            // to 1 or 5 to 0 characters, not on every keystroke.
            if ((mTextLenght == 0 && s.length() != 0) || (mTextLenght != 0 && s.length() == 0)) {
                invalidateOptionsMenu();
            }
        }
    };

    private final DialogInterface.OnClickListener mDummyClickListener =
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Do Nothing
        }
    };

    private final View.OnClickListener mDummyCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View  v) {
            //Do Nothing
        }
    };

    private final View.OnFocusChangeListener mOnFocusChangeListener =
        new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setTextEditorCursorAtEnd();
            }
        }
    };

    private final View.OnClickListener mInteractiveActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactList recipients = getRecipients();
            // One recipient opens its quick contact card, several open the recipient list, and
            // none does nothing.
            if (recipients.size() == 1) {
                Contact c = recipients.get(0);
                Uri contactUri = c.getUri();
                ContactsContract.QuickContact.showQuickContact(ComposeMessageActivity.this,
                        mInteractiveActionBar, contactUri,
                        ContactsContract.QuickContact.MODE_LARGE, null);
            } else if (recipients.size() > 1) {
                viewMessageRecipients();
            }
        }
    };

    // Saves the draft when the power key is long pressed
    private BroadcastReceiver mPowerLongPressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "Power Long Key Press - BroadcastReceiver - START");
            }
            try {
                // A draft is written only when recipients are valid and the message is worth
                // saving.
                if (hasValidRecipients(true) && mWorkingMessage.isWorthSaving()) {
                    mWorkingMessage.saveDraft();
                }
            } finally {
                if (LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "Power Long Key Press - BroadcastReceiver - END");
                }
            }
        }
    };

    // Saves the draft when the battery runs low
    private BroadcastReceiver mLowBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "Low Battery - BroadcastReceiver - START");
            }
            try {
                if (hasValidRecipients(true) && mWorkingMessage.isWorthSaving()) {
                    mWorkingMessage.saveDraft();
                }
            } finally {
                if (LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "Low Battery - BroadcastReceiver - END");
                }
            }
        }
    };

    // Notifies the user when the currently shown thread has changed
    private BroadcastReceiver mThreadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "Thread Changed - BroadcastReceiver - START, intent=" + intent);
            }
            try {
                // A missing extra gives 0, which never matches because of the threadId > 0 check.
                long threadId = intent.getLongExtra("thread_id", 0L);
                if (threadId > 0L && mConversation != null
                        && mConversation.getThreadId() == threadId) {
                    Toast.makeText(context, 2131427716, Toast.LENGTH_LONG).show();
                }
            } finally {
                if (LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "Thread Changed - BroadcastReceiver - END");
                }
            }
        }
    };

    private final TextWatcher mSubjectEditorWatcher = new TextWatcher() {
        int mSubLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mSubLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Updates the subject while it has text, and also when the last single character is
            // removed, so the working message sees the empty subject.
            if (s.length() > 0 || mSubLength == 1) {
                mWorkingMessage.setSubject(s, true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Hides the subject editor when delete is pressed on an empty subject
    private final View.OnKeyListener mSubjectKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL
                    && mSubjectTextEditor.length() == 0) {
                showSubjectEditor(false);
                mWorkingMessage.setSubject(null, true);
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Places the cursor before the signature, not after it. Example: text length 20 and signature
     * "abc" gives signLen 4 and selection 16. Expects getSignature to return non-null, since its
     * length is read directly.
     */
    private void setTextEditorCursorAtEnd() {
        if (mTextEditor.getText() != null) {
            String sign = mWorkingMessage.getSignature();
            int signLen = sign.length();
            if (signLen > 0) {
                ++signLen; // 1 for the separator before the signature
            }

            // Setting selection only to draft text excluding signature
            int txtEdTxtLen = mTextEditor.getText().length();
            int selectionEnd = txtEdTxtLen - signLen;

            // Fall back to the end of the text when it is shorter than the signature
            if (selectionEnd < 0) {
                selectionEnd = txtEdTxtLen;
            }
            mTextEditor.setSelection(selectionEnd);
        }
    }

    /**
     * Any error code not listed maps to dialog 17.
     */
    private int getDialogFromError(int error) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "getDialogFromError, error=" + error);
        }

        int errorId = 17;

        switch (error) {
            case -6:
                errorId = 40;
                break;
            case -4:
                errorId = 20;
                break;
            case -3:
                errorId = 18;
                break;
            case -2:
                errorId = 19;
                break;
            default:
                break;
        }
        return errorId;
    }

    private void updateUIForAddingMedia(boolean isAddingMedia) {
        mWorkingMessage.setAddingMedia(isAddingMedia);
        mSendButton.setEnabled(!isAddingMedia);
    }

    private void showErrorDialogIfNeeded(int errorCode, int mediaType) {
        // 0 means no error. No dialog is shown while the activity is finishing.
        if (errorCode != 0 && !isFinishing()) {
            mDialogBundle.putInt("error_media_type", mediaType);
            showDialog(getDialogFromError(errorCode), mDialogBundle);
        }
    }

    /**
     * The UI step is posted to the UI thread and the attachment is set on a background task. The
     * send button stays disabled from this point while media is being added.
     */
    private void addMedia(final AddMediaCallback mediaCallback,
            final Uri mediaUri, final String mediaName,
            final String mediaData, final boolean appendMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mediaCallback.onPreExecute();
                updateUIForAddingMedia(true);

            }
        });

        (new TaskManager.SimpleAsyncTask(mComposerHandler, 3) {
            @Override
            protected void doInBackground() {
                mResult = mWorkingMessage.setMMSAttachment(mediaCallback.getMediaType(), mediaUri,
                        mediaName, mediaData, appendMode);
                final SmilModel smilModel = mWorkingMessage.getSmilModel();
                // Thumbnails of the first slide are fetched here on the background thread rather
                // than when the view is drawn.
                switch (MessageUtils.getMMSMediaType(smilModel)) {
                    case 1: {
                        SlideModel slide = smilModel.getSlide(0);
                        slide.getImage().preFetchThumbnail();
                    }
                    break;
                    case 2: {
                        SlideModel slide = smilModel.getSlide(0);
                        slide.getVideo().preFetchThumbnail();
                    }
                    break;
                    case 5:
                        mWorkingMessage.saveAsMms();
                        break;
                    default:
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                mediaCallback.onPostExecute(mResult);
            }

            // Stays 0 if the background step never assigns it; onPostExecute passes it to the
            // callback.
            int mResult = 0;
        }).execute("add_media");
    }

    /**
     * Column 0 holds the message type and column 1 the id. On a match the cursor is left on that
     * row. A null or empty cursor, or no match, returns false.
     */
    private boolean moveCursorToMessage(Cursor cur, long requestId, String type) {
        boolean foundMessage = false;
        if (cur != null && cur.moveToFirst()) {
            do {
                String messageType = cur.getString(0);
                long messageId = cur.getLong(1);
                if (messageId == requestId && TextUtils.equals(messageType, type)) {
                    foundMessage = true;
                    break;
                }
            } while (cur.moveToNext());
        }
        return foundMessage;
    }


    private void copyToClipboard(String str) {
        ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setText(str);
    }

    private void insertText(String str) {
        int selectionStart;
        int selectionEnd;

        // put the str at the selection point
        selectionStart = mTextEditor.getSelectionStart();
        selectionEnd = mTextEditor.getSelectionEnd();
        // A backward selection gives start > end, and replace needs them ordered. With no
        // selection both are equal, so str is inserted at the cursor.
        if (selectionEnd < selectionStart) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }

        mTextEditor.getText().replace(selectionStart, selectionEnd, str);
        mTextEditor.requestFocus();
    }

    private void protectMessage(MessageItem msgItem, boolean locked) {
        // Type 0 selects the SMS table; any other type selects the MMS table.
        Uri uri = ContentUris.withAppendedId(msgItem.getType() == 0 ?
                Telephony.Sms.CONTENT_URI : Telephony.Mms.CONTENT_URI, msgItem.getId());
        final ContentValues values = new ContentValues(1);
        values.put("locked", locked ? 1 : 0);
        final Uri protectUri = uri;
        Runnable protectTask = new Runnable() {
            @Override
            public void run() {
                SqliteManager.update(ComposeMessageActivity.this,
                        getContentResolver(), protectUri, values, null, null);
            }
        };
        // The lock flag is written on a background task, not on the UI thread.
        TaskManager.getInstance().runBackgroundTask(protectTask, "protect_msg");
    }

    private void handleForwardContextMenuClicked(String type, MessageItem msgItem) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "handleForwardContextMenuClicked");
        }
        // Forward the selected message to a new recipient
        Intent intent = new Intent(ComposeMessageActivity.this, ComposeMessageActivity.class);
        intent.putExtra(EXIT_ON_SENT, true);
        intent.putExtra(FORWARDED_MESSAGE, true);
        String forwardPrefix = getString(OverlayResources.getStringOverlaidResourceId(this,
                2131427427));
        Context context = getApplicationContext();
        if (TextUtils.equals(type, "sms")) {
            intent.putExtra(Intent.EXTRA_TEXT, msgItem.getRawBody());
        } else {
            SmilModel smilModel = msgItem.getSmilModel();
            try {
                // A model not built for composing is rebuilt from the stored MMS so the forwarded
                // copy can be edited.
                if (smilModel == null || smilModel.getCreationMode() != Model.CreationMode.COMPOSE) {
                    smilModel = SmilModel.createNew(context, Model.CreationMode.COMPOSE,
                            msgItem.getMmsUri(), false);
                }
                MessageUtils.showUnsupportedContentWarning(this,smilModel);
            } catch (MmsException e) {
                Logger.warn("ComposeMsgActivity","Could not retrieve smil model" + e);
                // Nothing is forwarded when the model cannot be loaded.
                return;
            }
            // A null subject becomes "", so the prefix is always added to it.
            String subject = TextUtils.isEmpty(msgItem.getSubject()) ? "" : msgItem.getSubject();
            // The prefix is not added twice when forwarding a message that was already forwarded.
            if (TextUtils.isEmpty(subject) || !subject.startsWith(forwardPrefix)) {
                subject = forwardPrefix + subject;
            }
            // The subject is cut to its first 80 characters. Example: an 85-character prefixed
            // subject loses its last 5.
            if (subject.length() > 80) {
                subject = subject.substring(0, 80);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            Bundle data = new Bundle();
            if (smilModel != null) {
                smilModel.writeStateToBundle(data);
            }
            intent.putExtras(data);
        }

        if (MessageSettings.getSmsMmsPriorityEnable()) {
            intent.putExtra("priority", msgItem.getRawPriority());
        }
        startActivity(intent);
    }

    /**
     * Works only for MMS. SMS input or a PDU with no sender throws IllegalArgumentException, which
     * is logged along with MmsException, and no activity is started.
     */
    private void handleReplyToSenderContextMenuClicked(String type, long requestId, MessageItem msgItem) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "handleReplyToSenderContextMenuClicked");
        }
        try {
            if (TextUtils.equals(type, "sms")) {
                throw new IllegalArgumentException("type must be mms");
            }
            PduPersister persister = PduPersister.getPduPersister(this);
            MultimediaMessagePdu pdu =
                    (MultimediaMessagePdu) persister.load(msgItem.getMmsUri());
            EncodedStringValue from = pdu.getFrom();
            if (from == null) {
                throw new IllegalArgumentException("from should not be null");
            }
            Intent intent = new Intent(ComposeMessageActivity.this,
                    ComposeMessageActivity.class);
            intent.putExtra("address", from.getString());
            intent.putExtra(EXIT_ON_SENT, true);
            intent.putExtra(REPLY_TO_SENDER, true);
            startActivity(intent);
        } catch (MmsException e) {
            Logger.warn("ComposeMsgActivity", "Reply failed", e);
        } catch (IllegalArgumentException e) {
            Logger.warn("ComposeMsgActivity", "Reply failed", e);
        }
    }

    private void saveTemporaryDraftText() {
        // Text made only of immutable content is cleared so it is not saved as draft text.
        if (mWorkingMessage.hasOnlyImmutableString()) {
            mWorkingMessage.setText("");
        }
        MessageSettings.saveText(mWorkingMessage.getText().toString());
    }

    private Conversation.DeleteThreadExecutor mDeleteThreadExecutor = new Conversation.DeleteThreadExecutor() {
        private boolean mDeleteProtectedMessages;

        @Override
        public boolean isSingleThread() {
            return true;
        }

        @Override
        public void execute() {
            // Protected messages are deleted only when requested.
            Conversation.startDelete(mBackgroundQueryHandler, 9804,
                    mDeleteProtectedMessages, mConversation.getThreadId());
            // The working message is discarded and the thread id cleared before finishing, so
            // nothing left in the composer refers to the thread being deleted.
            mWorkingMessage.discard();
            mConversation.clearThreadId();
            finish();
        }

        @Override
        public void setDeleteProtectedMessage(boolean deleteProtected) {
            mDeleteProtectedMessages = deleteProtected;
        }
    };

    private final MessageListAdapter.OnDataSetChangedListener mDataSetChangedListener =
            new MessageListAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
            // Keeps the conversation's message count equal to the rows the adapter now shows.
            mConversation.updateCount(mMsgListAdapter.getCount());
        }
    };
}
