/*
 * Runs the screen for writing a message and viewing one conversation. A message is built from
 * saved state, from the starting intent or from a stored draft; the thread's messages are loaded
 * through a cursor from BackGroundQueryHandler, and the message is sent, saved or discarded as the
 * activity moves through its lifecycle. The recipient bar is either an editable AddressingWidget
 * (composer, mMode 2) or a read-only title (mMode 1), and recipient checks ask RecipientBarManager
 * in the first case and mConversation in the second. Slow work runs on TaskManager or AsyncTask
 * threads and returns through mComposerHandler or runOnUiThread. Dialogs are small integer ids:
 * those above 100 are progress dialogs, the rest are built in onCreateAlertDialog and filled on
 * each show by onPrepareDialog from the shared mDialogBundle.
 */
package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import com.motorola.messaging.R;
import com.motorola.messaging.adapter.AttachmentTypeSelectorAdapter;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.adapter.SmileyAdapter;
import com.motorola.messaging.addressingwidget.AddressingWidget;
import com.motorola.messaging.addressingwidget.ButtonEditorListAdapter;
import com.motorola.messaging.addressingwidget.MessagingAutoCompleteAdapter;
import com.motorola.messaging.addressingwidget.MessagingButtonAdapter;
import com.motorola.messaging.attachment.AttachmentManager;
import com.motorola.messaging.composer.MessageDetails;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.frameworkadapter.motorola.CheckinLogger;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.frameworkadapter.telephony.TelephonyIntents;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.ImageResizer;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SaveMediaCommand;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.VcardModel;
import com.motorola.messaging.model.VideoResizingUtils;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.MultimediaMessagePdu;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.provider.MessageProjection;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.StorageMonitor;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.provider.TempFileProvider;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.transaction.MOSmsManager;
import com.motorola.messaging.transaction.MmsMessageSender;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.util.DialogBuilder;
import com.motorola.messaging.util.KeyboardUtils;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MessagingNotification;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.vcard.VCardBuilder;
import com.motorola.messaging.view.DropdownButton;
import com.motorola.messaging.view.InteractiveActionBar;
import com.motorola.messaging.view.MinDurationProgressDialog;
import com.motorola.messaging.view.WarningBar;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Screen for composing a message and viewing a conversation.
 * <p>
 * Compose screen that edits a WorkingMessage and drives its dialogs; it also listens for message
 * status changes and handles view clicks.
 * <p>
 * Compose and conversation screen. Delayed work and message actions run on mComposerHandler, and
 * the recipient bar is handled by RecipientBarManager.
 */
public class ComposeMessageActivity extends MessagingListActivity
        implements View.OnClickListener, WorkingMessage.MessageStatusListener {
    /**
     * Shared by every instance of this activity and created lazily by getRecipients. It is what
     * recipient queries return while the composer widget is shown, so a contact added to it would
     * appear for every instance.
     */
    private static ContactList sEmptyContactList;
    /**
     * When set, debug logs are written.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    /**
     * Content uri that the copy-to-SIM action inserts an SMS row into; a null result from that
     * insert selects the failure toast instead of the success one.
     */
    private static final Uri SIM_CARD_URI = Uri.parse("content://sms/sim");

    // Private intent extras.
    private static final String FORWARDED_MESSAGE = "forwarded_message";
    /**
     * These keys equal literals read elsewhere: "forwarded_message" in handleForwardedMessage and
     * "exit_on_sent" in initActivityState, onSaveInstanceState and restartInComposeMode. A
     * constant and its matching literals have to change together.
     */
    private static final String EXIT_ON_SENT = "exit_on_sent";
    /**
     * handleReplyToSender reads this flag with the literal "reply_to_sender". The flag only keeps
     * initActivityState from loading a draft; the sender's address travels in the separate
     * "address" extra.
     */
    private static final String REPLY_TO_SENDER = "reply_to_sender";

    // Database access stuff
    private BackGroundQueryHandler mBackgroundQueryHandler;
    /**
     * Assigned in onCreate before initialize runs, because the intent handlers reached from
     * initialize (handleExtraStream, extractTextFromUri) and AddVideoCallback read it.
     */
    private ContentResolver mContentResolver;

    // Views
    private ListView mMsgListView;
    /**
     * Disabled while media is being attached and after each doSend; onMessageSent turns it back on
     * only when the screen is not closing after the send.
     */
    private Button mSendButton;
    private EditText mTextEditor; // the text editor where user types in SMS message
    /**
     * Written only by CounterUpdateManager's handler, which applies the latest counter text and
     * visibility 50 ms after a change.
     */
    private TextView mTextCounter;
    /**
     * The container and the subject editor stay null until showSubjectEditor(true) first inflates
     * the subject stub, which is why isSubjectEditorVisible and updateImeOptions test for null.
     */
    private LinearLayout mSubjectContainer;
    private EditText mSubjectTextEditor;
    /**
     * Its enabled state decides which branch drawBottomPanel takes; totallyDisableBottomPanel
     * switches it off when sending is restricted or the read-only recipients contain invalid
     * addresses.
     */
    private View mBottomPanel;
    /**
     * Stays null until showWarningBar is asked to show it while the group message type feature is
     * on; a hide request before that point is ignored.
     */
    private WarningBar mWarningBar;
    /**
     * Created once in setupActionBar, which runs before initialize builds RecipientBarManager,
     * because updateTitle writes the title, subtitle and clickability into this view.
     */
    private InteractiveActionBar mInteractiveActionBar;

    // Actionbar
    private ActionBar mActionBar;

    // Managers
    private AttachmentManager mAttachmentManager;
    /**
     * Created by initActivityState inside initialize, so it is still null earlier in onCreate;
     * hasValidRecipients, hasInvalidRecipients and getRecipients test for that.
     */
    private RecipientBarManager mRecipientBarManager;
    /**
     * Used only for the airplane-mode check in getSendingWarningDialog; the other network checks
     * there are static calls.
     */
    private NetworkManager mNetworkManager;

    // Adapters
    private MessageListAdapter mMsgListAdapter; // and its cursor

    // Async Tasks
    private AsyncTask<Void,Void,Void> mPopulatingTask;
    /**
     * Set by handleMultipleExtraStream for a share of several items and aborted in onDestroy so
     * its progress dialog does not outlive the screen.
     */
    private AddMultipleImagesTask mAddMultipleImagesTask;

    /**
     * Counts consecutive failed attempts to open the soft keyboard; openVirtualKeypad sets it back
     * to 0 after a success or once the third retry has also failed.
     */
    private int mVKeypadAttempts = 0;

    // Model
    private WorkingMessage mWorkingMessage; // The message currently being
                                            // composed.
    private Conversation mConversation; // Conversation we are working in

    // Misc variables
    private Pattern mHighlight;
    /**
     * One bundle shared by every showDialog call that needs arguments. Keys accumulate across
     * dialogs and are cleared only by the multiple-delete action, so each case in onPrepareDialog
     * reads just its own keys. Dialog 22 reads its lists from this field directly rather than from
     * the args parameter.
     */
    private Bundle mDialogBundle = new Bundle();
    /**
     * Besides the intent and saved state, handleExtraText, handleExtraStream,
     * handleMultipleExtraStream and processSendingWarnings (SMS to more than one recipient) set
     * it. onMessageSent, processSendingWarnings and the default dismiss listener of the
     * sending-warning dialogs then finish the activity.
     */
    private boolean mExitOnSent; // Should we finish() after sending a message
    /**
     * Indicates if the message is added to the list view. When false,
     * showReadReportDialogIfNeeded() is not triggered.
     */
    private boolean mMessageAddedToList = true;
    /**
     * Starts true; the MMS conversion dialog (id 14) sets it true again when the user accepts the
     * replaced text.
     * While true, the next text edit skips the SMS-to-MMS conversion check
     * and clears the flag.
     */
    private boolean mSmsToMmsConversionConfirmed = true;
    /**
     * Null means the call option has not been resolved; addCallItem fills it once from a
     * background check and then invalidates the menu so the cached value is used on the next
     * preparation.
     */
    private Boolean mAddCallItemOption;
    /**
     * Longest e-mail address among the recipients, or null when there is none or SMS-to-e-mail is
     * off. It is counted as part of the text (prefixed in CounterUpdateManager, appended in
     * MMSConversionFilter) so both the counter and the conversion threshold include it;
     * ButtonDataSetObserver.onChanged keeps it current.
     */
    private String mLargestEmailRecipient;
    // Controller class for ListView multi-select
    private ModeCallback mModeCallback;
    private String mResizedVideoFileName;

    // Dialog
    private ProgressDialog mWaitingDialog;
    /**
     * The dialog onCreateProgressDialog built last; ShareMediaTask attaches its share-on-dismiss
     * listener to it.
     */
    private ProgressDialog mLastProgressDialog;

    /**
     * Turns the body text into SMS length figures, passes them to mWorkingMessage and schedules
     * updates of mTextCounter.
     */
    private CounterUpdateManager mCounterUpdateManager = new CounterUpdateManager();

    /**
     * Constructed with the activity object on the main thread, so runnables posted to it,
     * including keypad retries and list checks, run on the UI thread.
     */
    private final ComposerHandler mComposerHandler = new ComposerHandler();
    /**
     * True from onPreMessageSent until onMessageSent; while set, deleteThreadIfEmpty only clears
     * the thread id instead of deleting the thread the message is being sent into.
     */
    private boolean mMsgSendingInProgress = false;

    /**
     * Handler given to AttachmentManager in initResourceRefs. msg.what selects the action: 1 opens
     * the slideshow editor, 2 to 4 store the message as MMS and then view it, 6, 8 and 9 view the
     * attachment, 5 removes it and 7 opens the attachment list.
     */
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
                    // Cases 2 to 4 store the message as MMS first and then fall through into the
                    // viewing path shared with 6, 8 and 9.
                    mWorkingMessage.saveAsMms();
                    // FALLTHROUGH

                case 6:
                case 8:
                case 9:
                    // Recipient text still typed in the widget is turned into address buttons
                    // before the viewer activity starts.
                    mRecipientBarManager.resolveComposerWidget();
                    SmilModel smilModel = mWorkingMessage.getSmilModel();
                    viewMmsContent(smilModel);
                    break;

                case 5:
                    // Type 0 with a null uri is the same call onActivityResult makes when the
                    // slideshow editor returns no model; focus then goes back to the body editor.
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

    /**
     * Keeps mWorkingMessage and the counters in step with every edit of the body. The menu is
     * refreshed only when the text switches between empty and non-empty, because item visibility
     * such as the discard item depends on that.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        int mTextLenght = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Length before the edit, compared with the new length in afterTextChanged.
            mTextLenght = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit counts as user interaction, so the pending read-report check runs first.
            handleReadReport();
            if (mWorkingMessage != null) {
                // False when the WorkingMessage already holds this text, as when syncText pushes
                // the message's own text back into the editor; it is handed on as the dispatch
                // argument that updateTextLength passes to setHasNon7BitEncoding.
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
            // Example: "" to "a" compares 0 with 1 and refreshes the menu; "ab" to "abc" compares
            // 2 with 3 and leaves the menu alone.
            if ((mTextLenght == 0 && s.length() != 0) || (mTextLenght != 0 && s.length() == 0)) {
                invalidateOptionsMenu();
            }
        }
    };

    /**
     * Gives dialogs 12 and 29 a negative button that does nothing itself; the AlertDialog still
     * closes after its button listener returns.
     */
    private final DialogInterface.OnClickListener mDummyClickListener =
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Do Nothing
        }
    };

    /**
     * Click listener for the checkboxes in dialogs 7, 26, 30 and 38; their checked-state changes
     * are handled by separate change listeners.
     */
    private final View.OnClickListener mDummyCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View  v) {
            //Do Nothing
        }
    };

    /**
     * Whenever the body editor gains focus the cursor moves to the end of the user's text, just
     * before any signature.
     */
    private final View.OnFocusChangeListener mOnFocusChangeListener =
        new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setTextEditorCursorAtEnd();
            }
        }
    };

    /**
     * Action bar taps: one recipient opens the quick contact card anchored to the bar, several
     * open the contacts grid, none does nothing. In composer mode getRecipients is the shared
     * empty list, so taps have no effect there.
     */
    private final View.OnClickListener mInteractiveActionBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactList recipients = getRecipients();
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
        // Registered in registerReceivers for Intent.ACTION_SHUTDOWN only. A draft is written when
        // the recipients, after typed text is turned into buttons, are valid and the message is
        // worth saving; otherwise nothing is kept.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "Power Long Key Press - BroadcastReceiver - START");
            }
            try {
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
        // Registered for Intent.ACTION_BATTERY_LOW and follows the same draft rule as the shutdown
        // receiver.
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
        // Receives the thread-changed action registered in registerReceivers and shows a toast
        // only when the broadcast names the thread shown on this screen.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "Thread Changed - BroadcastReceiver - START, intent=" + intent);
            }
            try {
                // A missing extra gives 0, which can never match because only positive ids are
                // compared.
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

    /**
     * Copies the subject editor's text into mWorkingMessage; showSubjectEditor attaches it only
     * while the subject editor is shown.
     */
    private final TextWatcher mSubjectEditorWatcher = new TextWatcher() {
        int mSubLength = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mSubLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing "a" into an empty subject pushes "a", and deleting that last
            // character (length 1 to 0) pushes the empty subject.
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
        // Attached only while the subject editor is visible. Delete on an empty subject hides the
        // editor and clears the subject; the key event is consumed only in that case.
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
     * Puts the cursor at the end of the user's text, leaving the signature after it. Example:
     * editor text "Hi" plus a separator plus "Sig" (6 characters) with signature "Sig" gives
     * signLen 3 + 1 = 4 and a selection at 6 - 4 = 2, right after "Hi". The signature is taken to
     * sit at the end behind exactly one separator character.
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
     * Maps an attachment error code to the dialog that reports it: -6 to 40, -4 to 20, -3 to 18,
     * -2 to 19 and anything else to 17. Each of those dialogs passes the same code to MessageUtils
     * for its title and body; dialog 17 uses -1.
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

    /**
     * The adding flag on mWorkingMessage hides most menu items in onPrepareOptionsMenu and keeps
     * the attachment area shown in drawBottomPanel; the send button stays disabled until the flag
     * is cleared again.
     */
    private void updateUIForAddingMedia(boolean isAddingMedia) {
        mWorkingMessage.setAddingMedia(isAddingMedia);
        mSendButton.setEnabled(!isAddingMedia);
    }

    /**
     * 0 means success and shows nothing. The media type is a string resource id stored under
     * "error_media_type", which the error dialog reads for its text.
     */
    private void showErrorDialogIfNeeded(int errorCode, int mediaType) {
        if (errorCode != 0 && !isFinishing()) {
            mDialogBundle.putInt("error_media_type", mediaType);
            showDialog(getDialogFromError(errorCode), mDialogBundle);
        }
    }

    /**
     * Attaches media in two halves: the callback's pre-step and the adding state run on the UI
     * thread (at once when already on it), then setMMSAttachment runs in a background task and its
     * result code reaches the callback's onPostExecute. The callback's type (1 image, 2 video, 3
     * audio, 5 vCard, 6 location vCard, 7 calendar, as chosen by the add* methods) selects the
     * attachment kind.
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
                // After attaching, a single image slide (1) or video slide (2) gets its thumbnail
                // fetched here, off the UI thread, and type 5 stores the message as MMS.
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

            // Written by doInBackground and read by onPostExecute; it stays 0 unless
            // setMMSAttachment returns an error code.
            int mResult = 0;
        }).execute("add_media");
    }

    /**
     * Scans from the first row for a row whose type (column 0) and id (column 1) both match. On a
     * match the cursor stays on that row so the caller can read getPosition(); otherwise it ends
     * past the last row. A null or empty cursor gives false.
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

    /**
     * Replaces the current selection, or inserts at the cursor when nothing is selected. The
     * bounds are swapped first because a selection dragged backwards has its end before its start;
     * example: start 5 and end 2 replace characters 2 to 5.
     */
    private void insertText(String str) {
        int selectionStart;
        int selectionEnd;

        // put the str at the selection point
        selectionStart = mTextEditor.getSelectionStart();
        selectionEnd = mTextEditor.getSelectionEnd();
        if (selectionEnd < selectionStart) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }

        mTextEditor.getText().replace(selectionStart, selectionEnd, str);
        mTextEditor.requestFocus();
    }

    /**
     * Type 0 addresses the SMS table and any other type the MMS table. The update runs on a
     * background task with no progress or toast, unlike ProtectMessagesTask, which is used when
     * several messages are selected.
     */
    private void protectMessage(MessageItem msgItem, boolean locked) {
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
        TaskManager.getInstance().runBackgroundTask(protectTask, "protect_msg");
    }

    /**
     * Opens a new compose screen that closes after sending. An SMS is forwarded as its raw text;
     * an MMS as its slideshow state plus a prefixed subject. handleForwardedMessage in the new
     * instance reads these extras back.
     */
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
                // A missing model, or one not in COMPOSE mode, is rebuilt in COMPOSE mode from the
                // stored MMS, so the bundle always carries a COMPOSE model.
                if (smilModel == null || smilModel.getCreationMode() != Model.CreationMode.COMPOSE) {
                    smilModel = SmilModel.createNew(context, Model.CreationMode.COMPOSE,
                            msgItem.getMmsUri(), false);
                }
                MessageUtils.showUnsupportedContentWarning(this,smilModel);
            } catch (MmsException e) {
                Logger.warn("ComposeMsgActivity","Could not retrieve smil model" + e);
                // Without a model nothing is forwarded; the failure is only logged.
                return;
            }
            String subject = TextUtils.isEmpty(msgItem.getSubject()) ? "" : msgItem.getSubject();
            // Example: with prefix P, an empty subject becomes P and subject "S" becomes P + "S",
            // while a subject already starting with P is kept; the result is then cut to 80
            // characters.
            if (TextUtils.isEmpty(subject) || !subject.startsWith(forwardPrefix)) {
                subject = forwardPrefix + subject;
            }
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

        // Priority is passed only while the priority feature is on; handleForwardedMessage reads
        // it with a default of 0.
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            intent.putExtra("priority", msgItem.getRawPriority());
        }
        startActivity(intent);
    }

    /**
     * Replies to the sender of one MMS: the From header is read from the stored PDU and passed as
     * the "address" extra of a new compose screen that closes after sending. Every failure,
     * including an SMS type, is logged and nothing opens.
     */
    private void handleReplyToSenderContextMenuClicked(String type, long requestId, MessageItem msgItem) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "handleReplyToSenderContextMenuClicked");
        }
        try {
            if (TextUtils.equals(type, "sms")) {
                // Throwing routes an SMS into the same log-only path as a PDU that cannot be
                // loaded.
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

    /**
     * Keeps the body text in MessageSettings when the message itself is about to be discarded;
     * text that is only the immutable string is stored as empty instead.
     */
    private void saveTemporaryDraftText() {
        if (mWorkingMessage.hasOnlyImmutableString()) {
            mWorkingMessage.setText("");
        }
        MessageSettings.saveText(mWorkingMessage.getText().toString());
    }

    /**
     * Runs when the delete-thread dialog (7) is confirmed; token 9804 brings the result back to
     * BackGroundQueryHandler.onDeleteComplete. Discarding the working message makes
     * saveOrDiscardMsg in onStop return early, so no draft is written into the thread being
     * deleted.
     */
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
            mWorkingMessage.discard();
            mConversation.clearThreadId();
            finish();
        }

        @Override
        public void setDeleteProtectedMessage(boolean deleteProtected) {
            mDeleteProtectedMessages = deleteProtected;
        }
    };

    /**
     * Keeps the conversation's cached message count equal to the adapter's row count after every
     * cursor change.
     */
    private final MessageListAdapter.OnDataSetChangedListener mDataSetChangedListener =
            new MessageListAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged(MessageListAdapter adapter) {
            mConversation.updateCount(mMsgListAdapter.getCount());
        }
    };

    /**
     * Order matters here: low storage finishes at once; the action bar must exist before
     * initialize, whose RecipientBarManager writes the title; views, the content resolver and the
     * query handler must exist before initialize and startMsgListQuery use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onCreate() - START " + getTreadInfo());
        }
        try {
            if (checkStorage(true)) {
                return;
            }
            setContentView(R.layout.message_activity);
            setSoftInputMode(false);
            initResourceRefs();
            setupActionBar();
            mContentResolver = getContentResolver();
            mNetworkManager = TransactionManager.getInstance().getNetworkManager();
            mBackgroundQueryHandler = new BackGroundQueryHandler(mContentResolver);
            initialize(savedInstanceState);
            startMsgListQuery();

            mMsgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            mMsgListView.setNextFocusDownId(R.id.text_editor);

            MessageUtils.slideBottomPanel(mBottomPanel, true);
            openVirtualKeypadForMessageEditor();
        } catch (Throwable e) {
            // The stack trace is logged here because the RuntimeException thrown next carries
            // neither this cause nor a message.
            Logger.warn("ComposeMsgActivity", "MSG-STATUS generic exception - " + Logger.getStackTraceString(e));
            // Throw exception to make sure app crashes
            throw new RuntimeException("");
        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onCreate() - END");
            }
        }
    }

    /**
     * Any interaction blocks message 4 of mComposerHandler, which scrolls the list to its last
     * row, so arriving data does not move the list under the user; onMessageSent unblocks it. The
     * failed-send notification for this thread is refreshed as well.
     */
    @Override
    public void onUserInteraction() {
        mComposerHandler.blockMessage(4);
        updateSendFailedNotification();
    }

    /**
     * Returning after onStop may find the message discarded by saveOrDiscardMsg; undiscarding it
     * lets the same text be edited and saved again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mWorkingMessage.isDiscarded()) {
            // Undo a pending discard of the message.
            mWorkingMessage.unDiscard();
        }

        if (mMsgListAdapter != null) {
            mMsgListAdapter.restartAutoRequery();
        }
        // The stored text goes back into the body editor only when that editor is visible and the
        // recipient widget is either hidden or not focused.
        if ((!mRecipientBarManager.isComposerVisible() || !mRecipientBarManager.hasFocus())
                && ((mTextEditor != null && (mTextEditor.getVisibility() == View.VISIBLE)))) {
            CharSequence text = mWorkingMessage.getText();
            if (text != null) {
                mTextEditor.setTextKeepState(text);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onStart() - START " + getTreadInfo());
        }

        try {
            registerReceivers();
        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onStart() - END");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // use default rotation handler. Do nothing.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Registers the three receivers that onStop unregisters; registration in onStart and
     * unregistration in onStop have to stay paired.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mPowerLongPressReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        registerReceiver(mLowBatteryReceiver, filter);

        filter = new IntentFilter();
        filter.addAction("com.motorola.blur.conversations.ui.ComposeMessageActivity.THREAD_CHANGED");
        registerReceiver(mThreadChangedReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onResume() - START");
        }

        try {
            // invalidate all cached contacts
            ContactList participants = getRecipients();
            // In composer mode getRecipients returns the shared empty list, so this loop does
            // nothing there.
            for (Contact contact : participants) {
                contact.invalidate();
            }
        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onResume() - END");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onStop() - START");
        }
        try {
            // Token 9700 is the message-list query and 9701 the protected-message query for
            // deleting the thread; cancelling them keeps a late result from reaching the stopped
            // screen.
            if (mBackgroundQueryHandler != null) {
                mBackgroundQueryHandler.cancelOperation(9700);
                mBackgroundQueryHandler.cancelOperation(9701);
            }

            // unregister all broadcast receivers.
            unregisterReceiver(mPowerLongPressReceiver);
            unregisterReceiver(mLowBatteryReceiver);
            unregisterReceiver(mThreadChangedReceiver);

            // The draft is written, or the message discarded, every time the screen stops, not
            // only when it finishes.
            saveOrDiscardMsg();

            if (mMsgListAdapter != null) {
                mMsgListAdapter.stopAutoRequery();
            }
        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onStop() - END");
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onDestroy() - START");
        }
        try {
            // Teardown order: background tasks stop first, then the message's fate is decided,
            // then an empty thread is deleted, and finally the list cursor is released.
            super.onDestroy();
            if (mRecipientBarManager != null) {
                mRecipientBarManager.destroy();
            }

            if (mAddMultipleImagesTask != null) {
                mAddMultipleImagesTask.abort();
            }

            if (mPopulatingTask != null) {
                mPopulatingTask.cancel(true);
                mPopulatingTask = null;
            }

            if (mWorkingMessage != null) {
                // Without valid recipients, keep the text as a temporary draft
                // before discarding the message.
                if (!hasValidRecipients(true)) {
                    saveTemporaryDraftText();
                    mWorkingMessage.discard();
                } else if (!mWorkingMessage.isWorthSaving()) {
                    mWorkingMessage.discard();
                }

                SmilModel smil = mWorkingMessage.getSmilModel();
                if (smil != null) {
                    // Model-change observers are removed from the slideshow before the screen goes
                    // away.
                    smil.unregisterAllModelChangedObservers();
                }

                deleteThreadIfEmpty();
            }

            if (mMsgListAdapter != null) {
                // Release the cursor.
                mMsgListAdapter.changeCursor(null);
            }
            // Clears the attachment-type adapters that onPrepareDialog obtains through the static
            // AttachmentTypeSelectorAdapter.getAdapter.
            AttachmentTypeSelectorAdapter.clearAdapters();
        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onDestroy() - END");
            }
        }
    }

    private void setupActionBar() {
        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        if (mInteractiveActionBar == null) {
            mInteractiveActionBar = new InteractiveActionBar(this, mInteractiveActionBarListener);
        }
        mActionBar.setCustomView(mInteractiveActionBar);
        mActionBar.setDisplayShowCustomEnabled(true);
        // setDisplayOptions replaces all display flags with home-as-up, show-home and show-custom,
        // which include the two flags set above.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Saves the working message as a draft, or discards it if it is not worth
     * saving.
     */
    private void saveOrDiscardMsg() {

        // Examples of the rule below: an empty message while the camera activity is open
        // (mWaitingForSubActivity set) is still saved; a worthwhile message without valid
        // recipients is saved on a plain stop but discarded when the activity is finishing.
        if (mWorkingMessage.isDiscarded() || mWorkingMessage.isLoadingDrafts()) {
            // The message has already been discarded or is still loading, so don't
            // attempt to save anything.
            return;
        }

        // Save the message unless there is nothing worth saving and no sub activity
        // is pending, or the activity is finishing without valid recipients.
        if (!mWaitingForSubActivity && !mWorkingMessage.isWorthSaving()
                || (!hasValidRecipients(true) && isFinishing())) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "saveDraft: not worth saving, discard WorkingMessage and bail");
            }
            mWorkingMessage.discard();
        } else {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "saveDraft: call WorkingMessage.saveDraft");
            }
            mWorkingMessage.saveDraft();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onSaveInstanceState() - START");
        }

        try {
            // Composer mode stores the flag and the typed addresses; read-only mode stores the
            // serialized recipients. initActivityState reads exactly these keys, and a missing
            // "final_recipients" there leads to a new empty conversation.
            if (mRecipientBarManager.isComposerVisible()) {
                outState.putBoolean("compose_mode", true);

                List<String> recipients = mRecipientBarManager.getAddresses();
                if (recipients != null) {
                    // putStringArrayList takes an ArrayList, so the adapter's list is cast to one.
                    outState.putStringArrayList("working_recipients", (ArrayList) recipients);
                }
            } else {
                outState.putString("final_recipients", getRecipients().serialize());
            }

            outState.putString("resizedVideoFileName", mResizedVideoFileName);

            mWorkingMessage.writeStateToBundle(outState);
            mModeCallback.writeStateToBundle(outState);

            // Written only when true; initActivityState reads it with a default of false.
            if (mExitOnSent) {
                outState.putBoolean("exit_on_sent", mExitOnSent);
            }

        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onSaveInstanceState() - END");
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining window focus, for example after a dialog closes, runs the read-report check
        // too.
        if (hasFocus) {
            handleReadReport();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch release, and each trackball release below, counts as interaction for the
        // read-report check; the event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handleReadReport();
        }
        return super.dispatchTouchEvent(ev);
    };

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            handleReadReport();
        }
        return super.dispatchTrackballEvent(ev);
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On a back-key release the conversation is marked read directly with markAsRead(true,
        // false) instead of through handleReadReport, so no read-report dialog is offered while
        // leaving; every other key release runs the normal check.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mMessageAddedToList) {
                    mConversation.markAsRead(true, false);
                    mMessageAddedToList = false;
                }
            } else {
                handleReadReport();
            }
        }
        return super.dispatchKeyEvent(event);
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Repeats beyond the first (count above 1) go straight to the default handling, so holding
        // Enter does not send repeatedly.
        if (event.getRepeatCount() > 1) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back never finishes directly; exitComposeMessageActivity may show dialog 9
                // instead of running this.
                Runnable confirmRunnable = new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                };
                exitComposeMessageActivity(confirmRunnable);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // A short Enter or centre press sends with the emergency-mode check on; a long
                // press keeps the default handling.
                if (!event.isLongPress()) {
                    sendMessage(true);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            case KeyEvent.KEYCODE_DEL:
                // Delete on the focused message list asks to confirm deleting the selected row:
                // column 1 is the id, column 0 the type and column 4 the locked flag.
                if ((mMsgListView != null) && mMsgListView.isFocused()) {
                    Cursor cursor;
                    try {
                        cursor = (Cursor) mMsgListView.getSelectedItem();
                    } catch (ClassCastException e) {
                        Logger.warn("ComposeMsgActivity", "Unexpected ClassCastException.", e);
                        return super.onKeyDown(keyCode, event);
                    }

                    if (cursor != null) {
                        mDialogBundle.putLong("delete_message_id", cursor.getLong(1));
                        mDialogBundle.putString("delete_message_type", cursor.getString(0));
                        // Locked messages get their own delete confirmation dialog.
                        if (cursor.getInt(4) == 1) {
                            showDialog(16, mDialogBundle);
                        } else {
                            showDialog(6, mDialogBundle);
                        }
                        return true;
                    }
                }
            // When the Delete case does not return, it falls into default and on to the
            // superclass.
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the confirmRunnable unless the WorkingMessage is worth saving and
     * has no valid recipients; in that case a warning dialog is shown instead.
     *
     * @param confirmRunnable
     */
    private void exitComposeMessageActivity(final Runnable confirmRunnable) {
        // If the message is not worth saving, there is no reason telling the
        // user we are saving it.
        if (!mWorkingMessage.isWorthSaving()) {
            confirmRunnable.run();
            return;
        }

        // Only a worthwhile message without valid recipients stops here: dialog 9 lets the user
        // discard it and leave, since saveOrDiscardMsg would discard it anyway once the screen
        // finishes. Every other case runs the runnable and leaves the save-or-discard choice to
        // onStop.
        if (!hasValidRecipients(true)) {
            showDialog(9);
            return;
        }

        confirmRunnable.run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onCreateOptionsMenu()");
        }

        // Every item is added once with a fixed id; onPrepareOptionsMenu hides all items and shows
        // only those that apply. From onOptionsItemSelected: 0 call, 1 discard, 2 attach, 3 save
        // contact, 4 smiley, 5 group type, 6 recipient list, 7 delete thread, 8 priority, 9
        // subject, 10 compose new, 11 voice input.
        menu.add(0, 0, 0, R.string.menu_add_call).setIcon(R.drawable.ic_add_call_msg)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 1, 1, R.string.discard_draft_title).setIcon(
                R.drawable.ic_menu_back_white);

        menu.add(0, 2, 2, R.string.menu_attach).setIcon(
                R.drawable.ic_add_contact_msg).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 3, R.string.menu_add_contact);
        menu.add(0, 4, 4, R.string.insert_smiley).setIcon(R.drawable.ic_add_attachment_msg);
        menu.add(0, 7, 7, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
        // Items 9 and 8 exist only while their features are on; setMenuItemVisible ignores ids the
        // menu does not contain.
        if (MessageSettings.getMmsSubjectEnable()) {
            menu.add(0, 9, 9, R.string.menu_subject)
            .setIcon(android.R.drawable.ic_menu_edit);
        }
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            menu.add(0, 8, 8, R.string.menu_add_priority).setIcon(
                    R.drawable.ic_priority_msg);
        }
        menu.add(0, 5, 5, R.string.message_group_type_title);
        menu.add(0, 10, 10, R.string.menu_compose_new).setIcon(
                R.drawable.ic_choose_sim);
        menu.add(0, 6, 6, R.string.menu_conversation_details).setIcon(
                R.drawable.ic_details_msg);
        menu.add(0, 11, 11, R.string.menu_audio_text);
        return true;
    }

    /**
     * Does nothing for a null menu or an id the menu lacks, which is the case for items 8 and 9
     * when their features are off.
     */
    private void setMenuItemVisible(Menu menu, int id, boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    private static void hideAllMenuItems(Menu menu) {
        // A menu with no visible items is left unchanged; there is nothing to hide.
        if ((menu == null) || !menu.hasVisibleItems()) {
            // Early return if the menu is not ready yet or it is empty.
            return;
        }
        for (int index = 0, count = menu.size(); index < count; index++) {
            MenuItem item = menu.getItem(index);
            item.setVisible(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        hideAllMenuItems(menu);
        // The delete-thread item depends only on the conversation having messages.
        if (!isConversationEmpty()) {
            setMenuItemVisible(menu, 7, true);
        }
        // Every other item needs recipients without invalid addresses (checked without converting
        // typed text), drafts fully loaded and no attachment being added.
        if (!hasInvalidRecipients(false) && !mWorkingMessage.isLoadingDrafts()
                && !mWorkingMessage.isAddingMedia()) {
            if (!MessageSettings.isRestrictionEnabled()) {
                setMenuItemVisible(menu, 8, true);

                if (MessageSettings.getMmsSubjectEnable()) {
                    if (!isSubjectEditorVisible()) {
                        setMenuItemVisible(menu, 9, true);
                    }
                }
                if (!mWorkingMessage.hasSlideshow()) {
                    setMenuItemVisible(menu, 4, true);

                    // Example: a message that already has an attachment keeps the attach item only
                    // when the location app is available and location vCards are neither mandatory
                    // nor enabled; without an attachment the item always shows.
                    boolean isLocationEnabled = MessageSettings.getIsLocationVCardMandatory()
                            || MessagingPreferenceActivity
                            .getIsLocationVCardEnabled(this.getApplicationContext());
                    if ((MessageSettings.isLocationAppAvailable() && !isLocationEnabled) || !mWorkingMessage
                            .hasMMSAttachment()) {
                        setMenuItemVisible(menu, 2, true);
                    }
                }
                // Discard shows for a message worth saving or for editor text that is more than
                // the signature.
                if (mWorkingMessage.isWorthSaving()
                        || (!TextUtils.isEmpty(mTextEditor.getText()) && !mWorkingMessage
                                .hasOnlySignature(false))) {
                    setMenuItemVisible(menu, 1, true);
                }
            }
            if (MessageSettings.getGroupMessageTypeEnabled() && mWorkingMessage.hasMultipleRecipients()) {
                setMenuItemVisible(menu, 5, true);
            }

            // In composer mode getRecipients is empty, so items 6, 3, 0 and 10 stay hidden while
            // addresses are being typed.
            ContactList recipients = getRecipients();
            int recipientCount = recipients.size();
            if (recipientCount > 0) {
                if (recipientCount > 1) {
                    setMenuItemVisible(menu, 6, true);
                } else {
                    addSaveContactItem(menu);

                    // Only add the "Call contact" item if there is a single recipient.
                    addCallItem(menu);
                }
                setMenuItemVisible(menu, 10, true);
            }
        }

        if (MessageSettings.getVoiceRecognitionEnabled() && isFocusedViewForVoiceInput()) {
            setMenuItemVisible(menu, 11, true);
        }
        return true;
    }

    /**
     * The focused view must be an EditText or the recipient widget; onActivityResult later appends
     * the recognised text to the focused view.
     */
    private boolean isFocusedViewForVoiceInput() {
        View focusedView = getCurrentFocus();
        if (focusedView != null && ((focusedView instanceof EditText) || mRecipientBarManager.hasFocus())) {
            return true;
        }
        return false;
    }

    /**
     * Add the "Call contact" menu item if the menu item should be visible.
     * The result is resolved in the background once and cached afterwards.
     */
    private void addCallItem(final Menu menu) {
        // The first call starts a background check and leaves item 0 hidden; onPostExecute caches
        // the answer and invalidates the menu, and the next preparation uses the cached value.
        // Nothing in this activity clears the cache.
        if (mAddCallItemOption != null) {
            setMenuItemVisible(menu, 0, mAddCallItemOption);
        } else {
            new TaskManager.SimpleAsyncTask(mComposerHandler, 0) {
                boolean hasValidNumber;

                @Override
                protected void doInBackground() {
                    // Reached only with exactly one recipient, so get(0) exists.
                    Contact c = getRecipients().get(0);
                    hasValidNumber = c.isMessagableNumber();

                    if (c.existsInDatabase() && !hasValidNumber) {
                        // this is a contact but no phone number
                        Set<String> phones = ContactUtils.getPhones(ComposeMessageActivity.this, c
                                .getContactId());

                        // A stored contact without a messageable number qualifies only with
                        // exactly one phone number, which is the one the call handler dials.
                        hasValidNumber = (phones != null && phones.size() == 1);
                    }
                }

                @Override
                protected void onPostExecute() {
                    // We show the add call menu item only when the address is a valid
                    // number and the recipient doesn't correspond to the terminating
                    // address of an online album.
                    mAddCallItemOption = (!hasOnlineAlbumRecipients() && hasValidNumber);
                    invalidateOptionsMenu();
                }
            }.execute("resolve_add_call_option");
        }
    }

    /**
     * Add the "Save to contacts" menu item if the menu item should be visible.
     * We show the item when all of the following conditions are met:
     * <br>
     * a) The address is a valid SMS/MMS number or an e-mail address, and
     * <br>
     * b) The recipient is a new one, not an existing contact, and
     * <br>
     * c) The recipient is not the address for an online album
     *
     * @param menu
     */
    private void addSaveContactItem(Menu menu) {
        boolean isItemVisible = false;
        // Reached only with exactly one recipient, so get(0) exists.
        Contact c = getRecipients().get(0);
        if (c.isMessagableNumber() || c.isEmail()) {
            isItemVisible = true;
        }
        // Don't show the "Add to Contacts" menu when the address isn't valid
        // or the Contact already exist.
        if (isItemVisible && !c.existsInDatabase() && !hasOnlineAlbumRecipients()) {
            setMenuItemVisible(menu, 3, true);
        }
    }

    private boolean isSubjectEditorVisible() {
        return mSubjectContainer != null
                && mSubjectContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(LOCAL_LOG)
        {
            Logger.debug("ComposeMsgActivity", "onOptionsItemSelected() - START");
            Logger.debug("ComposeMsgActivity", "onOptionsItemSelected() - itemId: " + item.getItemId());
        }

        try
        {
            // Every id ends in return true, including ids no case handles.
            switch (item.getItemId())
            {

                case 9:
                    showSubjectEditor(true);
                    mSubjectTextEditor.requestFocus();
                    openVirtualKeypad();
                    break;
                case 10:
                    restartInComposeMode(false);
                    break;
                case 3:
                {
                    Contact contact = getRecipients().get(0);
                    Uri uri = contact.isEmail() ?
                            Uri.fromParts("mailto", contact.getAddress(), null) :
                                Uri.fromParts("tel", contact.getAddress(), null);
                    Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    break;
                }

                case 0:
                    // Runs on a background task: a messageable address is dialled as it is;
                    // otherwise the contact's first phone from ContactUtils, which addCallItem
                    // required to be its only phone.
                    Runnable task = new Runnable() {
                        public void run() {
                            Contact contact = getRecipients().get(0);
                            Uri uri = null;
                            if (contact.isMessagableNumber()) {
                                final String scheme = Uri.parse("tel:").getScheme();
                                uri = Uri.fromParts(scheme, contact.getAddress(), null);
                            }
                            else
                            {
                                List<String> phones = new ArrayList<String>(ContactUtils.getPhones(
                                        ComposeMessageActivity.this, contact.getContactId()));
                                final String scheme = Uri.parse("tel:").getScheme();
                                uri = Uri.fromParts(scheme, phones.get(0), null);
                            }

                            Intent callintent = new Intent(Intent.ACTION_CALL,
                                    uri);
                            startActivity(callintent);
                        }
                    };
                    TaskManager.getInstance().runBackgroundTask(task, "start_calling_application");
                    break;

                case 2:
                    // Without valid recipients a toast replaces the attachment chooser (dialog 3).
                    if(hasValidRecipients(true))
                    {
                        showDialog(3);
                    }
                    else
                    {
                        Toast.makeText(this, 2131427412,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 6:
                    viewMessageRecipients();
                    break;

                case 7:
                    // Deleting the thread first queries for protected messages under token 9701;
                    // onQueryComplete then opens dialog 7 with that result.
                    Conversation
                            .startQueryHasProtectedMessages(mBackgroundQueryHandler, mConversation.getThreadId(),
                                    9701, null);
                    break;

                case 1:
                    showDialog(1);
                    break;

                case 4:
                    showDialog(13);
                    break;

                case 5:
                    showDialog(29);
                    break;

                case 8:
                    showDialog(12);
                    break;

                case 11:
                    startVoiceRecognitionActivity();
                    break;

                case android.R.id.home:
                {
                    // Home closes this screen and explicitly starts the conversation list.
                    finish();
                    Intent intent = new Intent(this, ConversationListActivity.class);
                    startActivity(intent);
                }
                break;

                default:
                    break;
            }
        }
        finally
        {
            if(LOCAL_LOG)
            {
                Logger.debug("ComposeMsgActivity", "onOptionsItemSelected() - END");
            }
        }
        return true;
    }

    /**
     * The result arrives as request 27 in onActivityResult, where the first match is appended to
     * the focused editor.
     */
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getClass().getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, 27);
    }

    /**
     * Restarts this activity in compose mode with the current recipients.
     *
     * @param exitOnSent - true if the activity needs to be closed on successfully
     *                     send of the message
     */
    private void restartInComposeMode(boolean exitOnSent)
    {
        // Starts a fresh compose screen with the same recipients, then saves or discards this
        // message and finishes; under a restriction only a warning is shown and nothing changes.
        if (!MessageSettings.isRestrictionEnabled())
        {
            final String targets = getRecipients().serialize();

            if(LOCAL_LOG)
            {
                Logger.verbose("ComposeMsgActivity", "restartInComposeMode, recipients="+targets);
            }
            Intent intent = new Intent(this, ComposeMessageActivity.class);

            intent.putExtra("compose_mode", true);
            intent.putExtra("address", targets);
            intent.putExtra("exit_on_sent", exitOnSent);
            startActivity(intent);
            // Save or discard the current message
            saveOrDiscardMsg();
            finish();
        }
        else
        {
            MessageUtils.showRestrictionWarning(getApplicationContext(), "out");
        }
    }

    private void showWarningBar(boolean visible)
    {
        // Only active with the group message type feature. The stub is inflated the first time the
        // bar has to be shown; a hide request before that returns at once.
        if (MessageSettings.getGroupMessageTypeEnabled())
        {
            if (mWarningBar == null)
            {
                if (visible)
                {
                    ViewStub stub = (ViewStub) findViewById(2131296283);
                    View warningBarView = stub.inflate();
                    mWarningBar = (WarningBar) warningBarView.findViewById(2131296408);
                }
                else
                {
                    return;
                }
            }

            if (visible)
            {
                int titleId;
                int iconId;
                // Title and icon follow the current group type of the message.
                if (mWorkingMessage.isMessageGroupType())
                {
                    titleId = 2131427725;
                    iconId = 2130837562;
                }
                else
                {
                    titleId = 2131427726;
                    iconId = 2130837563;
                }
                mWarningBar.setText(titleId);
                mWarningBar.setIcon(iconId);
            }
            // Tapping the bar opens the group type chooser (29); the listener is set again on
            // every call.
            mWarningBar.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showDialog(29);
                }
            });
            mWarningBar.setVisible(visible);
        }
    }

    private void showSubjectEditor(boolean show)
    {
        if (LOCAL_LOG)
        {
            Logger.debug("ComposeMsgActivity", "showSubjectEditor: " + show);
        }
        // The subject editor is inflated lazily, on the first request to show it
        if (mSubjectTextEditor == null)
        {
            // Hiding before the editor was ever inflated only refreshes the IME options.
            if (!show)
            {
                // subject editor objects are not initialized but there is a request to hide the
                // subject editor
                updateImeOptions();
                return;
            }
            ViewStub stub = (ViewStub) findViewById(2131296281);
            View composeMessageView = stub.inflate();
            mSubjectContainer = (LinearLayout) composeMessageView.findViewById(2131296293);
            mSubjectTextEditor = (EditText) findViewById(2131296294);
            InputFilter[] filters = new InputFilter[1];
            // Input is capped at the configured subject size limit.
            filters[0] = new InputFilter.LengthFilter(MessageSettings.getMmsSubjectSizeLimit());
            mSubjectTextEditor.setFilters(filters);
            mSubjectTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Leaving an empty subject field hides it.
                    if (!hasFocus && mSubjectTextEditor.getText().length() == 0)
                    {
                        showSubjectEditor(false);
                    }
                }
            });
            MessageUtils.initEditorFromSystemSettings(this, mSubjectTextEditor);
        }
        // OnKeyListener should only be set when subject editor visible
        mSubjectTextEditor.setOnKeyListener(show ? mSubjectKeyListener : null);
        // When showing, the watcher is attached before the setText below, so the stored subject
        // flows back through it; when hiding, the watcher is removed first so that setText does
        // not write into mWorkingMessage, and focus returns to the body.
        if (show)
        {
            mSubjectTextEditor.addTextChangedListener(mSubjectEditorWatcher);
        }
        else
        {
            mSubjectTextEditor.removeTextChangedListener(mSubjectEditorWatcher);
            mTextEditor.requestFocus();
        }
        updateImeOptions();
        mSubjectTextEditor.setText(mWorkingMessage.getSubject());
        mSubjectContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts adding the attachment of the given type.
     *
     * @param type - the type of the attachment:
     * <ul>
     * <li>0 - take a picture with the camera;</li>
     * <li>1 - pick an image;</li>
     * <li>2 - pick a sound;</li>
     * <li>3 - record a sound;</li>
     * <li>4 - pick a video;</li>
     * <li>5 - record a video;</li>
     * <li>6 - open the slideshow editor;</li>
     * <li>7 - pick a contact;</li>
     * <li>8 - share a location.</li>
     * </ul>
     */
    private void addAttachment(int type)
    {
        // The type values are listed above; each starts an activity whose request code
        // onActivityResult handles: 10 image, 11 camera, 12 and 13 video, 14 and 15 audio, 25 then
        // 22 for a contact, 21 for a location.
        try
        {
            if(LOCAL_LOG)
            {
                Logger.debug("ComposeMsgActivity", "addAttachment() - START");
                Logger.debug("ComposeMsgActivity", "addAttachment() - type: " + type);
            }
            switch (type)
            {
                case 1:
                    startActivityForResult(MessageUtils.getMediaIntent("image/*"), 10);
                    break;

                case 0:
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes into the scrap space; request 11 reads the file back from
                    // TempFileProvider's scrap path instead of the returned data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Telephony.Mms.ScrapSpace.CONTENT_URI);
                    startActivityForResult(intent, 11);
                    break;
                }
                case 4:
                    startActivityForResult(MessageUtils.getMediaIntent("video/*"), 12);
                    break;

                case 5:
                {
                    // The record intent is sized against the current non-text content; a null
                    // intent shows error dialog 19 with the media type string stored first.
                    Intent intent = MessageUtils.getRecordVideoIntent(
                            Model.CreationMode.COMPOSE,
                            mWorkingMessage.getCurrentNonTextSmilSize());
                    if (intent != null)
                    {
                        startActivityForResult(intent, 13);
                    }
                    else
                    {
                        mDialogBundle.putInt("error_media_type", 2131427569);
                        showDialog(19, mDialogBundle);
                    }
                    break;
                }
                case 2:
                    startActivityForResult(MessageUtils.getMediaIntent(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
                            14);
                    break;

                case 3:
                {
                    Intent intent = MessageUtils.getRecordSoundIntent(
                            Model.CreationMode.COMPOSE,
                            mWorkingMessage.getCurrentNonTextSmilSize());
                    if (intent == null)
                    {
                        mDialogBundle.putInt("error_media_type", 2131427567);
                        showDialog(19, mDialogBundle);
                    }
                    else
                    {
                        startActivityForResult(intent, 15);
                    }
                    break;
                }

                case 6:
                    launchSlideShowEditor();
                    break;

                case 7:
                    Intent intent = MessageUtils.getMediaIntent(ContactsContract.Contacts.CONTENT_URI);
                    intent.putExtra("for_export_only", true);
                    // The picked contact returns as 25, which chains into a field picker that
                    // returns as 22.
                    startActivityForResult(intent, 25);
                    break;

                case 8:
                    // When the location warning is enabled, dialog 38 is shown and its dismissal
                    // starts the same location activity; case 8 then continues into default, which
                    // does nothing.
                    if (MessageSettings.isMmsVcardLocationWarningAvailable()) {
                        showDialog(38);
                    } else {
                        startActivityForResult(new Intent("com.motorola.contextual.location.ils.IlsShareLocation"), 21);
                    }
                default:
                    break;
            }
        }
        finally
        {
            if(LOCAL_LOG)
            {
                Logger.debug("ComposeMsgActivity", "addAttachment() - END");
            }
        }
    }

    /**
     * Opens the attachment list activity if the recipients are valid.
     */
    private void launchAttachmentList()
    {
        if (!showWarningForInvalidRecipient())
        {
            // Runs on a background task: a message without an MMS id is stored as MMS first,
            // observers are removed from the model before its state is bundled, and LIST_MODE 1 is
            // passed where viewMmsContent passes 0. The result returns as request 24, handled like
            // the slideshow editor's 16.
            Runnable launchAttachmentListTask = new Runnable()
            {
                public void run()
                {
                    Bundle bundle = new Bundle();

                    SmilModel smil = mWorkingMessage.getSmilModel();
                    if (mWorkingMessage.getMmsMessageId() == 0)
                    {
                        mWorkingMessage.saveAsMms();
                    }
                    if (smil != null)
                    {
                        smil.unregisterAllModelChangedObservers();
                        smil.writeStateToBundle(bundle);
                    }
                    bundle.putInt("LIST_MODE", 1);

                    Intent intent = new Intent(ComposeMessageActivity.this, AttachmentListActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 24);
                }
            };
            TaskManager.getInstance().runBackgroundTask(launchAttachmentListTask, "launchAttachmentList");
        }
    }

    /**
     * Opens the slideshow editor if the recipients are valid.
     */
    private void launchSlideShowEditor()
    {
        if (!showWarningForInvalidRecipient())
        {
            // Same preparation as launchAttachmentList, plus the body text (empty when it is only
            // the immutable string) and the MMS id; the edited slideshow returns as request 16.
            Runnable launchSlideShowEditorTask = new Runnable()
            {
                public void run()
                {
                    Bundle bundle = new Bundle();

                    SmilModel smil = mWorkingMessage.getSmilModel();
                    if (mWorkingMessage.getMmsMessageId() == 0)
                    {
                        mWorkingMessage.saveAsMms();
                    }
                    if (smil != null)
                    {
                        smil.unregisterAllModelChangedObservers();
                        smil.writeStateToBundle(bundle);
                    }
                    Intent intent = new Intent(ComposeMessageActivity.this, SlideshowEditActivity.class);
                    intent.putExtra("INTENT_EXTRA_COMPOSER_ADD",
                            mWorkingMessage.hasOnlyImmutableString() ? "" : (CharSequence) mWorkingMessage.getText());
                    intent.putExtra("MESSAGE_ID", mWorkingMessage.getMmsMessageId());
                    intent.putExtras(bundle);
                    // now allow the user to launch the slide show editor
                    startActivityForResult(intent, 16);
                }
            };
            TaskManager.getInstance().runBackgroundTask(launchSlideShowEditorTask, "launchSlideShowEditor");
        }
    }

    /**
     * Check if the current recipients are valid, if not show a warning in a Toast.
     * @return true if the recipients are invalid
     */
    private boolean showWarningForInvalidRecipient() {
        // Returns true when the recipients are not valid, after showing a toast.
        boolean success = false;
        if(!hasValidRecipients(true))
        {
            // inform the user about the problem with a toast
            Toast.makeText(this, 2131427412, Toast.LENGTH_SHORT).show();

            success = true;
        }
        return success;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog  dialog = super.onCreateDialog(id, args);
        if (dialog == null)
        {
            // The superclass gets the first chance; ids above 100 become progress dialogs and all
            // others alert dialogs.
            if (isProgressDialog(id))
            {
                dialog = onCreateProgressDialog(id, args);
            }
            else
            {
                dialog = onCreateAlertDialog(id, args);
            }
        }

        return dialog;
    }

    private boolean isProgressDialog(int id)
    {
        // 101, 102 and 103 are the ids onCreateProgressDialog configures.
        return (id > 100);
    }

    private Dialog onCreateAlertDialog(int id, Bundle args) {
        // These defaults finish the screen on dismissal when mExitOnSent is set and swallow the
        // first Search press in that state. Only the sending warnings 5, 21, 23 and 24 keep them,
        // so a warning shown after an exit-on-sent send closes the screen when dismissed.
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                if (mExitOnSent) {
                    finish();
                }
                dialog.dismiss();
            }
        };
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0
                        && mExitOnSent;
            }
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        Dialog alertDialog = null;

        // Only dialogs 5, 21, 23 and 24 keep the listeners above; the others
        // clear or replace them.
        switch (id) {
        case 1:
            // Discard the current message but keep its recipients
            b.setTitle(2131427428);
            b.setMessage(2131427429);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setPositiveButton(2131427451, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The old message is kept so its working recipients can be copied into the
                    // fresh message resetMessage creates; a conversation with no messages also
                    // drops its thread id.
                    WorkingMessage oldMessage = mWorkingMessage;
                    mWorkingMessage.discard();
                    resetMessage();
                    if (isConversationEmpty()) {
                        mConversation.clearThreadId();
                    }
                    mWorkingMessage.copyWorkingRecipients(oldMessage);
                    if (mWorkingMessage.getRecipientCount() > 1) {
                        drawBottomPanel();
                    }
                }
            });
            b.setNegativeButton(2131427452, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 2:
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setTitle(2131427431);
            b.setMessage(2131427432);
            b.setPositiveButton(2131427451, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 3:
            // Placeholder list dialog
            CharSequence[] text = {
                ""
            };
            b.setTitle(2131427406);
            // A one-item array makes the builder create the ListView that onPrepareDialog case 3
            // fills with the attachment-type adapter.
            b.setItems(text, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 4:
            // reason is the attachment error code from AddImageCallback; cancelling clears the
            // adding state and turns the send button back on.
            int reason = args.getInt("reason");
            MessageUtils.fillBuilderForPictureResizeDialog(b, reason);
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updateUIForAddingMedia(false);
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        // Dialogs 5, 21, 23 and 24 are the warnings picked by getSendingWarningDialog.
        case 5:
            b.setTitle(2131427680);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427681);
            b.setPositiveButton(2131427451, null);
            break;

        // Dialogs 6 and 25 get their delete action on the positive button in onPrepareDialog,
        // where the ids to delete are known.
        case 6:
        case 25:
            b.setTitle(2131427482);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427485);
            b.setNegativeButton(2131427452, null);
            b.setPositiveButton(2131427493, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 7:
            boolean hasProtected = args.getBoolean("delete_conv_has_protected", false);
            // The builder comes from Conversation and runs mDeleteThreadExecutor on confirmation.
            b = Conversation.buildConfirmDeleteThreadDialog(mDeleteThreadExecutor, hasProtected, this);
            onKeyListener = null;
            onDismissListener = null;
            break;

        case 8:
            MessageUtils.fillBuilderForVideoResizeDialog(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 9:
            // Discard the message and leave the screen
            b.setTitle(2131427428);
            b.setMessage(2131427430);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            // Clears the text, discards the message and leaves without keeping a draft.
            b.setPositiveButton(2131427451, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mWorkingMessage.setText("");
                    mWorkingMessage.discard();
                    finish();
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(2131427452, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 10:
            DialogBuilder.buildGenericSdCardDialog(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 11:
            b.setTitle(2131427497);
            // A one-space message is set at build time so onPrepareDialog can replace it with the
            // message details.
            b.setMessage(" ");
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 12:
            b.setTitle(2131427407);
            b.setNegativeButton(2131427452, mDummyClickListener);
            // The chosen position times 2 becomes the priority: position 1 gives 2, which
            // onPrepareDialog case 12 maps back to position 1, as it does 130.
            b.setSingleChoiceItems(2131099648, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    final ListView lv = ((AlertDialog) dialog).getListView();
                    final int choiceIndex = lv.getCheckedItemPosition();
                    // The priority value is twice the chosen position
                    mWorkingMessage.setPriority(choiceIndex * 2);
                    dialog.dismiss();
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 13:
            b.setCancelable(true);
            b.setTitle(2131427331);
            final View smileyView = View.inflate(this, 2130903057, null);
            final AbsListView lstvw = (AbsListView) smileyView.findViewById(android.R.id.list);
            final SmileyAdapter smileyAdapter = new SmileyAdapter(this);
            lstvw.setAdapter(smileyAdapter);
            b.setView(smileyView);
            // Hide the dialog when a smiley is chosen
            lstvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    // The chosen smiley text is inserted at the cursor and the dialog closed.
                    final String smiley = (String) smileyAdapter.getItem(position);
                    insertText(smiley);
                    dismissDialog(13);
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 14:
            // onPrepareDialog replaces the positive button with one that applies the converted
            // text; the negative button keeps the old text, since the filter already rejected the
            // edit.
            b.setMessage(2131427711);
            b.setPositiveButton(2131427571, null);
            b.setNegativeButton(2131427450, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 15:
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setTitle(2131427709);
            b.setMessage(OverlayResources.getStringOverlaidResourceId(this, 2131427710));
            b.setPositiveButton(2131427451, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 16:
            b.setTitle(2131427482);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427486);
            b.setNegativeButton(2131427452, null);
            b.setPositiveButton(2131427493, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 17:
            // Error dialogs 17 to 20 and 40 are built with the code from getDialogFromError and
            // the media type string under "error_media_type"; onPrepareDialog refreshes title and
            // body on each show.
            MessageUtils.fillErrorDialogBuilder(this, b, -1, args.getInt("error_media_type"));
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 18:
            MessageUtils.fillErrorDialogBuilder(this, b, -3, args.getInt("error_media_type"));
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 19:
            MessageUtils.fillErrorDialogBuilder(this, b, -2, args.getInt("error_media_type"));
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 20:
            MessageUtils.fillErrorDialogBuilder(this, b, -4, args.getInt("error_media_type"));
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 21:
            b.setTitle(2131427682);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427683);
            b.setPositiveButton(2131427451, null);
            break;

        case 22:
            b.setTitle(2131427571);
            b.setMessage(2131427572);
            b.setPositiveButton(2131427449, null);
            b.setNegativeButton(2131427450, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 23:
            b.setTitle(2131427684);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427685);
            b.setPositiveButton(2131427451, null);
            break;

        case 24:
            b.setTitle(2131427686);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427687);
            b.setPositiveButton(2131427451, null);
            break;

        // Delete confirmation for several messages when some are locked; the checkbox added in
        // onPrepareDialog decides whether locked ones are deleted too.
        case 26:
            b.setTitle(2131427482);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            View checkLayout = View.inflate(this, 2130903056, null);
            ((TextView) checkLayout.findViewById(2131296316)).setText(2131427487);
            CheckBox checkBox = (CheckBox) checkLayout.findViewById(2131296276);
            checkBox.setText(2131427495);
            checkBox.setOnClickListener(mDummyCheckBoxListener);
            b.setView(checkLayout);
            b.setNegativeButton(2131427452, null);
            b.setPositiveButton(2131427493, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 27:
            MessageUtils.fillBuilderForLocationWarningDialog(b, this);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 28:
            MessageUtils.fillBuilderForCannotSendMsgSizeExceededDialog(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 29:
            b.setTitle(2131427719);
            b.setNegativeButton(2131427452, mDummyClickListener);
            b.setSingleChoiceItems(2131099654, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Row 0 means the group type. Example: picking row 1 while the group type is
                    // on switches it off and updates the warning bar; picking the current type
                    // changes nothing.
                    boolean selectedMessageType = which == 0;
                    if (selectedMessageType != mWorkingMessage.isMessageGroupType()) {
                        // The group type changed; show the warning bar
                        mWorkingMessage.setMessageGroupType(selectedMessageType);
                        showWarningBar(true);
                    }

                    dialog.dismiss();
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 30:
            View layout = View.inflate(this, 2130903056, null);
            TextView dialogText = (TextView) layout.findViewById(2131296316);
            // The text is set again in onPrepareDialog because a created dialog is reused for
            // later shows.
            dialogText.setText(mWorkingMessage.isMessageGroupType() ? OverlayResources.getStringOverlaidResourceId(this,
                    2131427720) : OverlayResources.getStringOverlaidResourceId(this,
                    2131427721));

            final CheckBox cb = (CheckBox) layout.findViewById(2131296276);
            cb.setChecked(false);
            cb.setText(2131427714);
            cb.setOnClickListener(mDummyCheckBoxListener);
            // The checkbox goes straight into the setting: checked stops this dialog from showing
            // again.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Do Not show the dialog again
                        MessageSettings.setShowMessageGroupTypeWarning(false);
                    } else {
                        // Show the dialog again
                        MessageSettings.setShowMessageGroupTypeWarning(true);
                    }
                }
            });
            b.setTitle(OverlayResources.getStringOverlaidResourceId(this, 2131427719));
            b.setIcon(android.R.drawable.ic_dialog_info);
            b.setView(layout);
            b.setPositiveButton(2131427451, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 31:
            b.setTitle(2131427730);
            b.setIcon(android.R.drawable.ic_dialog_alert);

            b.setMessage(" ");
            // Sending anyway switches the group type off first.
            b.setPositiveButton(2131427451, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mWorkingMessage.setMessageGroupType(false);
                    doSend();
                }
            });
            b.setNegativeButton(2131427452, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 32:
            int videoResizeError = args.getInt("video_resize_error");
            MessageUtils.fillBuilderForVideoResizeError(this, b, videoResizeError);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 33:
            b.setTitle(2131427746);
            // The message includes the configured maximum number of recipients.
            b.setMessage(getString(2131427763, Integer.valueOf(MessageSettings.getSmsMmsMaxNumRecipients())));
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setPositiveButton(android.R.string.ok, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 34:
            b.setTitle(2131427406);
            b.setItems(new CharSequence[] {
                ""
            }, null);
            // OK applies the addresses checked in the adapter to the button the adapter was built
            // for.
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    ButtonEditorListAdapter adapter = (ButtonEditorListAdapter) listView.getAdapter();
                    mRecipientBarManager.updateButton(adapter.getButtonId(), adapter.getSelectedAddresses());
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(2131427452, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 35:
            b.setTitle(2131427768);
            EditText editText = new EditText(this);
            // Id 100 lets the click handler and onPrepareDialog find this field again; its tag
            // holds the address being edited.
            editText.setId(100);
            editText.setMaxLines(3);
            b.setView(editText);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    EditText editText = (EditText) ((AlertDialog) dialog).findViewById(100);
                    String oldAddress = (String) editText.getTag();
                    mRecipientBarManager.updateButton(oldAddress, editText.getText().toString());
                    dialog.dismiss();
                }
            });
            b.setNegativeButton(2131427452, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Created here rather than at the end so the focus and key listeners below can
            // reference the dialog.
            alertDialog = b.create();
            final Dialog finalDialog = alertDialog;
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The keyboard is forced visible while the field has focus.
                        finalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            // Enter confirms the edit
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                    boolean handled = false;
                    // The first Enter press clicks OK.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getRepeatCount() == 0) {
                        ((AlertDialog) finalDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 36:
            DialogBuilder.buildUnavailableSdCardDialog(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 37:
            DialogBuilder.buildMissingSdCardDialog(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 38:
            layout = View.inflate(this, 2130903056, null);
            dialogText = (TextView) layout.findViewById(2131296316);
            dialogText.setText(OverlayResources.getStringOverlaidResourceId(this, 2131427689));
            final CheckBox cbshowDlg = (CheckBox) layout.findViewById(2131296276);
            cbshowDlg.setChecked(false);
            cbshowDlg.setText(2131427714);
            cbshowDlg.setOnClickListener(mDummyCheckBoxListener);
            cbshowDlg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Do Not show the dialog again
                        MessageSettings.setMmsVcardLocationWarningDialogState(false);
                    } else {
                        // Show the dialog again
                        MessageSettings.setMmsVcardLocationWarningDialogState(true);
                    }
                }
            });
            b.setTitle(OverlayResources.getStringOverlaidResourceId(this, 2131427688));
            b.setIcon(android.R.drawable.ic_dialog_info);
            b.setView(layout);
            b.setPositiveButton(2131427451, null);
            // Any dismissal, by OK or otherwise, starts location sharing as request 21.
            onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    // Dialog dismissed, launch the INTENT
                    Intent dlgIntent = new Intent("com.motorola.contextual.location.ils.IlsShareLocation");
                    startActivityForResult(dlgIntent, 21);
                    dialog.dismiss();
                }
            };
            onKeyListener = null;
            break;

        case 39:
            DialogBuilder.buildNotEnoughMemoryDialog(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 40:
            MessageUtils.fillErrorDialogBuilder(this, b, -6, args.getInt("error_media_type"));
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 41:
            b.setTitle(2131427728);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427727);
            // Confirms sending a message that has no content.
            b.setPositiveButton(2131427451, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    doSend();
                }
            });
            b.setNegativeButton(2131427452, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 42:
            MessageUtils.fillBuilderForAddMultipleImagesSizeExceeded(b);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 43:
            b.setTitle(2131427746);
            b.setMessage(getString(2131427764));
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setPositiveButton(android.R.string.ok, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        default:
            return null;
        }

        // Every dialog except 35 is created here.
        if (alertDialog == null) {
            alertDialog = b.create();
        }
        final int dialogId = id;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "showDialog, dialog=" + dialogId);
                }
            }
        });
        // Dialogs without a dismiss listener of their own get one that only dismisses.
        alertDialog.setOnDismissListener(onDismissListener == null ? new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                dialog.dismiss();
            }
        } : onDismissListener);

        if (onKeyListener != null) {
            alertDialog.setOnKeyListener(onKeyListener);
        }

        return alertDialog;
    }

    /**
     * Wraps the DeleteMessageTask created by onPrepareDialog for dialogs 6, 16, 25 and 26; each
     * preparation builds a new listener and task.
     */
    private static class DeleteMessageListener implements
            DialogInterface.OnClickListener {
        private DeleteMessageTask mTask;

        public DeleteMessageListener(DeleteMessageTask task) {
            mTask = task;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // The task is dropped after its first run, so a second click on the same dialog only
            // dismisses it and never deletes twice.
            // Clearing the task after the first click keeps a second click from executing the same
            // AsyncTask again, which AsyncTask rejects.
            if (mTask != null) {
                mTask.execute();
                mTask = null;
            }
            dialog.dismiss();
        }
    }

    /**
     * Positive button of the resize offer (dialog 4): marks media as being added and starts
     * ResizeImageTask, which attaches the resized copy.
     */
    private class ResizeImageButtonListener implements DialogInterface.OnClickListener {
        private final Uri mImageUri;
        private final boolean mAppend;

        public ResizeImageButtonListener(Uri uri, boolean append) {
            mImageUri = uri;
            mAppend = append;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity/ResizeImageButtonListener", "onClick ()");
            }
            updateUIForAddingMedia(true);
            new ResizeImageTask(mImageUri, mAppend).execute("resize_image");
            dialog.dismiss();
        }
    }

    private class ResizeVideoButtonListener implements DialogInterface.OnClickListener {
        private final Intent mResizeVideoIntent;

        public ResizeVideoButtonListener(Intent resizeVideoIntent) {
            mResizeVideoIntent = resizeVideoIntent;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity/ResizeVideoButtonListener", "onClick ()");
            }
            // The output path is remembered before the resize activity starts; result 23 attaches
            // the file at that path.
            mResizedVideoFileName = mResizeVideoIntent.getStringExtra("outputPath");
            startActivityForResult(mResizeVideoIntent, 23);
            dialog.dismiss();
        }
    }

    private Dialog onCreateProgressDialog(final int id, Bundle args) {
        // Minimum showing time defaults to 1000 ms; a "progress_min_duration" entry in args
        // overrides it, as ShareMediaTask does with 1500.
        long minDuration = 1000;
        if (args != null) {
            minDuration = args.getLong("progress_min_duration", minDuration);
        }

        mLastProgressDialog = new MinDurationProgressDialog(minDuration, this);
        // 101 is protect progress (its text set in onPrepareDialog), 102 deleting several messages
        // and 103 sharing; none of them can be cancelled.
        switch (id) {
            case 101:
                mLastProgressDialog.setCancelable(false);
                break;

            case 102:
                mLastProgressDialog.setMessage(getString(2131427490));
                mLastProgressDialog.setCancelable(false);
                break;

            case 103:
                mLastProgressDialog.setMessage(getString(2131427491));
                mLastProgressDialog.setCancelable(false);
                break;

        }

        // Swallows the first Search press while the dialog shows.
        mLastProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        mLastProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "showDialog, dialog=" + id);
                }
            }
        });
        return mLastProgressDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every show of a created dialog, so per-use values such as ids, uris and
        // texts are set here rather than in onCreateDialog.
        switch (id) {
            case 3: { // attachment type chooser
                Bundle extras = new Bundle();
                extras.putBoolean("com.motorola.contextual.location.ils.IlsShareLocation", MessageSettings.isLocationAppAvailable());
                extras.putBoolean("motorola.intent.action.PICK", MessageSettings.isNamecardSupported());
                final AttachmentTypeSelectorAdapter adapter;
                // Variant 0 of the chooser is used when the message has no attachment, 1
                // otherwise; buttonToCommand maps a row to the addAttachment type.
                if (!mWorkingMessage.hasMMSAttachment()) {
                    // no attachment currently
                    adapter = AttachmentTypeSelectorAdapter.getAdapter(ComposeMessageActivity.this, 0, extras);
                } else {
                    adapter = AttachmentTypeSelectorAdapter.getAdapter(ComposeMessageActivity.this, 1, extras);
                }

                ((AlertDialog) dialog).getListView().setAdapter(adapter);
                ((AlertDialog) dialog).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        addAttachment(adapter.buttonToCommand(position));
                        dialog.dismiss();
                    }
                });
                break;
            }

            case 4: { // offer to resize an image
                // OK resizes through ResizeImageButtonListener; the negative button cancels, which
                // runs the cancel listener set when the dialog was built.
                final Uri imageUri = args.getParcelable("resize_image_uri");
                final boolean append = args.getBoolean("resize_append");
                final DialogInterface.OnClickListener resizeButHandler = new ResizeImageButtonListener(imageUri, append);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427454), resizeButHandler);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131427452), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                break;
            }

            case 6: { // delete a single message
                final long msgId = args.getLong("delete_message_id", -1);
                final String type = args.getString("delete_message_type");
                // true drops the "locked=0" condition; dialog 6 is used for an unlocked message
                // and dialog 16 below does the same for a locked one.
                final DeleteMessageTask deleteTask = new DeleteMessageTask(msgId, type, true);

                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427449), new DeleteMessageListener(deleteTask));
                break;
            }
            case 7: { // delete conversation
                // The include-protected checkbox shows only when the thread has protected
                // messages.
                boolean hasProtectedMessages = args.getBoolean("delete_conv_has_protected", false);
                final View checkbox = dialog.findViewById(2131296276);
                checkbox.setVisibility(hasProtectedMessages ? View.VISIBLE : View.GONE);
                checkbox.setOnClickListener(mDummyCheckBoxListener);
                break;
            }
            case 25: { // delete several SMS/MMS messages
                long[] sms_ids = args.getLongArray("multiple_delete_sms_ids");
                // Count sums both arrays; example: 2 SMS ids and 1 MMS id give 3 for the plural
                // text.
                int count = sms_ids != null ? sms_ids.length : 0;
                long[] mms_ids = args.getLongArray("multiple_delete_mms_ids");

                if (mms_ids != null) {
                    count += mms_ids.length;
                }

                ((AlertDialog) dialog).setMessage(getResources().getQuantityString(2131492868, count, Integer.valueOf(count)));
                // true because dialog 25 is only shown when no checked message is locked.
                final DeleteMessageTask deleteTask = new DeleteMessageTask(sms_ids, mms_ids, true);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427493), new DeleteMessageListener(deleteTask));
                break;
            }
            case 26: { // delete several messages, some of them protected
                long[] sms_ids = args.getLongArray("multiple_delete_sms_ids");
                long[] mms_ids = args.getLongArray("multiple_delete_mms_ids");
                // Starts without locked messages; the checkbox changes that before the task runs.
                final DeleteMessageTask deleteTask = new DeleteMessageTask(sms_ids, mms_ids, false);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427493), new DeleteMessageListener(deleteTask));
                final CheckBox checkbox = (CheckBox) ((AlertDialog) dialog).findViewById(2131296276);
                checkbox.setChecked(false);
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            deleteTask.setDeleteProtectedMessage(true);
                        } else {
                            deleteTask.setDeleteProtectedMessage(false);
                        }
                    }
                });
                break;
            }
            case 8: { // offer to resize a video
                final Intent resizeVideoIntent = args.getParcelable("resize_video_intent");
                final DialogInterface.OnClickListener resizeButHandler = new ResizeVideoButtonListener(resizeVideoIntent);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), resizeButHandler);
                break;
            }
            case 11: { // message details
                final String details = args.getString("message_details");
                ((AlertDialog) dialog).setMessage(details);
                break;
            }
            case 12: { // message priority chooser
                final int type = mWorkingMessage.getPriority();
                // Priorities 2 and 130 check the second row and all others the first; the check is
                // posted so it runs after the list exists.
                final int selectedPos = ((type == 2) || (type == 130)) ? 1 : 0;
                mComposerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((AlertDialog) dialog).getListView().setItemChecked(selectedPos, true);
                    }
                });
                break;
            }

            case 14: { // confirm replacing the text when converting to MMS
                final CharSequence newText = args.getCharSequence("convert_to_mms_new_text");
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427571), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Setting the flag lets the setText below pass MMSConversionFilter once;
                        // the filter clears it again.
                        mSmsToMmsConversionConfirmed = true;

                        int oldCursorPos = mTextEditor.getSelectionStart();
                        String oldString = mTextEditor.getText().toString();
                        mTextEditor.setText(newText);
                        // Keeps the cursor the same distance from the end. Example: old "hello"
                        // with the cursor at 5 and new "hello!" give 6 + 5 - 5 = 6; a value past
                        // the new end is capped.
                        int newCursorPos = newText.length() + oldCursorPos - oldString.length();
                        if (newCursorPos > newText.length()) {
                            newCursorPos = newText.length();
                        }
                        mTextEditor.setSelection(newCursorPos);
                        dialog.dismiss();
                    }
                });
                break;
            }
            case 16: { // delete a group message
                final long msgId = args.getLong("delete_message_id", -1);
                final String type = args.getString("delete_message_type");
                final DeleteMessageTask deleteTask = new DeleteMessageTask(msgId, type, true);

                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427493), new DeleteMessageListener(deleteTask));
                break;
            }
            case 17: {
                ((AlertDialog) dialog).setTitle(MessageUtils.getErrorDialogTitle(this, -1, args.getInt("error_media_type")));
                ((AlertDialog) dialog).setMessage(MessageUtils.getErrorDialogBody(this, -1, args.getInt("error_media_type")));

                break;
            }
            case 18: {
                ((AlertDialog) dialog).setTitle(MessageUtils.getErrorDialogTitle(this, -3, args.getInt("error_media_type")));
                ((AlertDialog) dialog).setMessage(MessageUtils.getErrorDialogBody(this, -3, args.getInt("error_media_type")));

                break;
            }
            case 19: {
                ((AlertDialog) dialog).setTitle(MessageUtils.getErrorDialogTitle(this, -2, args.getInt("error_media_type")));
                ((AlertDialog) dialog).setMessage(MessageUtils.getErrorDialogBody(this, -2, args.getInt("error_media_type")));

                break;
            }

            case 20:
                ((AlertDialog) dialog).setTitle(MessageUtils.getErrorDialogTitle(this, -4, args.getInt("error_media_type")));
                ((AlertDialog) dialog).setMessage(MessageUtils.getErrorDialogBody(this, -4, args.getInt("error_media_type")));
                break;

            case 22: // confirm sending read reports
                // The lists come from mDialogBundle, filled by showReadReportDialogIfNeeded before
                // it shows this dialog.
                final ArrayList<String> msgId_list = mDialogBundle.getStringArrayList("msgId_list");
                final ArrayList<String> from_list = mDialogBundle.getStringArrayList("from_list");
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427449),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Runnable r = new Runnable() {
                                    public void run() {
                                        // One read report is sent per message, from the last entry
                                        // to the first, on a low-priority task.
                                        int count = msgId_list.size();
                                        while (count > 0) {
                                            count--;
                                            MmsMessageSender.sendReadRec(ComposeMessageActivity.this, from_list.get(count), msgId_list.get(count),
                                                    128);
                                        }

                                    }
                                };

                                TaskManager.getInstance().runLowPriorityTask(r, "send_read_report");
                                dialog.dismiss();
                            }
                        });
                break;
            case 40:
                ((AlertDialog) dialog).setTitle(MessageUtils.getErrorDialogTitle(this, -6,
                        args.getInt("error_media_type")));
                ((AlertDialog) dialog).setMessage(MessageUtils.getErrorDialogBody(this, -6,
                        args.getInt("error_media_type")));
                break;

            case 30: { // send as group prompt
                TextView sendAsGroupPrompt = (TextView) dialog.findViewById(2131296316);
                int stringResId = mWorkingMessage.isMessageGroupType()
                        ? OverlayResources.getStringOverlaidResourceId(this, 2131427720) : OverlayResources.getStringOverlaidResourceId(this,
                                2131427721);

                sendAsGroupPrompt.setText(stringResId);
                break;
            }
            case 29: { // message group type chooser
                final android.widget.ListView listView = ((AlertDialog) dialog).getListView();
                // Row 0 is the group type and row 1 is not; posted for the same reason as the
                // priority chooser.
                final int pos = mWorkingMessage.isMessageGroupType() ? 0 : 1;
                mComposerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setItemChecked(pos, true);
                    }
                });
                break;
            }
            case 31: { // short codes not allowed
                // The message lists the short codes found among the recipients.
                String shortCodes = getShortCodes();
                String alertMessage = getString(2131427729, shortCodes);
                ((AlertDialog) dialog).setMessage(alertMessage);
                break;
            }
            case 27: { // warning for a geotagged image
                final Uri imageUri = args.getParcelable("geo_tagged_image_uri");
                final boolean imageAppend = args.getBoolean("append");
                // The checkbox is reset on every show; if it is checked when continuing, the
                // location warning is switched off for later images.
                final CheckBox doNotShowAgainCheckbox = (CheckBox) dialog.findViewById(2131296276);
                doNotShowAgainCheckbox.setChecked(false);
                doNotShowAgainCheckbox.setText(2131427714);
                doNotShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // nothing
                    }
                });
                final DialogInterface.OnClickListener continueButHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (doNotShowAgainCheckbox.isChecked()) {
                            MessageSettings.setMmsShowLocationWarning(false);
                        }
                        // Add the image attachment
                        addImage(imageUri, imageAppend);
                        dialog.dismiss();
                    }
                };
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427451), continueButHandler);
                break;
            }
            case 34: { // choose button action
                // The adapter travels as a Parcelable in the bundle; tapping a row toggles its
                // check.
                final ButtonEditorListAdapter buttonListAdapter = (ButtonEditorListAdapter) args.getParcelable("choose_button_adapter");
                final CharSequence title = args.getString("choose_button_title");
                ((AlertDialog) dialog).setTitle(title);
                final android.widget.ListView listView = ((AlertDialog) dialog).getListView();
                listView.setAdapter(buttonListAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        buttonListAdapter.toogleCheck(position);

                    }
                });
                break;
            }
            case 35: { // edit button address
                String address = args.getString("edit_button_address");
                final EditText editAddress = (EditText) ((AlertDialog) dialog).findViewById(100);
                editAddress.setText(address);
                // The cursor goes to the end, and the tag keeps the original address for the
                // update.
                editAddress.setSelection(address.length());
                editAddress.setTag(address);
                break;
            }

            case 101: { // protect / unprotect progress
                boolean doProtect = args.getBoolean("do_protect");
                int count = args.getInt("protect_count");
                // The message is formatted with the number of messages being changed.
                int stringResId = doProtect
                        ? 2131427488 : 2131427489;
                ((ProgressDialog) dialog).setMessage(String.format(getString(stringResId),
                        Integer.valueOf(count)));
                break;
            }

            case 32:
                ((AlertDialog) dialog).setMessage(VideoResizingUtils.getVideoResizeErrorDialogBody(this, args.getInt("video_resize_error")));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "onActivityResult: requestCode="
                    + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        }

        mWaitingForSubActivity = false; // We're back!

        // The video resize request (23) is handled whatever its result code
        if (resultCode != RESULT_OK && requestCode != 23) {
            return;
        }

        switch (requestCode) {
            // Image picked
            case 10:
                // With location warnings on, the image goes through VerifyLocationTask, which
                // shows dialog 27 for a geotagged image or adds it directly.
                if (MessageSettings.getMmsShowLocationWarning()) {
                    new VerifyLocationTask(data.getData()).execute(new Void[0]);
                } else {
                    addImage(data.getData(), false);
                }
                break;

            // Picture taken into the scrap file
            case 11:
                // The camera wrote into the scrap file, so its path is used rather than the
                // returned data.
                Uri uri =
                        Uri.fromFile(new File(TempFileProvider.getScrapPath(getApplicationContext())));

                if (MessageSettings.getMmsShowLocationWarning()) {
                    new VerifyLocationTask(uri).execute(new Void[0]);
                } else {
                    addImage(uri, false);
                }
                break;

            case 12:
            case 13:
                addVideo(data.getData(), false);
                break;

            case 14:
            case 15:
                addAudio(data.getData());
                break;

            // Slideshow returned by the editor
            case 16:
            case 24:
                // A missing model clears the attachment. Otherwise the edited model replaces the
                // old one, the forced MMS state is removed, and the text is adjusted: emptied when
                // it is only the immutable string beside a slideshow, or given the signature when
                // empty without one; editor and subject are then synced.
                SmilModel smilModel = null;
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    smilModel = SmilModel.readStateFromBundle(getApplicationContext(), bundle);
                }

                if (smilModel == null) {
                    mWorkingMessage.setMMSAttachment(0, null, false);
                    break;
                }

                mWorkingMessage.setSmilModel(smilModel, true);
                mWorkingMessage.removeMmsForcedState();

                if (mWorkingMessage.hasSlideshow()) {
                    // Clear the text if it only holds the immutable string.
                    if (mWorkingMessage.hasOnlyImmutableString()) {
                        mWorkingMessage.setText("");
                    }
                } else if (TextUtils.isEmpty(mWorkingMessage.getText())) {
                    mWorkingMessage.addSignature();
                }

                syncText();
                setTextEditorCursorAtEnd();

                showSubjectEditor(mWorkingMessage.hasSubject());

                break;

            // Emergency callback mode exit dialog
            case 17:
                // Sends again with the emergency check off, so this does not loop back into
                // request 17.
                boolean outOfEmergencyMode =
                        data.getBooleanExtra("exit_ecm_result", false);
                if (outOfEmergencyMode) {
                    sendMessage(false);
                }
                break;

            // Location picked
            case 21:
                addLocation(data);
                break;

            // Single contact picked for sending as vCard
            case 22:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Uri contentUri = null;
                    // A present but null stream ends handling; shared text is inserted at the
                    // cursor before the vCard is attached.
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        contentUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                        if (contentUri == null) {
                            break;
                        }
                    }
                    if (extras.containsKey(Intent.EXTRA_TEXT)) {
                        String extraText = extras.getString(Intent.EXTRA_TEXT);
                        insertText(extraText);
                    }
                    if (contentUri != null) {
                        addVcard(contentUri, null);
                    }
                }
                break;

            // Video resize
            case 23:
                // RESULT_FIRST_USER means the resized file is ready at the remembered path; cancel
                // and 14 show nothing, and any other code is shown in dialog 32.
                if (resultCode == RESULT_FIRST_USER) {
                    addVideo(Uri.parse("file://" + mResizedVideoFileName), false);
                } else if (resultCode != RESULT_CANCELED
                        && resultCode != 14) {
                    mDialogBundle.putInt("video_resize_error", resultCode);
                    showDialog(32, mDialogBundle);
                }
                break;

            // Contact picked, ask for the fields to send
            case 25:
                Uri contactUri = data.getData();
                // The picked contact goes to a field picker whose result returns as request 22.
                Intent intent =
                        new Intent("motorola.intent.action.PICK", contactUri);
                intent.putExtra(
                        "INTENTEXTRA_BOOLEAN_PARTIAL_FIELD_PICKER_RETURN_BACK",
                        true);
                startActivityForResult(intent, 22);
                break;

            // Multiple contacts picked as recipients
            case 26: {
                boolean isMultiContactPickerReturnBack =
                        data.getBooleanExtra(
                                "com.android.contacts.SelectionResultIncluded",
                                false);
                // Without the selection-included flag the result is not used and dialog 43 is
                // shown.
                if (isMultiContactPickerReturnBack) {
                    processMultipleContactsSelection(data);
                } else {
                    showDialog(43);
                }
                break;
            }

            // Voice input
            case 27:
                if (RESULT_OK == resultCode && isFocusedViewForVoiceInput()) {
                    ArrayList<String> results = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    EditText currentFocus = (EditText) getCurrentFocus();
                    // A space separates the recognised text from existing text; only the first
                    // result is used.
                    if (currentFocus.getText().length() != 0) {
                        currentFocus.append(" ");
                    }
                    currentFocus.append(results.get(0));
                }
                break;
            default:
                break;
        }
    }

    private void processMultipleContactsSelection(final Intent data) {
        /**
         * Cancel a population task that is still running.
         */
        if (mPopulatingTask != null) {
            mPopulatingTask.cancel(true);
            mPopulatingTask = null;

            if (mWaitingDialog != null) {
                mWaitingDialog.dismiss();
                mWaitingDialog = null;
            }
        }

        /**
         * Use a extra AsyncTask to show the progress dialog while getting contact addresses.
         */
        mPopulatingTask = new AsyncTask<Void, Void, Void>() {
            List<String> addresses = new ArrayList<String>();

            @Override
            protected void onPreExecute() {
                // The waiting dialog can be cancelled, and cancelling it cancels this task.
                mWaitingDialog = new ProgressDialog(ComposeMessageActivity.this);
                mWaitingDialog.setMessage(getText(R.string.wait_populating));
                mWaitingDialog.setIndeterminate(true);
                mWaitingDialog.setCancelable(true);

                mWaitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (mPopulatingTask != null) {
                            mPopulatingTask.cancel(true);
                        }
                    }
                });

                mWaitingDialog.setOwnerActivity(ComposeMessageActivity.this);
                mWaitingDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                final ArrayList<Uri> parcelableArrayListExtra =
                        data.getParcelableArrayListExtra("com.android.contacts.SelectedContacts");
                // Each selected contact uri is turned into an address; null addresses are skipped
                // and cancellation stops the loop early.
                for (int i = 0; i < parcelableArrayListExtra.size(); i++) {
                    if (isCancelled()) {
                        break;
                    }
                    final Uri data = parcelableArrayListExtra.get(i);
                    String address =
                            com.motorola.messaging.contact.ContactUtils.getAddressForUri(getApplicationContext(), data);
                    if (address != null) {
                        addresses.add(address);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void com) {
                // Unless the screen is finishing, the addresses go into the composer, typed text
                // becomes buttons and the widget history is cleared.
                if (!isFinishing()) {
                    mWaitingDialog.setCancelable(false);

                    mRecipientBarManager.fillComposer(addresses);
                    mRecipientBarManager.resolveComposerWidget();
                    mRecipientBarManager.clearAWHistory();
                }

                if (!isFinishing() && mWaitingDialog != null) {
                    mWaitingDialog.dismiss();
                    mWaitingDialog = null;
                }
            }

            @Override
            protected void onCancelled() {
                if (!isFinishing() && mWaitingDialog != null) {
                    mWaitingDialog.dismiss();
                    mWaitingDialog = null;
                }
            }
        };

        mPopulatingTask.execute((Void[]) null);
    }

    private void addLocation(Intent data) {
        if (data != null) {
            // With location vCards mandatory or enabled, a vCard is attached in addition to the
            // text below.
            if (MessageSettings.getIsLocationVCardMandatory() ||
                      MessagingPreferenceActivity.getIsLocationVCardEnabled(
                              getApplicationContext())) {
                addLocationVCard(data);
            }
            StringBuilder sb = new StringBuilder();
            String placeName = data.getStringExtra("com.motorola.contextual.location.ils.name");
            String address = data.getStringExtra("com.motorola.contextual.location.ils.address");
            if (placeName != null && address != null) {
                // Make sure Place name and address does not have the same value
                if (placeName.equals(address)) {
                    placeName = null;
                }
            }

            // Example: name "N", address "A" and link "U" give "N A\nU\n"; when the name equals
            // the address only "A\nU\n" remains.
            if (!TextUtils.isEmpty(placeName)) {
                sb.append(placeName);
                sb.append(" ");
            }
            if (!TextUtils.isEmpty(address)) {
                sb.append(address);
                sb.append("\n");
            }
            // The first link extra is used, falling back to the uri extra.
            String bitlyUrl = data.getStringExtra("com.motorola.contextual.location.ils.bitly");
            if (TextUtils.isEmpty(bitlyUrl)) {
                bitlyUrl = data.getStringExtra("com.motorola.contextual.location.ils.uri");
            }

            if (!TextUtils.isEmpty(bitlyUrl)) {
                sb.append(bitlyUrl);
                sb.append("\n");
            }

            if (sb.length() > 0) {
                insertText(sb.toString());
            }
        }
    }

    private void addLocationVCard(Intent data) {
        // One ContentValues inside a one-element list is reused for every section: filled,
        // appended by vcardBuilder, then cleared.
        VCardBuilder vcardBuilder = new VCardBuilder(1, "UTF-8");
        ContentValues contentValue;
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        contentValue = new ContentValues();
        contentValuesList.add(contentValue);

        // Geo
        double latitude = data.getDoubleExtra("com.motorola.contextual.location.ils.latitude", Double.MAX_VALUE);
        double longitude = data.getDoubleExtra("com.motorola.contextual.location.ils.longitude", Double.MAX_VALUE);
        // Double.MAX_VALUE marks a missing coordinate; both coordinates are needed, otherwise
        // nothing is attached.
        if (latitude != Double.MAX_VALUE && longitude != Double.MAX_VALUE) {
            contentValue.put(StructuredPostal.DATA1, latitude);
            contentValue.put(StructuredPostal.DATA2, longitude);
            vcardBuilder.appendGeo(contentValuesList);
            contentValue.clear();

            // Websites
            String bitlyUrl = data.getStringExtra("com.motorola.contextual.location.ils.bitly");
            if (TextUtils.isEmpty(bitlyUrl)) {
                bitlyUrl = data.getStringExtra("com.motorola.contextual.location.ils.uri");
            }

            if (TextUtils.isEmpty(bitlyUrl)) {
                Logger.error("ComposeMsgActivity", "Location data does not contain mandatory URL data");
            } else {
                contentValue.put(StructuredPostal.DATA1, bitlyUrl);
                vcardBuilder.appendWebsites(contentValuesList);
                contentValue.clear();
            }

            // Phone number
            String phoneNum = data.getStringExtra("PHONE_NUMBER");
            if (!TextUtils.isEmpty(phoneNum)) {
                contentValue.put(StructuredPostal.DATA1, phoneNum);
                contentValue.put(StructuredPostal.IS_PRIMARY, 1);
                vcardBuilder.appendPhones(contentValuesList, null);
                contentValue.clear();
            }

            // Name
            String placeName = data.getStringExtra("com.motorola.contextual.location.ils.name");
            if (!TextUtils.isEmpty(placeName)) {
                contentValue.put(StructuredPostal.DATA1, placeName);
                vcardBuilder.appendNameProperties(contentValuesList);
                contentValue.clear();
            }

            // Address (Street)
            String address = data.getStringExtra("ADDRESS");
            if (!TextUtils.isEmpty(address)) {
                contentValue.put(StructuredPostal.STREET, address);
            }

            // Address (City)
            String city = data.getStringExtra("CITY");
            if (!TextUtils.isEmpty(city)) {
                contentValue.put(StructuredPostal.CITY, city);
            }

            // Address (Admin Area)
            String adminArea = data.getStringExtra("ADMIN_AREA");
            if (!TextUtils.isEmpty(adminArea)) {
                contentValue.put(StructuredPostal.REGION, adminArea);
            }

            // Address (Postal Code)
            String postalCode = data.getStringExtra("POSTAL_CODE");
            if (!TextUtils.isEmpty(postalCode)) {
                contentValue.put(StructuredPostal.POSTCODE, postalCode);
            }

            // Address (Country Code)
            String countryCode = data.getStringExtra("COUNTRY_CODE");
            if (!TextUtils.isEmpty(countryCode)) {
                contentValue.put(StructuredPostal.COUNTRY, countryCode);
            }

            // Postal fields are appended only when at least one of them was present.
            if (contentValue.size() > 0) {
                contentValue.put(StructuredPostal.IS_PRIMARY, 1);
                vcardBuilder.appendPostals(contentValuesList);
                contentValue.clear();
            }

            // Attached as type 6 with the vCard text as data and the place name as its name.
            addMedia(new AddMediaCallback(6), null,
                    placeName, vcardBuilder.toString(), false);
        } else {
            Logger.error("ComposeMsgActivity", "Location data does not contain mandatory GEO data");
        }
    }

    private void addImage(Uri uri, boolean append) {
        // Null uris are ignored here and in the other add methods below.
        if (uri != null) {
            addMedia(new AddImageCallback(uri, append), uri, null, null, append);
        }
    }

    private void addVideo(Uri uri, boolean append) {
        if (uri != null) {
            addMedia(new AddVideoCallback(uri), uri, null, null, append);
        }
    }

    private void addAudio(Uri uri) {
        if (uri != null) {
            addMedia(new AddMediaCallback(3), uri, null, null, false);
        }
    }

    private void addVcard(Uri uri, String fileName) {
        if (uri != null) {
            addMedia(new AddMediaCallback(5), uri, fileName, null, false);
        }
    }

    private void addIcal(Uri uri, String fileName) {
        if (uri != null) {
            addMedia(new AddMediaCallback(7), uri, fileName, null, false);
        }
    }

    private boolean handleSendIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String mimeType = intent.getType();
        String action = intent.getAction();
        // Returns true when the intent was handled, which keeps initActivityState from loading a
        // draft. A share under a restriction only disables the bottom panel.
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action))
                && MessageSettings.isRestrictionEnabled()) {
            totallyDisableBottomPanel();
            return true;
        } else if ("com.android.mms.intent.action.SENDTO_NO_CONFIRMATION".equals(action)) {
            // The no-confirmation action shows this window over the keyguard and counts as
            // handled.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            return true;
        } else if (null == extras) {
            return false;
        } else if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "handleSendIntent");
        }

        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            mWorkingMessage.setSubject(intent.getStringExtra(Intent.EXTRA_SUBJECT), false);
        }

        // Several streams, one stream, EXTRA_TEXT and "sms_body" are tried in that order; anything
        // else is not handled.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && extras.containsKey(Intent.EXTRA_STREAM)) {
            handleMultipleExtraStream(extras, mimeType);
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                handleExtraStream(extras, mimeType);
            } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                handleExtraText(extras, Intent.EXTRA_TEXT);
            } else if (extras.containsKey("sms_body")) {
                handleExtraText(extras, "sms_body");
            } else {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    private void updateImeOptions() {
        int subjectImeOptions;
        int toImeOptions;
        // Without a slideshow both fields move on with Next. With a slideshow the body is
        // disabled, so the last visible field before it, the subject or else the recipient widget,
        // gets Done.
        if (!mWorkingMessage.hasSlideshow()) {
            subjectImeOptions = EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            toImeOptions = EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        } else {
            if (isSubjectEditorVisible()) {
                subjectImeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                toImeOptions = EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            } else {
                subjectImeOptions = EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
                toImeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        if (null != mSubjectTextEditor) {
            mSubjectTextEditor.setImeOptions(subjectImeOptions);
        }
        if (mRecipientBarManager.isComposerVisible()) {
            mRecipientBarManager.setImeOptions(toImeOptions);
        }
    }

    private void handleExtraText(Bundle extras, String fieldID) {
        // The signature is appended after the shared text, and the screen will close after
        // sending.
        mWorkingMessage.setText(extras.getString(fieldID));
        mWorkingMessage.addSignature();
        mExitOnSent = true;
    }

    private void handleMultipleExtraStream(Bundle extras, String mimeType) {
        ArrayList<Parcelable> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
        mExitOnSent = true;
        // The number of items sets the progress maximum.
        mAddMultipleImagesTask = new AddMultipleImagesTask(uris.size());
        mAddMultipleImagesTask.execute(uris.toArray(new Parcelable [uris.size()]));
    }

    private void handleExtraStream(Bundle extras, String mimeType) {
        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        if (uri != null && mimeType != null) {
            // For text/plain the file's content becomes the body, subject to the size check in
            // extractTextFromUri.
            if (mimeType.equalsIgnoreCase("text/plain")) {
                mWorkingMessage.setText(extractTextFromUri(Model.CreationMode.COMPOSE, uri));
                mWorkingMessage.addSignature();
            } else {
                // A generic type is resolved from the uri before image, video, audio, vCard and
                // calendar types are tried.
                if (mimeType.equals("*/*")) {
                    mimeType = MessageUtils.getTypeFromUri(mContentResolver, uri);
                }
                if (MmsContentType.isImageType(mimeType)) {
                    addImage(uri, false);
                } else if (MmsContentType.isVideoType(mimeType)) {
                    addVideo(uri, false);
                } else if (MmsContentType.isAudioType(mimeType)) {
                    addAudio(uri);
                } else if (MmsContentType.isCardType(mimeType)) {
                    String fileName = extras.getString("EXTRA_ATTACHMENT_SHARE_NAME");
                    addVcard(uri, fileName);
                    if (extras.containsKey(Intent.EXTRA_TEXT)) {
                        mWorkingMessage.setText(extras.getString(Intent.EXTRA_TEXT));
                        mWorkingMessage.addSignature();
                    }
                } else if (MmsContentType.isCalendarType(mimeType)) {
                    String fileName = extras.getString("EXTRA_ATTACHMENT_SHARE_NAME");
                    mWorkingMessage.setText(extras.getString(Intent.EXTRA_TEXT));
                    mWorkingMessage.addSignature();
                    addIcal(uri, fileName);
                }
            }
        }
        mExitOnSent = true;
    }

    private void showRestrictionWarningAndExit(String reason) {
        // Warns and then leaves through the normal exit check; the leaving runnable also deletes
        // the thread if it is empty.
        MessageUtils.showRestrictionWarning(getApplicationContext(), reason);
        exitComposeMessageActivity(new Runnable() {
            @Override
            public void run() {
                Conversation.asyncDeleteEmpty(getApplicationContext(),
                        mConversation.getThreadId());
                finish();
            }
        });
    }

    private void validadeSendingCapability() {
        // Under a restriction an empty conversation with nothing to save is closed, otherwise the
        // panel is disabled. Without a restriction, invalid addresses in read-only mode replace
        // the body with a notice and disable the panel.
        if (MessageSettings.isRestrictionEnabled()) {
            // does not have conversation in background
            if (isConversationEmpty(true) && !mWorkingMessage.isWorthSaving()) {
                showRestrictionWarningAndExit("out");
            } else {
                Logger.warn("ComposeMsgActivity",
                                "Don't Create Bottom Panel. Outgoing MSG is Blocked");
                totallyDisableBottomPanel();
                MessageUtils.showRestrictionWarning(getApplicationContext(), "out");
            }
        } else {
            if (mConversation.hasInvalidAddresses()
                    && !mRecipientBarManager.isComposerVisible()) {
                mTextEditor.setText(R.string.is_not_a_mobile_subscriber);
                totallyDisableBottomPanel();
            }
        }
    }

    private void drawBottomPanel() {
        // If draft message is loading, skip drawing the panel
        if (mWorkingMessage.isLoadingDrafts()) {
            return;
        }
        // The text is synced first so the counters reflect the current text.
        syncText();
        // A disabled panel hides the counter. With an attachment, or one being added, the
        // attachment area shows and the body is disabled only for a slideshow; otherwise the body
        // is enabled and the area hidden.
        if (!mBottomPanel.isEnabled()) {
            mCounterUpdateManager.updateCounter(null, 8);
        } else if (mWorkingMessage.hasMMSAttachment() || mWorkingMessage.isAddingMedia()) {
            if (mWorkingMessage.hasSlideshow()) {
                totallyDisableView(mTextEditor);
            } else {
                totallyEnableView(mTextEditor);
            }
            mAttachmentManager.setVisibility(View.VISIBLE);
        } else {
            totallyEnableView(mTextEditor);
            mAttachmentManager.setVisibility(View.GONE);
        }
    }

    private void syncText() {
        // The hint depends on whether a slideshow is attached.
        if (mWorkingMessage.hasSlideshow()) {
            mTextEditor.setHint(2131427401);
        } else {
            mTextEditor.setHint(2131427402);
        }

        CharSequence wmText = mWorkingMessage.getText();
        if (wmText != null) {
            boolean textChanged = !wmText.toString().equals(mTextEditor.getText().toString());
            // Changed text goes into the editor, whose watcher updates the counters. Unchanged
            // text refreshes the counters directly with before and count both equal to its length,
            // so it does not count as added text.
            if (textChanged) {
                mTextEditor.setTextKeepState(wmText);
            } else {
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
        // The watcher and focus listener are attached once, here.
        mTextEditor.addTextChangedListener(mTextEditorWatcher);
        mTextEditor.setOnFocusChangeListener(mOnFocusChangeListener);

        mTextEditor.setFilters(getEditorFilters());
        mTextEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mTextCounter = (TextView) findViewById(2131296292);
        mSendButton = (Button) findViewById(2131296290);
        mSendButton.setOnClickListener(this);

        // The attachment handler is handed to AttachmentManager.
        mAttachmentManager = new AttachmentManager(this, mAttachmentEditorHandler, mBottomPanel);
        mModeCallback = new ModeCallback();
    }

    private InputFilter[] getEditorFilters() {
        final List<InputFilter> filters = new ArrayList<InputFilter>(1);
        // The body is capped at 3000 characters; the conversion filter is added when SMS-to-MMS
        // conversion is off or not automatic.
        filters.add(new InputFilter.LengthFilter(3000));
        if ((!MessageSettings.getSmsToMmsConversionEnabled())
                || (!MessageSettings.getAutoSmsToMmsConversionEnabled())) {
            filters.add(new MMSConversionFilter(MessageSettings.getSmsMmsThreshold()));
        }

        return filters.toArray(new InputFilter[filters.size()]);
    }

    private void processSaveMediaResult(SaveMediaCommand.SaveMediaResult saveMediaResult) {
        // Null shows dialog 10; success shows a toast naming the file; error codes 2, 3 and 4 show
        // dialogs 37, 36 and 39, and any other code dialog 10.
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

    private void startMsgListQuery() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "startMsgListQuery");
        }
        Uri conversationUri = mConversation.getUri();
        // No query without a conversation uri or while the composer is shown; a pending query
        // under 9700 is cancelled so only the newest result arrives.
        if (conversationUri == null) {
            return;
        }
        if (mRecipientBarManager.isComposerVisible()) {
            return;
        }
        mBackgroundQueryHandler.cancelOperation(9700);
        try {
            mBackgroundQueryHandler.startQuery(9700, null,
                    conversationUri, MessageProjection.PROJECTION, null, null, null);
        } catch (SQLiteException e) {
            SqliteManager.checkSQLiteException(ComposeMessageActivity.this, e);
        }
    }

    private void initMessageList() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "initMessageList, mMsgListAdapter="
                    + mMsgListAdapter);
        }
        // Built once; DeleteMessageTask nulls the adapter when every message is gone, which allows
        // a rebuild later.
        if (mMsgListAdapter != null) {
            return;
        }
        String highlightString = getIntent().getStringExtra("highlight");
        mHighlight = null;
        // The "highlight" extra is split on "|" and each word quoted; example: "a|b" gives the
        // pattern \b\Qa\E|\Qb\E, matched case-insensitively.
        if (highlightString != null) {
            StringBuilder pattern = new StringBuilder();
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
        // A long press enters the multi-choice action mode run by mModeCallback.
        mMsgListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mMsgListView.setMultiChoiceModeListener(mModeCallback);
        mMsgListView.setFocusableInTouchMode(true);
        mMsgListView.setOverscrollFooter(null);
    }

    private boolean hasOnlineAlbumRecipients() {
        // Online-album checks apply only with the feature on; composer mode converts typed text
        // before asking.
        if (!MessageSettings.getMmsOnlineAlbumEnabled()) {
            return false;
        }
        if (mRecipientBarManager.isComposerVisible()) {
            mRecipientBarManager.resolveComposerWidget();
            return mRecipientBarManager.hasOnlineAlbumAddress();
        }
        return mConversation.hasOnlineAlbumRecipients();
    }

    private boolean hasValidContent() {
        // Content is valid with an attachment, with text other than the signature, or with a
        // subject.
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

    private void sendMessage(boolean ecmMode) {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", true, true, "sendMessage, ecmode=" + ecmMode);
        }
        // Checks run in order: recipients, content, then isOkToSend; a blank message can be
        // confirmed through dialog 41 when blank SMS is allowed.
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

    private int getSendingWarningDialog(boolean isMms) {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "getSendingWarningDialog, isMMS=" + isMms);
        }
        // Checks in priority order: airplane mode gives 5, no SIM 21, and for MMS a missing MMS
        // APN 23 or disabled data 24; 0 means no warning.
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

    private void doSend() {
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "doSend");
        }
        // Warnings are worked out on a background task while the send starts at once; the send
        // button stays off until onMessageSent.
        processSendingWarnings(mWorkingMessage.requiresMms());
        mWorkingMessage.send();
        mSendButton.setEnabled(false);
    }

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
                // SMS to several recipients forces closing after the send. With a warning the
                // dialog is shown and its default dismiss listener closes the screen; without one
                // the screen closes right away.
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

    private boolean isOkToSend(final boolean ecmode) {
        boolean ok = false;

        // In emergency callback mode the user is asked to leave it first (request 17); sending
        // resumes from onActivityResult.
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
            // Remaining checks: SMS to an online album when that is not allowed (15), size over
            // the limit (28), and short codes in a group message to several recipients when not
            // roaming internationally (31).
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
        // Composer mode joins the widget's short codes with ", ".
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
        // The watcher is detached while the editor is cleared so the clear is not written into
        // mWorkingMessage, which at this point is still the old message; a new empty message for
        // the same conversation then replaces it.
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
        // An empty message exists first so the intent handlers have one to fill; loadDraft or a
        // forwarded slideshow may replace it.
        mWorkingMessage = WorkingMessage.createEmpty(this);
        initActivityState(savedInstanceState, intent);

        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "initialize, intent = " + intent
                    + ", recipients = " + getRecipients());
        }
        // The list is built only for a conversation that has messages.
        if (!isConversationEmpty()) {
            initMessageList();
        }

        // While a draft loads, these steps run later in onDraftsLoaded.
        if (!mWorkingMessage.isLoadingDrafts()) {
            mWorkingMessage.setConversation(mConversation);
            showSubjectEditor(mWorkingMessage.hasSubject());
            mAttachmentManager.update(mWorkingMessage);
        }
        mLargestEmailRecipient = getLargestEmailRecipient();
        validadeSendingCapability();

        drawBottomPanel();
        // With a draft, the warning bar waits for onDraftsLoaded.
        if (!mConversation.hasDraft()) {
            showWarningBar(getRecipients().size() > 1 ? true : false);
        }

        initializeFocus();
        initEditorFromTextSettings();
    }

    private void viewMessageRecipients() {
        Intent intent = new Intent(getApplicationContext(), ContactsGridActivity.class);
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("contacts", getRecipients().getAddressesAsArray());
        getApplicationContext().startActivity(intent);
    }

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
        // With emoji in the keypad, the short-message input variation is added.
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

        // A forwarded MMS replaces the working message with the bundled slideshow and subject; a
        // forwarded SMS only sets the text.
        if (forwarded) {
            SmilModel slideshow = SmilModel.readStateFromBundle(getApplicationContext(),
                    intent.getExtras());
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
        // Only the flag is checked; the reply's address already came in the "address" extra.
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
        // "sms_body" overrides EXTRA_TEXT; the text is used only for VIEW and SENDTO and only when
        // non-empty.
        if (bundle != null && bundle.containsKey("sms_body")) {
            text = bundle.getCharSequence("sms_body");
        }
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
        if (savedInstanceState != null) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "initActivityState: savedInstanceState = "
                        + savedInstanceState);
            }
            // Recipients come back from "final_recipients"; in composer mode that key is absent,
            // so a new empty conversation is created and the composer is refilled from
            // "working_recipients".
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
            // Without a thread id, the intent's data uri may supply one, or the recipients.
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
            if (clearCache) {
                Conversation.removeConversationFromCache(threadId);
            }
            initConversation(threadId, finalRecipients);
            mRecipientBarManager = new RecipientBarManager(composerMode);
            // fillComposer acts only in composer mode.
            mRecipientBarManager.fillComposer(mConversation.getRecipients());
            if (initGroupMessage) {
                mRecipientBarManager.initByGroupMessage();
            }

            mExitOnSent = intent.getBooleanExtra("exit_on_sent", false);

            // The first handler that accepts the intent wins; only when none does is the stored
            // draft loaded.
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
        // Example: a uri ending in "conversations/42" has segments "conversations" and "42",
        // giving thread id 42; a non-numeric segment leaves 0.
        Uri intentUri = intent.getData();
        if (intentUri == null) {
            return;
        }
        List<String> segm = intentUri.getPathSegments();
        if (segm.size() >= 2) {
            try {
                long tidInFilter = Long.parseLong(segm.get(1));
                tId[0] = tidInFilter;
            } catch (NumberFormatException e) {
            }

        } else {
            String scheme = intentUri.getScheme();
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
        // A thread the cache does not return under this id is treated as missing: a toast, the
        // thread row deleted and the screen finished.
        if (threadId > 0) {
            mConversation = Conversation.get(this, threadId);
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

    private void initializeFocus() {
        // The recipient widget is tried first, otherwise the body if it is visible and enabled.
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
        // Focus goes to the widget when it is shown without valid recipients or when composer mode
        // was requested.
        if ((mRecipientBarManager.isComposerVisible() && !hasValidRecipients(true))
                || mRecipientBarManager.getForceComposerMode()) {

            av.requestFocus();
            requestedFocusOnRecipient = true;
        }

        return requestedFocusOnRecipient;
    }

    private void handleReadReport() {
        // mMessageAddedToList is set by mComposerHandler message 5; the next interaction then
        // checks for read reports once and marks the conversation read.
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
        // After a delete: a thread-changed broadcast, a notification refresh and removal of
        // obsolete pending SMS.
        sendBroadcast(new Intent("com.motorola.blur.conversations.THREAD_CHANGED"));
        MessagingNotification.updateAllNotifications(this);
        MOSmsManager.removeObsoletePending();
    }

    private void updateSendFailedNotification() {
        final long threadId = mConversation.getThreadId();
        // Only a stored thread has a notification to update.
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
        // Called with true from onCreate and onMessageSent, and with false from isOkToSend, where
        // low storage only stops the send.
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
        // False before RecipientBarManager exists; composer mode can convert typed text before
        // checking.
        if (mRecipientBarManager != null) {
            if (mRecipientBarManager.isComposerVisible()) {
                if (resolveWidget) {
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
        // onPrepareOptionsMenu passes false so preparing the menu leaves the widget unchanged.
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
        // Callers that use get(0) are only reached when size() is at least 1.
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
        // Loading replaces mWorkingMessage; it may complete later, which is reported through
        // onDraftsLoaded.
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
        // The keypad opens when drafts are loaded and the composer is shown, or for SENDTO, and
        // never under a restriction.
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
                // Trace: a failure schedules up to three retries 50 ms apart; when the third retry
                // also fails the counter resets and no further retry is scheduled.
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
        // Called by WorkingMessage, possibly off the UI thread, so the work is posted.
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
        // Performs the steps initialize skipped while the draft was loading.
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

        // Cleared before branching so deleteThreadIfEmpty can delete an empty thread again.
        mMsgSendingInProgress = false;

        if (!mExitOnSent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Scrolling to the last row is allowed again, low storage finishes the screen,
                    // and an empty list is queried again.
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
            // When closing after the send, the message is saved or discarded and an empty thread
            // deleted instead of updating the UI.
            saveOrDiscardMsg();
            deleteThreadIfEmpty();
        }
    }

    @Override
    public void onPreMessageSent() {
        // Set first so a deleteThreadIfEmpty during sending only clears the thread id.
        mMsgSendingInProgress = true;
        if (!mExitOnSent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset the message text and attachments.
                    resetMessage();
                    // Switch to read-only mode.
                    mRecipientBarManager.switchToReadOnly();
                    // The first message of a new conversation needs the list created.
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
                            // Example: sendResult 1 masks to 0, so only the warning setting
                            // decides; 2 or 3 mask to a non-zero value and force the toast.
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
        // A loaded cursor decides first; without one, the cached message count decides, optionally
        // counting a draft as content.
        boolean conversationEmpty = true;
        // If we haven't established a thread id yet.
        long threadId = mConversation.getThreadId();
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
        // Called from onDestroy and from the exit-on-sent path of onMessageSent.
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
        // 0 without an adapter; the cached conversation count when the adapter has no cursor yet.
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
        // The query runs on a low-priority task. Column 0 is the MMS row id and column 1 the
        // message id string; each sender is looked up, both lists go into mDialogBundle, and
        // dialog 22 is shown on the UI thread.
        final long threadId = mConversation.getThreadId();
        if (threadId > 0) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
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
                                        Uri uri = ContentUris.withAppendedId(
                                                Telephony.Mms.CONTENT_URI,
                                                cursor.getLong(0));
                                        // Get Msg id.
                                        msgIDList.add(cursor.getString(1));
                                        // Get "from" of each Msg Id.
                                        fromList.add(MessageUtils.getMmsFrom(
                                                ComposeMessageActivity.this, uri));
                                    } while (cursor.moveToNext());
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

            // Mapping: 1 and 2 open the single media, 3 plays audio as a slideshow or as single
            // media by setting, 4 opens the slideshow, 5 to 7 the first attachment, 8 the
            // attachment list in LIST_MODE 0; other values open nothing.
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
                // A file larger than the mode's text limit is refused with a toast and an empty
                // string.
                final long textSizeLimit = ContentRestrictionManager
                        .getContentRestriction(mode).getTextSizeLimit();

                if (textSize > textSizeLimit) {
                    Logger.error("ComposeMsgActivity", "Maximum Size Allowed Limit. Message Size = " + (int) textSize
                            + " MaxSize Allowed :" + (int) textSizeLimit);
                    Toast.makeText(this, 2131427422, Toast.LENGTH_SHORT)
                    .show();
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
                // Each line is followed by the line separator, so "a\nb" becomes "a\nb\n"; a read
                // error keeps what was read so far.
                while ((line = reader.readLine()) != null) {
                    message.append(line);
                    message.append(System.getProperty("line.separator", "\n"));
                }
            } finally {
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

    /**
     * Callback for the list's multi-choice action mode. It keeps checked SMS and MMS ids apart,
     * counts how many checked rows are protected, and remembers one target position for the
     * single-selection menu.
     * Multi-choice callback for the message list; items are built from the cursor row at a list
     * position.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        /**
         * Group 0 holds single-message actions and group 1 multi-selection actions;
         * onPrepareActionMode hides both groups and shows items for the current selection.
         */
        private static final String TAG = "ComposeMsgActivity";

        // Action mode menu item ids
        private static final int MENU_DELETE = 0;
        private static final int MENU_DELETE_MULTIPLE = 1;
        private static final int MENU_FORWARD = 2;
        private static final int MENU_LOCK = 3;
        private static final int MENU_LOCK_MULTIPLE = 4;
        private static final int MENU_PROTECT = 5;
        private static final int MENU_UNLOCK_MULTIPLE = 6;
        private static final int MENU_COPY_TEXT = 7;
        private static final int MENU_RESEND = 8;
        private static final int MENU_DELIVERY_REPORT = 9;
        private static final int MENU_MESSAGE_DETAILS = 10;
        private static final int MENU_REPLY_SENDER = 11;
        private static final int MENU_COPY_TO_SIM = 12;

        private View mMultiSelectActionBarView;
        private DropdownButton mSelectionButton;
        /**
         * Checked ids per table; saved to and restored from the instance state.
         */
        private HashSet<Long> mSmsList = new HashSet<Long>();
        private HashSet<Long> mMmsList = new HashSet<Long>();
        // determine if it is multi selection or long press to get the msg info
        private boolean mIsMultiSelection = false;
        /**
         * Integer.MIN_VALUE lies outside any list position, so it means no target message has been
         * picked yet.
         * Integer.MIN_VALUE marks no target; it is reset to this when the action mode ends.
         */
        private int mTargetMsgPosition = Integer.MIN_VALUE;
        /**
         * Number of checked rows that are locked; it decides the lock and unlock items and whether
         * delete uses dialog 26.
         */
        private int mLockedMessagesCounter = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Entering selection hides the bottom panel, the subject and the keyboard;
            // onDestroyActionMode restores the first two.
            MessageUtils.slideBottomPanel(mBottomPanel, false);
            showSubjectEditor(false);
            KeyboardUtils.hideSoftInputFromWindow(getWindow(),
                    2,
                    ComposeMessageActivity.this.getApplicationContext());
            // The custom title view and its select menu are built once and reused.
            if (null == mMultiSelectActionBarView) {
                // Initialize the custom view
                mMultiSelectActionBarView = (ViewGroup) LayoutInflater.from(ComposeMessageActivity.this)
                        .inflate(2130903063, null);

                mSelectionButton = (DropdownButton) mMultiSelectActionBarView
                        .findViewById(R.id.selection_dropdownButton);
                final PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                        case R.id.action_select_all:
                            mLockedMessagesCounter = 0;
                            for (int i = 0; i < mMsgListView.getCount(); i++) {
                                mMsgListView.setItemChecked(i, true);
                            }
                            break;
                        case R.id.action_deselect_all:
                            for (int i = 0; i < mMsgListView.getCount(); i++) {
                                mMsgListView.setItemChecked(i, false);
                            }
                            break;
                        default:
                            break;
                        }
                        return true;
                    }
                };
                mSelectionButton.setupMenu(2131623939, listener);

                final int selectedMessages = mMsgListView.getCheckedItemCount();
                if (selectedMessages != 0) {
                    mSelectionButton.setTitle(getString(2131427379,
                            selectedMessages));
                }

                mSelectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Select all is hidden when every row is already checked.
                        if (mMsgListView.getCheckedItemCount() == mMsgListView.getCount()) {
                            mSelectionButton.getPopupMenu().getMenu()
                                    .findItem(R.id.action_select_all).setVisible(false);
                        }
                        else {
                            mSelectionButton.getPopupMenu().getMenu()
                                    .findItem(R.id.action_select_all).setVisible(true);
                        }
                        mSelectionButton.getPopupMenu().show();
                    }
                });
            }
            mode.setCustomView(mMultiSelectActionBarView);

            // Every item is added here; visibility is left to onPrepareActionMode.
            menu.clear();
            //intialize menu options for single selection mode
            MenuItem item = menu.add(0, MENU_DELETE, 0, 2131427332);
            item.setIcon(2130837634);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            item = menu.add(0, MENU_FORWARD, 2, 2131427352);
            item.setIcon(2130837522);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, MENU_RESEND, 8, 2131427353)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, MENU_COPY_TEXT, 7, 2131427359)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, MENU_REPLY_SENDER, 11, 2131427717)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, MENU_COPY_TO_SIM, 12, 2131427363)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            //menu options to hide/display depending upon user preferences
            menu.add(0, MENU_DELIVERY_REPORT, 9, 2131427524)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, MENU_MESSAGE_DETAILS, 10, 2131427342)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(0, MENU_PROTECT, 5, 2131427343)
                    .setIcon(2130837528)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            item = menu.add(0, MENU_LOCK, 3, 2131427344);
            item.setIcon(2130837524);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            //intialize menu options for multi selection mode
            item = menu.add(1, MENU_DELETE_MULTIPLE, 1, 2131427332);
            item.setIcon(2130837634);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(1, MENU_LOCK_MULTIPLE, 4, 2131427344)
                    .setIcon(2130837524)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(1, MENU_UNLOCK_MULTIPLE, 6, 2131427343)
                    .setIcon(2130837528)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            menu.setGroupVisible(0, true);
            menu.setGroupVisible(1, false);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            MessageUtils.slideBottomPanel(mBottomPanel, true);
            showSubjectEditor(mWorkingMessage.hasSubject());
            mSmsList.clear();
            mMmsList.clear();
            mIsMultiSelection = false;
            mTargetMsgPosition = Integer.MIN_VALUE;
            mLockedMessagesCounter = 0;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.setGroupVisible(0, false);
            menu.setGroupVisible(1, false);
            // Multi-selection: delete is shown, lock when any checked row is unlocked, unlock when
            // any is locked.
            if (mIsMultiSelection) {
                setMenuItemVisible(menu, MENU_DELETE_MULTIPLE, true);

                final boolean hasLocked = hasLockedMessage();
                final boolean hasUnlocked = hasUnlockedMessage();

                setMenuItemVisible(menu, MENU_LOCK_MULTIPLE, hasUnlocked);
                setMenuItemVisible(menu, MENU_UNLOCK_MULTIPLE, hasLocked);

            } else {
                MessageItem msgItem = getMessageItemAtPosition(mTargetMsgPosition);
                // Without a target message the menu is not updated.
                if(msgItem == null){
                    return false;
                }
                //If message is downloaded
                if (msgItem.isDownloaded()) {
                    boolean forwardable = false;
                    //If the message is failed let's show Menu MENU_RESEND
                    if (msgItem.isFailed()) {
                        setMenuItemVisible(menu, MENU_RESEND, true);
                    }

                    //Gets that message is forwardable or not
                    String forwardableTxt = null;
                    // Type 1 is MMS: forwardable per its model, with copy-text taken from the
                    // first slide of a simple slideshow. Type 0 (SMS) is always forwardable. Lock
                    // or unlock follows the protection state, and delete is shown for every
                    // target.
                    if (msgItem.getType() == 1) {
                        SmilModel smilModel = msgItem.getSmilModel();
                        if (smilModel != null) {
                            if (smilModel.hasSimpleSlideshow()) {
                                TextModel textModel = smilModel.getSlide(0).getText();
                                if (textModel != null) {
                                    forwardableTxt = textModel.getText();
                                }
                            }
                            forwardable = smilModel.isForwardable();
                        }
                    } else {
                        forwardable = true;
                    }

                    //If the message is sms OR
                    //If the mms message has text let's show Menu MENU_COPY_TEXT
                    if ((msgItem.getType() == 0)
                            || !TextUtils.isEmpty(forwardableTxt)) {
                        setMenuItemVisible(menu, MENU_COPY_TEXT, true);
                    }

                    //Set forward menu as visible
                    if (forwardable) {
                        setMenuItemVisible(menu, MENU_FORWARD, true);
                    }

                    //To show/hide Reply To Sender Menu
                    if ((msgItem.getType() == 1) && msgItem.hasMultipleRecipients()
                            && msgItem.isIncoming()) {
                        setMenuItemVisible(menu, MENU_REPLY_SENDER, true);
                    }

                    //To show/hide Copy to Sim card Menu
                    if (MessageSettings.getCopyMessageToSimEnabled() && !MessageSettings.isCDMA()
                            && (msgItem.getType() == 0)
                            && (msgItem.isIncoming() || msgItem.isSent())
                            && !msgItem.isFakeMessage()) {
                        setMenuItemVisible(menu, MENU_COPY_TO_SIM, true);
                    }

                    //To show/hide Delivery report menu
                    if (MessageSettings.getSmsMmsDeliveryReportEnable()) {
                        if (msgItem.isSent()
                                && (msgItem.getDeliveryStatus() != MessageItem.DELIVERY_STATUS.NONE)) {
                            setMenuItemVisible(menu, MENU_DELIVERY_REPORT, true);
                        }
                    }

                    //To show/hide message details menu item.
                    if (MessageSettings.getSmsMmsMsgDetailsEnable()) {
                        setMenuItemVisible(menu, MENU_MESSAGE_DETAILS, true);
                    }
                }
                //Show unlock or lock depending on the protection state
                if (msgItem.isProtected()) {
                    setMenuItemVisible(menu, MENU_PROTECT, true);
                } else {
                    setMenuItemVisible(menu, MENU_LOCK, true);
                }
                //Menu to delete the message, it will be always available
                setMenuItemVisible(menu, MENU_DELETE, true);
            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // Cursor columns: 0 type, 1 id, 4 locked flag.
            Cursor cursor = (Cursor) mMsgListView.getItemAtPosition(position);
            if (null != cursor) {
                String type = cursor.getString(0);
                final long msgId = cursor.getLong(1);
                final boolean isProtected = cursor.getInt(4) != 0;
                HashSet<Long> set = TextUtils.equals(type, "sms") ? mSmsList : mMmsList;
                if (checked) {
                    set.add(msgId);
                    if (isProtected) {
                        mLockedMessagesCounter++;
                    }
                } else {
                    set.remove(msgId);
                    if (isProtected) {
                        mLockedMessagesCounter--;
                    }
                }

                int selectedMessages = ComposeMessageActivity.this.mMsgListView.getCheckedItemCount();
                mSelectionButton.setTitle(getString(2131427379, selectedMessages));
                // More than one checked row means multi-selection; dropping back to one from
                // multi-selection makes the remaining checked row the target.
                if (selectedMessages > 1) {
                    mIsMultiSelection = true;
                } else {
                    if (mIsMultiSelection) {
                        final int singleItemPosition = getCheckedItemPosition();
                        setTargetMessage(singleItemPosition);
                    } else {
                        setTargetMessage(position);
                    }
                    mIsMultiSelection = false;
                }
                mode.invalidate();
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean ret = false;

            if (LOCAL_LOG) {
                Logger.debug(TAG, "onActionItemClicked() - ModeCallback - START");
            }

            try {

                // Each handled action sets ret; the action mode is finished after any click.
                if (mIsMultiSelection) {

                    switch (item.getItemId()) {
                        case MENU_LOCK_MULTIPLE:
                            ret = true;
                            new ProtectMessagesTask(getLongArrayFromSet(mSmsList),
                                    getLongArrayFromSet(mMmsList), true).execute();
                            break;
                        case MENU_UNLOCK_MULTIPLE:
                            ret = true;
                            new ProtectMessagesTask(getLongArrayFromSet(mSmsList),
                                    getLongArrayFromSet(mMmsList), false).execute();
                            break;
                        case MENU_DELETE_MULTIPLE:
                            ret = true;
                            mDialogBundle.clear();
                            mDialogBundle.putLongArray("multiple_delete_sms_ids",
                                    getLongArrayFromSet(mSmsList));
                            mDialogBundle.putLongArray("multiple_delete_mms_ids",
                                    getLongArrayFromSet(mMmsList));
                            if (hasLockedMessage()) {
                                showDialog(26, mDialogBundle);
                            } else {
                                showDialog(25, mDialogBundle);
                            }
                            break;
                    }
                } else {
                    String type = null;
                    long msgId = -1;
                    final MessageItem msgItem = getMessageItemAtPosition(mTargetMsgPosition);
                    if (msgItem != null) {
                        if(LOCAL_LOG){
                            Logger.debug(TAG, "onActionItemClicked() - menuItemId: " + item.getItemId());
                        }
                        msgId = msgItem.getId();
                        type = msgItem.getTypeString();
                        String messageText = null;
                        switch (item.getItemId()) {
                            case MENU_DELETE:{
                                    ret = true;
                                    mDialogBundle.putLong("delete_message_id", msgId);
                                    mDialogBundle.putString("delete_message_type", type);
                                    if (msgItem.isProtected()) {
                                        showDialog(16, mDialogBundle);
                                    } else {
                                        showDialog(6, mDialogBundle);
                                    }
                                }
                                break;
                            case MENU_RESEND:{
                                    ret = true;
                                    if (MessageSettings.isRestrictionEnabled()) {
                                        totallyDisableBottomPanel();
                                        MessageUtils.showRestrictionWarning(getApplicationContext(), "out");
                                        break;
                                    }
                                    // Resend warnings use the MMS checks for type 1.
                                    processSendingWarnings(msgItem.getType() == 1);
                                    final long resendMsgId = msgId;
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            NetworkManager.retryToSendMessage(mConversation.getThreadId(),
                                                    resendMsgId, msgItem.getTypeString());
                                        }
                                    };
                                    TaskManager.getInstance().runBackgroundTask(r, "resend_message");
                                }
                                break;
                            case MENU_COPY_TEXT:{
                                    ret = true;
                                    messageText = msgItem.getRawBody().toString();
                                    copyToClipboard(messageText);
                                }
                                break;
                            case MENU_FORWARD:{
                                    ret = true;
                                    if (MessageSettings.isRestrictionEnabled()) {
                                        totallyDisableBottomPanel();
                                        MessageUtils.showRestrictionWarning(getApplicationContext(), "out");
                                        break;
                                    }
                                    handleForwardContextMenuClicked(type, msgItem);
                                }
                                break;
                            case MENU_DELIVERY_REPORT:{
                                    ret = true;
                                    Intent deliveryReportIntent = new Intent(ComposeMessageActivity.this,
                                            DeliveryReportActivity.class);
                                    deliveryReportIntent.putExtra("message_id", msgId);
                                    deliveryReportIntent.putExtra("message_type", type);
                                    startActivity(deliveryReportIntent);
                                }
                                break;
                            case MENU_MESSAGE_DETAILS:{
                                    ret = true;
                                    // Details are built from the cursor at the target position and
                                    // the item's size.
                                    Cursor cursor = (Cursor) mMsgListView
                                            .getItemAtPosition(mTargetMsgPosition);
                                    final String msgDetails = MessageDetails.getMessageDetails(
                                            ComposeMessageActivity.this, cursor, msgItem.getSize());
                                    mDialogBundle.putString("message_details", msgDetails);
                                    showDialog(11, mDialogBundle);
                                }
                                break;
                            case MENU_PROTECT:{
                                    ret = true;
                                    protectMessage(msgItem, false);
                                }
                                break;
                            case MENU_LOCK:{
                                    ret = true;
                                    protectMessage(msgItem, true);
                                }
                                break;
                            case MENU_REPLY_SENDER:{
                                    ret = true;
                                    if (MessageSettings.isRestrictionEnabled()) {
                                        totallyDisableBottomPanel();
                                        MessageUtils.showRestrictionWarning(getApplicationContext(), "out");
                                        break;
                                    }
                                    handleReplyToSenderContextMenuClicked(type, msgId, msgItem);
                                }
                                break;
                            case MENU_COPY_TO_SIM:{
                                    ret = true;
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            final String messageText = msgItem.getBody().toString();
                                            // Index 0 of the result is the message count; a body
                                            // needing more than one part is not copied.
                                            final int restult[] = SmsMessageExtension.calculateLength(messageText,
                                                    MessageSettings.getSmsForce7BitEncoding(),
                                                    MessageSettings.getIfSupportNationalTable(),
                                                    MessageSettings.getIfSupportLockingShiftTable(),
                                                    MessageSettings.getCurrentLanguage());

                                            final int resId;
                                            // Only single-part messages can be copied to the SIM card
                                            if (restult[0] > 1) {
                                                resId = 2131427366;
                                            } else {
                                                final ContentValues values = new ContentValues();
                                                final int folderType = msgItem.getFolder();
                                                values.put("type", folderType);
                                                values.put("address", msgItem.getAddress());
                                                values.put("body", messageText);
                                                values.put("date", msgItem.getRawTimeStamp());
                                                values.put("service_center", (String) null);
                                                values.put("priority", msgItem.getRawPriority());

                                                final Uri uri = mContentResolver.insert(SIM_CARD_URI, values);
                                                // A null insert result selects the failure toast.
                                                resId = uri != null ? 2131427364
                                                        : 2131427365;
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(ComposeMessageActivity.this, resId, Toast.LENGTH_SHORT)
                                                            .show();
                                                }
                                            });
                                        }
                                    };

                                    TaskManager.getInstance().runBackgroundTask(r, "copy_message_to_simcard");
                                }
                                break;
                        }
                    }
                }
            } finally {
                if (LOCAL_LOG) Logger.debug(TAG, "onActionItemClicked() - ModeCallback - END");
            }
            mode.finish();
            return ret;
        }

        /**
         * Keys read back by readStateFromBundle.
         */
        public void writeStateToBundle(Bundle outState) {
            outState.putBoolean("is_multi_selection", mIsMultiSelection);
            outState.putInt("target_msg_position", mTargetMsgPosition);
            outState.putInt("locked_messages_counter", mLockedMessagesCounter);
            outState.putLongArray("sms_list", getLongArrayFromSet(mSmsList));
            outState.putLongArray("mms_list", getLongArrayFromSet(mMmsList));
        }

        public void readStateFromBundle(Bundle savedInstanceState) {
            // The arrays are added to the current sets rather than replacing them.
            if (savedInstanceState != null) {
                final long[] smsList = savedInstanceState.getLongArray("sms_list");
                final long[] mmsList = savedInstanceState.getLongArray("mms_list");
                if (smsList != null) {
                    for (int i = 0; i < smsList.length; i++) {
                        mSmsList.add(smsList[i]);
                    }
                }
                if (mmsList != null) {
                    for (int i = 0; i < mmsList.length; i++) {
                        mMmsList.add(mmsList[i]);
                    }
                }

                mIsMultiSelection = savedInstanceState.getBoolean("is_multi_selection");
                mTargetMsgPosition = savedInstanceState.getInt("target_msg_position");
                mLockedMessagesCounter = savedInstanceState.getInt("locked_messages_counter");
            }
        }

        private void setTargetMessage(int position) {
            mTargetMsgPosition = position;
        }

        private long[] getLongArrayFromSet(HashSet<Long> set) {
            // The order follows HashSet iteration.
            long[] result = new long[set.size()];
            int i = 0;
            for (Long id : set) {
                result[i++] = id;
            }
            return result;
        }

        private boolean hasLockedMessage() {
            return mLockedMessagesCounter > 0;
        }

        private boolean hasUnlockedMessage() {
            // Example: 3 checked rows with 1 locked give 1 < 3, true.
            return mLockedMessagesCounter < mMsgListView.getCheckedItemCount();
        }

        private MessageItem getMessageItemAtPosition(int pos) {
            // An invalid target such as Integer.MIN_VALUE yields null, since getItemAtPosition
            // returns null for negative positions.
            Cursor cursor = (Cursor) ComposeMessageActivity.this.mMsgListView.getItemAtPosition(pos);
            return cursor != null ? MessageItem.getMessageItem(ComposeMessageActivity.this.getApplicationContext(), cursor, ComposeMessageActivity.this.mHighlight) : null;
        }

        private int getCheckedItemPosition() {
            int checkedItemPosition;
            SparseBooleanArray checkedItems = ComposeMessageActivity.this.mMsgListView.getCheckedItemPositions();
            // The first entry whose value is true gives the position.
            int index = checkedItems.indexOfValue(true);
            if (index >= 0) {
                checkedItemPosition = checkedItems.keyAt(index);
            } else {
                Logger.warn("ComposeMsgActivity", "getCheckedItemPosition() with no items checked!");
                checkedItemPosition = Integer.MIN_VALUE;
            }
            return checkedItemPosition;
        }
    }

    /**
     * Messages can be blocked by what: blocking removes queued ones and drops later ones until
     * they are unblocked.
     */
    private class ComposerHandler extends Handler {
        private Set<Integer> mBlockedMessages = new HashSet();

        public void blockMessage(int msg) {
            removeMessages(msg);
            this.mBlockedMessages.add(Integer.valueOf(msg));
        }

        public void unblockMessage(int msg) {
            this.mBlockedMessages.remove(Integer.valueOf(msg));
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            TaskManager.SimpleAsyncTask task;
            if (this.mBlockedMessages.contains(Integer.valueOf(msg.what))) {
                if (ComposeMessageActivity.LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "mComposerHandler blocked msg=" + msg.what);
                    return;
                }
                return;
            }
            // what values: 0 view an MMS, 1 save all its media, 2 share the first slide's media, 3
            // run obj as a Runnable after MMS warnings unless restricted, 4 scroll to the last
            // row, 5 note a newly added message, 6 view a vCard, 7 add a location favourite.
            switch (msg.what) {
                case 0:
                    MessageItem msgItem = (MessageItem) msg.obj;
                    ComposeMessageActivity.this.viewMmsContent(msgItem.getSmilModel());
                    break;
                case 1:
                    final MessageItem msgItem2 = (MessageItem) msg.obj;
                    task = new TaskManager.SimpleAsyncTask(ComposeMessageActivity.this.mComposerHandler, 0) {
                        List<SaveMediaCommand.SaveMediaResult> mResults;

                        @Override // com.motorola.messaging.concurrent.TaskManager.SimpleAsyncTask
                        protected void doInBackground() {
                            this.mResults = msgItem2.getSmilModel().saveAllMedia();
                        }

                        @Override // com.motorola.messaging.concurrent.TaskManager.SimpleAsyncTask
                        protected void onPostExecute() {
                            for (SaveMediaCommand.SaveMediaResult result : this.mResults) {
                                ComposeMessageActivity.this.processSaveMediaResult(result);
                            }
                        }
                    };
                    task.execute("save_media");
                    break;
                case 2:
                    MessageItem msgItem3 = (MessageItem) msg.obj;
                    SlideModel slide = msgItem3.getSmilModel().getSlide(0);
                    MediaModel mediaToShare = null;
                    // Image first, then audio, then video.
                    if (slide.getImage() != null) {
                        mediaToShare = slide.getImage();
                    } else if (slide.getAudio() != null) {
                        mediaToShare = slide.getAudio();
                    } else if (slide.getVideo() != null) {
                        mediaToShare = slide.getVideo();
                    }
                    if (mediaToShare != null) {
                        new ShareMediaTask(mediaToShare).execute(new Void[0]);
                        break;
                    } else {
                        Logger.error("ComposeMsgActivity", "Could not share media");
                        break;
                    }
                case 3:
                    if (!MessageSettings.isRestrictionEnabled()) {
                        // MMS sending warnings are shown before the runnable runs.
                        ComposeMessageActivity.this.processSendingWarnings(true);
                        Runnable runnable = (Runnable) msg.obj;
                        runnable.run();
                        break;
                    } else {
                        MessageUtils.showRestrictionWarning(ComposeMessageActivity.this, "in");
                        break;
                    }
                case 4:
                    ComposeMessageActivity.this.mMsgListView.setSelection(ComposeMessageActivity.this.mMsgListAdapter.getCount() - 1);
                    break;
                case 5:
                    ComposeMessageActivity.this.mMessageAddedToList = true;
                    break;
                case 6:
                    MessageItem msgItem4 = (MessageItem) msg.obj;
                    VcardModel model = (VcardModel) msgItem4.getSmilModel().getAttachment(0);
                    Intent intent = MessageUtils.getViewMediaIntent(model.getUri(), model.getContentType());
                    ComposeMessageActivity.this.startActivity(intent);
                    break;
                case 7:
                    MessageItem msgItem5 = (MessageItem) msg.obj;
                    MessageUtils.addLocationFavorite(ComposeMessageActivity.this, (VcardModel) msgItem5.getSmilModel().getAttachment(0));
                    break;
            }
        }
    }

    /**
     * mMode is 2 for the composer, 1 for the read-only bar and 0 before either.
     */
    private class RecipientBarManager implements Contact.ContactUpdateListener {
        private MessagingAutoCompleteAdapter mAutoCompleteAdapter;
        private MessagingButtonAdapter mButtonAdapter;
        private int mHeight;
        private AddressingWidget mWidget = null;
        private int mMode = 0;
        private boolean mForceComposerMode = false;
        private boolean mInitByGroupMessage = false;
        private ButtonDataSetObserver mButtonDataSetObserver = null;

        public RecipientBarManager(boolean composerMode) {
            // Composer when composer mode is requested or the conversation is empty; only a
            // requested one is forced.
            if (composerMode || ComposeMessageActivity.this.isConversationEmpty()) {
                this.mForceComposerMode = composerMode;
                initComposer();
            } else {
                initializeReadOnlyBar();
            }
        }

        public void updateButton(String oldAddress, String newAddress) {
            if (this.mButtonAdapter != null) {
                this.mButtonAdapter.updateButton(oldAddress, newAddress);
            }
        }

        public void updateButton(long contactId, Set<String> newAddresses) {
            if (this.mButtonAdapter != null) {
                this.mButtonAdapter.updateButton(contactId, newAddresses);
            }
        }

        public boolean hasOnlineAlbumAddress() {
            if (this.mButtonAdapter != null) {
                return this.mButtonAdapter.hasOnlineAlbumAddress();
            }
            return false;
        }

        public String getLargestEmail() {
            if (this.mButtonAdapter != null) {
                return this.mButtonAdapter.getLargestEmail();
            }
            return null;
        }

        public String getShortCodes() {
            // Example: "123" and "456" give "123, 456"; the result is empty without an adapter.
            String result = "";
            if (this.mButtonAdapter != null) {
                StringBuilder shortCodes = new StringBuilder();
                String sep = "";
                for (String shortCode : this.mButtonAdapter.getShortCodes()) {
                    shortCodes.append(sep).append(shortCode);
                    sep = ", ";
                }
                result = shortCodes.toString();
            }
            return result;
        }

        public boolean hasValidAddress() {
            if (this.mButtonAdapter != null) {
                return this.mButtonAdapter.hasValidAddresses();
            }
            return false;
        }

        public boolean hasInvalidAddress() {
            if (this.mButtonAdapter != null) {
                return this.mButtonAdapter.hasInvalidAddresses();
            }
            return false;
        }

        public List<String> getAddresses() {
            if (this.mButtonAdapter != null) {
                return this.mButtonAdapter.getAddresses();
            }
            return null;
        }

        public void fillComposer(ContactList list) {
            // Only in composer mode; the list overload below behaves the same.
            if (isComposerVisible()) {
                this.mButtonAdapter.add(list);
            }
        }

        public void fillComposer(List<String> addresses) {
            if (isComposerVisible()) {
                this.mButtonAdapter.add(addresses);
            }
        }

        public void switchToReadOnly() {
            // Used after a send; switchToReadWrite below after every message was deleted.
            if (isComposerVisible()) {
                initializeReadOnlyBar();
            }
        }

        public void switchToReadWrite() {
            if (!isComposerVisible()) {
                initComposer();
            }
        }

        public boolean getForceComposerMode() {
            return this.mForceComposerMode;
        }

        private void initializeReadOnlyBar() {
            // Hiding destroys the adapters; the contact listener keeps the title current.
            this.mHeight = 0;
            hideComposer();
            this.mMode = 1;
            registerContactListener();
            updateTitle();
        }

        public void destroy() {
            // Releases the autocomplete cursor, the observer, the capacity callback and the
            // contact listener; called by hideComposer and onDestroy.
            if (this.mAutoCompleteAdapter != null) {
                this.mAutoCompleteAdapter.changeCursor(null);
                this.mAutoCompleteAdapter = null;
            }
            this.mForceComposerMode = false;
            if (this.mButtonDataSetObserver != null && this.mButtonAdapter != null) {
                this.mButtonAdapter.unregisterDataSetObserver(this.mButtonDataSetObserver);
                this.mButtonDataSetObserver = null;
            }
            if (MessageSettings.getSmsMmsMaxNumRecipientsEnable() && this.mButtonAdapter != null) {
                this.mButtonAdapter.setAddressesCapacity(MessageSettings.getSmsMmsMaxNumRecipients(), null);
            }
            // Added by registerContactListener for the read-only bar.
            ComposeMessageActivity.this.mConversation.getRecipients().removeListener(this);
        }

        public boolean isComposerVisible() {
            // All three conditions are required.
            return this.mMode == 2 && this.mWidget != null && this.mWidget.getVisibility() == 0;
        }

        public void resolveComposerWidget() {
            if (isComposerVisible()) {
                this.mWidget.convertTextToButton();
            }
        }

        public void setImeOptions(int options) {
            // Callers check isComposerVisible first, since mWidget is null when the composer was
            // never built.
            this.mWidget.setImeOptionsForTextView(options);
        }

        public void initByGroupMessage() {
            this.mInitByGroupMessage = true;
        }

        public void clearAWHistory() {
            this.mWidget.clearAWHistory();
        }

        public boolean hasFocus() {
            return this.mWidget.hasFocus();
        }

        private class ButtonDataSetObserver extends DataSetObserver {
            /**
             * Set by onInvalidated when the recipient count grows from at most 1 to 2 or more
             * outside draft loading.
             */
            private boolean mShowGroupTypeWarning;

            Runnable groupTypeInformationRunnable = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // Retries every 200 ms while drafts load.
                    if (ComposeMessageActivity.this.mWorkingMessage.isLoadingDrafts()) {
                        ComposeMessageActivity.this.mComposerHandler.postDelayed(this, 200L);
                        return;
                    }
                    // Dialog 30 shows when the count just grew or the screen was opened for a
                    // group message, and the setting allows; the group-message flag is used once.
                    if ((ButtonDataSetObserver.this.mShowGroupTypeWarning || RecipientBarManager.this.mInitByGroupMessage) && MessageSettings.getShowMessageGroupTypeWarning()) {
                        ComposeMessageActivity.this.showDialog(30);
                        if (RecipientBarManager.this.mInitByGroupMessage) {
                            RecipientBarManager.this.mInitByGroupMessage = false;
                        }
                    }
                    ComposeMessageActivity.this.showWarningBar(ComposeMessageActivity.this.mWorkingMessage.hasMultipleRecipients());
                }
            };

            @Override // android.database.DataSetObserver
            public void onInvalidated() {
                if (ComposeMessageActivity.LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "button adapter invalidated");
                }
                List<String> addresses = RecipientBarManager.this.mButtonAdapter.getAddresses();
                // Example: 1 to 2 recipients sets the flag, 2 to 3 clears it. The addresses are
                // then pushed with whether any is an e-mail.
                int oldRecipientCount = ComposeMessageActivity.this.mWorkingMessage.getRecipientCount();
                int newRecipientCount = addresses.size();
                if (!ComposeMessageActivity.this.mWorkingMessage.isLoadingDrafts() && oldRecipientCount <= 1 && newRecipientCount >= 2) {
                    this.mShowGroupTypeWarning = true;
                } else {
                    this.mShowGroupTypeWarning = false;
                }
                ComposeMessageActivity.this.mWorkingMessage.setWorkingRecipients(addresses, RecipientBarManager.this.mButtonAdapter.hasEmail());
            }

            @Override // android.database.DataSetObserver
            public void onChanged() {
                if (ComposeMessageActivity.LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "button adapter content changed");
                }
                // A change of the longest e-mail redraws the bottom panel so the text is counted
                // again.
                if (MessageSettings.isSmsEmailEnabled()) {
                    String curLargestEmail = RecipientBarManager.this.mButtonAdapter.getLargestEmail();
                    if (!TextUtils.equals(curLargestEmail, ComposeMessageActivity.this.mLargestEmailRecipient)) {
                        ComposeMessageActivity.this.mLargestEmailRecipient = curLargestEmail;
                        ComposeMessageActivity.this.drawBottomPanel();
                    }
                }
                ComposeMessageActivity.this.invalidateOptionsMenu();
                if (MessageSettings.getGroupMessageTypeEnabled()) {
                    if (ComposeMessageActivity.this.mWorkingMessage.isLoadingDrafts()) {
                        ComposeMessageActivity.this.mComposerHandler.postDelayed(this.groupTypeInformationRunnable, 200L);
                    } else {
                        this.groupTypeInformationRunnable.run();
                    }
                }
            }
        }

        private void hideComposer() {
            if (this.mMode == 2 && this.mWidget != null) {
                // 8 is View.GONE.
                this.mWidget.setVisibility(8);
                ComposeMessageActivity.this.findViewById(R.id.recipients_editor_holder).setVisibility(8);
                destroy();
            }
        }

        private void initComposer() {
            if (ComposeMessageActivity.LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "initComposer");
            }
            // Order: widget, button adapter, autocomplete adapter linked into it, then mode and
            // title.
            this.mHeight = 0;
            inflateWidget();
            initButtonAdapter();
            initDropDownAdapters();
            this.mButtonAdapter.addAdapter(this.mAutoCompleteAdapter);
            this.mMode = 2;
            updateTitle();
        }

        private void initDropDownAdapters() {
            this.mAutoCompleteAdapter = new MessagingAutoCompleteAdapter(ComposeMessageActivity.this, null);
            this.mWidget.setAutoCompleteAdapter(this.mAutoCompleteAdapter);
        }

        private void initButtonAdapter() {
            this.mButtonAdapter = new MessagingButtonAdapter(ComposeMessageActivity.this.getApplicationContext(), ComposeMessageActivity.this.mComposerHandler);
            this.mButtonDataSetObserver = new ButtonDataSetObserver();
            this.mButtonAdapter.registerDataSetObserver(this.mButtonDataSetObserver);
            if (MessageSettings.getSmsMmsMaxNumRecipientsEnable()) {
                this.mButtonAdapter.setAddressesCapacity(MessageSettings.getSmsMmsMaxNumRecipients(), new MessagingButtonAdapter.onCapacityExceededListener() {
                    @Override // com.motorola.messaging.addressingwidget.MessagingButtonAdapter.onCapacityExceededListener
                    public void onCapacityExceeded() {
                        ComposeMessageActivity.this.showDialog(33);
                    }
                });
            }
            this.mWidget.setButtonAdapter(this.mButtonAdapter);
        }

        private void inflateWidget() {
            // The stub inflates once; later calls show the widget and its holder again.
            if (this.mWidget == null) {
                ViewStub stub = (ViewStub) ComposeMessageActivity.this.findViewById(R.id.stub_recipients_editor);
                if (stub != null) {
                    View stubView = stub.inflate();
                    this.mWidget = (AddressingWidget) stubView.findViewById(R.id.recipients_editor);
                    this.mWidget.setMode(1);
                } else {
                    this.mWidget = (AddressingWidget) ComposeMessageActivity.this.findViewById(R.id.recipients_editor);
                    this.mWidget.setVisibility(0);
                }
            } else {
                this.mWidget.setVisibility(0);
                ComposeMessageActivity.this.findViewById(R.id.recipients_editor_holder).setVisibility(0);
            }
            if (MessageSettings.isContactPickerEnabled()) {
                this.mWidget.setPickerIcon(R.drawable.ic_compose_contacts_dk);
                this.mWidget.setOnPickerClickListener(new AddressingWidget.OnPickerButtonClickListener() {
                    @Override // com.motorola.messaging.addressingwidget.AddressingWidget.OnPickerButtonClickListener
                    public void onPickerButtonClicked() {
                        Intent intent = new Intent("motorola.intent.ACTION_MULTIPLE_PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        ComposeMessageActivity.this.startActivityForResult(intent, 26);
                    }
                });
                this.mWidget.getPickerButtonIcon().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override // android.view.View.OnFocusChangeListener
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Focus reaching the picker while the last row is hidden is moved to the
                        // send button.
                        if (hasFocus && !RecipientBarManager.this.mWidget.isLastRowVisible()) {
                            v.clearFocus();
                            ComposeMessageActivity.this.mSendButton.requestFocus();
                        }
                    }
                });
            }
            this.mWidget.setOnButtonClickListener(new AddressingWidget.OnButtonClickListener() {
                @Override // com.motorola.messaging.addressingwidget.AddressingWidget.OnButtonClickListener
                public void onButtonClick(View button) {
                    final MessagingButtonAdapter.ButtonData data = (MessagingButtonAdapter.ButtonData) button.getTag();
                    // Buttons for stored contacts or special numbers open chooser 34 after its
                    // adapter is built in the background; other buttons open edit dialog 35.
                    if (data.getId() > 0 || data.hasOnlineAlbumAddress() || data.hasLocalNumber() || data.hasFixedDialNumber()) {
                        TaskManager.SimpleAsyncTask task = new TaskManager.SimpleAsyncTask(ComposeMessageActivity.this.mComposerHandler, 0) {
                            private ButtonEditorListAdapter mButtonListAdapter;

                            @Override // com.motorola.messaging.concurrent.TaskManager.SimpleAsyncTask
                            protected void doInBackground() {
                                this.mButtonListAdapter = new ButtonEditorListAdapter(ComposeMessageActivity.this.getApplicationContext(), data);
                            }

                            @Override // com.motorola.messaging.concurrent.TaskManager.SimpleAsyncTask
                            protected void onPostExecute() {
                                if (!ComposeMessageActivity.this.isFinishing()) {
                                    ComposeMessageActivity.this.mDialogBundle.putParcelable("choose_button_adapter", this.mButtonListAdapter);
                                    ComposeMessageActivity.this.mDialogBundle.putString("choose_button_title", data.getName());
                                    ComposeMessageActivity.this.showDialog(34, ComposeMessageActivity.this.mDialogBundle);
                                }
                            }
                        };
                        task.execute("show_choose_address_dialog");
                        return;
                    }
                    ComposeMessageActivity.this.mDialogBundle.putString("edit_button_address", data.getName());
                    ComposeMessageActivity.this.showDialog(35, ComposeMessageActivity.this.mDialogBundle);
                }
            });
            this.mWidget.setHint(ComposeMessageActivity.this.getString(R.string.title_text_hint));
        }

        public AddressingWidget getComposerWidget() {
            return this.mWidget;
        }

        public int getHeight() {
            // The first non-zero height is cached; BackGroundQueryHandler uses it as the scroll
            // offset.
            if (this.mHeight == 0 && this.mWidget != null) {
                this.mHeight = this.mWidget.getHeight();
            }
            return this.mHeight;
        }

        @Override // com.motorola.messaging.contact.Contact.ContactUpdateListener
        public void onContactUpdated(Contact updated) {
            // The update may come off the UI thread.
            ComposeMessageActivity.this.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    RecipientBarManager.this.updateTitle();
                }
            });
        }

        @Override // com.motorola.messaging.contact.Contact.ContactUpdateListener
        public void onContactInvalidated(Contact updated) {
            updated.refresh(false);
        }

        private void registerContactListener() {
            ContactList recipients = ComposeMessageActivity.this.mConversation.getRecipients();
            recipients.addListener(this);
        }

        private void updateTitle() {
            String title;
            String subTitle;
            ContactList recipients = ComposeMessageActivity.this.mConversation.getRecipients();
            // Composer mode shows a fixed title and is not clickable.
            if (this.mMode == 2) {
                title = ComposeMessageActivity.this.getString(R.string.header_group_compose);
                subTitle = null;
                ComposeMessageActivity.this.mInteractiveActionBar.setClickable(false);
            } else {
                ComposeMessageActivity.this.mInteractiveActionBar.setClickable(true);
                if (recipients.size() == 1) {
                    Contact contact = recipients.get(0);
                    // Stored, local or fixed-dial contacts show name and formatted address; for
                    // non-stored ones an equal subtitle is dropped, and only stored contacts are
                    // clickable.
                    if (contact.existsInDatabase() || contact.isLocalNumber() || contact.isFixedDialContact()) {
                        title = contact.getName();
                        subTitle = contact.getFormattedAddress();
                        if (!contact.existsInDatabase() && TextUtils.equals(title, subTitle)) {
                            subTitle = null;
                            ComposeMessageActivity.this.mInteractiveActionBar.setClickable(false);
                        }
                        if (!contact.existsInDatabase()) {
                            ComposeMessageActivity.this.mInteractiveActionBar.setClickable(false);
                        }
                    } else {
                        if (contact.isOnlineAlbum()) {
                            title = contact.getName();
                        } else {
                            title = contact.getFormattedAddress();
                        }
                        subTitle = null;
                        ComposeMessageActivity.this.mInteractiveActionBar.setClickable(false);
                    }
                } else {
                    // Groups show the list name and the recipient count.
                    title = recipients.getFormattedListName(ComposeMessageActivity.this);
                    subTitle = ComposeMessageActivity.this.getString(R.string.header_group_conversation, new Object[]{Integer.valueOf(recipients.size())});
                }
            }
            ComposeMessageActivity.this.mInteractiveActionBar.setTitle(title);
            ComposeMessageActivity.this.mInteractiveActionBar.setSubtitle(subTitle);
        }
    }

    private class ShareMediaTask extends AsyncTask<Void, Void, Void> {
        private MediaModel mModel;
        private SaveMediaCommand.SaveMediaResult mResult;

        public ShareMediaTask(MediaModel model) {
            mModel = model;
        }

        @Override
        protected void onPreExecute() {
            // Progress 103 stays at least 1500 ms.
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
            // Sharing starts once the progress dialog is dismissed: success opens a chooser with
            // the saved uri and lower-case type; failure goes to processSaveMediaResult.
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

    /**
     * Deletes messages by id lists; locked rows are kept unless mDeleteProtected is set.
     */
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

            // Type "sms" fills the SMS array, anything else the MMS array.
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
            // Total given, whether or not each row is later deleted.
            mTotalToBeDeleted = (smsIdArray == null ? 0 : smsIdArray.length);
            mTotalToBeDeleted += (mmsIdArray == null ? 0 : mmsIdArray.length);
        }

        @Override
        protected void onPreExecute() {
            mOriginalMsgCount = mMsgListAdapter.getCount();
            // Progress shows only when more than one message is deleted.
            if (mTotalToBeDeleted > 1) {
                showDialog(102);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mSmsWhereClause != null) {
                // The locked condition is appended here, once, since the task runs once.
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

            CheckinLogger logger = new CheckinLogger(3, "MSG_DELETED");
            logger.addField("numMsgs", mTotalDeleted);
            logger.log();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Example: 5 rows with 5 deleted leave 0: the composer returns, the thread id is
            // cleared and the adapter dropped.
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

            // Pending-SMS cleanup only when SMS ids were given.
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
                    // Removes the appended " AND locked=0" so the clause covers every given id,
                    // then swaps the column name for msg_id.
                    mSmsWhereClause.setLength(
                        mSmsWhereClause.length() - mNoLockedString.length() );
                }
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

                TaskManager.getInstance().runLowPriorityTask(deleteRunnable, "delete_pending");
            }
        }

        /**
         * Must be called before execute; doInBackground reads it.
         */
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
            // 9700 is the message list, 9701 the protected-message check.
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
                            // "select_id" and "select_type" pick a row to scroll to.
                            long targetMsgId = getIntent().getLongExtra("select_id", -1);
                            if (targetMsgId != -1) {
                                String targetMsgType = getIntent().getStringExtra(
                                        "select_type");
                                if (moveCursorToMessage(cursor, targetMsgId, targetMsgType)) {
                                    newSelectionPos = cursor.getPosition();
                                }
                            }
                            mMsgListAdapter.changeCursor(cursor);
                            // Scroll the list to the requested message.
                            if (newSelectionPos != -1) {
                                // Blocking message 4 keeps the scroll-to-end from overriding this
                                // position; the offset is the recipient bar height.
                                mComposerHandler.blockMessage(4);
                                mMsgListView.setSelectionFromTop(newSelectionPos,
                                        mRecipientBarManager.getHeight());
                            }

                            mTextEditor.requestFocus();
                        } else {
                            Logger.warn("ComposeMsgActivity", "Adapter is null after query - abort.");
                            SqliteManager.closeCursor(cursor);
                            // Without an adapter the cursor is closed and the screen finished.
                            finish();
                        }
                    } else {
                        Logger.warn("ComposeMsgActivity",
                                "Cannot init the cursor for the message list - abort.");
                        finish();
                    }
                    break;
                case 9701:
                    // Any row means the thread has protected messages.
                    mDialogBundle.putBoolean("delete_conv_has_protected",
                            cursor != null && cursor.getCount() > 0);
                    SqliteManager.closeCursor(cursor);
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
                    // Only a positive count is logged.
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

    /**
     * Attaches several shared images one by one behind a progress bar.
     */
    private class AddMultipleImagesTask extends AsyncTask<Parcelable, Void, Integer> {
        private ProgressDialog mDialog;
        private int mCount = 0;
        private List<File> mResizedImageFiles = new ArrayList<File>();

        AddMultipleImagesTask(int count) {
            super();
            mCount = count;
        }

        public void abort() {
            // Acts only while the dialog exists; dismissing the dialog calls abort too.
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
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
            mDialog.setMax(mCount);
            mDialog.show();
            mDialog.setOwnerActivity(ComposeMessageActivity.this);
        }

        @Override
        protected Integer doInBackground(Parcelable... uris) {
            int result = 0;

            try {
                for (Parcelable uri : uris) {
                    // Type 1 is image, appended after existing content.
                    result = mWorkingMessage.setMMSAttachment(1, (Uri) uri, true);

                    // Too large for the message: try a resized copy
                    if ((result == -4) || (result == -2)) {
                        result = resizeImage((Uri) uri);
                    }

                    // -2 and -5 stop the loop; other non-zero codes are only logged.
                    if(isFatalResult(result)) {
                        break;
                    }

                    publishProgress();
                    // Cancellation finishes the screen.
                    if (isCancelled()) {
                        finish();
                        break;
                    }
                }
            } finally {
                // Whatever happened, the message is stored as MMS and temporary resized files are
                // deleted.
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

                // -50 finishes the screen; -5 and -2 show dialog 42.
                switch(result.intValue()) {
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
            // -2 is returned when resizing fails.
            int result = -2;
            try {
                ImageResizer imageResizer = new ImageResizer(ComposeMessageActivity.this, uri);

                // Slideshow restrictions give the maximum dimensions; the size limit depends on
                // the current non-text size.
                ContentRestriction cr = ContentRestrictionManager.getContentRestriction(
                        Model.CreationMode.SLIDESHOW);
                resizedImageFile = imageResizer.getResizedImageFile(false, cr.getMmsMaxImageWidth(),
                        cr.getMmsMaxImageHeight(), MessageUtils.getMediaSizeLimit(cr,
                                mWorkingMessage.getCurrentNonTextSmilSize()));
            } catch (MmsException e) {
                Logger.error("ComposeMsgActivity", "Unknown error when resizing image.");
            }

            if (resizedImageFile != null) {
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

            // The confirmed flag lets one edit through and is then cleared.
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

            // The longest e-mail is appended with a space, matching how the counter counts it.
            if (null != mLargestEmailRecipient) {
                tempNewText =  tempNewText + " "
                + mLargestEmailRecipient;
            }

            int[] params = SmsMessageExtension.calculateLength(tempNewText,
                    MessageSettings.getSmsForce7BitEncoding(),
                    MessageSettings.getIfSupportNationalTable(),
                    MessageSettings.getIfSupportLockingShiftTable(),
                    MessageSettings.getCurrentLanguage());
            // Index 0 is the message count and 3 the encoding type.
            int msgCount = params[0];
            int encodetype = params[3];

            CharSequence filteredText = null;
            // Over the threshold with conversion on, dialog 14 offers the new text and the edit is
            // rejected by returning the replaced range, which keeps the old text.
            if (msgCount > mThreshold) {
                if (MessageSettings.getSmsToMmsConversionEnabled()) {
                    mDialogBundle.putCharSequence("convert_to_mms_new_text", newText);
                    showDialog(14, mDialogBundle);
                    filteredText = dest.subSequence(dstart, dend);
                } else {
                    Toast.makeText(ComposeMessageActivity.this, R.string.cannot_add_more_text,
                            Toast.LENGTH_SHORT).show();
                    // A change of encoding rejects the edit; otherwise the source is trimmed to
                    // the remaining units. Example: inserting "hello" with 3 units left gives
                    // "hel".
                    if (encodetype != mCounterUpdateManager.getEncodeType()) {
                        filteredText = dest.subSequence(dstart, dend);
                    } else {
                        if (mCounterUpdateManager.getUnitsRemaining() > 0) {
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

    /**
     * Base callback: clears the adding state and reports any error with a media-type string.
     */
    private class AddMediaCallback {

        protected int mMediaType;

        public AddMediaCallback(int mediaType) {
            mMediaType = mediaType;
        }

        public int getMediaType() {
            return mMediaType;
        }

        public void onPreExecute() {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "AddMediaCallback - " +
                        "onPreExecute() - media type = " + mMediaType);
            }
        }

        public void onPostExecute(int result) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "AddMediaCallback - " +
                        "onPostExecute() - media type = " + mMediaType);
            }
            updateUIForAddingMedia(false);
            showErrorDialogIfNeeded(result, getResourceFromMediaType());
        }

        // Maps the media type to the string resource naming it in error dialogs.
        private int getResourceFromMediaType() {
            int resource;
            // Only types 1, 2, 3, 5, 6 and 7 have a string; others throw.
            switch(mMediaType) {
            case 1:
                resource = 2131427568;
                break;
            case 2:
                resource = 2131427569;
                break;
            case 3:
                resource = 2131427567;
                break;
            case 5:
                resource = 2131427699;
                break;
            case 6:
                resource = 2131427701;
                break;
            case 7:
                resource = 2131427700;
                break;
            default:
                throw new RuntimeException("Unknown media type");
            }

            return resource;
        }
    }

    private class AddImageCallback extends AddMediaCallback {

        private Uri mImageUri;
        private boolean mAppendImage;

        public AddImageCallback(Uri imageUri, boolean appendImage) {
            super(1);
            mImageUri = imageUri;
            mAppendImage = appendImage;
        }

        @Override
        public void onPostExecute(int result) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "onPostExecute(), result=" + result);
            }
            // -4, -6 and -2 offer resizing through dialog 4; other codes use the base handling.
            switch (result) {
                case -4:
                case -6:
                case -2:
                    if (LOCAL_LOG) {
                        Logger.verbose("ComposeMsgActivity", "AddImageCallback - onPostExecute(): " +
                                "resize image " + mImageUri);
                    }
                    if (!isFinishing()) {
                        mDialogBundle.putParcelable("resize_image_uri", mImageUri);
                        mDialogBundle.putBoolean("resize_append", mAppendImage);
                        mDialogBundle.putInt("reason", result);
                        showDialog(4, mDialogBundle);
                    }
                    updateUIForAddingMedia(false);
                    break;
                default:
                    super.onPostExecute(result);
                    break;
            }
        }

    }

    private class AddVideoCallback extends AddMediaCallback {

        private Uri mVideoUri;

        public AddVideoCallback(Uri videoUri) {
            super(2);
            mVideoUri = videoUri;
        }

        @Override
        public void onPostExecute(int result) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "onPostExecute(), result=" + result);
            }

            Intent resizeVideoIntent = VideoResizingUtils.getEditVideoIntent(mContentResolver,
                    mVideoUri, Model.CreationMode.COMPOSE,
                    mWorkingMessage.getCurrentNonTextSmilSize());

            // Resizing is offered only when enabled, an activity can handle the intent, and the
            // code is -4 or -2.
            if (MessageSettings.getMmsVideoResizeEnabled() &&
                    MessageUtils.isActivityAvailable(getApplicationContext(),
                            resizeVideoIntent) &&
                    (result == -4 ||
                        result == -2)) {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "AddVideoCallback - onPostExecute(): " +
                            "resize video " + mVideoUri);
                }
                if (!isFinishing()) {
                    mDialogBundle.putParcelable("resize_video_intent", resizeVideoIntent);
                    showDialog(8, mDialogBundle);
                }
                updateUIForAddingMedia(false);
            } else {
                super.onPostExecute(result);
            }
        }

    }

    private class CounterUpdateManager {

        /**
         * calculateLength indices as used here: 0 segments, 1 characters, 2 remaining units, 3
         * encoding, where 1 is treated as 7-bit.
         */
        private final int[] EMPTY_PARAMS = new int[4];

        private int []mTextParams = EMPTY_PARAMS;
        private int mCounterVisibility;
        private String mMmsCounter;
        private String mCounterText = "";

        private String getMmsCounterString() {
            if (mMmsCounter == null) {
                mMmsCounter = getString(2131427591);
            }
            return mMmsCounter;
        }

        public void updateText(CharSequence text, int start, int before, int count, boolean dispatch) {
            // The longest e-mail is prefixed so it counts toward the length.
            String tempText = addEmailToText(text);

            if (mWorkingMessage.requiresMms()) {
                boolean textAdded = (before < count);
                // For an MMS, length is recounted when conversion is on and either only length
                // forced MMS and text was removed, or only SMS-to-e-mail forced it; this lets the
                // message drop back to SMS.
                if (MessageSettings.getSmsToMmsConversionEnabled() &&
                        ((mWorkingMessage.requiresMMSForLength() && !textAdded) || mWorkingMessage.requiresMMSOnlyForSMSEmail())) {
                    updateTextLength(tempText, dispatch);
                }

                if (mWorkingMessage.requiresMms()) { // still is mms
                    updateCounter(getMmsCounterString(), View.VISIBLE);
                    mTextParams = EMPTY_PARAMS;
                    return;
                }
            }

            // Example: with the remain-until-counter setting at 10, text under 60 characters, no
            // character limit and no e-mail hides the counter.
            if (!MessageSettings.getSMSCharacterLimitAvailable()
                    && (tempText.length() < ((70
                            - MessageSettings.getSmsCharsRemainTilCounter())))
                    && mLargestEmailRecipient == null) {
                mTextParams = EMPTY_PARAMS;
                updateCounter(null, View.GONE);
            } else {
                updateTextLength(tempText, dispatch);
                if (mWorkingMessage.requiresMms()) { // transformed to mms
                    updateCounter(getMmsCounterString(), View.VISIBLE);
                }
                else if (mTextParams[1] > 0  && MessageSettings.getSMSCharacterLimitAvailable())  {
                    updateCounter(mTextParams[1] + " / " +
                            MessageSettings.getSMSCharacterLimit(mTextParams[3] != 1), View.VISIBLE);
                } else {
                    // Example: one message with 5 units left and the setting at 10 shows "5 / 1".
                    if (mTextParams[0] > 1 || mTextParams[2] <= MessageSettings.getSmsCharsRemainTilCounter()) {
                        updateCounter(mTextParams[2] + " / " + mTextParams[0], View.VISIBLE);
                    } else {
                        updateCounter(null, View.GONE);
                    }
                }
            }
        }

        private String addEmailToText(CharSequence text) {
            String tempText = text.toString();
            if (mLargestEmailRecipient != null) {
                tempText = mLargestEmailRecipient + " " + text;
            }
            return tempText;
        }

        private void updateTextLength(CharSequence text, boolean dispatch) {
            int [] prevParams = mTextParams;
            mTextParams = SmsMessageExtension.calculateLength(text,
                    MessageSettings.getSmsForce7BitEncoding(),
                    MessageSettings.getIfSupportNationalTable(),
                    MessageSettings.getIfSupportLockingShiftTable(),
                    MessageSettings.getCurrentLanguage());

            // WorkingMessage is told about encoding and segment changes only when they change.
            if (prevParams[3] != mTextParams[3]) {
                mWorkingMessage.setHasNon7BitEncoding(mTextParams[3] != 1, dispatch);
            }
            if (prevParams[0] != mTextParams[0]) {
                mWorkingMessage.setSegmentCount(mTextParams[0]);
            }
            mWorkingMessage.setCharacterCount(mTextParams[1]);
        }

        private void updateCounter(String counterMainText, int visibility) {
            boolean needUpdate = false;

            // Text is stored only for a visible counter.
            if (visibility != View.GONE && !TextUtils.equals(mCounterText, counterMainText)) {
                mCounterText = counterMainText;
                needUpdate = true;
            }

            if (mCounterVisibility != visibility) {
                mCounterVisibility = visibility;
                needUpdate = true;
            }

            // At most one message 100 is pending; 50 ms later it applies the latest text and
            // visibility.
            if (needUpdate && !mCounterHandler.hasMessages(100)) {
                mCounterHandler.sendEmptyMessageDelayed(100, 50L);
            }
        }

        private Handler mCounterHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 100:
                    mTextCounter.setText(mCounterText);
                    mTextCounter.setVisibility(mCounterVisibility);
                    break;
                }
            }
        };


        public int getEncodeType() {
            return mTextParams[3];
        }
        public int getUnitsRemaining() {
            return mTextParams[2];
        }
    }

    private class ResizeImageTask extends TaskManager.SimpleAsyncTask {
        private Uri mImageUri;
        private Uri mResizedUri;
        private boolean mAppend;

        ResizeImageTask(Uri imageUri, boolean append) {
            super(mComposerHandler, 3);
            mImageUri = imageUri;
            mAppend = append;
        }

        @Override
        protected void doInBackground() {
            // Storing as MMS gives the uri whose id the resize uses.
            Uri uri = mWorkingMessage.saveAsMms();
            ContentRestriction cr = ContentRestrictionManager.getContentRestriction(Model.CreationMode.COMPOSE);
            mResizedUri = MessageUtils.resizeImage(ComposeMessageActivity.this, mImageUri,
                    ContentUris.parseId(uri), cr, mWorkingMessage.getCurrentNonTextSmilSize());
            // A resized uri re-enters addImage.
            if (mResizedUri != null) {
                addImage(mResizedUri, mAppend);
            }
        }

        @Override
        protected void onPostExecute() {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "ResizeImageTask - onPostExecute");
            }
            // Failure removes the forced MMS state and shows error -2.
            if (mResizedUri == null) {
                mWorkingMessage.removeMmsForcedState();
                updateUIForAddingMedia(false);
                showErrorDialogIfNeeded(-2, 2131427568);
            }
        }
    }

    private class VerifyLocationTask extends AsyncTask<Void, Void, Boolean> {

        private Uri mImageUri;

        VerifyLocationTask(Uri imageUri) {
            mImageUri = imageUri;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Boolean.valueOf(MessageUtils.isValidLatLong(ComposeMessageActivity.this, mImageUri));
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "VerifyLocationTask - onPostExecute");
            }
            // A valid location shows dialog 27; otherwise the image is added directly.
            if (isValid.booleanValue()) {
                if (!isFinishing()) {
                    mDialogBundle.putParcelable("geo_tagged_image_uri", mImageUri);
                    mDialogBundle.putBoolean("append", false);
                    showDialog(27, mDialogBundle);
                }
            } else {
                addImage(mImageUri, false);
            }
        }
    }

    private class ProtectMessagesTask extends AsyncTask<Void, Void, Void> {

        private StringBuilder mSmsWhereClause;
        private StringBuilder mMmsWhereClause;
        private boolean mDoProtect;
        private int mCount;
        private ContentValues mValues = new ContentValues(1);

        /**
         * Arrays come from getLongArrayFromSet, so they are never null.
         */
        public ProtectMessagesTask(final long[] smsToModify, final long[] mmsToModify, final boolean doProtect) {
            mDoProtect = doProtect;
            mSmsWhereClause = MessageUtils.buildMultipleWhereClause("_id", smsToModify);
            mCount += smsToModify.length;
            mMmsWhereClause = MessageUtils.buildMultipleWhereClause("_id", mmsToModify);
            mCount += mmsToModify.length;
            mValues.put("locked", mDoProtect ? 1 : 0);
        }

        @Override
        protected void onPreExecute() {
            // Progress shows only for more than one message.
            if (mCount > 1) {
                mDialogBundle.putInt("protect_count", mCount);
                mDialogBundle.putBoolean("do_protect", mDoProtect);
                showDialog(101, mDialogBundle);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mSmsWhereClause != null) {
                SqliteManager.update(ComposeMessageActivity.this, getContentResolver(),
                        Telephony.Sms.CONTENT_URI, mValues, mSmsWhereClause.toString(), null);
            }

            if (mMmsWhereClause != null) {
                SqliteManager.update(ComposeMessageActivity.this, getContentResolver(),
                        Telephony.Mms.CONTENT_URI, mValues, mMmsWhereClause.toString(), null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mCount > 1 && !isFinishing()) {
                dismissDialog(101);
            }

            // Plural toast picked by lock or unlock.
            int textRes = mDoProtect ? 2131492869 : 2131492870;

            String message = getResources().getQuantityString(textRes, mCount, mCount);
            Toast.makeText(ComposeMessageActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }
}
