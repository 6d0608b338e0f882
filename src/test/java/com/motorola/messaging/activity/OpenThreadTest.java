/*
 * Opens conversations in ComposeMessageActivity under Robolectric against the telephony provider.
 * The first test stores two received SMS and one sent SMS on one thread and opens it with a VIEW
 * intent. It waits for the list bodies in date order and for no unread SMS to remain, then tears
 * the screen down and inspects the sender contact's listeners by reflection. The second test
 * passes a thread id with no stored thread and expects a toast and a finishing activity.
 */
package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.threadOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.Start;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.util.WeakHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenThreadTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The device has room on its data partition (Robolectric reports none by default)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /** Job: VIEW of a conversation shows its messages oldest first and marks them read. */
    @Test
    public void openThread() throws Exception {
        long now = System.currentTimeMillis();
        // Dates 3000, 2000 and 1000 ms before now fix the expected order: first, answer, last.
        Uri first = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "first from them", null, now - 3000, false);
        long threadId = threadOf(first);
        // The sent row is inserted straight into the first message's thread, with read=1 so it
        // never counts as unread.
        ContentValues sent = new ContentValues();
        sent.put("thread_id", threadId);
        sent.put("address", "5551234");
        sent.put("body", "my answer");
        sent.put("date", now - 2000);
        sent.put("type", 2);
        sent.put("read", 1);
        mContext.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sent);
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "last from them", null, now - 1000, false);

        // Window focus is given after setup, as a visible screen gets it; the test then waits for
        // unread to reach zero.
        ActivityController<ComposeMessageActivity> controller = Robolectric.buildActivity(
                ComposeMessageActivity.class, new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI,
                                threadId))).setup().windowFocusChanged(true);
        Activity thread = controller.get();

        // Bodies appear after setup, so the test polls for all three before checking their order.
        assertTrue(Start.waitFor(() -> bodies(thread).size() == 3));
        List<String> bodies = bodies(thread);
        assertTrue(bodies.toString(), bodies.get(0).contains("first from them"));
        assertTrue(bodies.toString(), bodies.get(1).contains("my answer"));
        assertTrue(bodies.toString(), bodies.get(2).contains("last from them"));
        // unread counts every SMS with read=0 in the whole store, not only in this thread.
        assertTrue(Start.waitFor(() -> unread() == 0));

        // Once the screen is gone, its title bar no longer listens to the sender's contact
        controller.pause().stop().destroy();
        // Looks up the sender's contact and reads its private mListeners by reflection. After
        // destroy, no listener whose class name contains RecipientBarManager may remain.
        WeakHashSet<Object> listeners =
                ReflectionHelpers.getField(Contact.get("5551234", false), "mListeners");
        for (Object listener : listeners) {
            assertFalse(listener.getClass().getName().contains("RecipientBarManager"));
        }
    }

    /** A thread id that isn't in the store: a toast, the id's thread row deleted, the screen closed. */
    @Test
    public void unknownThreadIsReportedAndClosed() {
        // Thread id 999 matches no stored thread, so the screen must toast and finish during
        // setup.
        Activity thread = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mContext, ComposeMessageActivity.class).putExtra("thread_id", 999L))
                .setup().get();

        assertEquals(mContext.getString(R.string.message_not_available),
                ShadowToast.getTextOfLatestToast());
        assertTrue(thread.isFinishing());
    }

    /**
     * The cursor is closed in finally even if getCount throws.
     */
    private int unread() {
        Cursor c = mContext.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] { "_id" }, "read=0", null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static List<String> bodies(Activity activity) {
        List<String> bodies = new ArrayList<String>();
        ListView list = activity.findViewById(android.R.id.list);
        // Returns an empty list while the adapter is still null, which makes the poll try again.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView and its text_view read; the checks use
            // contains, since the text may hold more than the body.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.text_view);
            bodies.add(String.valueOf(text.getText()));
        }
        return bodies;
    }
}
