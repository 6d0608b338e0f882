package com.motorola.messaging.activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.view.WarningBar;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for composing a message and viewing a conversation.
 */
public class ComposeMessageActivity extends MessagingListActivity implements View.OnClickListener,
        WorkingMessage.MessageStatusListener {

    /**
     * When set, debug logs are written.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private Bundle mDialogBundle = new Bundle();

    private WarningBar mWarningBar;
    private LinearLayout mSubjectContainer;
    private EditText mTextEditor;
    private EditText mSubjectTextEditor;

    private WorkingMessage mWorkingMessage;

    private Conversation mConversation;
    private BackGroundQueryHandler mBackgroundQueryHandler;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(LOCAL_LOG)
        {
            Logger.debug("ComposeMsgActivity", "onOptionsItemSelected() - START");
            Logger.debug("ComposeMsgActivity", "onOptionsItemSelected() - itemId: " + item.getItemId());
        }

        // The finally block writes the END log even if a case throws.
        try
        {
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
                    // Only the first recipient is used. An email address becomes a mailto URI and
                    // anything else a tel URI.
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
                    Runnable task = new Runnable() {
                        public void run() {
                            Contact contact = getRecipients().get(0);
                            Uri uri = null;
                            // For a contact that is not a messagable number, the first phone
                            // stored for its contact id is dialled instead.
                            if (contact.isMessagableNumber()) {
                                // The scheme parsed from "tel:" is "tel".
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
                    // Resolving the number and starting the call run as a background task.
                    TaskManager.getInstance().runBackgroundTask(task, "start_calling_application");
                    break;

                case 2:
                    // The dialog opens only when the recipients are valid; otherwise the same
                    // toast as in showWarningForInvalidRecipient is shown.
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
                    // This screen finishes before the conversation list is started.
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
        // True is returned for every item, handled or not, so the selection is always treated as
        // consumed here.
        return true;
    }

    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // This class's package name is sent as the calling package.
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
        // When the restriction setting is on, only the warning is shown and this activity stays
        // open.
        if (!MessageSettings.isRestrictionEnabled())
        {
            // All current recipients travel in serialized form in the "address" extra of the new
            // compose intent.
            final String targets = getRecipients().serialize();

            if(LOCAL_LOG)
            {
                Logger.verbose("ComposeMsgActivity", "restartInComposeMode, recipients="+targets);
            }
            Intent intent = new Intent(this, ComposeMessageActivity.class);

            intent.putExtra("compose_mode", true);
            intent.putExtra("address", targets);
            intent.putExtra("exit_on_sent", exitOnSent);
            // The new compose screen is started before the current message is saved or discarded
            // and before this activity finishes.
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
        // With the group message type setting off, the bar is never created or changed.
        if (MessageSettings.getGroupMessageTypeEnabled())
        {
            // The stub is inflated only on the first request to show the bar. Because mWarningBar
            // is kept afterwards, the stub is inflated at most once, and hiding a bar that was
            // never shown does nothing.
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

            // Text and icon are refreshed only when showing, so hiding keeps the last ones.
            if (visible)
            {
                int titleId;
                int iconId;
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
            // The click listener is replaced on every call, so only one is ever attached.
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
            // The subject length is capped at the MMS subject size limit from the settings.
            filters[0] = new InputFilter.LengthFilter(MessageSettings.getMmsSubjectSizeLimit());
            mSubjectTextEditor.setFilters(filters);
            mSubjectTextEditor.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {
                    // Leaving the subject field while it is empty hides the subject editor again.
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
        if (show)
        {
            // The watcher is attached before setText below, so it also sees the subject being
            // loaded. When hiding, it is removed first, so loading the subject is not reported.
            mSubjectTextEditor.addTextChangedListener(mSubjectEditorWatcher);
        }
        else
        {
            mSubjectTextEditor.removeTextChangedListener(mSubjectEditorWatcher);
            // When the subject is hidden, focus returns to the message body.
            mTextEditor.requestFocus();
        }
        updateImeOptions();
        // The field is reloaded from the working message on each call, both when showing and when
        // hiding.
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
                    // The camera writes its picture to the MMS scrap space URI instead of
                    // returning it in the result.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Telephony.Mms.ScrapSpace.CONTENT_URI);
                    startActivityForResult(intent, 11);
                    break;
                }
                case 4:
                    startActivityForResult(MessageUtils.getMediaIntent("video/*"), 12);
                    break;

                case 5:
                {
                    Intent intent = MessageUtils.getRecordVideoIntent(
                            Model.CreationMode.COMPOSE,
                            mWorkingMessage.getCurrentNonTextSmilSize());
                    // A null intent means recording is not offered for the current size of the
                    // non-text SMIL parts. The error dialog then gets the media type through the
                    // shared bundle.
                    if (intent != null)
                    {
                        startActivityForResult(intent, 13);
                    }
                    else
                    {
                        // mDialogBundle is shared by all calls, so this key overwrites the value
                        // from any earlier error.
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
                        // mDialogBundle is shared by all calls, so this key overwrites the value
                        // from any earlier error.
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
                    // The contact picker is opened with "for_export_only" set to true.
                    intent.putExtra("for_export_only", true);
                    startActivityForResult(intent, 25);
                    break;

                case 8:
                    // When the vCard location warning is available, its dialog is shown instead of
                    // starting location sharing directly.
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
            // The save and the bundling run as a background task rather than on the caller's
            // thread.
            Runnable launchAttachmentListTask = new Runnable()
            {
                public void run()
                {
                    Bundle bundle = new Bundle();

                    SmilModel smil = mWorkingMessage.getSmilModel();
                    // A message id of 0 means the message is not stored yet. It is saved as MMS
                    // first so that the id read for MESSAGE_ID below refers to a stored message.
                    if (mWorkingMessage.getMmsMessageId() == 0)
                    {
                        mWorkingMessage.saveAsMms();
                    }
                    if (smil != null)
                    {
                        // Observers are detached from the SMIL model before its state is written
                        // to the bundle for the other activity.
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
            Runnable launchSlideShowEditorTask = new Runnable()
            {
                public void run()
                {
                    Bundle bundle = new Bundle();

                    SmilModel smil = mWorkingMessage.getSmilModel();
                    // A message id of 0 means the message is not stored yet. It is saved as MMS
                    // first so that the id put in MESSAGE_ID below is the stored one.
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
        // The flag is true when the recipients are invalid and the toast was shown, so callers go
        // on only when this returns false.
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
        // Dialogs created by the parent take precedence, so only ids it does not handle reach the
        // progress or alert builders.
        Dialog  dialog = super.onCreateDialog(id, args);
        if (dialog == null)
        {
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
        // Ids above 100 are built as progress dialogs; every other id goes to the alert builder.
        return (id > 100);
    }
}
