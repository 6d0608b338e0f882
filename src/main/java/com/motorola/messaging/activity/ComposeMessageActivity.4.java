package com.motorola.messaging.activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.motorola.messaging.adapter.SmileyAdapter;
import com.motorola.messaging.addressingwidget.ButtonEditorListAdapter;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.util.DialogBuilder;
import com.motorola.messaging.util.MessageUtils;

/**
 * Screen for composing a message. It handles view clicks and status changes reported by
 * WorkingMessage.
 */
public class ComposeMessageActivity extends MessagingListActivity implements
        View.OnClickListener, WorkingMessage.MessageStatusListener {

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private WorkingMessage mWorkingMessage; // The message currently being
                                            // composed.

    private Conversation mConversation; // Conversation we are working in

    /**
     * When true, dismissing dialog 5, 21, 23 or 24 also finishes the activity.
     */
    private boolean mExitOnSent; // Should we finish() after sending a message

    /**
     * No-op button listener. AlertDialog still dismisses the dialog after the button is clicked.
     */
    private final DialogInterface.OnClickListener mDummyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nothing needs to be done
        }
    };

    /**
     * No-op click listener for checkboxes. The box still toggles, and any OnCheckedChangeListener
     * still fires.
     */
    private final View.OnClickListener mDummyCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing needs to be done
        }
    };

    private RecipientBarManager mRecipientBarManager;

    /**
     * Builds the dialog for the given id, with one case per id. args is read only by the cases
     * that need extra data. Every returned dialog gets a logging show listener and a dismiss
     * listener.
     */
    private Dialog onCreateAlertDialog(int id, Bundle args) {
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // This default listener finishes the screen only when mExitOnSent is true. It
                // survives only in the cases that do not clear it.
                if (mExitOnSent) {
                    finish();
                }
                dialog.dismiss();
            }
        };
        DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                // Consumes the first press of the search key only while mExitOnSent is true.
                // Repeats and all other keys fall through to the default handling.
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
                    // The old reference is held across discard() and resetMessage() so its
                    // recipients can be copied back afterwards.
                    WorkingMessage oldMessage = mWorkingMessage;
                    mWorkingMessage.discard();
                    resetMessage();
                    // The thread id is cleared only when isConversationEmpty() reports true, so a
                    // conversation that still has content keeps its id.
                    if (isConversationEmpty()) {
                        mConversation.clearThreadId();
                    }
                    mWorkingMessage.copyWorkingRecipients(oldMessage);
                    // The bottom panel is redrawn only for two or more recipients.
                    if (mWorkingMessage.getRecipientCount() > 1) {
                        drawBottomPanel();
                    }
                }
            });
            // A null listener still closes the dialog on Cancel and leaves the message untouched.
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
            b.setItems(text, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 4:
            // args must not be null for cases 4, 7, 17 to 20, 32 and 40. A missing key reads as 0
            // or false rather than failing.
            int reason = args.getInt("reason");
            MessageUtils.fillBuilderForPictureResizeDialog(b, reason);
            // Only cancelling, such as with the back key, resets the media-adding UI. A dismissal
            // by a button does not reach this listener.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updateUIForAddingMedia(false);
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 5:
            b.setTitle(2131427680);
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setMessage(2131427681);
            b.setPositiveButton(2131427451, null);
            break;

        case 6:
        // Ids 6 and 25 build identical dialogs.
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
            // Case 7 swaps in a builder made by Conversation, so nothing set earlier on the
            // original b reaches this dialog.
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
            // The single space is a placeholder. This method never sets the real message text.
            b.setMessage(" ");
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 12:
            b.setTitle(2131427407);
            b.setNegativeButton(2131427452, mDummyClickListener);
            // The list always opens with the first row checked, whatever the current priority is.
            b.setSingleChoiceItems(2131099648, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    final ListView lv = ((AlertDialog) dialog).getListView();
                    // The checked row's position sets the priority. Row 0 gives 0, row 1 gives 2,
                    // and row 2 gives 4.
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
                    final String smiley = (String) smileyAdapter.getItem(position);
                    insertText(smiley);
                    // The id passed to dismissDialog() must match this case's id, or the smiley
                    // dialog stays open after an insert.
                    dismissDialog(13);
                }
            });
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 14:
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
            // Cases 17 to 20 and 40 differ only in the error code they pass. The media type comes
            // from args.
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
                    // Row 0 selects the group type. Choosing the type that is already set changes
                    // nothing and shows no warning bar.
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
            dialogText.setText(mWorkingMessage.isMessageGroupType() ? OverlayResources.getStringOverlaidResourceId(this,
                    2131427720) : OverlayResources.getStringOverlaidResourceId(this,
                    2131427721));

            final CheckBox cb = (CheckBox) layout.findViewById(2131296276);
            // The box starts unchecked every time the dialog is built. Each toggle writes the
            // setting at once, independently of the OK button.
            cb.setChecked(false);
            cb.setText(2131427714);
            cb.setOnClickListener(mDummyCheckBoxListener);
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

            // As in case 11, the single space is a placeholder message that this method never
            // replaces.
            b.setMessage(" ");
            b.setPositiveButton(2131427451, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Confirming turns the group type off before sending, so doSend() sees the
                    // changed type.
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
            // The message embeds the recipient limit from MessageSettings as read when the dialog
            // is built.
            b.setMessage(getString(2131427763, Integer.valueOf(MessageSettings.getSmsMmsMaxNumRecipients())));
            b.setIcon(android.R.drawable.ic_dialog_alert);
            b.setPositiveButton(android.R.string.ok, null);
            onDismissListener = null;
            onKeyListener = null;
            break;

        case 34:
            b.setTitle(2131427406);
            // The single empty item is a placeholder that makes the dialog build a list view.
            b.setItems(new CharSequence[] {
                ""
            }, null);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    // This cast requires the list's adapter to be a ButtonEditorListAdapter by the
                    // time OK is pressed.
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
            // The fixed id 100 is how the OK handler finds this field again. The field's tag must
            // hold the old address as a String for the cast there to succeed.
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
            // Case 35 creates its dialog here instead of at the end, because the focus and Enter
            // key listeners below need the finished dialog instance. The null check after the
            // switch then skips a second create().
            alertDialog = b.create();
            final Dialog finalDialog = alertDialog;
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Forces the soft keyboard open whenever the field gains focus.
                        finalDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            // Enter confirms the edit
            editText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Only an Enter event with no repeat confirms, so holding the key does not
                    // keep re-running the OK handler. performClick() runs the same listener as
                    // tapping OK.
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
            // As in case 30, the setting is written on every toggle, and unchecking turns the
            // warning back on.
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
            // Case 38 replaces the default dismiss handling. Every dismissal, by button, back key
            // or otherwise, starts the share-location activity with request code 21, and this
            // dialog never calls finish() even when mExitOnSent is set.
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
            // Unknown ids return null, so no listeners are attached.
            return null;
        }

        if (alertDialog == null) {
            alertDialog = b.create();
        }
        // The id is captured in a final local so the show listener can log it.
        final int dialogId = id;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Logging happens only when LOCAL_LOG is on.
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "showDialog, dialog=" + dialogId);
                }
            }
        });
        // setOnDismissListener replaces any earlier listener, so cases that cleared
        // onDismissListener get one that only dismisses. Only the cases that kept the default
        // listener can finish the activity.
        alertDialog.setOnDismissListener(onDismissListener == null ? new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                dialog.dismiss();
            }
        } : onDismissListener);

        // Dialogs that cleared onKeyListener keep the platform's default key handling.
        if (onKeyListener != null) {
            alertDialog.setOnKeyListener(onKeyListener);
        }

        return alertDialog;
    }

}
