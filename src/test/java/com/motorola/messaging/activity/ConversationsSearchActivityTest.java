/*
 * Tests message search from the conversation list's search box through to the opened thread. The
 * first test submits "hello" in the SearchView to produce a search intent, then builds
 * ConversationsSearchActivity from that intent and checks the result rows and summary. It clicks
 * the matching row and checks the view intent's thread URI and extras. It then opens
 * ComposeMessageActivity with that intent and verifies which words in the body get a background
 * span. Last, it polls the recent-suggestions provider for the saved query. The second test checks
 * that an empty query yields no rows, no summary and no stored suggestion.
 */
package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.threadOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.Start;
import com.motorola.messaging.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ConversationsSearchActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Job: a search for "hello" from the list's search box lists the two messages that hold it, opening one opens
     * its thread at that message with the word marked, and the query is offered again as a recent
     * suggestion.
     */
    @Test
    public void searchMessages() throws Exception {
        // Of three messages only two contain "hello"; the hit, from 5551234, shares its thread
        // with the non-matching message.
        long now = System.currentTimeMillis();
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "something else", null, now - 3000, true);
        Uri hit = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "hello there, hello", null, now - 2000, true);
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5559876",
                "Say hello to Ann", null, now - 1000, true);

        Activity list = Start.launch();
        View decor = list.getWindow().getDecorView();
        // Clicking the action expands the search view, which find then polls for until one is
        // shown.
        decor.findViewById(R.id.action_search).performClick();
        Start.waitFor(() -> find(decor, SearchView.class) != null);
        // Submitting with true fires the search, and its intent is captured rather than started.
        find(decor, SearchView.class).setQuery("hello", true);
        Intent searchIntent = shadowOf(list).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(ConversationsSearchActivity.class,
                searchIntent).setup().get();

        ListView results = search.findViewById(R.id.results_summary_listview);
        // "hello there, hello" counts once despite two matches, and "Say hello to Ann" is the
        // other row, so the count is 2.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(mContext.getString(R.string.number_of_search_results, "hello"),
                ((TextView) search.findViewById(R.id.result_text)).getText().toString());

        // The hit's row is looked up by message id rather than assumed to be at a fixed position.
        int position = positionOf(results, ContentUris.parseId(hit));
        // A null view is enough here, since only the position and id are passed to the click
        // handling.
        results.performItemClick(null, position, results.getAdapter().getItemId(position));
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        long threadId = threadOf(hit);
        assertEquals(ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI,
                threadId), open.getData());
        // These extras tell the thread which message to select, its kind and the word to mark.
        assertEquals(ContentUris.parseId(hit), open.getLongExtra("select_id", -1));
        assertEquals("sms", open.getStringExtra("select_type"));
        assertEquals("hello", open.getStringExtra("highlight"));
        // The thread opens with the hit's words marked
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Activity thread = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup()
                .get();
        ListView messages = thread.findViewById(android.R.id.list);
        assertTrue(Start.waitFor(() -> messages.getAdapter() != null
                && messages.getAdapter().getCount() == 2));
        // Position 1 is the later message of the thread, which the body check confirms is the hit.
        CharSequence body = ((TextView) messages.getAdapter().getView(1, null, messages)
                .findViewById(R.id.text_view)).getText();
        assertEquals("hello there, hello", body.toString());
        // In "hello there, hello" the word spans are [0,5) for hello, [6,11) for there and [13,18)
        // for hello, so both hellos are marked and there is not.
        assertEquals(1, ((Spanned) body).getSpans(0, 5, BackgroundColorSpan.class).length);
        assertEquals(0, ((Spanned) body).getSpans(6, 11, BackgroundColorSpan.class).length);
        assertEquals(1, ((Spanned) body).getSpans(13, 18, BackgroundColorSpan.class).length);

        // The recent-suggestions provider offers the query back (it is saved on its own thread)
        assertTrue(Start.waitFor(() -> "hello".equals(firstSuggestion("hel"))));
    }

    /** An empty query runs no search and is not kept as a suggestion. */
    @Test
    public void emptyQueryShowsNoResults() throws Exception {
        // An ACTION_SEARCH intent with an empty query, built directly without the list.
        Activity search = Robolectric.buildActivity(ConversationsSearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "")).setup().get();

        ListView results = search.findViewById(R.id.results_summary_listview);
        assertEquals(0, results.getAdapter().getCount());
        assertEquals("", ((TextView) search.findViewById(R.id.result_text)).getText().toString());
        // Null means the suggestions cursor is empty for an empty prefix, so nothing was saved.
        assertEquals(null, firstSuggestion(""));
    }

    /**
     * Depth-first search returning the first instance of the class that isShown, which requires it
     * and all ancestors to be visible; null if none.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view) && view.isShown()) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The typed text goes in as the one selection argument; the result is the first row's
     * suggested query, or null when the cursor has no rows.
     */
    private String firstSuggestion(String typed) {
        Cursor c = mContext.getContentResolver().query(
                Uri.parse("content://com.motorola.messaging.search/search_suggest_query"),
                null, " ?", new String[] { typed }, null);
        try {
            return c.moveToFirst()
                    ? c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)) : null;
        } finally {
            c.close();
        }
    }

    private static int positionOf(ListView results, long messageId) {
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            // The adapter's item is its cursor moved to position i, so _id is read from the
            // current row.
            Cursor row = (Cursor) results.getAdapter().getItem(i);
            if (row.getLong(row.getColumnIndex("_id")) == messageId) {
                return i;
            }
        }
        throw new AssertionError("no result row for message " + messageId);
    }
}
