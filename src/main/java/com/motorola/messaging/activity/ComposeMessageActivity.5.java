package com.motorola.messaging.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.adapter.AttachmentTypeSelectorAdapter;
import com.motorola.messaging.addressingwidget.ButtonEditorListAdapter;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.VideoResizingUtils;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.transaction.MmsMessageSender;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.view.MinDurationProgressDialog;
import java.util.ArrayList;

/**
 * Compose screen that edits a WorkingMessage and drives its dialogs; it also listens for message
 * status changes and handles view clicks.
 */
public class ComposeMessageActivity extends MessagingListActivity implements View.OnClickListener, WorkingMessage.MessageStatusListener {

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private WorkingMessage mWorkingMessage;

    private Bundle mDialogBundle = new Bundle();

    /**
     * Starts true; the MMS conversion dialog (id 14) sets it true again when the user accepts the
     * replaced text.
     */
    private boolean mSmsToMmsConversionConfirmed = true;

    private ProgressDialog mLastProgressDialog;

    private final ComposerHandler mComposerHandler = new ComposerHandler();

    private EditText mTextEditor;

    // Swallows clicks on the dialog checkbox without doing anything
    private final View.OnClickListener mDummyCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Positive button handler that starts a prepared delete task at most once.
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
            if (mTask != null) {
                mTask.execute();
                mTask = null;
            }
            dialog.dismiss();
        }
    }

    /**
     * Starts the image resize once the user agrees, keeping the URI and the append flag from the
     * prompt.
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
            // The UI is switched to its adding-media state before the resize task starts, not
            // after.
            updateUIForAddingMedia(true);
            new ResizeImageTask(mImageUri, mAppend).execute("resize_image");
            dialog.dismiss();
        }
    }

    /**
     * Launches the video resize activity once the user agrees.
     */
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
            // The output path is copied out of the intent before the activity starts with request
            // code 23, so the expected file name is already set when it returns.
            mResizedVideoFileName = mResizeVideoIntent.getStringExtra("outputPath");
            startActivityForResult(mResizeVideoIntent, 23);
            dialog.dismiss();
        }
    }

    /**
     * Builds the progress dialog for ids 101 to 103. It stays visible for at least
     * "progress_min_duration" ms from args, or 1000 ms without args or that key.
     */
    private Dialog onCreateProgressDialog(final int id, Bundle args) {
        long minDuration = 1000;
        if (args != null) {
            minDuration = args.getLong("progress_min_duration", minDuration);
        }

        // Every call replaces mLastProgressDialog, so it only ever points at the most recently
        // built progress dialog.
        mLastProgressDialog = new MinDurationProgressDialog(minDuration, this);
        switch (id) {
            // No message is set here; onPrepareDialog fills it in from the protect count each
            // time.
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

        mLastProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Consumes the first press of the search key while progress is shown, so it does
                // not reach the activity; repeats of a held key are not consumed.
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

    /**
     * Runs before every showing of a managed dialog, so each case rebinds buttons, tasks and
     * checkbox state from the current args instead of reusing the previous showing's values.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case 3: { // attachment type chooser
                Bundle extras = new Bundle();
                extras.putBoolean("com.motorola.contextual.location.ils.IlsShareLocation", MessageSettings.isLocationAppAvailable());
                extras.putBoolean("motorola.intent.action.PICK", MessageSettings.isNamecardSupported());
                final AttachmentTypeSelectorAdapter adapter;
                // The adapter mode is 0 when the message has no MMS attachment and 1 when it has
                // one.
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
                final Uri imageUri = args.getParcelable("resize_image_uri");
                final boolean append = args.getBoolean("resize_append");
                final DialogInterface.OnClickListener resizeButHandler = new ResizeImageButtonListener(imageUri, append);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427454), resizeButHandler);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE, getString(2131427452), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // cancel() rather than dismiss(), so any cancel listener on the dialog
                        // also runs.
                        dialog.cancel();
                    }
                });
                break;
            }

            case 6: { // delete a single message
                // A missing id arrives as -1.
                final long msgId = args.getLong("delete_message_id", -1);
                final String type = args.getString("delete_message_type");
                // A fresh task is built for every showing, so it always targets the ids passed for
                // this showing.
                final DeleteMessageTask deleteTask = new DeleteMessageTask(msgId, type, true);

                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427449), new DeleteMessageListener(deleteTask));
                break;
            }
            case 7: { // delete conversation
                boolean hasProtectedMessages = args.getBoolean("delete_conv_has_protected", false);
                final View checkbox = dialog.findViewById(2131296276);
                checkbox.setVisibility(hasProtectedMessages ? View.VISIBLE : View.GONE);
                checkbox.setOnClickListener(mDummyCheckBoxListener);
                break;
            }
            case 25: { // delete several SMS/MMS messages
                long[] sms_ids = args.getLongArray("multiple_delete_sms_ids");
                // Either id array may be null and then adds nothing. For example, 3 SMS ids and a
                // null MMS array give a count of 3 for the plural message.
                int count = sms_ids != null ? sms_ids.length : 0;
                long[] mms_ids = args.getLongArray("multiple_delete_mms_ids");

                if (mms_ids != null) {
                    count += mms_ids.length;
                }

                ((AlertDialog) dialog).setMessage(getResources().getQuantityString(2131492868, count, Integer.valueOf(count)));
                final DeleteMessageTask deleteTask = new DeleteMessageTask(sms_ids, mms_ids, true);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427493), new DeleteMessageListener(deleteTask));
                break;
            }
            case 26: { // delete several messages, some of them protected
                long[] sms_ids = args.getLongArray("multiple_delete_sms_ids");
                long[] mms_ids = args.getLongArray("multiple_delete_mms_ids");
                // Protected messages are deleted only while the checkbox is ticked; the listener
                // below keeps the task's flag in step with it.
                final DeleteMessageTask deleteTask = new DeleteMessageTask(sms_ids, mms_ids, false);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427493), new DeleteMessageListener(deleteTask));
                final CheckBox checkbox = (CheckBox) ((AlertDialog) dialog).findViewById(2131296276);
                // Reset on every showing so a tick left from an earlier delete never carries over.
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
                // Priority 2 or 130 selects row 1; any other value selects row 0.
                final int selectedPos = ((type == 2) || (type == 130)) ? 1 : 0;
                // Posted instead of applied here, so the check is made after onPrepareDialog
                // returns.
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
                        mSmsToMmsConversionConfirmed = true;

                        int oldCursorPos = mTextEditor.getSelectionStart();
                        String oldString = mTextEditor.getText().toString();
                        mTextEditor.setText(newText);
                        // Keeps the cursor the same distance from the end of the text. For
                        // example, old text of length 11 with the cursor at 5 and new text of
                        // length 20 give 20 + 5 - 11 = 14.
                        int newCursorPos = newText.length() + oldCursorPos - oldString.length();
                        // Never past the end of the new text.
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
            // Cases 17 to 20 and 40 differ only in the code passed for the title and body (-1, -3,
            // -2, -4, -6), each with "error_media_type" from args.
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
                // These come from mDialogBundle, not args, and must be filled before the dialog
                // shows. Entry i of from_list pairs with entry i of msgId_list.
                final ArrayList<String> msgId_list = mDialogBundle.getStringArrayList("msgId_list");
                final ArrayList<String> from_list = mDialogBundle.getStringArrayList("from_list");
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getString(2131427449),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Runnable r = new Runnable() {
                                    public void run() {
                                        int count = msgId_list.size();
                                        // Walks from the last entry down to the first and sends
                                        // one read report per message id.
                                        while (count > 0) {
                                            count--;
                                            MmsMessageSender.sendReadRec(ComposeMessageActivity.this, from_list.get(count), msgId_list.get(count),
                                                    128);
                                        }

                                    }
                                };

                                // The reports go out on a low-priority background task; the dialog
                                // is dismissed without waiting for them.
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
                // The prompt text follows the message's current group type, using the overlaid
                // resource where one exists.
                int stringResId = mWorkingMessage.isMessageGroupType()
                        ? OverlayResources.getStringOverlaidResourceId(this, 2131427720) : OverlayResources.getStringOverlaidResourceId(this,
                                2131427721);

                sendAsGroupPrompt.setText(stringResId);
                break;
            }
            case 29: { // message group type chooser
                final android.widget.ListView listView = ((AlertDialog) dialog).getListView();
                // Row 0 when the message is of group type, row 1 otherwise; posted for the same
                // reason as the priority chooser.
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
                String shortCodes = getShortCodes();
                String alertMessage = getString(2131427729, shortCodes);
                ((AlertDialog) dialog).setMessage(alertMessage);
                break;
            }
            case 27: { // warning for a geotagged image
                final Uri imageUri = args.getParcelable("geo_tagged_image_uri");
                final boolean imageAppend = args.getBoolean("append");
                final CheckBox doNotShowAgainCheckbox = (CheckBox) dialog.findViewById(2131296276);
                // Reset and relabelled on every showing, so "don't show again" must be ticked anew
                // each time.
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
                        // Ticking only turns the location warning off; leaving it unticked leaves
                        // the setting as it was. The image is added either way.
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
                final ButtonEditorListAdapter buttonListAdapter = (ButtonEditorListAdapter) args.getParcelable("choose_button_adapter");
                final CharSequence title = args.getString("choose_button_title");
                ((AlertDialog) dialog).setTitle(title);
                final android.widget.ListView listView = ((AlertDialog) dialog).getListView();
                listView.setAdapter(buttonListAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each tap flips that row's checked state in the adapter.
                        buttonListAdapter.toogleCheck(position);

                    }
                });
                break;
            }
            case 35: { // edit button address
                String address = args.getString("edit_button_address");
                final EditText editAddress = (EditText) ((AlertDialog) dialog).findViewById(100);
                editAddress.setText(address);
                // The cursor goes to the end of the address. The tag keeps the address as it was
                // when the dialog opened.
                editAddress.setSelection(address.length());
                editAddress.setTag(address);
                break;
            }

            case 101: { // protect / unprotect progress
                boolean doProtect = args.getBoolean("do_protect");
                int count = args.getInt("protect_count");
                // The message is picked by do_protect and the count is formatted into it.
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

}
