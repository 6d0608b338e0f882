package com.motorola.messaging.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;
import com.motorola.messaging.R;
import com.motorola.messaging.composer.MessageDetails;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.util.KeyboardUtils;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.view.DropdownButton;
import java.util.HashSet;

/**
 * Compose screen for one conversation. It listens for clicks and for working-message status
 * changes.
 */
public class ComposeMessageActivity extends MessagingListActivity
        implements View.OnClickListener, WorkingMessage.MessageStatusListener {
    /**
     * Provider Uri for messages stored on the SIM card; copy to SIM inserts a new row here.
     */
    private static final Uri SIM_CARD_URI = Uri.parse("content://sms/sim");
    private ContentResolver mContentResolver;
    private Conversation mConversation;
    private ListView mMsgListView;
    private WorkingMessage mWorkingMessage;
    private Bundle mDialogBundle = new Bundle();
    private View mBottomPanel;
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * Callback for the list's multi-choice action mode. It keeps checked SMS and MMS ids apart,
     * counts how many checked rows are protected, and remembers one target position for the
     * single-selection menu.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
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
         * Duplicates collapse, so checking an id twice keeps one entry, though
         * mLockedMessagesCounter moves on every callback.
         */
        private HashSet<Long> mSmsList = new HashSet<Long>();
        private HashSet<Long> mMmsList = new HashSet<Long>();
        private boolean mIsMultiSelection = false;
        /**
         * Integer.MIN_VALUE marks no target; it is reset to this when the action mode ends.
         */
        private int mTargetMsgPosition = Integer.MIN_VALUE;
        /**
         * Number of checked rows that are protected, compared with the list's checked count to
         * decide lock and unlock visibility. For example, 5 checked with 2 protected shows both.
         */
        private int mLockedMessagesCounter = 0;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Bottom panel, subject editor and keyboard are hidden while selecting.
            // onDestroyActionMode brings the panel back, and the subject editor only if the
            // message has a subject.
            MessageUtils.slideBottomPanel(mBottomPanel, false);
            showSubjectEditor(false);
            KeyboardUtils.hideSoftInputFromWindow(getWindow(),
                    2,
                    ComposeMessageActivity.this.getApplicationContext());
            // The custom view and its listeners are built once and reused by later action modes.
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
                            // The counter is rebuilt from zero because setItemChecked reports
                            // every row to onItemCheckedStateChanged, already-checked ones
                            // included; without the reset, protected rows that were already
                            // checked would be counted twice.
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

                // The title is set here only when rows are already checked; later changes update
                // it in onItemCheckedStateChanged.
                final int selectedMessages = mMsgListView.getCheckedItemCount();
                if (selectedMessages != 0) {
                    mSelectionButton.setTitle(getString(2131427379,
                            selectedMessages));
                }

                mSelectionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Select all is hidden once every row is checked.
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

            // Cleared so a new action mode does not add the items a second time.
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

            // MENU_PROTECT is the unlock action. It is shown for protected messages, calls
            // protectMessage with false and shares its title and icon with MENU_UNLOCK_MULTIPLE.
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

            // Starting visibility only; onPrepareActionMode hides both groups and re-shows single
            // items as they apply.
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
            // Everything is hidden first and each applicable item is then shown, so an item stays
            // hidden unless a rule below turns it on.
            menu.setGroupVisible(0, false);
            menu.setGroupVisible(1, false);
            if (mIsMultiSelection) {
                setMenuItemVisible(menu, MENU_DELETE_MULTIPLE, true);

                // Lock is offered when any checked message is unlocked and unlock when any is
                // locked; a mixed selection gets both.
                final boolean hasLocked = hasLockedMessage();
                final boolean hasUnlocked = hasUnlockedMessage();

                setMenuItemVisible(menu, MENU_LOCK_MULTIPLE, hasUnlocked);
                setMenuItemVisible(menu, MENU_UNLOCK_MULTIPLE, hasLocked);

            } else {
                // With no message at the target, returning false tells the action mode the menu
                // was not updated.
                MessageItem msgItem = getMessageItemAtPosition(mTargetMsgPosition);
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
                    if (msgItem.getType() == 1) {
                        SmilModel smilModel = msgItem.getSmilModel();
                        if (smilModel != null) {
                            // Text is taken only from the first slide of a simple slideshow. It
                            // decides whether Copy Text appears, while forwarding depends on the
                            // SmilModel alone.
                            if (smilModel.hasSimpleSlideshow()) {
                                TextModel textModel = smilModel.getSlide(0).getText();
                                if (textModel != null) {
                                    forwardableTxt = textModel.getText();
                                }
                            }
                            forwardable = smilModel.isForwardable();
                        }
                    } else {
                        // Items other than type 1 are always forwardable.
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
                        // A delivery report is offered only for sent messages whose delivery
                        // status is not NONE.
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
            // Columns are read by index (0 the type string, 1 the message id, 4 the protected
            // flag), so these must match the projection of the list's cursor.
            Cursor cursor = (Cursor) mMsgListView.getItemAtPosition(position);
            if (null != cursor) {
                String type = cursor.getString(0);
                final long msgId = cursor.getLong(1);
                final boolean isProtected = cursor.getInt(4) != 0;
                // Any type other than "sms" goes into the MMS set; the two sets are passed on
                // separately so each id stays paired with its kind.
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
                // Two or more checked rows switch to multi mode. Dropping back to one from multi
                // mode targets the row still checked, not the one just unchecked; otherwise the
                // row just changed becomes the target.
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
                // Invalidating runs onPrepareActionMode again so the visible actions follow the
                // new selection.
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
                            // Cleared so keys from an earlier dialog do not travel with the
                            // multiple-delete ids.
                            mDialogBundle.clear();
                            mDialogBundle.putLongArray("multiple_delete_sms_ids",
                                    getLongArrayFromSet(mSmsList));
                            mDialogBundle.putLongArray("multiple_delete_mms_ids",
                                    getLongArrayFromSet(mMmsList));
                            // A separate dialog is used when at least one checked message is
                            // locked.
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
                                    // A protected message gets its own delete dialog, as in the
                                    // multiple case.
                                    if (msgItem.isProtected()) {
                                        showDialog(16, mDialogBundle);
                                    } else {
                                        showDialog(6, mDialogBundle);
                                    }
                                }
                                break;
                            case MENU_RESEND:{
                                    ret = true;
                                    // Under restriction the case still returns true and the action
                                    // mode still closes; only the resend is skipped.
                                    if (MessageSettings.isRestrictionEnabled()) {
                                        totallyDisableBottomPanel();
                                        MessageUtils.showRestrictionWarning(getApplicationContext(), "out");
                                        break;
                                    }
                                    processSendingWarnings(msgItem.getType() == 1);
                                    // msgId is reassigned above, so a final copy is needed for the
                                    // anonymous Runnable to capture it.
                                    final long resendMsgId = msgId;
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs as a background task; the thread id is read
                                            // when it runs, not when the item was clicked.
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
                                    // Details are built from the cursor row at the target
                                    // position, with the size taken from the MessageItem.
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
                                    // Length calculation and the SIM insert run off the UI thread;
                                    // only the toast is posted back to it.
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            final String messageText = msgItem.getBody().toString();
                                            // Element 0 is the number of parts the body needs; a
                                            // body needing 2 parts is refused and nothing is
                                            // inserted.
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

                                                // A null Uri from insert means the copy failed and
                                                // selects the failure message.
                                                final Uri uri = mContentResolver.insert(SIM_CARD_URI, values);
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
            // Every click closes the action mode, handled id or not, and onDestroyActionMode then
            // clears both sets; anything passed on therefore uses arrays copied from them
            // beforehand. An exception thrown above skips this, since the finally block only logs.
            mode.finish();
            return ret;
        }

        /**
         * Keys must match those read in readStateFromBundle.
         */
        public void writeStateToBundle(Bundle outState) {
            outState.putBoolean("is_multi_selection", mIsMultiSelection);
            outState.putInt("target_msg_position", mTargetMsgPosition);
            outState.putInt("locked_messages_counter", mLockedMessagesCounter);
            outState.putLongArray("sms_list", getLongArrayFromSet(mSmsList));
            outState.putLongArray("mms_list", getLongArrayFromSet(mMmsList));
        }

        /**
         * A null bundle leaves the fresh state. Ids are added to the current sets rather than
         * replacing them, and missing keys fall back to false and 0, so the target then becomes
         * position 0 rather than Integer.MIN_VALUE.
         */
        public void readStateFromBundle(Bundle savedInstanceState) {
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

        /**
         * HashSet order is unspecified, so the array order is arbitrary; an empty set gives an
         * empty array, never null.
         */
        private long[] getLongArrayFromSet(HashSet<Long> set) {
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
            // Some checked row is unlocked whenever protected rows are fewer than checked rows; 3
            // checked with 3 protected gives false.
            return mLockedMessagesCounter < mMsgListView.getCheckedItemCount();
        }
    }

}
