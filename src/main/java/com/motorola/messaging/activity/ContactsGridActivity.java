/*
 * Shows the recipients of a cached multi-recipient conversation as a grid of contact tiles.
 * onCreate takes the "contacts" string array from the intent and looks up the cached Conversation.
 * If that conversation has more than one recipient, it builds the action bar and the grid and
 * listens for contact changes. Otherwise it finishes at once. When a contact is invalidated, the
 * activity refreshes that contact. When a contact is updated, it redraws the title and the grid on
 * the UI thread. The adapter reads mContactList directly by position.
 */
package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.motorola.messaging.R;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.view.ContactTileView;

public class ContactsGridActivity extends MessagingActivity implements Contact.ContactUpdateListener {

    private GridView mGrid;
    private ContactGridAdapter mAdapter;
    private ContactList mContactList;
    private ActionBar mActionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] contacts = getIntent().getStringArrayExtra("contacts");

        if (contacts != null) {
            Conversation conv = Conversation.getCached(contacts);

            if (conv != null) {
                mContactList = conv.getRecipients();
            }

        }

        // A missing array, an uncached conversation, or a list of 0 or 1 contacts ends the
        // activity before any layout, adapter or listener exists.
        if (mContactList != null && mContactList.size() > 1) {
            setContentView(R.layout.activity_contactsgrid);

            setupActionBar();
            setupGrid();

            // The listener is registered after setupActionBar, so onContactUpdated always finds
            // mActionBar set.
            mContactList.addListener(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The adapter exists only when the listener was registered in onCreate.
        if (mAdapter != null) {
            mContactList.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen.
        finish();
    }

    private void setupGrid() {
        mGrid = (GridView) findViewById(R.id.grid);
        mAdapter = new ContactGridAdapter(this);
        mGrid.setAdapter(mAdapter);
        // The column count comes from an integer resource, so it can differ by resource
        // configuration.
        int columns = getResources().getInteger(R.integer.grid_columns);
        mGrid.setNumColumns(columns);
    }

    private void setupActionBar() {
        mActionBar = getActionBar();
        mActionBar.setTitle(mContactList.getFormattedListName(this));
        // The subtitle shows the recipient count, e.g. 3 for a three-person list, formatted
        // through the "people" string.
        mActionBar.setSubtitle(getString(R.string.people, mContactList.size()));
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_HOME);
    }

    @Override
    protected void onResume() {
        // Clears the shared Contact cache on every return to the foreground, before the superclass
        // resume runs.
        Contact.invalidateCache();

        super.onResume();
    }

    public class ContactGridAdapter extends BaseAdapter {
        protected LayoutInflater mInflater;

        public ContactGridAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mContactList.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the position itself, not the Contact; getView fetches contacts from
            // mContactList directly.
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Contact contact = mContactList.get(position);

            // A recycled view is assumed to be a tile inflated by this adapter. New tiles are
            // inflated without being attached, because GridView adds them itself.
            ContactTileView contactTile = (ContactTileView) convertView;

            if (contactTile == null) {
                contactTile = (ContactTileView) mInflater.inflate(R.layout.griditem_contact,
                        parent, false);
            }

            contactTile.bind(contact);
            return contactTile;
        }
    }

    @Override
    public void onContactInvalidated(Contact contact) {
        // Rebuilds the invalidated contact; any later update comes back through onContactUpdated.
        contact.refresh(false);
    }

    @Override
    public void onContactUpdated(Contact contact) {
        // Listener callbacks may arrive off the UI thread, and views may only be touched on it.
        // runOnUiThread runs the task at once if already on that thread, and posts it otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                mActionBar.setTitle(mContactList.getFormattedListName(ContactsGridActivity.this));
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up button closes the screen. The method returns true for every item, so
        // all selections count as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return true;
    }
}
