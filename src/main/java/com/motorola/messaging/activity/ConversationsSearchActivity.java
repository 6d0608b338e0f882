package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;

/**
 * Dedicated search activity for searching result from given query.
 */
public class ConversationsSearchActivity extends Activity {

    /** Local results adapter. */
    private SearchResultsAdapter mResultsAdapter;

    /** The text input field. */
    private EditText mTextInput;

    /** The report of results. */
    private TextView mResultsText;

    /** The last query executed. */
    private String mLastQuery;

    /** Action bar for the activity */
    private ActionBar mActionBar;

    /**
     * Initializes the search utility activity.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String action = intent.getAction();
        // Only a search intent builds the layout; any other action leaves the activity blank with
        // every view field null.
        if (Intent.ACTION_SEARCH.equals(action)) {
            setContentView(R.layout.conversations_search);
            setupActionBar();

            mTextInput = (EditText) findViewById(R.id.query_text);
            final String initialQueryText;
            final String initialInputText;
            // After recreation both strings are restored separately, because the input text may
            // have been edited since the last search ran. The recent suggestion is saved only on
            // first launch, so recreation does not record it again.
            if (savedInstanceState != null) {
                initialQueryText = savedInstanceState
                        .getString("CURRENT_QUERY_STRING");
                initialInputText = savedInstanceState
                        .getString("CURRENT_TEXT_INPUT_STRING");
            } else {
                // On first launch the input box and the executed query both start from the
                // SearchManager.QUERY extra.
                initialQueryText = intent.getStringExtra(SearchManager.QUERY);
                initialInputText = initialQueryText;

                // Save the query in recent suggestion.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "com.motorola.messaging.search", 1);
                suggestions.saveRecentQuery(initialQueryText, null);
            }

            mTextInput.setText(initialInputText);
            // Places the caret after the last character so typing continues the query.
            mTextInput.setSelection(mTextInput.getText().length());
            mTextInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            mTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        final Editable text = mTextInput.getText();
                        if (text != null) {
                            executeSearch(text.toString());
                        }
                    }
                    // Returning false lets the default editor action still run after the search.
                    return false;
                }
            });

            mResultsText = (TextView) findViewById(R.id.result_text);

            Button searchBtn = (Button) findViewById(R.id.search_btn);
            searchBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Editable text = mTextInput.getText();
                    if (text != null) {
                        executeSearch(text.toString());
                    }
                }
            });

            // Starts with no cursor. executeSearch later supplies one through changeCursor, which
            // also closes the previous cursor.
            mResultsAdapter = new SearchResultsAdapter(this, null);

            ListView results = (ListView) findViewById(R.id.results_summary_listview);
            results.setAdapter(mResultsAdapter);
            results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    launchResult(mResultsAdapter.getCursor(), position, id);
                }
            });

            // Runs last because executeSearch writes to both the adapter and the result text,
            // which must exist by now.
            executeSearch(initialQueryText);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mLastQuery is the last query actually run, not the current input text. It stays null if
        // no search has run.
        outState.putString("CURRENT_QUERY_STRING", mLastQuery);
        if (mTextInput != null) {
            outState.putString("CURRENT_TEXT_INPUT_STRING",
                    mTextInput.getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        if (mResultsAdapter != null) {
            mResultsAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * Enables up navigation in the action bar.
     */
    private void setupActionBar() {
        mActionBar =  getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Executes search for the given query string.
     *
     * @param query The query string to search for.
     */
    private void executeSearch(final String query) {
        // Null, empty or whitespace-only queries do nothing: the previous results, the header and
        // mLastQuery stay as they were.
        if (query != null && query.trim().length() > 0) {
            Uri uri = Telephony.MmsSms.SEARCH_URI.buildUpon().appendQueryParameter("pattern", query).build();
            mLastQuery = query;

            Cursor cursor = SqliteManager.query(this, getContentResolver(),
                    uri, null, null, null, null);

            if (cursor != null) {
                try {
                    // moveToFirst forces the query to run, so an SQLiteException from the pattern
                    // surfaces here rather than while rows bind. The cursor is then closed and
                    // replaced by null.
                    cursor.moveToFirst();
                } catch (SQLiteException e) {
                    Logger.warn("ConversationsSearchActivity",
                            "Could not perform search with given query:" + query);

                    SqliteManager.closeCursor(cursor);
                    cursor = null;
                }
            }
            // A null cursor empties the list, but the header below is still set for the query.
            mResultsAdapter.changeCursor(cursor);

            // Show the results header for the query.
            mResultsText.setText(getResources().getString(
                    R.string.number_of_search_results, query));
        }
    }

    /**
     * Launches a results item given the selected item.
     *
     * @param cursor The data pointed to by the adapter.
     * @param position The selected position.
     * @param id The id of item clicked.
     */
    protected void launchResult(Cursor cursor, int position, long id) {

        // Row data comes from the cursor at this position; the list id argument is not used.
        cursor.moveToPosition(position);

        long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        long msgDate = cursor.getLong(cursor.getColumnIndex("date"));

        // Open the conversation that holds the selected message.
        Uri uri = ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        intent.putExtra("select_id", messageId);
        // The type is decided by looking up the id and date in the SMS table; see isMms.
        intent.putExtra("select_type",
                isMms(messageId, msgDate) ? "mms" : "sms");
        // Highlights the last executed query, which may differ from the text now in the input box.
        intent.putExtra("highlight", mLastQuery);

        startActivity(intent);
    }

    private static final String[] THREAD_PROJECTION = { "thread_id" };

    /**
     * If a message with a given id and date does not exist in the sms db
     * then we know it must be in the mms db.
     *
     * @return True if the message is takes from MMS db, and false if takes
     * from SMS db.
     */
    private boolean isMms(long id, long date) {
        // Defaults to MMS. A null cursor or no matching SMS row both give true.
        boolean ret = true;

        Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
        Cursor cursor = SqliteManager.query(this, getContentResolver(),
                uri, THREAD_PROJECTION, "date=" + date, null, null);
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                ret = false;
            }

            SqliteManager.closeCursor(cursor);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so unhandled items are also reported as consumed.
        return true;
    }

    /**
     * This adapter holds the cursor for search results.
     */
    private static class SearchResultsAdapter extends CursorAdapter {
        /** Inflater for layout view. */
        private LayoutInflater mInflater;

        /**
         * Creates a new adapter for local searching.
         *
         * @param context The context for this adapter.
         * @param cursor The cursor for the adapter.
         */
        public SearchResultsAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Binds the view to the cursor.
         *
         * @param view The view to bind.
         * @param context The context of the view.
         * @param cursor The cursor holding the data.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Set the text of the view.
            TextView addressText = (TextView) view.findViewById(R.id.conversation_address);
            Long threadId = cursor.getLong(cursor.getColumnIndex("thread_id"));
            // Recipients are looked up by thread id each time a row is bound.
            Conversation conv = Conversation.get(context, threadId);
            ContactList contacts = conv.getRecipients();
            String address = contacts.getFormattedListName(context);
            addressText.setText(address);

            TextView titleText = (TextView) view.findViewById(R.id.search_result_text);
            String body = cursor.getString(cursor.getColumnIndex("body"));
            titleText.setText(body);
        }

        /**
         * Creates a new view item.
         *
         * @param context The context for the view.
         * @param cursor The cursor holding the data.
         * @param parent The parent group.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent, so layout params on the item's root are not applied.
            View view = mInflater.inflate(R.layout.conversations_search_item, null);
            return view;
        }
    };
}
