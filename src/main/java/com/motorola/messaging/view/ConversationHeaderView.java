/*
 * Renders one conversation as a list row: sender, message count, date, snippet, error, draft and
 * browser-message indicators, plus a contact badge. onFinishInflate looks up the child views, and
 * bind then fills all of them from a ConversationHeader. bind also registers the row with the
 * header's contacts and with the global DraftCache. Contact and draft callbacks post their view
 * changes through mHandler. removeListeners undoes both registrations; bind never removes earlier
 * ones, so callers must call removeListeners before rebinding to another header.
 */
package com.motorola.messaging.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.activity.ContactsGridActivity;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.ConversationHeader;
import com.motorola.messaging.conversation.DraftCache;
import com.motorola.messaging.logger.Logger;

public class ConversationHeaderView extends RelativeLayout implements
        Contact.ContactUpdateListener, DraftCache.OnDraftChangedListener {
    private static final String TAG = ConversationHeaderView.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    /**
     * A single bold span shared by every row's formatted text.
     */
    private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Header from the latest bind; read later by the contact and draft callbacks and by
     * removeListeners.
     */
    private ConversationHeader mConversationHeader;
    private TextView mFromView;
    private TextView mCountView;
    private TextView mDateView;
    private TextView mLastMessageTextView;
    private View mDraftView;
    private View mBrowserMsgView;
    private View mErrorIndicator;
    private QuickContactBadge mBadge;
    private Drawable mDefaultBadgeDrawable;
    /**
     * Created with no looper argument, so posted work runs on the thread that built the view.
     */
    private Handler mHandler = new Handler();

    public ConversationHeaderView(Context context) {
        super(context);
    }

    public ConversationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setConversationHeader(ConversationHeader header) {
        mConversationHeader = header;
    }

    /**
     * Click handler that does nothing. It is set on single-recipient badges so that a handler from
     * an earlier binding does not carry over when no contact target is found.
     */
    private final View.OnClickListener mDummyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFromView = (TextView) findViewById(R.id.conversation_from);
        mCountView = (TextView) findViewById(R.id.conversation_count);
        mLastMessageTextView = (TextView) findViewById(R.id.conversation_last_message);
        mDateView = (TextView) findViewById(R.id.conversation_date);
        mDraftView = findViewById(R.id.draft_indicator);
        mBrowserMsgView = findViewById(R.id.browser_message);
        mErrorIndicator = findViewById(R.id.error_indicator);
        mBadge = (QuickContactBadge) findViewById(R.id.contact_badge);
        // Captured before any binding changes the image; restored whenever no avatar is found.
        mDefaultBadgeDrawable = mBadge.getDrawable();
    }

    /**
     * Chooses avatar and click target from the recipient count. One recipient: the self avatar for
     * a local number, else the contact's avatar, with a click that opens the stored contact or
     * looks it up by email or phone. Several recipients: a group avatar and a click that lists all
     * addresses. Zero recipients leaves the click state untouched and only resets the image.
     */
    private void updateBadge() {
        final ConversationHeader ch = mConversationHeader;
        Bitmap avatar = null;
        ContactList recipients = ch.getContacts();
        if (recipients.size() == 1) { // it's a single contact
            // Clears a URI left by a previous binding before a new one may be assigned.
            mBadge.assignContactUri(null); // needed to reset the contact uri
            mBadge.setOnClickListener(mDummyClickListener);
            final Contact contact = recipients.get(0);
            if (contact.isLocalNumber()) {
                avatar = Contact.getSelfAvatar();
            } else {
                avatar = contact.getAvatar();

                if (contact.existsInDatabase()) {
                    mBadge.assignContactUri(contact.getUri());
                    // Making the badge its own listener restores QuickContactBadge's built-in
                    // click handling.
                    mBadge.setOnClickListener(mBadge);
                } else if (!contact.isOnlineAlbum()) {
                    if (contact.isEmail()) {
                        mBadge.assignContactFromEmail(contact.getAddress(), true);
                        mBadge.setOnClickListener(mBadge);
                    } else if (contact.isMessagableNumber()) {
                        mBadge.assignContactFromPhone(contact.getAddress(), true);
                        mBadge.setOnClickListener(mBadge);
                    }
                }
            }
        } else if (recipients.size() > 1) {
            avatar = recipients.getAvatar(getContext());
            // The badge URI points at the first recipient, but the click handler below overrides
            // the badge's own behaviour.
            mBadge.assignContactUri(recipients.get(0).getUri());
            mBadge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ContactsGridActivity.class);
                    // Addresses are read at click time from the header captured when the badge was
                    // set up.
                    intent.putExtra("contacts",
                            ch.getContacts().getAddressesAsArray());
                    getContext().startActivity(intent);
                }
            });
        }
        if (avatar != null) {
            mBadge.setImageBitmap(avatar);
        } else {
            mBadge.setImageDrawable(mDefaultBadgeDrawable);
        }
    }

    private void updateFromView() {
        final ConversationHeader ch = mConversationHeader;
        // Recipients are refreshed first so getFrom reflects the updated contact.
        ch.updateRecipients();
        // Bold follows !isRead here, while bind uses hasUnreadMessages.
        mFromView.setText(formatBold(ch.getFrom(), !ch.isRead()));
        updateBadge();
    }

    public void onContactUpdated(Contact updated) {
        // Posting moves the refresh onto mHandler's thread, whichever thread reported the update.
        mHandler.post(new Runnable() {
            public void run() {
                updateFromView();
            }
        });
    }

    /**
     * If we are a Wap Push Browser Message. display it.
     */
    public void setWapPushIndicator(String from, boolean isUnread) {
        // Matches on the sender display text, ignoring case, rather than on any message type.
        if (from.equalsIgnoreCase("browser message")) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "Wap Push msg");
            }
            // mBrowserMsgView was itself found by this id, so this lookup returns that same view
            // when it is an ImageView.
            ImageView mIconView = (ImageView) mBrowserMsgView.findViewById(R.id.browser_message);
            if (mIconView != null) {
                if (isUnread) {
                    mIconView.setImageResource(R.drawable.mms_green_stripe);
                } else {
                    mIconView.setImageResource(R.drawable.mms_green_nostripe);
                }
                mBrowserMsgView.setVisibility(View.VISIBLE);
            } else {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "WapPushMessage Icon not available");
                }
                mBrowserMsgView.setVisibility(View.GONE);
            }
        } else {
            mBrowserMsgView.setVisibility(View.GONE);
        }
    }

    private void setTextColorState(TextView field, boolean hasUnreadMessages) {
        int colorList = 0;

        if (hasUnreadMessages) {
            colorList = R.color.conversation_list_item_text_color_unread;
        } else {
            colorList = R.color.conversation_list_item_text_color_read;
        }
        // Both branches assign a resource id, so this check only guards the initial zero.
        if (colorList != 0) {
            ColorStateList color = getContext().getResources().getColorStateList(colorList);
            field.setTextColor(color);
        }
    }

    public void bind(Context context, final ConversationHeader ch) {
        setConversationHeader(ch);
        final boolean hasUnreadMessages = ch.hasUnreadMessages();
        // Picks one of two background drawables according to unread state.
        final int background = hasUnreadMessages ? 2130837515
                : 2130837514;

        setBackgroundResource(background);

        mFromView.setText(formatBold(ch.getFrom(), hasUnreadMessages));
        setTextColorState(mFromView, hasUnreadMessages);

        int messageCount = ch.getMessageCount();
        // The count line is hidden when there are no messages.
        if (messageCount > 0) {
            mCountView.setText(formatBold(context.getString(R.string.messages_count,
                    ch.getMessageCount()), hasUnreadMessages));
            mCountView.setVisibility(View.VISIBLE);
            setTextColorState(mCountView, hasUnreadMessages);
        } else {
            mCountView.setVisibility(View.GONE);
        }

        mDateView.setText(formatBold(ch.getDate(), hasUnreadMessages));
        setTextColorState(mDateView, hasUnreadMessages);

        mLastMessageTextView.setText(ch.getSnippet());
        // Carriage returns in the snippet are hidden so it stays on one line.
        mLastMessageTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        setTextColorState(mLastMessageTextView, hasUnreadMessages);

        mErrorIndicator.setVisibility(ch.hasError() ? View.VISIBLE : View.GONE);
        mDraftView.setVisibility(ch.hasDraft() ? View.VISIBLE : View.GONE);

        setWapPushIndicator(ch.getFrom(), hasUnreadMessages);
        updateBadge();

        ContactList contacts = ch.getContacts();
        // Registered through the list, but removeListeners detaches from each contact
        // individually.
        contacts.addListener(this);

        // The draft listener is global, so onDraftChanged filters callbacks by thread id.
        DraftCache.getInstance().addOnDraftChangedListener(this);
    }

    // Formats the string to be bold if needed
    private CharSequence formatBold(String str, boolean isUnread) {
        SpannableStringBuilder buf = new SpannableStringBuilder(str);
        if (isUnread) {
            // The span covers the whole text; with inclusive-exclusive flags, text inserted at the
            // start turns bold and text appended at the end does not.
            buf.setSpan(STYLE_BOLD, 0, buf.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return buf;
    }

    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        // The header's draft flag updates immediately on the calling thread; only the view change
        // is posted.
        if (mConversationHeader.getThreadId() == threadId) {
            mConversationHeader.updateDraft(hasDraft);
            mHandler.post(new Runnable() {
                public void run() {
                    mDraftView.setVisibility(hasDraft ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void onContactInvalidated(Contact updated) {
        // The row is not redrawn here; the invalidated contact is only asked to refresh.
        updated.refresh(false);
    }

    /**
     * Stops listening to this row's contacts and to the draft cache.
     */
    public void removeListeners() {
        // A row that was never bound has no header, but the draft listener is still removed.
        if (mConversationHeader != null) {
            for (Contact c : mConversationHeader.getContacts()) {
                c.removeListener(this);
            }
        }
        DraftCache.getInstance().removeOnDraftChangedListener(this);
    }
}
