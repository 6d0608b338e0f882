/*
 * Wraps a Conversation to supply what one conversation-list row shows. Most getters read the
 * conversation on each call. The recipients and the draft flag are instead copied at construction
 * and change only through updateRecipients and updateDraft. The draft flag is volatile so that
 * updateDraft can run on another thread. getDate formats the conversation's timestamp with
 * MessageUtils.
 */
package com.motorola.messaging.conversation;

import android.content.Context;

import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.util.MessageUtils;

/**
 * What one row of the conversation list shows of a conversation.
 */
public class ConversationHeader {
    private final Context mContext;
    private final Conversation mConversation;
    /**
     * Not final so that updateRecipients can replace it; until that call, getContacts and getFrom
     * keep using the list read in the constructor.
     */
    private ContactList mContacts;
    /**
     * Volatile so that a write from updateDraft on a listener thread is seen by a later hasDraft
     * on another thread without locking.
     */
    private volatile boolean mHasDraft;

    public ConversationHeader(Context context, Conversation conversation) {
        mContext = context;
        mConversation = conversation;
        mContacts = conversation.getRecipients();
        // The draft state is read only once here; after that it follows the conversation only when
        // something calls updateDraft.
        mHasDraft = conversation.hasDraft();
    }

    public ContactList getContacts() {
        return mContacts;
    }

    /**
     * The recipients' names, comma-joined; never null.
     */
    public String getFrom() {
        String from = mContacts.getFormattedListName(mContext);
        // The formatted name can be null, and it is mapped to the empty string so a row can show
        // it directly.
        return from == null ? "" : from;
    }

    /**
     * The exact negation of hasUnreadMessages, so the two methods never agree.
     */
    public boolean isRead() {
        return !mConversation.hasUnreadMessages();
    }

    public boolean hasUnreadMessages() {
        return mConversation.hasUnreadMessages();
    }

    public int getMessageCount() {
        return mConversation.getMessageCount();
    }

    public String getDate() {
        return MessageUtils.formatShortTimeStampString(mContext, mConversation.getDate());
    }

    public String getSnippet() {
        return mConversation.getSnippet();
    }

    public boolean hasError() {
        return mConversation.hasError();
    }

    public boolean hasDraft() {
        return mHasDraft;
    }

    public long getThreadId() {
        return mConversation.getThreadId();
    }

    /**
     * Called from the draft listener, on any thread.
     */
    public void updateDraft(boolean hasDraft) {
        mHasDraft = hasDraft;
    }

    /**
     * Reads the recipients again, after their contacts changed.
     */
    public void updateRecipients() {
        mContacts = mConversation.getRecipients();
    }
}
