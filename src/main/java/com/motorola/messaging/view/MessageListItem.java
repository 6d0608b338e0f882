/*
 * Binds one conversation message to a reusable list row: body text, date, sender, status and group
 * icons, avatar, an MMS thumbnail button and, for incoming MMS not yet downloaded, download and
 * reject controls. bind() does a first pass; while the item is still loading it binds only part of
 * the row and shows a progress bar, and the item's onUpdate callback later posts mBindRunnable to
 * bind every field. Taps, long-press menu choices and manual downloads reach the hosting activity
 * as Messages with integer codes through sendMessageToActivity, so they are dropped until
 * setActivityHandler has been called. Views held in ViewStubs are inflated on first need and kept
 * in fields for every later item, and contact callbacks rebind only the avatar.
 */
package com.motorola.messaging.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.DownloadManager;
import com.motorola.messaging.transaction.TransactionManager;
import com.motorola.messaging.transaction.TransactionService;
import com.motorola.messaging.util.MessageUtils;

/**
 * This class implements distinct view that display all the relevant information
 * about conversation message item.
 */
public class MessageListItem extends RelativeLayout implements
        MessageItem.MessageItemListener , Contact.ContactUpdateListener {

    /**
     * Every debug log call in this class is wrapped in a check of this flag, so none of them runs
     * when it is false.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private TextView mFromView;
    private TextView mDateView;
    private QuickContactDivot mAvatar;
    private ViewGroup mMessageBlock;

    private LinkedTextView mBodyTextView;
    private LinkedTextView mCallbackView;
    /**
     * Null until bindMmsView first meets a downloaded item with a media type; it is then inflated
     * once from its ViewStub and reused for every item later bound to this row.
     */
    private ImageButton mMmsView;
    private ImageView mGroupTypeIndicator;
    private ImageView mProtectedIndicator;
    private ImageView mStatusIndicator;

    /**
     * These four fields are set together by bindDeferredMMSItems the first time an incoming, not
     * yet downloaded item is bound, so they are either all null or all set.
     */
    private LinearLayout mDeferredMmsLayout;
    private Button mRejectButton;
    private Button mDownloadButton;
    private TextView mDownloadingLabel;

    /**
     * Visible only while the bound item is loading; mBindRunnable and onUpdate also read its
     * visibility as the "was still loading" flag.
     */
    private ProgressBar mProgressBar;

    /**
     * Target of sendMessageToActivity; while null, user actions on the row are silently dropped.
     */
    private Handler mActivityHandler;
    /**
     * Compared by reference: bind uses it to skip rebinding the same instance, and the download
     * callback uses it to tell whether the row now shows a different item.
     */
    private MessageItem mCurrentMsgItem;

    private MmsViewClickListener mMmsViewClickListener;
    private MmsViewCreateContextMenuListener mMmsViewCreateContextMenuListener;

    /**
     * Contact for the incoming item's address; this row is registered as its listener, and
     * bindAvatar unregisters it before switching to another contact.
     */
    private Contact mContact;

    /**
     * Handler on the looper of the thread that builds the view; the item and contact callbacks
     * post their rebinds through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Full rebind run after the item reports an update; it reads mCurrentMsgItem when it runs, so
     * it always binds whatever item the row shows at that moment.
     */
    private Runnable mBindRunnable = new Runnable(){
        public void run() {
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
                // Sent only on the visible-to-gone change of the progress bar, so the activity
                // hears code 4 once per finished load, not on every later update.
                mActivityHandler.sendEmptyMessage(4);
            }
            bindCallbackNumber(mCurrentMsgItem);
            bindFrom(mCurrentMsgItem);
            bindDate(mCurrentMsgItem);
            bindStatusIndicator(mCurrentMsgItem);
            bindProtectedIndicator(mCurrentMsgItem);
            bindGroupTypeIndicator(mCurrentMsgItem);
            bindMmsView(mCurrentMsgItem);
            bindDeferredMMSItems(mCurrentMsgItem);
            bindText(mCurrentMsgItem);
            bindAvatar(mCurrentMsgItem);
        }
    };

    /**
     * Posted by onContactUpdated; redraws only the avatar, since the other fields do not depend on
     * the contact.
     */
    private Runnable mBindAvatarRunnable= new Runnable() {
        public void run() {
            bindAvatar(mCurrentMsgItem);
        }};

    /**
     * Builds the long-press menu for the MMS thumbnail; the entries depend on the item's media
     * type, and each entry's id is later mapped to an activity message code by
     * MmsViewContextMenuClickListener.
     */
    private class MmsViewCreateContextMenuListener implements
            View.OnCreateContextMenuListener {

        private MessageItem mMsgItem;
        private MmsViewContextMenuClickListener mClickListener;
        /**
         * Kept so that setMessageItem can close a menu still open for the previous item when the
         * row is rebound.
         */
        private ContextMenu mCurrentMenu;

        MmsViewCreateContextMenuListener() {
            mClickListener = new MmsViewContextMenuClickListener();
        }

        /**
         * The click listener reads mMsgItem when an entry is chosen, so an open menu built for the
         * old item would otherwise act on the new one; closing it prevents that.
         */
        public void setMessageItem(MessageItem msgItem) {
            mMsgItem = msgItem;
            if (mCurrentMenu != null) {
                mCurrentMenu.close();
            }
        }

        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            mCurrentMenu = menu;

            menu.setHeaderTitle(2131427377);
            // The SMIL model supplies the save and forward permissions used for media types 1 to
            // 4.
            SmilModel smil = mMsgItem.getSmilModel();

            // Types 1 to 3 share one layout: play (id 0) always, save (id 3) when saveable, and
            // share (id 5) only when both saveable and forwardable; for example type 2 that is
            // saveable but not forwardable gets ids 0 and 3 only. Types 5 to 8 get fixed entries,
            // and any other type, such as 9, gets a menu with just the header title.
            switch (mMsgItem.getMmsMediaType()) {
                case 1: {
                    addMenuItemsForMedia(menu, 2131427338,
                            2131427368, 2131427372, smil.isSaveable(),
                            (smil.isSaveable() && smil.isForwardable()));
                    break;
                  }
                case 2: {
                    addMenuItemsForMedia(menu, 2131427340,
                            2131427370, 2131427374, smil.isSaveable(),
                            (smil.isSaveable() && smil.isForwardable()));
                    break;
                  }
                case 3: {
                    addMenuItemsForMedia(menu, 2131427339,
                            2131427369, 2131427373, smil.isSaveable(),
                            (smil.isSaveable() && smil.isForwardable()));
                    break;
                  }
                // Type 4 offers open and, when saveable, save, but never share.
                case 4: {
                    menu.add(0, 0, 0, 2131427341)
                            .setOnMenuItemClickListener(mClickListener);
                    if (smil.isSaveable()) {
                        menu.add(0, 3, 3, 2131427371)
                                .setOnMenuItemClickListener(mClickListener);
                    }
                    break;
                  }
                case 5: {
                    menu.add(0, 1, 1, 2131427694)
                            .setOnMenuItemClickListener(mClickListener);
                    break;
                  }
                // Type 6 adds id 6 only when MessageSettings reports the location app as
                // available.
                case 6: {
                    menu.add(0, 1, 1, 2131427690)
                            .setOnMenuItemClickListener(mClickListener);
                    menu.add(0, 4, 4, 2131427692)
                            .setOnMenuItemClickListener(mClickListener);
                    if (MessageSettings.isLocationAppAvailable()) {
                        menu.add(0, 6, 6, 2131427693)
                                .setOnMenuItemClickListener(mClickListener);
                    }
                    break;
                  }
                case 7: {
                    menu.add(0, 1, 1, 2131427695)
                            .setOnMenuItemClickListener(mClickListener);
                    break;
                  }
                case 8: {
                    menu.add(0, 2, 2, 2131427702)
                            .setOnMenuItemClickListener(mClickListener);
                    break;
                  }
            }
        }

        /**
         * Maps entry ids to activity codes: ids 0, 1 and 2 all send 0, id 3 sends 1, id 4 sends 6,
         * id 5 sends 2 and id 6 sends 7; the item sent is the one set by setMessageItem.
         */
        class MmsViewContextMenuClickListener implements MenuItem.OnMenuItemClickListener {
            public boolean onMenuItemClick(MenuItem item) {
                if (LOCAL_LOG) Logger.debug(TAG, "onMenuItemClick() - MsgListMenuClickListener - START");

                switch (item.getItemId()) {
                case 0:
                case 1:
                case 2:
                    // Open the attachment
                    sendMessageToActivity(0, mMsgItem);
                    break;
                case 3:
                    // Save the attachment
                    sendMessageToActivity(1, mMsgItem);
                    break;
                case 4:
                    sendMessageToActivity(6, mMsgItem);
                    break;
                case 5:
                    sendMessageToActivity(2, mMsgItem);
                    break;
                case 6:
                    sendMessageToActivity(7, mMsgItem);
                    // Unlike the other ids, this one forwards the message and then reports the
                    // click as not consumed, so the menu framework goes on with its own handling.
                    return false;

                default:
                    return false;
                }
                return true;
            }
        }

        /**
         * Item ids double as the order value, so play, save and share always sort in that order
         * whichever of them are present.
         */
        private void addMenuItemsForMedia(ContextMenu menu,
                int mediaPlayResId, int mediaSaveResId, int mediaShareResId,
                boolean isSaveable, boolean isShareable) {

            menu.add(0, 0, 0, mediaPlayResId).setOnMenuItemClickListener(mClickListener);
            if (isSaveable) {
                menu.add(0, 3, 3, mediaSaveResId).setOnMenuItemClickListener(mClickListener);
            }
            if (isShareable) {
                menu.add(0, 5, 5, mediaShareResId).setOnMenuItemClickListener(mClickListener);
            }
        }
    }

    /**
     * A plain tap on the thumbnail sends code 0, the same code the menu's open entries use, for
     * the item last set by bindMmsView.
     */
    private class MmsViewClickListener implements View.OnClickListener {
        private MessageItem mMsgItem;

        public void setMessageItem(MessageItem msgItem) {
            mMsgItem = msgItem;
        }

        public void onClick(View v) {
            sendMessageToActivity(0, mMsgItem);
        }
    }

    private static final String TAG = "MessageListItem";

    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mFromView = (TextView) findViewById(R.id.from);
        mBodyTextView = (LinkedTextView) findViewById(R.id.text_view);
        // Keeps carriage-return characters in the body from being shown as they are.
        mBodyTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        mDateView = (TextView) findViewById(R.id.date_view);

        mProtectedIndicator = (ImageView) findViewById(R.id.protected_indicator);
        mGroupTypeIndicator = (ImageView) findViewById(R.id.group_type_indicator);
        mStatusIndicator = (ImageView) findViewById(R.id.status_indicator);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mAvatar = (QuickContactDivot) findViewById(R.id.avatar);
        mMessageBlock = (ViewGroup) findViewById(R.id.message_block);
    }

    /**
     * Rebinding the same instance only re-registers the contact listener and returns. A different
     * item first detaches this row from the old item, then binds the fields that need no loaded
     * data; the rest waits for onUpdate while the item is loading. The isLast argument is not read
     * here.
     */
    public void bind(MessageItem msgItem, boolean isLast) {
        if (mCurrentMsgItem != null) {
            if (mCurrentMsgItem == msgItem) {
                if (mContact != null) {
                    mContact.addListener(this);
                }
                return;
            } else {
                mCurrentMsgItem.clearListener(this);
            }
        }
        // mBindRunnable reads mCurrentMsgItem when it runs, so a rebind queued by the old item's
        // update would otherwise run again for the new item.
        mHandler.removeCallbacks(mBindRunnable);

        mCurrentMsgItem = msgItem;
        // Registers this row so the item's onUpdate calls reach it when its data changes.
        mCurrentMsgItem.setListener(this);

        bindBubble(msgItem);
        bindDate(msgItem);
        bindText(msgItem);
        bindAvatar(msgItem);

        if (!msgItem.isLoading()) {
            bindFrom(msgItem);
            bindCallbackNumber(msgItem);
            bindStatusIndicator(msgItem);
            bindProtectedIndicator(msgItem);
            bindGroupTypeIndicator(msgItem);
            bindMmsView(msgItem);
            bindDeferredMMSItems(msgItem);
            mProgressBar.setVisibility(GONE);
        } else {
            // The MMS view is still bound while loading so a thumbnail recycled from an earlier
            // item is hidden or replaced at once.
            bindMmsView(msgItem);
            mProgressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * The callback line appears only when the setting is enabled and the item is incoming. Its
     * stub is inflated only once a non-empty number first turns up, so an item with an empty
     * number never inflates it, and a later item without a number just hides the existing view.
     */
    private void bindCallbackNumber(MessageItem msgItem) {
        if (MessageSettings.getSmsMmsCallbackNumEnable() && msgItem.isIncoming()) {
            String callbackNum = msgItem.getCallbackNumber();
            // Hide and delay inflation of ViewStub if Callback number is empty
            if (mCallbackView == null && !TextUtils.isEmpty(callbackNum)) {
                ViewStub stubRoot = (ViewStub) findViewById(R.id.callback_stub);
                // If the layout has no such stub, the row logs a warning and shows no callback
                // line for this item.
                if (stubRoot == null) {
                    Logger.warn(TAG, "Callback: Bind failed");
                    return;
                }
                mCallbackView = (LinkedTextView) stubRoot.inflate();
            }
            if (mCallbackView != null) {
                // Hidden while a send is in progress as well as when the number is empty.
                if (msgItem.isSendInProgress() || TextUtils.isEmpty(callbackNum)) {
                    mCallbackView.setVisibility(View.GONE);
                } else {
                    mCallbackView.setVisibility(View.VISIBLE);
                    // The number is passed as the format argument of a string resource.
                    mCallbackView.setText(getContext().getString(
                            2131427349, callbackNum));
                }
            }
        } else if (mCallbackView != null) {
            mCallbackView.setVisibility(View.GONE);
        }
    }

    private void bindFrom(MessageItem msgItem) {
        // The sender line is shown only for items with several recipients and a non-empty sender;
        // for example a sender "abc" is shown as "abc:".
        if (msgItem.hasMultipleRecipients() && !TextUtils.isEmpty(msgItem.getFrom())) {
            mFromView.setVisibility(View.VISIBLE);
            String from = msgItem.getFrom() + ":";
            mFromView.setText(from);
        } else {
            mFromView.setVisibility(View.GONE);
        }
    }

    private void bindDate(MessageItem msgItem) {
        // The timestamp is hidden while the message is still being sent.
        if (!msgItem.isSendInProgress()) {
            mDateView.setVisibility(View.VISIBLE);
            mDateView.setText(msgItem.getTimeStamp());
        } else {
            mDateView.setVisibility(View.GONE);
        }
    }

    private void bindBubble(MessageItem msgItem) {
        // Blocks focus from reaching the message block's children; the item argument is not used.
        mMessageBlock.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    private void bindStatusIndicator(MessageItem msgItem) {
        if (mStatusIndicator == null) {
            Logger.warn(TAG, "StatusIndicator: Bind failed");
        }

        // Failed takes priority over not-sent, which takes priority over delivery status. Incoming
        // items hide the indicator.
        if (msgItem.isOutgoing()) {
            if (msgItem.isFailed()) {
                mStatusIndicator.setImageResource(2130837592);
                mStatusIndicator.setVisibility(View.VISIBLE);
            } else if (msgItem.isOutgoingNotSent()) {
                mStatusIndicator.setImageResource(2130837620);
                mStatusIndicator.setVisibility(View.VISIBLE);
            } else {
                // Reached only for outgoing items that are neither failed nor not-sent; REJECTED
                // and FAILED share one icon, and any other delivery status hides the indicator.
                switch (msgItem.getDeliveryStatus()) {
                case REJECTED:
                case FAILED:
                    mStatusIndicator.setImageResource(2130837616);
                    mStatusIndicator.setVisibility(View.VISIBLE);
                    break;
                case RECEIVED:
                    mStatusIndicator.setImageResource(2130837615);
                    mStatusIndicator.setVisibility(View.VISIBLE);
                    break;
                case PENDING:
                    mStatusIndicator.setImageResource(2130837617);
                    mStatusIndicator.setVisibility(View.VISIBLE);
                    break;
                default:
                    mStatusIndicator.setVisibility(View.GONE);
                    break;
                }
            }
        } else {
            mStatusIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Outgoing items show the self avatar with no quick-contact target. Incoming items swap the
     * contact listener, look up the contact and choose the quick-contact target in this order:
     * stored contact URI, none for online albums, lookup by email, lookup by phone number,
     * otherwise none. The listener means later contact changes rerun this method through
     * mBindAvatarRunnable.
     */
    private void bindAvatar(MessageItem msgItem) {
        Bitmap avatarDrawable;

        if (msgItem.isOutgoing()) {
            // Clears any target left on this reused row by an earlier incoming item.
            mAvatar.assignContactUri(null);
            avatarDrawable = Contact.getSelfAvatar(true);
        } else {
            if (mContact != null) {
                // Unregisters from the previous contact so its updates stop posting avatar rebinds
                // for this row.
                mContact.removeListener(this);
            }
            mContact = Contact.get(msgItem.getAddress(), false);
            mContact.addListener(this);

            // A contact whose address is a local number shows the self avatar and gets no
            // quick-contact target.
            if (mContact.isLocalNumber()) {
                mAvatar.assignContactUri(null);
                avatarDrawable = Contact.getSelfAvatar();
            } else {
                avatarDrawable = mContact.getAvatar();

                // Do not enable the Avatar Quick Contact presence badge if the contact has not
                // been persisted.
                if (mContact.existsInDatabase()) {
                    mAvatar.assignContactUri(mContact.getUri());
                } else if(mContact.isOnlineAlbum()) {
                    mAvatar.assignContactUri(null);
                } else if (mContact.isEmail()) {
                    mAvatar.assignContactFromEmail(mContact.getAddress(), true);
                } else if (mContact.isMessagableNumber()) {
                    mAvatar.assignContactFromPhone(mContact.getAddress(), true);
                } else {
                    mAvatar.assignContactUri(null);
                }
            }
        }
        // Whatever bitmap the branch above chose is applied here, so every path replaces the
        // avatar of a previously bound item.
        mAvatar.setImageBitmap(avatarDrawable);
    }

    private void bindProtectedIndicator(MessageItem msgItem) {
        // The same drawable is used for every protected item, and the icon is hidden otherwise.
        if (msgItem.isProtected()) {
            mProtectedIndicator.setImageResource(2130837597);
            mProtectedIndicator.setVisibility(View.VISIBLE);
        } else {
            mProtectedIndicator.setVisibility(View.GONE);
        }
    }

    private void bindGroupTypeIndicator(MessageItem msgItem) {
        // Single-recipient items hide the icon; multi-recipient ones get one of two drawables
        // depending on isIndividualGroupMessage.
        if (msgItem.hasMultipleRecipients()) {
            if (msgItem.isIndividualGroupMessage()) {
                mGroupTypeIndicator.setImageResource(2130837623);
            } else {
                mGroupTypeIndicator.setImageResource(2130837622);
            }
            mGroupTypeIndicator.setVisibility(View.VISIBLE);
        } else {
            mGroupTypeIndicator.setVisibility(View.GONE);
        }
    }

    private void bindMmsView(MessageItem msgItem) {
        // The thumbnail is hidden for items not yet downloaded, for items whose type is 0 and for
        // items whose MMS media type is 0; otherwise it is inflated on first use, given the media
        // image and pointed at this item.
        if (!msgItem.isDownloaded()) {
            if (mMmsView != null) {
                mMmsView.setVisibility(View.GONE);
            }
        } else if (msgItem.getType() == 0
                || msgItem.getMmsMediaType() == 0) {
            if (mMmsView != null) {
                mMmsView.setVisibility(View.GONE);
            }
        } else {
            if (mMmsView == null) {
                ViewStub stubRoot = (ViewStub) findViewById(R.id.mms_view_stub);
                // The listeners are created and attached only once, together with the view, and
                // are re-targeted to each new item below rather than replaced.
                mMmsView = (ImageButton) stubRoot.inflate().findViewById(R.id.mms_view);

                mMmsViewClickListener = new MmsViewClickListener();
                mMmsView.setOnClickListener(mMmsViewClickListener);

                mMmsViewCreateContextMenuListener = new MmsViewCreateContextMenuListener();
                mMmsView.setOnCreateContextMenuListener(mMmsViewCreateContextMenuListener);
            }

            setMmsImage(msgItem);
            mMmsViewClickListener.setMessageItem(msgItem);
            mMmsViewCreateContextMenuListener.setMessageItem(msgItem);

            mMmsView.setVisibility(View.VISIBLE);
        }
        if (mMmsView != null) {
            // Re-enables the thumbnail, with its tap and long press, on every bind, whether it is
            // shown or hidden.
            setViewBlocked(mMmsView, false);
        }
    }

    /**
     * Controls are shown only for incoming items not yet downloaded: a downloading item shows just
     * the label, otherwise the download button and, when configured, the reject button appear.
     * Outgoing or downloaded items hide all three controls but keep the inflated layout.
     */
    private void bindDeferredMMSItems(MessageItem msgItem) {
        // Hide and delay inflation of ViewStub if message is sent or
        // if Downloaded successfully
        if (msgItem.isIncoming() && !msgItem.isDownloaded()) {

            if (mDeferredMmsLayout == null) {
                ViewStub stubRoot = (ViewStub) findViewById(R.id.deferred_mms_stub);
                if (stubRoot == null) {
                    Logger.warn(TAG, "DeferredMMS: Bind failed");
                    return;
                }
                mDeferredMmsLayout = (LinearLayout) stubRoot.inflate()
                        .findViewById(R.id.deferred_layout);
                mDownloadButton = (Button) mDeferredMmsLayout.
                        findViewById(R.id.download_button);
                mRejectButton = (Button) mDeferredMmsLayout.
                        findViewById(R.id.reject_button);
                mDownloadingLabel = (TextView) mDeferredMmsLayout.
                        findViewById(R.id.downloading_label);
            }
            if (msgItem.isDownloading()) {
                mDownloadingLabel.setVisibility(View.VISIBLE);
                mDownloadButton.setVisibility(View.GONE);
                mRejectButton.setVisibility(View.GONE);
            } else {
                mDownloadingLabel.setVisibility(View.GONE);
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setEnabled(true);
                mDownloadButton.setClickable(true);
                // A new listener is set on every bind so the click always uses the item bound at
                // that time.
                mDownloadButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The download work is wrapped in a Runnable and handed to the
                            // activity with code 3, so the activity decides when it runs.
                            Runnable downloadMMS = new Runnable() {
                                public void run() {
                                    new TaskManager.SimpleAsyncTask(
                                            new Handler(), 0) {
                                        DownloadManager.Result mResult;

                                        @Override
                                        protected void doInBackground() {
                                            if (LOCAL_LOG) Logger.debug(TAG,
                                                    "MMS-STATUS - Download new MMS (manual request)");

                                            DownloadManager downloadManager = TransactionManager
                                                    .getInstance().getDownloadManager();
                                            // Runs off the UI thread; the result is stored in a
                                            // field so onPostExecute can read it.
                                            mResult = downloadManager.markState(
                                                    msgItem.getMmsUri(), 129);
                                        }

                                        @Override
                                        protected void onPostExecute() {
                                            // Only a SUCCESS result changes anything; any other
                                            // result leaves the row and the item unchanged.
                                            if (mResult == DownloadManager.Result.SUCCESS) {
                                                // The row may have been recycled for another item
                                                // while the task ran, so the controls are updated
                                                // only when it still shows this item.
                                                if (mCurrentMsgItem == msgItem) {
                                                    mDownloadingLabel.setVisibility(View.VISIBLE);
                                                    mDownloadButton.setVisibility(View.GONE);
                                                    if (MessageSettings.getMmsWapRejectEnable()) {
                                                        mRejectButton.setVisibility(View.GONE);
                                                    }
                                                }

                                                // set status of msg from happened in database to
                                                // mmsItem Object
                                                msgItem.setDownloadState(
                                                        DownloadManager.STATE_DOWNLOADING);
                                                Intent intent = new Intent(MessageListItem.this.getContext(),
                                                        TransactionService.class);
                                                intent.putExtra("uri", msgItem.getMmsUri().toString());
                                                intent.putExtra("type", 1);
                                                // The service receives the MMS URI as a string
                                                // together with type 1.
                                                MessageUtils.startService(MessageListItem.this.getContext(), intent);
                                            }
                                        }
                                    }.execute("run_downloading");
                                }
                            };

                            sendMessageToActivity(3, downloadMMS);
                        }
                    });

                // Reject button is a configurable feature
                if (MessageSettings.getMmsWapRejectEnable()) {
                    mRejectButton.setVisibility(View.VISIBLE);
                    mRejectButton.setEnabled(true);
                    mRejectButton.setClickable(true);
                    // Asks for confirmation first, with message text that differs for protected
                    // items; the negative button has no listener and only closes the dialog, while
                    // the positive one deletes the MMS row at the item's URI.
                    mRejectButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(2131427354);
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            if (msgItem.isProtected()) {
                                builder.setMessage(2131427486);
                            } else {
                                builder.setMessage(2131427485);
                            }
                            builder.setNegativeButton(2131427452, null);
                            builder.setPositiveButton(2131427493,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {

                                            SqliteManager.delete(getContext(), getContext()
                                                    .getContentResolver(), msgItem.getMmsUri(),
                                                    null, null);
                                        }
                                    });
                            builder.show();
                        }
                    });
                }
            }
        } else if (mDeferredMmsLayout != null) {
            mDownloadButton.setVisibility(View.GONE);
            mRejectButton.setVisibility(View.GONE);
            mDownloadingLabel.setVisibility(View.GONE);
        }
        // Re-enables both buttons on every bind once they exist, whatever their visibility.
        if (mDeferredMmsLayout != null) {
            setViewBlocked(mDownloadButton, false);
            setViewBlocked(mRejectButton, false);
        }
    }

    private void bindText(MessageItem msgItem) {
        // The body view is re-enabled and refilled on every bind; it is hidden when the body is
        // null or empty, and setText still runs so no earlier item's text remains in it.
        setViewBlocked(mBodyTextView, false);
        mBodyTextView.setVisibility(TextUtils.isEmpty(msgItem.getBody()) ? View.GONE
                : View.VISIBLE);
        mBodyTextView.setText(msgItem.getBody());
    }

    private void setMmsImage(MessageItem msgItem) {
        // Types 1 to 3 use the thumbnail of the first slide's image, video or audio model; types 4
        // to 9 use fixed drawables. For any other type, or when slide 0 is null, the button keeps
        // the image it already had.
        switch (msgItem.getMmsMediaType()) {
        case 1:
        {
            SlideModel slide = msgItem.getSmilModel().getSlide(0);
            if (slide != null) {
                ImageModel model = slide.getImage();
                mMmsView.setImageBitmap(model.getThumbnail());
            }
            break;
        }
        case 2:
        {
            SlideModel slide = msgItem.getSmilModel().getSlide(0);
            if (slide != null) {
                VideoModel model = slide.getVideo();
                mMmsView.setImageBitmap(model.getThumbnail());
            }
            break;
        }
        case 3:
        {
            SlideModel slide = msgItem.getSmilModel().getSlide(0);
            if (slide != null) {
                AudioModel model = slide.getAudio();
                mMmsView.setImageBitmap(model.getThumbnail());
            }
            break;
        }
        case 4:
            mMmsView.setImageResource(2130837631);
            break;
        case 5:
            mMmsView.setImageResource(2130837633);
            break;
        case 6:
            mMmsView.setImageResource(2130837629);
            break;
        case 7:
            mMmsView.setImageResource(2130837632);
            break;
        case 8:
            mMmsView.setImageResource(2130837626);
            break;
        case 9:
            mMmsView.setImageResource(2130837534);
            break;
        }
    }

    /**
     * Enabled, clickable and long-clickable are always set together, so one call both blocks or
     * unblocks taps and long presses.
     */
    private void setViewBlocked(View view, boolean isBlocked) {
        view.setEnabled(!isBlocked);
        view.setClickable(!isBlocked);
        view.setLongClickable(!isBlocked);
    }

    public void setActivityHandler(Handler handler) {
        mActivityHandler = handler;
    }

    /**
     * The Message comes from the pool and targets the activity handler, with obj carrying the item
     * or Runnable; nothing is sent while no handler is set.
     */
    private void sendMessageToActivity(int what, Object obj) {
        if (mActivityHandler != null) {
            Message m = Message.obtain(mActivityHandler, what);
            m.obj = obj;
            mActivityHandler.sendMessage(m);
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (isShown()) {
            StringBuilder buf = new StringBuilder();
            if (mCurrentMsgItem.getBody() != null) {
                buf.append(mCurrentMsgItem.getBody());
            }

            // The separator is added only when a body was appended, so a row with no body reads
            // just the timestamp.
            if (buf.length() > 0) {
                buf.append(". ");
            }

            buf.append(mCurrentMsgItem.getTimeStamp());

            if (buf.length() > 0) {
                String textToSpeak;
                if (buf.length() > 500) {
                    textToSpeak = buf.substring(0, 500);
                } else {
                    textToSpeak = buf.toString();
                }

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "Text to speak: " + textToSpeak);
                }

                event.getText().add(textToSpeak);
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Schedules the full rebind: with a 250 ms delay while the progress bar still shows the
     * loading state, otherwise at once.
     */
    public void onUpdate(MessageItem item) {
        int delay = 0;

        if (mProgressBar.getVisibility() == View.VISIBLE) {
            delay = 250;
        }
        mHandler.postDelayed(mBindRunnable, delay);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        View v = mMessageBlock;

        if (v != null) {
            float vX = v.getX();
            float vY = v.getY();
            float top = vY + v.getPaddingTop();
            float left = vX;
            float right = vX + v.getWidth();

            Path path = new Path();
            path.reset();

            // Children are drawn before the line so the line stays on top of them.
            super.dispatchDraw(canvas);

            path.reset();
            path.moveTo(left, top);

            if (mAvatar.getPosition() == 4) {
                path.moveTo(mAvatar.getLeft(), top);
                path.lineTo(right, top);
            } else if (mAvatar.getPosition() == 1) {
                path.moveTo(left, top);
                path.lineTo(mAvatar.getRight(), top);
            }

            Paint paint = new Paint();
            int lineColor = getResources().getColor(2131165191);
            paint.setColor(lineColor);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        } else {
            // Without the message block, the row draws only its children.
            super.dispatchDraw(canvas);
        }
    }

    public void onContactUpdated(final Contact contact) {
        // Posts the avatar rebind to this view's handler rather than binding directly inside the
        // contact callback.
        mHandler.post(mBindAvatarRunnable);
    }

    public void onContactInvalidated(Contact contact) {
        // Our current instance of the contact is now invalid. We need to get a fresh instance of
        // the contact.
        contact.refresh(false);
    }
}
