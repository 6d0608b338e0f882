/*
 * Checks the recipient count of an incoming compose intent against the configured maximum before
 * the composer opens. When the limit is off or not exceeded, onCreate forwards the same intent to
 * ComposeMessageActivity and finishes without showing anything. Otherwise validateIntent fills
 * mDialogText and mReplyIntent, and an alert shows the text. Its OK handler either opens the
 * composer with a trimmed address list or sets result code 100 for the caller. Both fields are
 * saved and restored so the alert and its outcome survive recreation.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;

import java.util.StringTokenizer;

/**
 * An activity to validate the recipients addresses.
 */
public class ValidateRecipientsActivity extends Activity implements
    DialogInterface.OnClickListener {
    private static final boolean DEBUG = true;
    /**
     * Debug logging needs both this class's flag and the global development flag.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    // Intent keys
    private static final String KEY_MAX_RECIPIENTS = "KEY_MAX_RECIPIENTS";
    /**
     * Boolean extra on the incoming intent: when true, surplus recipients are dropped and the rest
     * are sent on, instead of only warning.
     */
    private static final String KEY_CUT_RECIPIENTS_AND_PROCEED = "KEY_CUT_RECIPIENTS_AND_PROCEED";
    private static final String KEY_ADDRESSES_REMOVED = "KEY_ADDRESSES_REMOVED";

    // Saved instance keys
    private static final String SAVED_DIALOG_TEXT = "SAVED_DIALOG_TEXT";
    private static final String SAVED_REPLY_INTENT = "SAVED_REPLY_INTENT";

    /**
     * Starts empty; validateIntent either adds the max-recipients extra to it or replaces it with
     * the trimmed incoming intent.
     */
    private Intent mReplyIntent = new Intent();
    private String mDialogText;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (LOCAL_LOG) Logger.debug("ValidateRecipientsActivity", "onCreate");

        // Only a fresh launch validates; on recreation the earlier outcome is restored rather than
        // re-run, so the composer is not started twice.
        if (icicle == null) {
            Intent intent = getIntent();
            StringBuilder dialogText = new StringBuilder();

            // validate the destination
            if (validateIntent(intent, dialogText)) {
                // validation passed, proceed to the composer
                intent.setClass(this, ComposeMessageActivity.class);
                startActivity(intent);
                finish();
                return;
            } else {
                mDialogText = dialogText.toString();
            }
        } else {
            mDialogText = icicle.getString(SAVED_DIALOG_TEXT);
            Bundle extras = icicle.getBundle(SAVED_REPLY_INTENT);
            if (extras != null) {
                mReplyIntent.putExtras(extras);
                // Only the extras are saved, not the component, so the composer class has to be
                // set again when recipients had been cut.
                if (mReplyIntent.getBooleanExtra(KEY_ADDRESSES_REMOVED, false)) {
                    mReplyIntent.setClass(this, ComposeMessageActivity.class);
                }
            }
        }

        // validation failed, show the alert dialog
        showDialog(0);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(SAVED_DIALOG_TEXT, mDialogText);

        // A fresh Intent with no extras returns null here, so nothing is stored until
        // validateIntent has added something.
        Bundle extras = mReplyIntent.getExtras();
        if (extras != null) {
            outState.putBundle(SAVED_REPLY_INTENT, extras);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            mDialogText = savedInstanceState.getString(SAVED_DIALOG_TEXT);
            Bundle extras = savedInstanceState.getBundle(SAVED_REPLY_INTENT);
            if (extras != null) {
                mReplyIntent.putExtras(extras);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        if (id == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.alert_dialog_title);
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setMessage(mDialogText);

            // Add the "OK" button with a Click handler
            alertDialogBuilder.setPositiveButton(R.string.ok, this);

            dialog = alertDialogBuilder.create();
            // Any dismissal of the alert, whether from OK or another way of closing it, finishes
            // this activity.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
        }

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The flag is only true when validateIntent cut the list, in which case mReplyIntent is
        // the trimmed incoming intent aimed at the composer.
        boolean isAddressesRemoved = mReplyIntent.getBooleanExtra(KEY_ADDRESSES_REMOVED, false);

        // When true the composer opens with the kept addresses; otherwise mReplyIntent, holding
        // KEY_MAX_RECIPIENTS, is set as result code 100, and the dismiss listener then finishes
        // the activity.
        if (isAddressesRemoved) {
            // the surplus addresses were removed from the recipients list, so start
            // the composer with the remaining ones.
            startActivity(mReplyIntent);
        } else {
            // report the maximum number of recipients back to the caller.
            setResult(100, mReplyIntent);
        }
    }

    /**
     * Returns true when the intent may go straight to the composer and false when the alert must
     * show, filling dialogText and mReplyIntent as side effects; the intent is adjusted and may
     * gain extras in place either way.
     */
    private boolean validateIntent(Intent i, StringBuilder dialogText) {
        boolean isSuccess = true;
        int maxNumberOfRecipients = MessageSettings.getSmsMmsMaxNumRecipients();

        if (i != null) {
            MessageUtils.adjustIntent(i);

            // validate the suggested recipient / set the multiple recipients flag
            String destination = i.getStringExtra("address");
            StringTokenizer st = null;
            int destinationCount = 0;

            // Addresses are semicolon-separated; StringTokenizer skips empty tokens, so "a;;b"
            // counts as 2 and a null address counts as 0.
            if (destination != null) {
                // tokenize the destination and check if we have more than one destination
                st = new StringTokenizer(destination, ";");
                destinationCount = st.countTokens();
                if (destinationCount > 1) {
                    // set the intent extra as appropriate
                    i.putExtra("multiple_recipients", true);
                }
            }

            // With the limit enabled at 2, "a;b;c" gives 3 > 2 and fails validation; without
            // KEY_CUT_RECIPIENTS_AND_PROCEED only the warning text is built.
            if (MessageSettings.getSmsMmsMaxNumRecipientsEnable()
                    && destinationCount > maxNumberOfRecipients) {
                boolean proceed = i.getBooleanExtra(KEY_CUT_RECIPIENTS_AND_PROCEED, false);

                if (!proceed) {
                    mReplyIntent.putExtra(KEY_MAX_RECIPIENTS, maxNumberOfRecipients);

                    // Dialog saying too many recipients selected
                    dialogText.append(getString(R.string.max_recipients_alert,
                            maxNumberOfRecipients));
                } else {
                    // Cut too many recipients and proceed
                    StringBuilder tooManyRecipients = new StringBuilder();
                    StringBuilder allowedRecipients = new StringBuilder();

                    // The count exceeds the limit here, so the tokenizer holds enough tokens for
                    // both loops; tokens that are blank after trimming are dropped from either
                    // list.
                    for (int ix = 0; ix < maxNumberOfRecipients; ix++) {
                        String destTemp = st.nextToken().trim();
                        if (!TextUtils.isEmpty(destTemp)) {
                            allowedRecipients.append(destTemp + ";");
                        }
                    }
                    // remove extra ;
                    if (allowedRecipients.length() > 0) {
                        // Strips the trailing separator, so for "a;b;c" with limit 2 the kept list
                        // is "a;b" and the cut list, joined with ", " below, is "c".
                        allowedRecipients.setLength(allowedRecipients.length()
                                - ";".length());
                    }

                    for (int ix = maxNumberOfRecipients; ix < destinationCount; ix++) {
                        String destTemp = st.nextToken().trim();
                        if (!TextUtils.isEmpty(destTemp)) {
                            tooManyRecipients.append(destTemp + ", ");
                        }
                    }

                    // remove extra , and space
                    if (tooManyRecipients.length() > 0) {
                        tooManyRecipients.setLength(tooManyRecipients.length()
                                - ", ".length());
                    }

                    dialogText.append(getString(R.string.max_recipients_alert_cut_then_sent,
                            maxNumberOfRecipients, tooManyRecipients));

                    // The incoming intent itself, with every other extra it carries, becomes the
                    // reply: its address is replaced by the kept list and its target is set to the
                    // composer.
                    mReplyIntent = i;
                    mReplyIntent.putExtra("address", allowedRecipients.toString());
                    mReplyIntent.putExtra(KEY_ADDRESSES_REMOVED, true);
                    mReplyIntent.setClass(this, ComposeMessageActivity.class);
                }
                // Both branches fail validation so the alert shows, even when the list was cut and
                // will still be sent.
                isSuccess = false;
            }
        }
        return isSuccess;
    }
}
