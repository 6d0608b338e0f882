package com.motorola.messaging.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.attachment.AttachmentManager;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.frameworkadapter.telephony.TelephonyIntents;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.SaveMediaCommand;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.provider.MessageProjection;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.util.MessageUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ComposeMessageActivity extends MessagingListActivity implements
        View.OnClickListener, WorkingMessage.MessageStatusListener {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private WorkingMessage mWorkingMessage;

    private Conversation mConversation;

    private boolean mExitOnSent;

    private RecipientBarManager mRecipientBarManager;

    private View mBottomPanel;
    private EditText mTextEditor;
    private TextView mTextCounter;
    private Button mSendButton;
    private ListView mMsgListView;
    private MessageListAdapter mMsgListAdapter;
    private AttachmentManager mAttachmentManager;
    private BackGroundQueryHandler mBackgroundQueryHandler;
    private ModeCallback mModeCallback;
    private NetworkManager mNetworkManager;
    private String mLargestEmailRecipient;
    private String mResizedVideoFileName;
    private Pattern mHighlight;

    private CounterUpdateManager mCounterUpdateManager = new CounterUpdateManager();

    private final ComposerHandler mComposerHandler = new ComposerHandler();

    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setTextEditorCursorAtEnd();
            }
        }
    };

    /**
     * Reloads the editor from the working message; a slideshow gets its own hint.
     */
    private void syncText() {
        if (mWorkingMessage.hasSlideshow()) {
            mTextEditor.setHint(2131427401);
        } else {
            mTextEditor.setHint(2131427402);
        }

        CharSequence wmText = mWorkingMessage.getText();
        if (wmText != null) {
            // Compares by string content, since span or styling differences alone should not reset
            // the editor.
            boolean textChanged = !wmText.toString().equals(mTextEditor.getText().toString());
            if (textChanged) {
                // setTextKeepState keeps the cursor and selection while replacing the text.
                mTextEditor.setTextKeepState(wmText);
            } else {
                // Equal text leaves the editor untouched, so its watcher never fires; the counter
                // is fed the full text directly instead.
                mCounterUpdateManager.updateText(wmText, 0, wmText.length(), wmText.length(), true);
            }
        } else {
            mTextEditor.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSendButton) {
            sendMessage(true);
        }
    }

    private void initResourceRefs() {

        mMsgListView = getListView();
        mBottomPanel = findViewById(2131296282);
        mTextEditor = (EditText) findViewById(2131296289);
        mTextEditor.addTextChangedListener(mTextEditorWatcher);
        mTextEditor.setOnFocusChangeListener(mOnFocusChangeListener);

        mTextEditor.setFilters(getEditorFilters());
        mTextEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mTextCounter = (TextView) findViewById(2131296292);
        mSendButton = (Button) findViewById(2131296290);
        mSendButton.setOnClickListener(this);

        mAttachmentManager = new AttachmentManager(this, mAttachmentEditorHandler, mBottomPanel);
        mModeCallback = new ModeCallback();
    }

    /**
     * The length cap of 3000 always applies. The conversion filter is added when either SMS-to-MMS
     * conversion setting is off.
     */
    private InputFilter[] getEditorFilters() {
        final List<InputFilter> filters = new ArrayList<InputFilter>(1);
        filters.add(new InputFilter.LengthFilter(3000));
        if ((!MessageSettings.getSmsToMmsConversionEnabled())
                || (!MessageSettings.getAutoSmsToMmsConversionEnabled())) {
            filters.add(new MMSConversionFilter(MessageSettings.getSmsMmsThreshold()));
        }

        return filters.toArray(new InputFilter[filters.size()]);
    }

    /**
     * A null result gets the same generic dialog as an unknown error code. Dialogs are skipped
     * while finishing, but the success toast is not.
     */
    private void processSaveMediaResult(SaveMediaCommand.SaveMediaResult saveMediaResult) {
        if (saveMediaResult == null) {
            if (!isFinishing()) {
                showDialog(10);
            }
        } else if (saveMediaResult.isSuccess()) {
            String msg;
            if (saveMediaResult.isSavedToPhoneMemory()) {
                msg = getString(2131427753,
                        saveMediaResult.getSavedFileName());
            } else {
                msg = getString(2131427752,
                        saveMediaResult.getSavedFileName(),
                        saveMediaResult.getSdCardFolderName());
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else if (!isFinishing()) {
            switch (saveMediaResult.getError()) {
                case 2:
                    showDialog(37);
                    break;
                case 3:
                    showDialog(36);
                    break;
                case 4:
                    showDialog(39);
                    break;
                default:
                    showDialog(10);
                    break;
            }
        }
    }

    /**
     * Nothing is queried for a conversation without a URI or while the recipient composer is
     * shown.
     */
    private void startMsgListQuery() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "startMsgListQuery");
        }
        Uri conversationUri = mConversation.getUri();
        if (conversationUri == null) {
            return;
        }
        if (mRecipientBarManager.isComposerVisible()) {
            return;
        }
        // Cancels any pending query with the same token, so only the latest result reaches the
        // adapter.
        mBackgroundQueryHandler.cancelOperation(9700);
        try {
            mBackgroundQueryHandler.startQuery(9700, null,
                    conversationUri, MessageProjection.PROJECTION, null, null, null);
        } catch (SQLiteException e) {
            SqliteManager.checkSQLiteException(ComposeMessageActivity.this, e);
        }
    }

    private final MessageListAdapter.OnDataSetChangedListener mDataSetChangedListener = new MessageListAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
            mConversation.updateCount(mMsgListAdapter.getCount());
        }
    };

    /**
     * Runs only once; later calls return while the adapter exists.
     */
    private void initMessageList() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "initMessageList, mMsgListAdapter="
                    + mMsgListAdapter);
        }
        if (mMsgListAdapter != null) {
            return;
        }
        String highlightString = getIntent().getStringExtra("highlight");
        mHighlight = null;
        if (highlightString != null) {
            StringBuilder pattern = new StringBuilder();
            // The "highlight" extra holds keywords separated by "|". Each keyword is quoted so
            // regex characters match literally, and matching ignores case. For example, "a.b|c"
            // becomes \b\Qa.b\E|\Qc\E.
            String[] keywords = highlightString.split("\\|");
            pattern.append("\\b");
            for (int i = 0; i < keywords.length; ++i) {
                if (i > 0) {
                    pattern.append("|");
                }
                pattern.append(Pattern.quote(keywords[i]));
            }
            mHighlight = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
        }
        mMsgListAdapter = new MessageListAdapter(this, null, mMsgListView, mHighlight);
        mMsgListAdapter.setOnDataSetChangedListener(mDataSetChangedListener);
        mMsgListAdapter.setCommunicationHandler(mComposerHandler);
        mMsgListView.setAdapter(mMsgListAdapter);
        mMsgListView.setClipToPadding(false);
        mMsgListView.setVisibility(View.VISIBLE);
        mMsgListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mMsgListView.setMultiChoiceModeListener(mModeCallback);
        mMsgListView.setFocusableInTouchMode(true);
        mMsgListView.setOverscrollFooter(null);
    }

    private boolean hasOnlineAlbumRecipients() {
        if (!MessageSettings.getMmsOnlineAlbumEnabled()) {
            return false;
        }
        if (mRecipientBarManager.isComposerVisible()) {
            mRecipientBarManager.resolveComposerWidget();
            return mRecipientBarManager.hasOnlineAlbumAddress();
        }
        return mConversation.hasOnlineAlbumRecipients();
    }

    /**
     * Text made up only of the signature does not count as content; an attachment or a subject
     * does.
     */
    private boolean hasValidContent() {
        if (mWorkingMessage.hasMMSAttachment()) {
            return true;
        }
        if (mWorkingMessage.hasText() && !mWorkingMessage.hasOnlySignature(true)) {
            return true;
        }
        if (mWorkingMessage.hasSubject()) {
            return true;
        }
        return false;
    }

    /**
     * Checks run in order: recipients, then content, then the send preconditions in isOkToSend.
     * Each failure shows a dialog and stops the send.
     */
    private void sendMessage(boolean ecmMode) {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", true, true, "sendMessage, ecmode=" + ecmMode);
        }
        if (!hasValidRecipients(true)) {
            showDialog(2);
            return;
        }
        if (!hasValidContent()) {
            if (MessageSettings.isSendBlankSmsEnabled()) {
                showDialog(41);
            } else {
                showDialog(2);
            }
            return;
        }
        if (isOkToSend(ecmMode)) {
            doSend();
        }
    }

    /**
     * Returns 0 when there is nothing to warn about. Otherwise it returns the first matching
     * dialog in this priority: airplane mode, no SIM, no MMS APN, data disabled. The last two
     * apply only to MMS.
     */
    private int getSendingWarningDialog(boolean isMms) {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "getSendingWarningDialog, isMMS=" + isMms);
        }
        int dialogId = 0;
        if (mNetworkManager.isAirplaneModeEnabled()) {
            dialogId = 5;
        } else if (MessageSettings.isSIMCardAbsent()) {
            dialogId = 21;
        } else if (isMms && !NetworkManager.hasMmsApn()) {
            dialogId = 23;
        } else if (isMms && !NetworkManager.isDataEnabled()) {
            dialogId = 24;
        }

        return dialogId;
    }

    /**
     * requiresMms is read before send(). The warning check runs in the background, so the send
     * goes ahead without waiting for it.
     */
    private void doSend() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "doSend");
        }
        processSendingWarnings(mWorkingMessage.requiresMms());
        mWorkingMessage.send();
        mSendButton.setEnabled(false);
    }

    /**
     * The dialog id is computed off the UI thread; showing a dialog or finishing happens in
     * onPostExecute.
     */
    private void processSendingWarnings(final boolean requiresMms) {
        new TaskManager.SimpleAsyncTask(mComposerHandler, 0) {
            int mDialogId = 0;

            @Override
            protected void doInBackground() {
                mDialogId = getSendingWarningDialog(requiresMms);
            }

            @Override
            protected void onPostExecute() {
                final int recipientCount = mWorkingMessage.getRecipientCount();
                // An SMS to more than one recipient closes the composer after sending, but only
                // when no warning dialog is shown.
                if (!requiresMms && (recipientCount > 1)) {
                    mExitOnSent = true;
                }
                if (mDialogId != 0) {
                    if (!ComposeMessageActivity.this.isFinishing()) {
                        ComposeMessageActivity.this.showDialog(mDialogId);
                    }
                } else {
                    if (mExitOnSent) {
                        ComposeMessageActivity.this.finish();
                    }
                }
            }
        }.execute("process_sending_warnings");
    }

    /**
     * Returns true only when every check passes. Each refusal either starts the emergency-callback
     * notice, for result 17, or shows a dialog or warning.
     */
    private boolean isOkToSend(final boolean ecmode) {
        boolean ok = false;

        if (ecmode && MessageSettings.isEmergencyCallbackMode()) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "isOkToSend - Emergency Callback mode");
            }
            final Intent intent = new Intent(
                    TelephonyIntents.ACTION_SHOW_NOTICE_ECM_BLOCK_OTHERS, null);
            startActivityForResult(intent, 17);
        } else if (checkStorage(false)) {
            Logger.warn("ComposeMsgActivity",
                    "Running low on storage space. Aborting send process.");
        } else if (MessageSettings.isRestrictionEnabled()) {
            totallyDisableBottomPanel();
            MessageUtils.showRestrictionWarning(this.getApplicationContext(), "out");
        } else {
            if (!mWorkingMessage.requiresMms() && !MessageSettings.isMmsOnlineAlbumSMSAllowed()
                    && hasOnlineAlbumRecipients()) {
                showDialog(15);
            } else if (mWorkingMessage.exceedsMsgSizeLimit()) {
                showDialog(28);
            } else if (((NetworkManager.isInternationalRoaming() == false)
                    && (mWorkingMessage.getRecipientCount() > 1) && (getShortCodes().length() > 0))
                    &&
                    mWorkingMessage.isMessageGroupType()) {
                showDialog(31);
            } else {
                ok = true;
            }
        }
        return ok;
    }

    private String getShortCodes() {
        return mRecipientBarManager.isComposerVisible() ? mRecipientBarManager.getShortCodes() :
                getRecipients().getShortCodes();
    }

    private void resetMessage() {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "resetMessage");
        }
        mAttachmentManager.setVisibility(View.GONE);
        mTextEditor.requestFocus();
        showSubjectEditor(false);
        // The watcher is detached while the editor is cleared, so clearing does not feed the old
        // working message; it is reattached before the new empty message is created.
        mTextEditor.removeTextChangedListener(mTextEditorWatcher);
        TextKeyListener.clear(mTextEditor.getText());
        mTextEditor.addTextChangedListener(mTextEditorWatcher);
        mWorkingMessage = WorkingMessage.createEmpty(this);
        mWorkingMessage.setConversation(mConversation);
        drawBottomPanel();

        showWarningBar(mWorkingMessage.hasMultipleRecipients());
        invalidateOptionsMenu();
    }

    private void initialize(Bundle savedInstanceState) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "initialize, savedInstanceState="
                    + savedInstanceState);
        }
        Intent intent = getIntent();
        // Must exist before initActivityState, which restores into it or fills it from the intent.
        mWorkingMessage = WorkingMessage.createEmpty(this);
        initActivityState(savedInstanceState, intent);

        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "initialize, intent = " + intent
                    + ", recipients = " + getRecipients());
        }
        // An empty conversation gets no message list yet.
        if (!isConversationEmpty()) {
            initMessageList();
        }

        // While drafts are loading, conversation, subject and attachments are not applied here.
        if (!mWorkingMessage.isLoadingDrafts()) {
            mWorkingMessage.setConversation(mConversation);
            showSubjectEditor(mWorkingMessage.hasSubject());
            mAttachmentManager.update(mWorkingMessage);
        }
        mLargestEmailRecipient = getLargestEmailRecipient();
        validadeSendingCapability();

        drawBottomPanel();
        // The group warning bar is set only when there is no draft.
        if (!mConversation.hasDraft()) {
            showWarningBar(getRecipients().size() > 1 ? true : false);
        }

        initializeFocus();
        initEditorFromTextSettings();
    }

    private void viewMessageRecipients() {
        Intent intent = new Intent(getApplicationContext(), ContactsGridActivity.class);
        // NEW_TASK is required because the activity is started from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contacts", getRecipients().getAddressesAsArray());
        getApplicationContext().startActivity(intent);
    }

    /**
     * Returns the longest email address among the recipients; on equal lengths the first one wins.
     * Returns null when SMS-to-email is disabled or no recipient is an email.
     */
    private String getLargestEmailRecipient() {
        String address = null;
        if (MessageSettings.isSmsEmailEnabled()) {
            if (mRecipientBarManager.isComposerVisible()) {
                address = mRecipientBarManager.getLargestEmail();
            } else {
                ContactList cList = getRecipients();
                for (Contact contact : cList) {
                    if (contact.isEmail()) {
                        if ((address == null) || (address.length() < contact.getAddress().length())) {
                            address = contact.getAddress();
                        }
                    }
                }
            }
        }
        return address;
    }

    private void initEditorFromTextSettings() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "initEditorFromTextSettings " + getTreadInfo());
        }
        MessageUtils.initEditorFromSystemSettings(this, mTextEditor);
        final boolean useEmoji = MessageSettings.getSmsMmsEmotIconInKeypadEnabled();
        if (useEmoji) {
            mTextEditor.setInputType(mTextEditor.getInputType()
                    | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        }
    }

    private boolean handleForwardedMessage(Intent intent) {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "handleForwardedMessage");
        }
        boolean forwarded = intent.getBooleanExtra("forwarded_message", false);

        if (forwarded) {
            SmilModel slideshow = SmilModel.readStateFromBundle(getApplicationContext(),
                    intent.getExtras());
            // A forwarded slideshow replaces the working message along with its subject. Otherwise
            // only the text is set on the existing message. Priority defaults to 0.
            if (slideshow != null) {
                mWorkingMessage = WorkingMessage.createEmpty(this);
                mWorkingMessage.setSmilModel(slideshow, false);
                mWorkingMessage.setSubject(
                        intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT), false);
            } else {
                mWorkingMessage.setText(intent.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT));
            }
            mWorkingMessage.setPriority(intent.getIntExtra("priority", 0));
            return true;
        }
        return false;
    }

    private boolean handleReplyToSender(Intent intent) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "handleReplyToSender");
        }
        boolean replyToSender = intent.getBooleanExtra("reply_to_sender", false);
        if (replyToSender) {
            return true;
        }

        return false;
    }

    private boolean handleViewAndSendToIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String action = intent.getAction();
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // A "sms_body" extra overrides EXTRA_TEXT.
        if (bundle != null && bundle.containsKey("sms_body")) {
            text = bundle.getCharSequence("sms_body");
        }
        // Applies only to VIEW or SENDTO with non-empty text; the signature is appended after the
        // text.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            if (!TextUtils.isEmpty(text)) {
                mWorkingMessage.setSubject(subject, false);
                mWorkingMessage.setText(text);
                mWorkingMessage.addSignature();
                return true;
            }
        }

        return false;
    }

    private void initActivityState(Bundle savedInstanceState, Intent intent) {
        // A restored state rebuilds the conversation from the saved recipients alone (thread id 0)
        // and never reloads the draft; the working message comes from the bundle.
        if (savedInstanceState != null) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "initActivityState: savedInstanceState = "
                        + savedInstanceState);
            }
            String recipients = savedInstanceState.getString("final_recipients");
            initConversation(0, recipients);
            boolean needSave = savedInstanceState.getBoolean("compose_mode", false);
            mRecipientBarManager = new RecipientBarManager(false);
            if (needSave) {
                final ArrayList<String> recipientsUrl = savedInstanceState
                        .getStringArrayList("working_recipients");
                mRecipientBarManager.fillComposer(recipientsUrl);
            }

            mExitOnSent = savedInstanceState.getBoolean("exit_on_sent", false);
            mWorkingMessage.readStateFromBundle(savedInstanceState);
            mModeCallback.readStateFromBundle(savedInstanceState);
            mResizedVideoFileName = savedInstanceState.getString("resizedVideoFileName");
        } else {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "initActivityState: intent = " + getIntent());
            }
            MessageUtils.adjustIntent(intent);
            boolean composerMode = intent.getBooleanExtra("compose_mode", false);
            boolean initGroupMessage = intent.getBooleanExtra("multiple_recipients", false);
            long threadId = intent.getLongExtra("thread_id", 0);
            String finalRecipients = null;
            if (threadId <= 0) {
                StringBuilder rStr = new StringBuilder();
                long[] tId = new long[] {
                    0
                };
                processIntentUri(intent, tId, rStr);
                threadId = tId[0];
                finalRecipients = rStr.toString().replace("/", "");
                if (TextUtils.isEmpty(finalRecipients)) {
                    finalRecipients = intent.getStringExtra("address");
                }
            }
            boolean clearCache = intent.getBooleanExtra("clear_cache", false);
            // Dropping the cached conversation makes Conversation.get reload it.
            if (clearCache) {
                Conversation.removeConversationFromCache(threadId);
            }
            initConversation(threadId, finalRecipients);
            mRecipientBarManager = new RecipientBarManager(composerMode);
            mRecipientBarManager.fillComposer(mConversation.getRecipients());
            if (initGroupMessage) {
                mRecipientBarManager.initByGroupMessage();
            }

            mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);

            // The handlers short-circuit: the first one that applies wins, and the draft is loaded
            // only when none does.
            if (!handleSendIntent(intent)
                    && !handleForwardedMessage(intent)
                    && !handleReplyToSender(intent)
                    && !handleViewAndSendToIntent(intent)) {
                loadDraft();
            }
        }
    }

    // Takes the thread id from the second path segment of the intent data, or else the
    // recipients from the scheme-specific part of a non-content, non-file URI.
    private void processIntentUri(Intent intent, long[] tId, StringBuilder rStr) {
        Uri intentUri = intent.getData();
        if (intentUri == null) {
            return;
        }
        List<String> segm = intentUri.getPathSegments();
        // A path with two or more segments is read only as a thread id. An unparsable second
        // segment leaves tId[0] at 0.
        if (segm.size() >= 2) {
            try {
                long tidInFilter = Long.parseLong(segm.get(1));
                tId[0] = tidInFilter;
            } catch (NumberFormatException e) {
            }

        } else {
            String scheme = intentUri.getScheme();
            // Content and file URIs carry data, not recipients, so they add nothing here.
            if (scheme != null
                    && !scheme.equals(ContentResolver.SCHEME_CONTENT)
                    && !scheme.equals(ContentResolver.SCHEME_FILE)) {
                rStr.append(intentUri.getSchemeSpecificPart());
            }
        }
    }

    private void initConversation(long threadId, String finalRecipients) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "initConversation, threadId=" + threadId);
        }
        // A positive thread id takes precedence. Otherwise non-empty recipients are used; with
        // neither, a new conversation is created.
        if (threadId > 0) {
            mConversation = Conversation.get(this, threadId);
            // A different thread id back means the thread was not found. The thread row is then
            // deleted and the activity finishes. finish() does not return, so callers still run
            // with this mConversation.
            if (mConversation.getThreadId() != threadId) {
                Toast.makeText(this, 2131427747, Toast.LENGTH_SHORT).show();
                Uri uri = ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
                SqliteManager.delete(ComposeMessageActivity.this,
                        getContentResolver(),
                        uri, null, null);
                finish();
            }
        } else if (!TextUtils.isEmpty(finalRecipients)) {
            mConversation = Conversation.get(this,
                    ContactList.getByNumbers(finalRecipients, false, true));
        } else {
            mConversation = Conversation.createNew(this);
        }
    }
}
