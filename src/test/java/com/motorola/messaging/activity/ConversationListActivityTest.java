/*
 * Drives the conversation list screen against a stored set of SMS threads. One test checks row
 * contents for an unread thread and a drafted thread, plus the title's unread count and the
 * marking of new messages as seen. The delete tests check rows in the list's selection mode and
 * run its delete action through clickDelete. They then read the confirmation dialog and press its
 * positive button. Afterwards they confirm through direct provider queries which threads and
 * messages remain, including whether locked messages survive. Rows are found by their sender text,
 * because their order depends on message dates.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.R;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.Start;
import com.motorola.messaging.conversation.DraftCache;
import com.motorola.messaging.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
public class ConversationListActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Job: the launcher screen lists an unread SMS thread and a thread with a draft. */
    @Test
    public void browseConversations() throws Exception {
        // The final false leaves this message unread, unlike the other tests' true; the bold
        // sender and the title's count of 1 depend on it.
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "are you there?", null, System.currentTimeMillis() - 60000, false);
        // The draft thread gets no received message, only a type 3 row, which is the draft type in
        // the platform's SMS columns.
        long draftThread = android.provider.Telephony.Threads.getOrCreateThreadId(mContext,
                "5559876");
        ContentValues draft = new ContentValues();
        draft.put("thread_id", draftThread);
        draft.put("body", "half written");
        draft.put("type", 3);
        mContext.getContentResolver().insert(Telephony.Sms.CONTENT_URI, draft);
        // The host made the app before the test stored the draft; the cache reads the store
        // again, as it does when the app starts
        DraftCache.getInstance().refresh();

        final Activity screen = Start.launch();
        // The poll's result is not asserted here; the next line fails with the actual count if it
        // timed out.
        Start.waitFor(() -> rowCount(screen) == 2);
        assertEquals(2, rowCount(screen));

        // The list shows numbers with a dash, so rows are matched on "555-1234" rather than the
        // stored digits.
        View unread = row(screen, "555-1234");
        View drafted = row(screen, "555-9876");
        assertNotNull(Start.listRows(screen).toString(), unread);
        assertNotNull(Start.listRows(screen).toString(), drafted);
        assertEquals("are you there?", text(unread, R.id.conversation_last_message));
        assertFalse(text(unread, R.id.conversation_date).isEmpty());
        CharSequence from = ((TextView) unread.findViewById(R.id.conversation_from)).getText();
        // Bold spans on the sender mark an unread thread; the drafted thread's sender below must
        // carry none.
        assertTrue(((Spanned) from).getSpans(0, from.length(), StyleSpan.class).length > 0);
        assertEquals(View.GONE, unread.findViewById(R.id.draft_indicator).getVisibility());

        assertEquals(View.VISIBLE, drafted.findViewById(R.id.draft_indicator).getVisibility());
        CharSequence draftFrom = ((TextView) drafted.findViewById(R.id.conversation_from)).getText();
        // The draft thread holds no unread message, so its sender has zero StyleSpans.
        assertEquals(0, ((Spanned) draftFrom).getSpans(0, draftFrom.length(), StyleSpan.class).length);

        // The title counts the unread thread; the new message is marked seen
        assertEquals(mContext.getString(R.string.app_label) + " "
                + mContext.getString(R.string.message_count, 1),
                String.valueOf(screen.getActionBar().getTitle()));
        // countUnseen asks only for seen=0 rows in the inbox, so 0 means the screen updated the
        // one new message.
        Start.waitFor(() -> countUnseen() == 0);
        assertEquals(0, countUnseen());
    }

    /**
     * Job: deleting one thread, then two of which one holds a locked message; each time the
     * confirmation the code shows, and the threads gone from the store.
     */
    @Test
    public void deleteConversations() throws Exception {
        // Dates one second apart give the three threads a fixed recency order, though rows are
        // still located by text.
        long now = System.currentTimeMillis();
        Uri locked = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "keep this", null, now - 3000, true);
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        // The lock is applied with a separate update of the row just inserted.
        mContext.getContentResolver().update(locked, lock, null, null);
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5559876",
                "second", null, now - 2000, true);
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5550000",
                "third", null, now - 1000, true);
        final Activity screen = Start.launch();
        assertTrue(Start.waitFor(() -> rowCount(screen) == 3));
        ListView list = screen.findViewById(android.R.id.list);

        // Checking an item puts the list into its selection mode; clickDelete then reaches that
        // mode's menu.
        list.setItemChecked(position(screen, "555-9876"), true);
        AlertDialog dialog = clickDelete(list);
        assertEquals(mContext.getString(R.string.confirm_delete_conversation),
                text(dialog.getWindow().getDecorView(), R.id.message));
        // A single thread without locked messages gets the singular message and no check box.
        assertEquals(View.GONE, dialog.findViewById(R.id.checkbox).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting on both counts makes sure the store lost the thread and the list re-queried
        // before the next selection.
        assertTrue(Start.waitFor(() -> threadCount() == 2 && rowCount(screen) == 2));

        list.setItemChecked(position(screen, "555-1234"), true);
        list.setItemChecked(position(screen, "555-0000"), true);
        dialog = clickDelete(list);
        assertEquals(mContext.getString(R.string.confirm_delete_conversations),
                text(dialog.getWindow().getDecorView(), R.id.message));
        // With the locked thread selected the box appears and starts unchecked; clicking it
        // extends the delete to locked messages, so the message count reaches 0.
        CheckBox alsoLocked = dialog.findViewById(R.id.checkbox);
        assertEquals(View.VISIBLE, alsoLocked.getVisibility());
        assertFalse(alsoLocked.isChecked());
        alsoLocked.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Start.waitFor(() -> threadCount() == 0));
        assertEquals(0, messageCount());
        boolean told = false;
        for (Intent sent : MmsPlatform.broadcasts()) {
            // Folding with |= keeps told true once any recorded broadcast carries the
            // thread-change action.
            told |= "com.motorola.blur.conversations.THREAD_CHANGED".equals(sent.getAction());
        }
        assertTrue(told);
    }

    /** A lone thread with a locked message offers the check box; left unchecked, the lock holds. */
    @Test
    public void deleteKeepsLockedMessagesUnlessAsked() throws Exception {
        long now = System.currentTimeMillis();
        Uri locked = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "keep this", null, now - 2000, true);
        ContentValues lock = new ContentValues();
        lock.put("locked", 1);
        mContext.getContentResolver().update(locked, lock, null, null);
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "let this go", null, now - 1000, true);
        final Activity screen = Start.launch();
        ListView list = screen.findViewById(android.R.id.list);

        // Position 0 is the only row, since both messages share one number.
        list.setItemChecked(0, true);
        AlertDialog dialog = clickDelete(list);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkbox).getVisibility());
        // Confirming without ticking the box removes only the unlocked message, leaving one row,
        // and that row is the locked one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Start.waitFor(() -> messageCount() == 1));
        assertEquals(1, messageCount());
        assertEquals(1, count(locked));
    }

    /** The delete action of the list's selection mode; returns the confirmation it shows. */
    private static AlertDialog clickDelete(ListView list) throws Exception {
        // The list keeps its selection-mode ActionMode in a private field, so it is read by
        // reflection.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // Runs the menu item with id 0, which these tests use as delete, with no flags.
        mode.getMenu().performIdentifierAction(0, 0);
        // The dialog may be shown asynchronously, so this polls until the latest dialog exists and
        // is showing.
        Start.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int threadCount() {
        // The simple conversations URI returns one row per thread, so its count is the thread
        // count.
        return count(Uri.parse("content://mms-sms/conversations?simple=true"));
    }

    private int messageCount() {
        return count(Telephony.Sms.CONTENT_URI);
    }

    /**
     * The cursor is closed even when getCount throws; a null cursor would fail with a
     * NullPointerException.
     */
    private int count(Uri uri) {
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Returns the first row whose sender text contains the given text, and throws so that a
     * missing row fails the test at once.
     */
    private static int position(Activity screen, String from) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.conversation_from).contains(from)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + from);
    }

    private int countUnseen() {
        Cursor c = mContext.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[] { "_id" }, "seen=0", null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Before the list gets its adapter the count reads 0, so polls can start right after launch.
     */
    private static int rowCount(Activity screen) {
        ListView list = screen.findViewById(android.R.id.list);
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Returns null instead of throwing, so callers can assert with the full row dump as the
     * message.
     */
    private static View row(Activity screen, String from) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.conversation_from).contains(from)) {
                return row;
            }
        }
        return null;
    }

    /**
     * String.valueOf turns the view's CharSequence into a String for equality and contains checks.
     */
    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }
}
