/*
 * Exercises Conversation on Robolectric's application context. Each test seeds the SMS store by
 * inserting an inbox message and takes its thread id with threadOf. It then checks what
 * Conversation loads, creates or deletes for that thread. The tests share only the context set in
 * setUp, and count gives the number of rows behind a content Uri. The draft test writes into the
 * platform draft store and calls DraftCache.refresh before polling hasDraft with Start.waitFor,
 * rather than asserting the mark at once.
 */
package com.motorola.messaging.conversation;

import static com.motorola.messaging.SmsHost.threadOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.Start;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.provider.Telephony;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private Context mContext;

    @Before
    public void setUp() {
        // Taken afresh before every test, so no test depends on a context left by another.
        mContext = RuntimeEnvironment.getApplication();
    }

    private int count(Uri uri) {
        // Null projection, selection and order return every row of the Uri. The cursor is closed
        // right after counting.
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** A thread loads with its recipients and unread state; a missing thread gives id 0. */
    @Test
    public void loadsThreadsWithRecipientsAndUnreadState() {
        // The last argument is false here and true in the other tests, and the unread assertion
        // below depends on it.
        long threadId = threadOf(Telephony.Sms.Inbox.addMessage(mContext,
                mContext.getContentResolver(), "5551234", "hello", null, 1000L, false));

        Conversation conv = Conversation.get(mContext, threadId);
        assertEquals(threadId, conv.getThreadId());
        assertEquals("5551234", conv.getRecipients().get(0).getAddress());
        ConversationHeader header = new ConversationHeader(mContext, conv);
        assertTrue(header.hasUnreadMessages());
        assertEquals("hello", header.getSnippet());

        // No message was stored under threadId + 100. get still returns a Conversation, whose
        // thread id is 0, so getThreadId can be called without a null check.
        assertEquals(0, Conversation.get(mContext, threadId + 100).getThreadId());
    }

    /** Known recipients find their thread; new ones get a thread of their own. */
    @Test
    public void getsOrMakesTheThreadOfRecipients() {
        long threadId = threadOf(Telephony.Sms.Inbox.addMessage(mContext,
                mContext.getContentResolver(), "5551234", "hello", null, 1000L, true));

        // The number already has a thread from the message above, so the lookup finds that thread
        // rather than making a new one.
        assertEquals(threadId, Conversation.get(mContext,
                ContactList.getByNumbers("5551234", false, true)).getThreadId());

        Conversation fresh = Conversation.get(mContext,
                ContactList.getByNumbers("5559876", false, true));
        // The number 5559876 has no message yet. ensureThreadId makes a thread, which must be
        // positive, new, and kept by the conversation afterwards.
        long made = fresh.ensureThreadId();
        assertTrue(made > 0);
        assertNotEquals(threadId, made);
        assertEquals(made, fresh.getThreadId());
    }

    /** Deleting keeps locked messages unless asked to delete them too. */
    @Test
    public void deletesThreadsKeepingLockedMessagesUnlessAsked() {
        Uri locked = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "keep me", null, 1000L, true);
        ContentValues values = new ContentValues();
        values.put("locked", 1);
        // Locking is done by writing the locked column straight into the stored message.
        mContext.getContentResolver().update(locked, values, null, null);
        long lockedThread = threadOf(locked);
        long plainThread = threadOf(Telephony.Sms.Inbox.addMessage(mContext,
                mContext.getContentResolver(), "5559876", "bye", null, 2000L, true));

        // Without the flag, both threads are cleared except the locked message, so one SMS row is
        // left in total.
        Conversation.deleteMultiple(mContext, false, new long[] { lockedThread, plainThread });
        assertEquals(1, count(Telephony.Sms.CONTENT_URI));
        // The locked thread still loads with its id because its locked message survived.
        assertEquals(lockedThread, Conversation.get(mContext, lockedThread).getThreadId());

        // With the flag set, the locked message goes too and the store is empty.
        Conversation.deleteMultiple(mContext, true, new long[] { lockedThread });
        assertEquals(0, count(Telephony.Sms.CONTENT_URI));
    }

    /** The draft mark follows a draft saved to the store and then discarded. */
    @Test
    public void draftStateFollowsSavedAndDiscardedDraft() throws Exception {
        long threadId = threadOf(Telephony.Sms.Inbox.addMessage(mContext,
                mContext.getContentResolver(), "5551234", "hello", null, 1000L, true));
        final Conversation conv = Conversation.get(mContext, threadId);
        ContentValues draft = new ContentValues();
        draft.put("thread_id", threadId);
        draft.put("address", "5551234");
        draft.put("body", "unsent");
        // The draft goes into the platform's draft Uri, not through Conversation, so the draft
        // mark has to come from the cache.
        Uri draftUri = mContext.getContentResolver().insert(android.provider.Telephony.Sms.Draft.CONTENT_URI, draft);

        DraftCache.getInstance().refresh();
        assertTrue(Start.waitFor(() -> conv.hasDraft()));

        mContext.getContentResolver().delete(draftUri, null, null);
        DraftCache.getInstance().refresh();
        assertTrue(Start.waitFor(() -> !conv.hasDraft()));
        // Checked once more after the wait, so that a mark which flips back would still fail the
        // test.
        assertFalse(conv.hasDraft());
    }
}
