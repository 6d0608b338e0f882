package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.motorola.messaging.R;
import com.motorola.messaging.adapter.AttachmentTypeSelectorAdapter;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.view.InteractiveActionBar;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ComposeMessageActivity extends MessagingListActivity implements View.OnClickListener,
        WorkingMessage.MessageStatusListener {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private final ComposerHandler mComposerHandler = new ComposerHandler();
    private BackGroundQueryHandler mBackgroundQueryHandler;
    private ContentResolver mContentResolver;
    private NetworkManager mNetworkManager;

    // UI Components
    private ListView mMsgListView;
    private MessageListAdapter mMsgListAdapter; // and its cursor
    private RecipientBarManager mRecipientBarManager;
    private LinearLayout mSubjectContainer;
    private EditText mTextEditor; // the text editor where user types in SMS message
    private View mBottomPanel;
    private InteractiveActionBar mInteractiveActionBar;
    private ActionBar mActionBar;
    private AsyncTask<Void, Void, Void> mPopulatingTask;

    // Misc members
    private Conversation mConversation; // Conversation we are working in
    /**
     * Reused for every delete dialog, so its keys always hold the last request.
     */
    private Bundle mDialogBundle = new Bundle();
    private boolean mMessageAddedToList = true;
    private WorkingMessage mWorkingMessage; // The message currently being
                                            // composed
    private Boolean mAddCallItemOption;
    private boolean mExitOnSent;
    private String mResizedVideoFileName;
    private AddMultipleImagesTask mAddMultipleImagesTask;

    // Controller class for ListView multi-select
    private ModeCallback mModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LOCAL_LOG) {
            Logger.debug("ComposeMsgActivity", "onCreate() - START " + getTreadInfo());
        }
        try {
            // When checkStorage returns true, nothing below runs, so the views, handlers and
            // working message stay unset.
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

            // With normal transcript mode, the list scrolls to new items only if the bottom of the
            // list is already visible.
            mMsgListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            // Moving focus down from the list lands in the text editor.
            mMsgListView.setNextFocusDownId(R.id.text_editor);

            MessageUtils.slideBottomPanel(mBottomPanel, true);
            openVirtualKeypadForMessageEditor();
        } catch (Throwable e) {
            Logger.warn("ComposeMsgActivity", "MSG-STATUS generic exception - " + Logger.getStackTraceString(e));
            // Throw exception to make sure app crashes
            throw new RuntimeException("");
        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onCreate() - END");
            }
        }
    }

    @Override
    public void onUserInteraction() {
        mComposerHandler.blockMessage(4);
        updateSendFailedNotification();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onStop may discard the message through saveOrDiscardMsg. Coming back to the activity
        // restores it, so the composed content is not lost.
        if (mWorkingMessage.isDiscarded()) {
            // Undo a pending discard of the message.
            mWorkingMessage.unDiscard();
        }

        if (mMsgListAdapter != null) {
            mMsgListAdapter.restartAutoRequery();
        }
        // Restores the draft text only when the recipient editor is not holding focus and the text
        // editor is shown. setTextKeepState keeps the cursor and selection.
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
     * Every receiver registered here in onStart must also be unregistered in onStop.
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so the two lists have to stay in step.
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
            // Cached contact details are reloaded each time the activity resumes.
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
            if (mBackgroundQueryHandler != null) {
                // Cancels pending background queries for these two tokens, so their results do not
                // arrive after the activity stops.
                mBackgroundQueryHandler.cancelOperation(9700);
                mBackgroundQueryHandler.cancelOperation(9701);
            }

            // unregister all broadcast receivers.
            unregisterReceiver(mPowerLongPressReceiver);
            unregisterReceiver(mLowBatteryReceiver);
            unregisterReceiver(mThreadChangedReceiver);

            // Runs on every stop, which is why onRestart undoes a discard.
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
            super.onDestroy();
            if (mRecipientBarManager != null) {
                mRecipientBarManager.destroy();
            }

            if (mAddMultipleImagesTask != null) {
                mAddMultipleImagesTask.abort();
            }

            if (mPopulatingTask != null) {
                // cancel(true) may interrupt the running task. The field is cleared so the
                // cancelled task is not touched again.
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

                // Drops the observers registered on the slide model once the activity goes away.
                SmilModel smil = mWorkingMessage.getSmilModel();
                if (smil != null) {
                    smil.unregisterAllModelChangedObservers();
                }

                // Runs after the save-or-discard decision above, so a discarded draft no longer
                // keeps the thread alive.
                deleteThreadIfEmpty();
            }

            if (mMsgListAdapter != null) {
                // Release the cursor.
                mMsgListAdapter.changeCursor(null);
            }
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
        // An existing custom view is reused instead of being built again.
        if (mInteractiveActionBar == null) {
            mInteractiveActionBar = new InteractiveActionBar(this, mInteractiveActionBarListener);
        }
        mActionBar.setCustomView(mInteractiveActionBar);
        mActionBar.setDisplayShowCustomEnabled(true);
        // setDisplayOptions replaces every display flag at once, so this overrides the two setters
        // above, and the title stays hidden because DISPLAY_SHOW_TITLE is not included.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Saves the working message as a draft, or discards it if it is not worth
     * saving.
     */
    private void saveOrDiscardMsg() {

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
            // In compose mode the editable recipient list is saved under working_recipients;
            // otherwise the fixed recipients are saved as one serialized string under
            // final_recipients. Restoring must read the same keys.
            if (mRecipientBarManager.isComposerVisible()) {
                outState.putBoolean("compose_mode", true);

                List<String> recipients = mRecipientBarManager.getAddresses();
                if (recipients != null) {
                    // The cast assumes getAddresses returns an ArrayList; any other List
                    // implementation would throw ClassCastException here.
                    outState.putStringArrayList("working_recipients", (ArrayList) recipients);
                }
            } else {
                outState.putString("final_recipients", getRecipients().serialize());
            }

            outState.putString("resizedVideoFileName", mResizedVideoFileName);

            mWorkingMessage.writeStateToBundle(outState);
            mModeCallback.writeStateToBundle(outState);

            // The key is written only when true, so a missing key must be read as false.
            if (mExitOnSent) {
                outState.putBoolean("exit_on_sent", mExitOnSent);
            }

        } finally {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "onSaveInstanceState() - END");
            }
        }
    }

    /**
     * Read reports are handled on focus gain and on the up event of any touch, trackball or key
     * input. The dispatch overrides still return the normal result.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            handleReadReport();
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // The flag starts true, so the first Back key-up marks the conversation read once.
                // Clearing it stops repeated marking on later Back presses.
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

        // Repeat counts 0 and 1 are handled below. Keys held longer go straight to default
        // handling, so holding Back or Enter does not prompt or send again.
        if (event.getRepeatCount() > 1) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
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
                // A long-press Enter is not treated as send.
                if (!event.isLongPress()) {
                    sendMessage(true);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }

            case KeyEvent.KEYCODE_DEL:
                if ((mMsgListView != null) && mMsgListView.isFocused()) {
                    Cursor cursor;
                    try {
                        // Items from the list are expected to be cursors. Anything else falls back
                        // to default key handling.
                        cursor = (Cursor) mMsgListView.getSelectedItem();
                    } catch (ClassCastException e) {
                        Logger.warn("ComposeMsgActivity", "Unexpected ClassCastException.", e);
                        return super.onKeyDown(keyCode, event);
                    }

                    if (cursor != null) {
                        // Column 1 holds the message id and column 0 its type. mDialogBundle is
                        // shared across calls, so these keys are overwritten on each delete
                        // request.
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
            // Reached by fall-through when the list is unfocused or nothing is selected, so DEL
            // then gets default handling.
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

        // Item ids 0 to 11 are the ids that setMenuItemVisible looks up later. Items 8 and 9 exist
        // only when their settings are enabled, and setMenuItemVisible skips ids that are not
        // found.
        menu.add(0, 0, 0, R.string.menu_add_call).setIcon(R.drawable.ic_add_call_msg)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 1, 1, R.string.menu_conversation_list_msg).setIcon(
                R.drawable.ic_menu_back_white);

        menu.add(0, 2, 2, R.string.menu_add_contact).setIcon(
                R.drawable.ic_add_contact_msg).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 3, 3, R.string.menu_send_msg);
        menu.add(0, 4, 4, R.string.menu_attach).setIcon(R.drawable.ic_add_attachment_msg);
        menu.add(0, 7, 7, R.string.menu_delete).setIcon(android.R.drawable.ic_menu_delete);
        if (MessageSettings.getMmsSubjectEnable()) {
            menu.add(0, 9, 9, R.string.menu_subject)
            .setIcon(android.R.drawable.ic_menu_edit);
        }
        if (MessageSettings.getSmsMmsPriorityEnable()) {
            menu.add(0, 8, 8, R.string.menu_add_priority).setIcon(
                    R.drawable.ic_priority_msg);
        }
        menu.add(0, 5, 5, R.string.menu_online_gallery);
        menu.add(0, 10, 10, R.string.menu_choose_sim_msg).setIcon(
                R.drawable.ic_choose_sim);
        menu.add(0, 6, 6, R.string.menu_conversation_details).setIcon(
                R.drawable.ic_details_msg);
        menu.add(0, 11, 11, R.string.menu_audio_text);
        return true;
    }

    private void setMenuItemVisible(Menu menu, int id, boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    private static void hideAllMenuItems(Menu menu) {
        // A menu with no visible items is already fully hidden, so there is nothing to do.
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
        // Visibility is rebuilt from scratch on every call: everything is hidden first, then only
        // the items whose conditions hold are shown again.
        hideAllMenuItems(menu);
        if (!isConversationEmpty()) {
            setMenuItemVisible(menu, 7, true);
        }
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

                    boolean isLocationEnabled = MessageSettings.getIsLocationVCardMandatory()
                            || MessagingPreferenceActivity
                            .getIsLocationVCardEnabled(this.getApplicationContext());
                    // Item 2 is shown when a location app is available and location vCard is off,
                    // or whenever the message has no MMS attachment.
                    if ((MessageSettings.isLocationAppAvailable() && !isLocationEnabled) || !mWorkingMessage
                            .hasMMSAttachment()) {
                        setMenuItemVisible(menu, 2, true);
                    }
                }
                if (mWorkingMessage.isWorthSaving()
                        || (!TextUtils.isEmpty(mTextEditor.getText()) && !mWorkingMessage
                                .hasOnlySignature(false))) {
                    setMenuItemVisible(menu, 1, true);
                }
            }
            if (MessageSettings.getGroupMessageTypeEnabled() && mWorkingMessage.hasMultipleRecipients()) {
                setMenuItemVisible(menu, 5, true);
            }

            ContactList recipients = getRecipients();
            // Two or more recipients show item 6. Exactly one recipient shows the save-contact and
            // call items instead. Any recipient at all shows item 10.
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
        // A null value means the call option has not been resolved yet. Once it is set, later
        // calls reuse it without checking the recipient again.
        if (mAddCallItemOption != null) {
            setMenuItemVisible(menu, 0, mAddCallItemOption);
        } else {
            // Item 0 stays hidden until the task finishes. The invalidateOptionsMenu call in
            // onPostExecute reruns onPrepareOptionsMenu, which then takes the cached branch above.
            new TaskManager.SimpleAsyncTask(mComposerHandler, 0) {
                boolean hasValidNumber;

                @Override
                protected void doInBackground() {
                    // This runs off the UI thread and is only reached with exactly one recipient,
                    // so index 0 is that recipient.
                    Contact c = getRecipients().get(0);
                    hasValidNumber = c.isMessagableNumber();

                    if (c.existsInDatabase() && !hasValidNumber) {
                        // this is a contact but no phone number
                        Set<String> phones = ContactUtils.getPhones(ComposeMessageActivity.this, c
                                .getContactId());

                        // A saved contact without a messagable address counts as callable only if
                        // it has exactly one phone. Zero, several or a null set leave the item
                        // hidden.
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

}
