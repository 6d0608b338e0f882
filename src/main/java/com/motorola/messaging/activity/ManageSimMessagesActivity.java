/*
 * Lists the messages stored on the SIM card and lets the user copy one into the phone's inbox or
 * sent box, delete one, or delete them all. Opening the screen sets a busy state, reads the SIM
 * capacity on a background task and starts an asynchronous query of the SIM message URI. The query
 * result arrives in QueryHandler, which fills the list through SimMsgAdapter and picks the list or
 * empty view. A content observer, active between onResume and onPause, starts a new query whenever
 * SIM content changes. Every view change goes through updateState, and the title shows the message
 * count and capacity.
 */
package com.motorola.messaging.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MessagingNotification;

/**
 * Activity that lists all the pre existing SIM messages and lets the user
 * perform a copy to phone memory or delete operation
 */
public class ManageSimMessagesActivity extends Activity implements
        View.OnCreateContextMenuListener {

    private static final String TAG = "ManageSimMessagesActivity";

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private Context mContext;

    private ContentResolver mContentResolver;

    /**
     * Base URI for the SIM messages; a single message is addressed by appending its index_on_icc
     * value as a path segment.
     */
    private static final Uri ALL_SIM_MSGS_URI = Uri.parse("content://sms/icc");

    private static final Uri SIM_CAPACITY_URI = Uri
            .parse("content://sms/icccapacity");

    /**
     * Only the first column of the first row of the capacity query is read.
     */
    private static final int COLUMN_CAPACITY = 0;

    /**
     * Cursor from the latest finished query; the list adapter shares it, and refreshMessageList
     * and onDestroy close it.
     */
    private Cursor mCursor = null;

    private ListView mSimList;

    private SimMsgAdapter mListAdapter;

    private TextView mMessage;

    /**
     * Starts at 0, which equals SHOW_LIST, so init's first move to SHOW_BUSY always runs the full
     * view switch in updateState.
     */
    private int mState;

    private AsyncQueryHandler mQueryHandler = null;

    private static final int SHOW_LIST = 0;

    private static final int SHOW_EMPTY = 1;

    private static final int SHOW_BUSY = 2;

    private static final int MENU_DELETE_FROM_SIM = 0;

    private static final int MENU_COPY_TO_PHONE_MEMORY = 1;

    private static final int OPTION_MENU_DELETE_ALL = 0;

    public static final int DIALOG_ID_NONE = 0;

    public static final int DIALOG_ID_DELETE_ALL = 1;

    /**
     * Written by the background capacity task and read on the UI thread when the title is built;
     * it stays 0 until that task reads a row.
     */
    private int mSimCapacity;

    private class QueryHandler extends AsyncQueryHandler {
        /**
         * Registered as the list's context menu listener, so long presses call the activity's
         * onCreateContextMenu.
         */
        private final ManageSimMessagesActivity mParent;

        public QueryHandler(ContentResolver contentResolver,
                ManageSimMessagesActivity parent) {
            super(contentResolver);
            mParent = parent;
            if (LOCAL_LOG) {
                Logger.debug(TAG, "QueryHandler()");
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onQueryComplete()");
            }
            // The new cursor is kept even when empty, so onPrepareOptionsMenu sees a row count of
            // 0 and hides "delete all".
            mCursor = cursor;
            if (mCursor != null) {
                if (!mCursor.moveToFirst()) {
                    updateState(SHOW_EMPTY);
                } else if (mListAdapter == null) {
                    mListAdapter = new SimMsgAdapter(
                            ManageSimMessagesActivity.this, mCursor);
                    mSimList.setAdapter(mListAdapter);

                    mSimList.setOnCreateContextMenuListener(mParent);
                    updateState(SHOW_LIST);
                } else {
                    mListAdapter.changeCursor(mCursor);
                    updateState(SHOW_LIST);
                }

                // Lets the activity manage the cursor across its lifecycle; refreshMessageList
                // stops that management before closing it.
                startManagingCursor(mCursor);
            } else {
                if (LOCAL_LOG) {
                    Logger.debug(TAG,
                            "onQueryComplete() - Failed: mCursor is null!!!");
                }
                updateState(SHOW_EMPTY);
            }
        }

    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        /* Request an indeterminate progress bar */
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onCreate()");
        }
        // Window features must be requested before setContentView, so this line must stay above
        // it; the busy state uses this title bar spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mContext = ManageSimMessagesActivity.this.getApplicationContext();
        mContentResolver = getContentResolver();
        mQueryHandler = new QueryHandler(mContentResolver, this);

        setContentView(R.layout.sim_list);

        mSimList = (ListView) findViewById(R.id.messages);
        mMessage = (TextView) findViewById(R.id.empty_message);

        /* Enable "Up" in the header */
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Also called from onNewIntent, so bringing back a running instance with a new intent
        // clears the notifications and reloads the list and capacity.
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onNewIntent()");
        }

        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onConfigurationChanged()");
        }
    }

    /**
     * Sets the busy view first, then starts both loads, which finish separately: the capacity task
     * refreshes the title and the query completion picks the list or empty view.
     */
    private void init() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "init()");
        }

        /*
         * Clear the notifications that may be on ManageSim Activity.
         */
        MessagingNotification.clearNotification(mContext, 101);
        MessagingNotification.clearNotification(mContext, 102);
        updateState(SHOW_BUSY);

        /* Fetch the SIM storage capacity shown in the title */
        fetchSimCapacity();
        startQuery();
    }

    /**
     * Runs the capacity query off the UI thread. If the cursor is null the old capacity is kept;
     * if it has no rows the capacity becomes 0.
     */
    private void fetchSimCapacity() {

        Runnable fetchSimCapacityRunnable = new Runnable() {
            @Override
            public void run() {

                Cursor cursorCapacity = SqliteManager.query(
                        ManageSimMessagesActivity.this, mContentResolver,
                        SIM_CAPACITY_URI, null, null, null, null);

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "fetchSimCapacity()");
                }
                if (cursorCapacity != null) {
                    try {
                        if (cursorCapacity.moveToFirst()) {
                            mSimCapacity = cursorCapacity
                                    .getInt(COLUMN_CAPACITY);
                        } else {
                            if (LOCAL_LOG) {
                                Logger.debug(
                                        TAG,
                                        "query icc capacity returns no result!");
                            }
                            mSimCapacity = 0;
                        }
                    } finally {
                        SqliteManager.closeCursor(cursorCapacity);
                    }

                }

                // updateState with the current state takes its same-state branch, which only
                // rebuilds the title, so the new capacity shows without changing views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update the icc capacity displayed in Title
                        updateState(mState);
                    }
                });
            }
        };

        TaskManager.getInstance().runBackgroundTask(fetchSimCapacityRunnable,
                "fetch_sim_capacity");
    }

    private void startQuery() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "startQuery()");
        }
        try {
            // Token 0 and a null cookie, since onQueryComplete ignores both; all columns and rows
            // of the SIM URI are requested, and the result arrives in onQueryComplete.
            mQueryHandler.startQuery(0, null, ALL_SIM_MSGS_URI, null, null,
                    null, null);
        } catch (SQLiteException e) {
            // Only an exception thrown while starting the query is caught here; the state stays
            // SHOW_BUSY because no completion will follow.
            SqliteManager.checkSQLiteException(this, e);
            Logger.warn(TAG,
                    "SQLite Exception occurred when starting query!!!");
        }
    }

    /**
     * Called by the content observer when SIM content changes. The old cursor is released and
     * closed before the new query starts, and the screen stays busy until onQueryComplete sets the
     * list or empty state.
     */
    private void refreshMessageList() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "refreshMessageList()");
        }
        updateState(SHOW_BUSY);
        if (mCursor != null) {
            stopManagingCursor(mCursor);
            SqliteManager.closeCursor(mCursor);
            mCursor = null;
        }
        startQuery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onDestroy()");
        }
        // The cursor may already be closed by refreshMessageList or by the adapter, so only an
        // open one is closed here.
        if ((mCursor != null) && !mCursor.isClosed()) {
            SqliteManager.closeCursor(mCursor);
        }
        mCursor = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        if (LOCAL_LOG) {
            Logger.debug(TAG, "onCreateContextMenu()");
        }
        // Context menu to copy to phone memory and delete from sim
        menu.add(0, MENU_DELETE_FROM_SIM, 0, R.string.sim_delete);
        menu.add(0, MENU_COPY_TO_PHONE_MEMORY, 1,
                R.string.copy_to_phone_memory);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        if (LOCAL_LOG) {
            Logger.debug(TAG, "onContextItemSelected()");
        }
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Logger.warn(TAG, "Bad menuInfo.", e);
            return false;
        }

        // The adapter's getItem returns its cursor moved to the pressed row, so the copy and
        // delete helpers read that row's columns.
        final Cursor cursor = (Cursor) mListAdapter.getItem(info.position);
        if (cursor != null) {
            switch (item.getItemId()) {
                case MENU_COPY_TO_PHONE_MEMORY:
                    copyToPhoneMemory(cursor);
                    return true;

                case MENU_DELETE_FROM_SIM:
                    // After a successful delete the screen stays busy until a later query
                    // completes, such as one the change observer starts; deleteFromSim resets to
                    // SHOW_LIST only on failure.
                    updateState(SHOW_BUSY);
                    deleteFromSim(cursor);
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onResume()");
        }
        // The observer is registered only while the activity is in the foreground, so changes made
        // while paused are not picked up until the next query.
        registerSimChangeObserver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onPause()");
        }
        mContentResolver.unregisterContentObserver(simChangeObserver);
    }

    /**
     * The Handler is created during field setup on the UI thread, so onChange and the refresh it
     * starts run on that thread.
     */
    private final ContentObserver simChangeObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {
            refreshMessageList();
        }
    };

    private void registerSimChangeObserver() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "registerSimChangeObserver()");
        }
        // The true flag also reports changes to descendant URIs, such as a single message path
        // under the SIM URI.
        mContentResolver.registerContentObserver(ALL_SIM_MSGS_URI, true,
                simChangeObserver);
    }

    /**
     * Copy to phone memory
     * 
     * @param cursor
     */
    private void copyToPhoneMemory(final Cursor cursor) {
        // All columns are read here on the calling thread while the cursor still points at the
        // chosen row; the background task only uses these copied values.
        final boolean isIncoming = isIncomingMessage(cursor);
        final Long date = cursor.getLong(cursor
                .getColumnIndexOrThrow("date"));
        final String address = cursor.getString(cursor
                .getColumnIndexOrThrow("address"));
        final String body = cursor.getString(cursor
                .getColumnIndexOrThrow("body"));

        if (LOCAL_LOG) {
            Logger.debug(TAG, "copyToPhoneMemory()");
        }

        Runnable getDataAndCopyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Uri URIPhone;
                    /* Insert a row to the inbox or the sent table */
                    if (isIncoming) {
                        URIPhone = Telephony.Sms.Inbox.addMessage(mContext,
                                mContentResolver, address, body, null, date,
                                true);
                    } else {
                        URIPhone = Telephony.Sms.Sent.addMessage(mContext,
                                mContentResolver, address, body, null, date);
                    }
                    // A null returned URI is reported as a failed copy; the toast is posted back
                    // to the UI thread because this code runs on a background task.
                    final int resId = URIPhone != null ? R.string.copy_to_phone_successfully
                            : R.string.copy_to_phone_failed;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ManageSimMessagesActivity.this,
                                    resId,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } catch (SQLiteException e) {
                    SqliteManager.checkSQLiteException(
                            ManageSimMessagesActivity.this, e);
                } catch (IllegalArgumentException e) {
                    if (LOCAL_LOG) {
                        Logger.debug(TAG, "IllegalArgumentException throwed");
                    }
                }
            }
        };

        TaskManager.getInstance().runBackgroundTask(getDataAndCopyRunnable,
                "copy_to_phone_memory");
    }

    /**
     * Check if the message status is STATUS_ON_ICC_READ (1) or
     * STATUS_ON_ICC_UNREAD (3), since those represent incoming messages
     * 
     * @param cursor
     * @return
     */
    private static boolean isIncomingMessage(Cursor cursor) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "isIncomingMessage()");
        }
        // Throws IllegalArgumentException if the cursor has no status column.
        int messageStatus = cursor.getInt(cursor
                .getColumnIndexOrThrow("status"));

        return messageStatus == 1
                || messageStatus == 3;
    }

    /**
     * Delete SIM message
     * 
     * @param cursor
     */
    private void deleteFromSim(final Cursor cursor) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "deleteFromSim()");
        }
        String messageIndexString = cursor.getString(cursor
                .getColumnIndexOrThrow("index_on_icc"));

        Uri simUri = ALL_SIM_MSGS_URI.buildUpon()
                .appendPath(messageIndexString).build();

        // Runs on the UI thread. Any result other than exactly one deleted row counts as a
        // failure, which shows a toast and brings the list back from the busy state.
        if (SqliteManager
                .delete(this, mContentResolver, simUri, null, null) != 1) {
            Toast.makeText(this, R.string.unable_to_delete, Toast.LENGTH_SHORT)
                    .show();
            updateState(SHOW_LIST);
        }
    }

    /**
     * Delete all the SIM messages
     */
    private void deleteAllFromSim() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "deleteAllFromSim()");
        }

        // Called from a low priority background task after the user confirms. The options menu
        // offers this only in the list state with rows, which means the adapter already exists.
        Cursor cursor = mListAdapter.getCursor();
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            int count = cursor.getCount();
            String[] msgIds = new String[count];
            // Every index is read before any delete, so the cursor is fully read before deletions
            // can change SIM content and trigger a refresh that replaces the cursor.
            for (i = 0; i < count; i++) {
                msgIds[i] = cursor.getString(cursor
                        .getColumnIndexOrThrow("index_on_icc"));
                cursor.moveToNext();
            }

            // One delete per message, each expecting one removed row; with three messages, three
            // deletes run, and each failure posts its own toast on the UI thread.
            for (i = 0; i < count; i++) {
                Uri simUri = ALL_SIM_MSGS_URI.buildUpon().appendPath(msgIds[i])
                        .build();
                if (SqliteManager.delete(this, mContentResolver, simUri, null,
                        null) != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ManageSimMessagesActivity.this,
                                    R.string.unable_to_delete,
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                }
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onPrepareOptionsMenu()");
        }
        // The menu is rebuilt on each prepare, so "delete all" appears only while the list is
        // shown with at least one row and disappears in the busy and empty states.
        menu.clear();
        if (mCursor != null && mCursor.getCount() > 0 && mState == SHOW_LIST) {
            menu.add(0, OPTION_MENU_DELETE_ALL, 0, R.string.menu_delete_messages)
                    .setIcon(android.R.drawable.ic_menu_delete);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onOptionsItemSelected()");
        }

        switch (item.getItemId()) {
        /* Create a confirm dialog to delete all the messages */
            case OPTION_MENU_DELETE_ALL:
                showDialog(DIALOG_ID_DELETE_ALL);
                break;

            /* Respond to the "Up" action in the header */
            case android.R.id.home:
                finish();
                break;

            default:
                ;
        }
        // Returns true for every item, including unknown ids, so no item is passed on to the
        // superclass.
        return true;
    }

    /**
     * Builds the managed dialog the first time showDialog asks for an id. Only
     * DIALOG_ID_DELETE_ALL gets a title, buttons and a message; any other id gets an empty dialog
     * from the builder.
     */
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_DELETE_ALL:
                builder.setTitle(R.string.confirm_dialog_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The busy state is set on the UI thread before the delete task is
                                // queued, so the list is hidden while messages are removed.
                                updateState(SHOW_BUSY);
                                Runnable deleteAllFromSimRunnable = new Runnable() {
                                    public void run() {
                                        deleteAllFromSim();
                                    }
                                };
                                TaskManager
                                        .getInstance()
                                        .runLowPriorityTask(
                                                deleteAllFromSimRunnable,
                                                "delete_all_from_sim");
                                dialog.dismiss();
                            }
                        });
                // A null listener means "no" just closes the dialog and changes nothing.
                builder.setNegativeButton(R.string.no, null);
                builder.setMessage(R.string.confirm_delete_all_SIM_messages);
                break;

            default:
                break;
        }

        if (dialog == null) {
            dialog = builder.create();
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "showDialog, dialog=" + id);
                }
            }
        });

        return dialog;
    }

    /**
     * Central view switch. Asking for the current state only rebuilds the title, even when that
     * state is SHOW_BUSY. Otherwise it records the state and sets list visibility, empty message
     * visibility, title and spinner together: the list and empty states show the count title,
     * while the busy state hides both views and shows the refreshing title and the spinner.
     */
    private void updateState(int state) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "updateState() - mState = " + mState
                    + " state = " + state);
        }
        if (mState == state) {
            // Nothing to do here.
            // But we need to update title.
            setTitle(getFormattedTitle());
        } else {
            mState = state;
            switch (state) {
                case SHOW_LIST:
                    mSimList.setVisibility(View.VISIBLE);
                    mMessage.setVisibility(View.GONE);
                    setTitle(getFormattedTitle());
                    setProgressBarIndeterminateVisibility(false);
                    break;

                case SHOW_EMPTY:
                    mSimList.setVisibility(View.GONE);
                    mMessage.setVisibility(View.VISIBLE);
                    setTitle(getFormattedTitle());
                    setProgressBarIndeterminateVisibility(false);
                    break;

                case SHOW_BUSY:
                    mSimList.setVisibility(View.GONE);
                    mMessage.setVisibility(View.GONE);
                    setTitle(getString(R.string.refreshing));
                    setProgressBarIndeterminateVisibility(true);
                    break;

                default:
                    Logger.warn(TAG, "Invalid State");
            }
        }
    }

    /**
     * Uses the adapter's row count, or 0 before the first adapter exists; for example 4 rows and a
     * capacity of 20 pass 4 and 20 as the format arguments.
     */
    private CharSequence getFormattedTitle() {
        ListAdapter adapter = mSimList.getAdapter();
        final int count;
        if (adapter == null) {
            count = 0;
        } else {
            count = adapter.getCount();
        }

        return getString(R.string.manage_messages_title, count, mSimCapacity);
    }

    /**
     * Binds SIM message rows to list items: address or contact name with the body on one line, and
     * a timestamp line for incoming messages only.
     */
    private static class SimMsgAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        private int mAddressIndex;

        private int mBodyIndex;

        private int mDateIndex;

        private Context mContext;

        public SimMsgAdapter(Context context, Cursor c) {
            super(context, c);
            mInflater = LayoutInflater.from(context);
            // Column indexes come from the first cursor and are reused after changeCursor, so
            // later cursors must have the same column layout.
            mAddressIndex = c.getColumnIndexOrThrow("address");
            mBodyIndex = c.getColumnIndexOrThrow("body");
            mDateIndex = c.getColumnIndexOrThrow("date");
            mContext = context;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView sms = (TextView) view.findViewById(R.id.text_view);

            /* fetches the address and body */
            sms.setText(getAddressAndBody(cursor));

            /* Gets the timestamp from cursor */
            TextView dateView = (TextView) view.findViewById(R.id.date_view);
            dateView.setText(getTimeStamp(cursor));
        }

        private String getTimeStamp(Cursor cursor) {
            // Outgoing messages get null, which clears the date view of a reused row instead of
            // leaving an older timestamp in it.
            return ManageSimMessagesActivity.isIncomingMessage(cursor) ? mContext
                    .getString(R.string.sent_on,
                            MessageUtils.formatLongTimeStampString(mContext,
                                    cursor.getLong(mDateIndex)))
                    : null;
        }

        private CharSequence getAddressAndBody(Cursor cursor) {
            SpannableStringBuilder buf = new SpannableStringBuilder();
            CharSequence address = getAddress(cursor);
            CharSequence body = getBody(cursor);

            // A missing or empty address is replaced by the anonymous label, and a null body by an
            // empty string, so the text and the span length below are always defined.
            if (address == null || TextUtils.isEmpty(address)) {
                address = mContext.getString(R.string.anonymous_recipient);
            }
            if (body == null) {
                body = "";
            }

            buf.append(address);
            buf.append(": ");
            buf.append(body);
            // The color covers the address and the ": " after it; with address "12345" the span
            // runs from 0 to 7.
            buf.setSpan(new ForegroundColorSpan(mContext.getResources()
                    .getColor(android.R.color.holo_blue_light)), 0,
                    address.length() + 2, 0);

            return buf;
        }

        private CharSequence getBody(Cursor cursor) {
            String body = cursor.getString(mBodyIndex);
            return body;
        }

        private CharSequence getAddress(Cursor cursor) {
            String address = cursor.getString(mAddressIndex);
            Contact contact;
            // Finds a contact for the raw address; when the contact has a name, the name replaces
            // the number shown.
            contact = Contact.get(address, false, false);
            if (contact.getName() != null) {
                address = contact.getName();
            }
            return address;
        }

        /**
         * The row is inflated without attaching it to the parent, since the list view adds it
         * itself.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            /* Inflate a view from message list item xml */
            return mInflater.inflate(R.layout.sim_message_list_item, parent,
                    false);
        }
    }

}
