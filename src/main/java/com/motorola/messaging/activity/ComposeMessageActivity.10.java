package com.motorola.messaging.activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import com.motorola.messaging.R;
import com.motorola.messaging.adapter.MessageListAdapter;
import com.motorola.messaging.addressingwidget.AddressingWidget;
import com.motorola.messaging.addressingwidget.ButtonEditorListAdapter;
import com.motorola.messaging.addressingwidget.MessagingAutoCompleteAdapter;
import com.motorola.messaging.addressingwidget.MessagingButtonAdapter;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.SaveMediaCommand;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.VcardModel;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.view.InteractiveActionBar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Compose and conversation screen. Delayed work and message actions run on mComposerHandler, and
 * the recipient bar is handled by RecipientBarManager.
 */
public class ComposeMessageActivity extends MessagingListActivity implements View.OnClickListener, WorkingMessage.MessageStatusListener {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private Conversation mConversation;
    private Pattern mHighlight;
    private InteractiveActionBar mInteractiveActionBar;
    private String mLargestEmailRecipient;
    private MessageListAdapter mMsgListAdapter;
    private ListView mMsgListView;
    private Button mSendButton;
    private WorkingMessage mWorkingMessage;
    private Bundle mDialogBundle = new Bundle();
    private boolean mMessageAddedToList = true;
    private final ComposerHandler mComposerHandler = new ComposerHandler();

    /**
     * Runs message-item actions on the UI thread and can suppress individual message codes.
     */
    private class ComposerHandler extends Handler {
        private Set<Integer> mBlockedMessages = new HashSet();

        /**
         * Drops any already-queued messages with this code, then rejects later ones in
         * handleMessage() until unblockMessage() is called. The check runs at dispatch time, so a
         * message still queued when it is unblocked is delivered.
         */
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
            // Blocked messages are dropped without running; the debug line is logged only in
            // development builds.
            if (this.mBlockedMessages.contains(Integer.valueOf(msg.what))) {
                if (ComposeMessageActivity.LOCAL_LOG) {
                    Logger.debug("ComposeMsgActivity", "mComposerHandler blocked msg=" + msg.what);
                    return;
                }
                return;
            }
            switch (msg.what) {
                case 0:
                    MessageItem msgItem = (MessageItem) msg.obj;
                    ComposeMessageActivity.this.viewMmsContent(msgItem.getSmilModel());
                    break;
                case 1:
                    final MessageItem msgItem2 = (MessageItem) msg.obj;
                    // saveAllMedia() runs in the background; each result is processed after it
                    // finishes.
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
                    // Only the first slide is shared, picking the image first, then audio, then
                    // video.
                    SlideModel slide = msgItem3.getSmilModel().getSlide(0);
                    MediaModel mediaToShare = null;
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
                    // The queued action runs only when restrictions are off, and only after the
                    // sending warnings are processed.
                    if (!MessageSettings.isRestrictionEnabled()) {
                        ComposeMessageActivity.this.processSendingWarnings(true);
                        Runnable runnable = (Runnable) msg.obj;
                        runnable.run();
                        break;
                    } else {
                        MessageUtils.showRestrictionWarning(ComposeMessageActivity.this, "in");
                        break;
                    }
                case 4:
                    // Scrolls to the last row; with an empty adapter the position passed is -1.
                    ComposeMessageActivity.this.mMsgListView.setSelection(ComposeMessageActivity.this.mMsgListAdapter.getCount() - 1);
                    break;
                case 5:
                    ComposeMessageActivity.this.mMessageAddedToList = true;
                    break;
                case 6:
                    MessageItem msgItem4 = (MessageItem) msg.obj;
                    // Expects the first attachment of the message to be a VcardModel.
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
     * Multi-choice callback for the message list; items are built from the cursor row at a list
     * position.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        private MessageItem getMessageItemAtPosition(int pos) {
            // Returns null when the position has no cursor row.
            Cursor cursor = (Cursor) ComposeMessageActivity.this.mMsgListView.getItemAtPosition(pos);
            return cursor != null ? MessageItem.getMessageItem(ComposeMessageActivity.this.getApplicationContext(), cursor, ComposeMessageActivity.this.mHighlight) : null;
        }

        /**
         * Returns the lowest checked position, since SparseBooleanArray keys are ascending.
         * Unchecked positions can remain as false entries, so the first true value is searched
         * rather than key 0. Returns Integer.MIN_VALUE when nothing is checked.
         */
        private int getCheckedItemPosition() {
            int checkedItemPosition;
            SparseBooleanArray checkedItems = ComposeMessageActivity.this.mMsgListView.getCheckedItemPositions();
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
     * Switches the recipient bar between read-only (mode 1) and the editable composer (mode 2);
     * mode 0 means neither has been set up yet.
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

        /**
         * The composer opens when requested or when the conversation has no messages.
         * mForceComposerMode is true only for an explicit request, not when the empty conversation
         * caused it.
         */
        public RecipientBarManager(boolean composerMode) {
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

        /**
         * Joins the short codes with ", ", for example "1234, 5678". Returns "" when there is no
         * adapter or no codes.
         */
        public String getShortCodes() {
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

        /**
         * Returns null, not an empty list, when the composer was never built.
         */
        public List<String> getAddresses() {
            if (this.mButtonAdapter != null) {
                return this.mButtonAdapter.getAddresses();
            }
            return null;
        }

        /**
         * Ignored unless the composer is showing.
         */
        public void fillComposer(ContactList list) {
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

        /**
         * hideComposer() only acts while mMode is still 2, so it must run before mMode is set to
         * 1; mHeight is reset so getHeight() measures again.
         */
        private void initializeReadOnlyBar() {
            this.mHeight = 0;
            hideComposer();
            this.mMode = 1;
            registerContactListener();
            updateTitle();
        }

        /**
         * The button adapter itself is kept, so the address queries keep answering from the last
         * composer contents. Resetting the capacity with a null listener stops the over-capacity
         * dialog.
         */
        public void destroy() {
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
        }

        public boolean isComposerVisible() {
            // Visible means composer mode (2), an inflated widget, and View.VISIBLE (0).
            return this.mMode == 2 && this.mWidget != null && this.mWidget.getVisibility() == 0;
        }

        public void resolveComposerWidget() {
            if (isComposerVisible()) {
                this.mWidget.convertTextToButton();
            }
        }

        /**
         * Requires the widget to have been inflated by initComposer().
         */
        public void setImeOptions(int options) {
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

        /**
         * Mirrors button adapter changes into the working message and drives the group-type
         * warning.
         */
        private class ButtonDataSetObserver extends DataSetObserver {
            private boolean mShowGroupTypeWarning;

            /**
             * While drafts are loading, this re-posts itself every 200 ms on the composer handler,
             * so the dialog and warning bar reflect the recipients as finally loaded.
             * mInitByGroupMessage is cleared after one dialog, but the warning bar is refreshed on
             * every run.
             */
            Runnable groupTypeInformationRunnable = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (ComposeMessageActivity.this.mWorkingMessage.isLoadingDrafts()) {
                        ComposeMessageActivity.this.mComposerHandler.postDelayed(this, 200L);
                        return;
                    }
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
                // Read the old count before setWorkingRecipients() below; afterwards it would
                // already equal the new count.
                int oldRecipientCount = ComposeMessageActivity.this.mWorkingMessage.getRecipientCount();
                int newRecipientCount = addresses.size();
                // The group-type warning is armed only when the count crosses from at most one
                // recipient to two or more outside draft loading. For example 1 -> 2 arms it,
                // while 2 -> 3 or 0 -> 0 disarm it.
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
                if (MessageSettings.isSmsEmailEnabled()) {
                    String curLargestEmail = RecipientBarManager.this.mButtonAdapter.getLargestEmail();
                    // TextUtils.equals() treats two nulls as equal, so the bottom panel is redrawn
                    // only on a real change.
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
                this.mWidget.setVisibility(8);
                ComposeMessageActivity.this.findViewById(R.id.recipients_editor_holder).setVisibility(8);
                destroy();
            }
        }

        /**
         * Order matters: the widget must exist before the adapters are attached to it, both
         * adapters must exist before addAdapter(), and mMode must be 2 before updateTitle() picks
         * the compose header.
         */
        private void initComposer() {
            if (ComposeMessageActivity.LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "initComposer");
            }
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

        /**
         * A ViewStub can be inflated only once; afterwards the stub id no longer resolves, so the
         * widget is looked up directly. Only the stub path calls setMode(1). Re-showing an
         * existing widget also re-shows the holder that hideComposer() hid.
         */
        private void inflateWidget() {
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
                // If the last row of the widget is scrolled out of view, focus landing on the
                // picker icon is passed on to the send button.
                this.mWidget.getPickerButtonIcon().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override // android.view.View.OnFocusChangeListener
                    public void onFocusChange(View v, boolean hasFocus) {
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
                    // Stored contacts (id > 0), online-album, local and fixed-dial entries get a
                    // chooser dialog whose adapter is built off the UI thread. Any other entry
                    // gets the edit dialog with its raw name.
                    if (data.getId() > 0 || data.hasOnlineAlbumAddress() || data.hasLocalNumber() || data.hasFixedDialNumber()) {
                        TaskManager.SimpleAsyncTask task = new TaskManager.SimpleAsyncTask(ComposeMessageActivity.this.mComposerHandler, 0) {
                            private ButtonEditorListAdapter mButtonListAdapter;

                            @Override // com.motorola.messaging.concurrent.TaskManager.SimpleAsyncTask
                            protected void doInBackground() {
                                this.mButtonListAdapter = new ButtonEditorListAdapter(ComposeMessageActivity.this.getApplicationContext(), data);
                            }

                            @Override // com.motorola.messaging.concurrent.TaskManager.SimpleAsyncTask
                            protected void onPostExecute() {
                                // The task can finish after the activity starts finishing, so no
                                // dialog is shown then. mDialogBundle is shared, so keys from
                                // earlier dialogs stay in it.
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

        /**
         * Cached after the first non-zero measurement; before layout it returns 0 and measures
         * again on the next call.
         */
        public int getHeight() {
            if (this.mHeight == 0 && this.mWidget != null) {
                this.mHeight = this.mWidget.getHeight();
            }
            return this.mHeight;
        }

        @Override // com.motorola.messaging.contact.Contact.ContactUpdateListener
        public void onContactUpdated(Contact updated) {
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

        /**
         * Zero or several recipients in read-only mode take the group branch; for 3 recipients the
         * subtitle is formatted with 3.
         */
        private void updateTitle() {
            String title;
            String subTitle;
            ContactList recipients = ComposeMessageActivity.this.mConversation.getRecipients();
            if (this.mMode == 2) {
                title = ComposeMessageActivity.this.getString(R.string.header_group_compose);
                subTitle = null;
                ComposeMessageActivity.this.mInteractiveActionBar.setClickable(false);
            } else {
                ComposeMessageActivity.this.mInteractiveActionBar.setClickable(true);
                if (recipients.size() == 1) {
                    Contact contact = recipients.get(0);
                    if (contact.existsInDatabase() || contact.isLocalNumber() || contact.isFixedDialContact()) {
                        title = contact.getName();
                        subTitle = contact.getFormattedAddress();
                        // A contact not in the database whose formatted address equals its name
                        // shows no subtitle.
                        if (!contact.existsInDatabase() && TextUtils.equals(title, subTitle)) {
                            subTitle = null;
                            ComposeMessageActivity.this.mInteractiveActionBar.setClickable(false);
                        }
                        // Only contacts stored in the database make the action bar clickable.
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
                    title = recipients.getFormattedListName(ComposeMessageActivity.this);
                    subTitle = ComposeMessageActivity.this.getString(R.string.header_group_conversation, new Object[]{Integer.valueOf(recipients.size())});
                }
            }
            ComposeMessageActivity.this.mInteractiveActionBar.setTitle(title);
            ComposeMessageActivity.this.mInteractiveActionBar.setSubtitle(subTitle);
        }
    }
}
