package com.motorola.messaging.activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import com.motorola.messaging.R;
import com.motorola.messaging.attachment.AttachmentManager;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.provider.TempFileProvider;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.vcard.VCardBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComposeMessageActivity extends MessagingListActivity implements View.OnClickListener,
    WorkingMessage.MessageStatusListener {
    private ProgressDialog mWaitingDialog;
    private AsyncTask<Void, Void, Void> mPopulatingTask;
    private AttachmentManager mAttachmentManager;
    private View mBottomPanel;
    private String mResizedVideoFileName;
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private AddMultipleImagesTask mAddMultipleImagesTask;
    private ContentResolver mContentResolver;
    private Conversation mConversation;
    private boolean mExitOnSent;
    private RecipientBarManager mRecipientBarManager;
    private EditText mSubjectTextEditor;
    private EditText mTextEditor;
    private WorkingMessage mWorkingMessage;
    private Bundle mDialogBundle = new Bundle();
    private CounterUpdateManager mCounterUpdateManager = new CounterUpdateManager();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "onActivityResult: requestCode="
                    + requestCode + ", resultCode=" + resultCode + ", data=" + data);
        }

        // The flag is cleared before the result-code check, so it is reset even when the
        // sub-activity was cancelled or failed.
        mWaitingForSubActivity = false; // We're back!

        // The video resize request (23) is handled whatever its result code
        if (resultCode != RESULT_OK && requestCode != 23) {
            return;
        }

        switch (requestCode) {
            // Image picked
            case 10:
                if (MessageSettings.getMmsShowLocationWarning()) {
                    // With the location warning setting on, the image goes through
                    // VerifyLocationTask and is not added here.
                    new VerifyLocationTask(data.getData()).execute(new Void[0]);
                } else {
                    addImage(data.getData(), false);
                }
                break;

            // Picture taken into the scrap file
            case 11:
                // The camera writes into the scrap file, so the URI comes from the scrap path and
                // the returned intent is not read.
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
                SmilModel smilModel = null;
                // Data may be null for these requests; the model then stays null and the MMS
                // attachment is cleared.
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    smilModel = SmilModel.readStateFromBundle(getApplicationContext(), bundle);
                }

                if (smilModel == null) {
                    mWorkingMessage.setMMSAttachment(0, null, false);
                    break;
                }

                // The new model is set before the forced-MMS state is dropped; the text and
                // subject checks below read this updated state.
                mWorkingMessage.setSmilModel(smilModel, true);
                mWorkingMessage.removeMmsForcedState();

                // With a slideshow, text that holds only the immutable string is cleared. Without
                // one, a signature is added only when the text is empty.
                if (mWorkingMessage.hasSlideshow()) {
                    // Clear the text if it only holds the immutable string.
                    if (mWorkingMessage.hasOnlyImmutableString()) {
                        mWorkingMessage.setText("");
                    }
                } else if (TextUtils.isEmpty(mWorkingMessage.getText())) {
                    mWorkingMessage.addSignature();
                }

                // Text is synced before the cursor moves, so the cursor lands at the end of the
                // synced text.
                syncText();
                setTextEditorCursorAtEnd();

                showSubjectEditor(mWorkingMessage.hasSubject());

                break;

            // Emergency callback mode exit dialog
            case 17:
                // A missing extra counts as false, so the message is sent only on an explicit
                // positive result.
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
                    // An EXTRA_STREAM key holding null ends the case, and any EXTRA_TEXT is then
                    // ignored as well.
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        contentUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                        if (contentUri == null) {
                            break;
                        }
                    }
                    if (extras.containsKey(Intent.EXTRA_TEXT)) {
                        String extraText = extras.getString(Intent.EXTRA_TEXT);
                        // Text is inserted before the vCard attachment is added.
                        insertText(extraText);
                    }
                    if (contentUri != null) {
                        addVcard(contentUri, null);
                    }
                }
                break;

            // Video resize
            case 23:
                // RESULT_FIRST_USER means the resized file is at mResizedVideoFileName. Cancel and
                // code 14 are silent; any other code is shown through dialog 32.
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
                // The picked contact is passed to a field picker, and its result comes back
                // through request 22.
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
                // Without the selection-included flag the contacts are not read, and dialog 43 is
                // shown instead.
                if (isMultiContactPickerReturnBack) {
                    processMultipleContactsSelection(data);
                } else {
                    showDialog(43);
                }
                break;
            }

            // Voice input
            case 27:
                // Only the first recognition result is used. A space separates it from text
                // already in the field.
                if (RESULT_OK == resultCode && isFocusedViewForVoiceInput()) {
                    ArrayList<String> results = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // isFocusedViewForVoiceInput() is checked first because the focused view is
                    // cast to EditText here.
                    EditText currentFocus = (EditText) getCurrentFocus();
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

    /**
     * Reads addresses for the picked contacts in the background and fills the recipient bar. A
     * population task already running is cancelled first, and its dialog dismissed, so only one
     * task writes to the recipient bar.
     */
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
                mWaitingDialog = new ProgressDialog(ComposeMessageActivity.this);
                mWaitingDialog.setMessage(getText(R.string.wait_populating));
                mWaitingDialog.setIndeterminate(true);
                mWaitingDialog.setCancelable(true);

                // Cancelling the dialog cancels the task, which then stops at the next contact.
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
                // Inside the loop, data names the contact URI and shadows the intent parameter.
                final ArrayList<Uri> parcelableArrayListExtra =
                        data.getParcelableArrayListExtra("com.android.contacts.SelectedContacts");
                for (int i = 0; i < parcelableArrayListExtra.size(); i++) {
                    // Cancellation is checked once per contact, so a long list can be stopped
                    // partway.
                    if (mPopulatingTask.isCancelled()) {
                        break;
                    }
                    final Uri data = parcelableArrayListExtra.get(i);
                    String address =
                            com.motorola.messaging.contact.ContactUtils.getAddressForUri(getApplicationContext(), data);
                    // Contacts with no address are skipped; a selection where none resolve fills
                    // in nothing.
                    if (address != null) {
                        addresses.add(address);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void com) {
                // The recipient bar is left untouched once the activity is finishing.
                if (!isFinishing()) {
                    // The dialog is made non-cancelable while the recipient bar is being filled,
                    // so a cancel cannot arrive during the fill.
                    mWaitingDialog.setCancelable(false);

                    // The addresses list is only read here, after doInBackground has finished with
                    // it.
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
            // The location vCard is attached before the text is inserted. It is attached whenever
            // the setting makes it mandatory or the user enabled it.
            if (MessageSettings.getIsLocationVCardMandatory() ||
                      MessagingPreferenceActivity.getIsLocationVCardEnabled(
                              getApplicationContext())) {
                addLocationVCard(data);
            }
            StringBuilder sb = new StringBuilder();
            String placeName = data.getStringExtra("com.motorola.contextual.location.ils.name");
            String address = data.getStringExtra("com.motorola.contextual.location.ils.address");
            // The place name is dropped when it equals the address, so the same value is not
            // written twice.
            if (placeName != null && address != null) {
                // Make sure Place name and address does not have the same value
                if (placeName.equals(address)) {
                    placeName = null;
                }
            }

            // Example: name "Cafe", address "1 Main St" and a URL u give "Cafe 1 Main St\n"
            // followed by u and "\n".
            if (!TextUtils.isEmpty(placeName)) {
                sb.append(placeName);
                sb.append(" ");
            }
            if (!TextUtils.isEmpty(address)) {
                sb.append(address);
                sb.append("\n");
            }
            String bitlyUrl = data.getStringExtra("com.motorola.contextual.location.ils.bitly");
            // The bitly extra is preferred; the plain URI extra is the fallback.
            if (TextUtils.isEmpty(bitlyUrl)) {
                bitlyUrl = data.getStringExtra("com.motorola.contextual.location.ils.uri");
            }

            if (!TextUtils.isEmpty(bitlyUrl)) {
                sb.append(bitlyUrl);
                sb.append("\n");
            }

            // Nothing is inserted when no part was present.
            if (sb.length() > 0) {
                insertText(sb.toString());
            }
        }
    }

    /**
     * Builds a vCard from the location extras and attaches it. One ContentValues object sits in
     * the list and is reused for each property. Every append reads its current contents, so it is
     * cleared afterwards; otherwise fields would leak into the next property.
     */
    private void addLocationVCard(Intent data) {
        VCardBuilder vcardBuilder = new VCardBuilder(1, "UTF-8");
        ContentValues contentValue;
        List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
        contentValue = new ContentValues();
        contentValuesList.add(contentValue);

        // Geo
        double latitude = data.getDoubleExtra("com.motorola.contextual.location.ils.latitude", Double.MAX_VALUE);
        // Double.MAX_VALUE marks a missing coordinate. Both coordinates are needed, or no vCard is
        // built.
        double longitude = data.getDoubleExtra("com.motorola.contextual.location.ils.longitude", Double.MAX_VALUE);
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

            // A missing URL is only logged; the card is still built without websites.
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

            // IS_PRIMARY is put after the size check, so it alone never triggers a postal entry.
            if (contentValue.size() > 0) {
                contentValue.put(StructuredPostal.IS_PRIMARY, 1);
                vcardBuilder.appendPostals(contentValuesList);
                contentValue.clear();
            }

            // The place name, which may be null, is passed as the name and the vCard text as the
            // content.
            addMedia(new AddMediaCallback(6), null,
                    placeName, vcardBuilder.toString(), false);
        } else {
            Logger.error("ComposeMsgActivity", "Location data does not contain mandatory GEO data");
        }
    }

    private void addImage(Uri uri, boolean append) {
        // The add helpers ignore a null URI.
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

    /**
     * Returns true when the intent was handled. With restriction on, share intents only disable
     * the bottom panel and their extras are not read. The no-confirmation SENDTO only lets the
     * window show over the keyguard.
     */
    private boolean handleSendIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String mimeType = intent.getType();
        String action = intent.getAction();
        if ((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action))
                && MessageSettings.isRestrictionEnabled()) {
            totallyDisableBottomPanel();
            return true;
        } else if ("com.android.mms.intent.action.SENDTO_NO_CONFIRMATION".equals(action)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            return true;
        } else if (null == extras) {
            return false;
        } else if (LOCAL_LOG) {
            Logger.verbose("ComposeMsgActivity", "handleSendIntent");
        }

        // The subject is applied before the body or attachments, whatever the action.
        if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            mWorkingMessage.setSubject(intent.getStringExtra(Intent.EXTRA_SUBJECT), false);
        }

        // SEND_MULTIPLE without EXTRA_STREAM is not handled and returns false.
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && extras.containsKey(Intent.EXTRA_STREAM)) {
            handleMultipleExtraStream(extras, mimeType);
        } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SENDTO.equals(action)) {
            // For SEND and SENDTO a stream wins over EXTRA_TEXT, and EXTRA_TEXT wins over
            // sms_body.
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

    /**
     * With a slideshow, whichever of subject or recipients is last shown gets DONE and the other
     * gets NEXT. Without one, both get NEXT. NO_ENTER_ACTION keeps Enter from firing the action.
     */
    private void updateImeOptions() {
        int subjectImeOptions;
        int toImeOptions;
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
        mWorkingMessage.setText(extras.getString(fieldID));
        mWorkingMessage.addSignature();
        mExitOnSent = true;
    }

    private void handleMultipleExtraStream(Bundle extras, String mimeType) {
        ArrayList<Parcelable> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
        mExitOnSent = true;
        mAddMultipleImagesTask = new AddMultipleImagesTask(uris.size());
        mAddMultipleImagesTask.execute(uris.toArray(new Parcelable [uris.size()]));
    }

    private void handleExtraStream(Bundle extras, String mimeType) {
        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        if (uri != null && mimeType != null) {
            if (mimeType.equalsIgnoreCase("text/plain")) {
                mWorkingMessage.setText(extractTextFromUri(Model.CreationMode.COMPOSE, uri));
                mWorkingMessage.addSignature();
            } else {
                // A wildcard type is resolved from the content itself before the type checks.
                if (mimeType.equals("*/*")) {
                    mimeType = MessageUtils.getTypeFromUri(mContentResolver, uri);
                }
                // A type matching none of these branches adds nothing, but mExitOnSent is still
                // set below.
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
                    // For calendar content the text is set from EXTRA_TEXT before the attachment
                    // is added; for vCards the attachment comes first.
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
        MessageUtils.showRestrictionWarning(getApplicationContext(), reason);
        // The thread is deleted only if it is empty, and the activity finishes after that is
        // scheduled.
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
            // Invalid addresses disable sending only while the recipient composer is hidden, so
            // they can still be edited.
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
        syncText();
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
}
