package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.adapter.ConversationListAdapter;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.conversation.DraftCache;
import com.motorola.messaging.conversation.ThreadFilter;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.util.MessagingNotification;
import com.motorola.messaging.view.ConversationHeaderView;
import com.motorola.messaging.view.DropdownButton;

/**
 * Lists all message conversations.
 */
public class ConversationListActivity extends ListActivity implements ViewGroup.OnHierarchyChangeListener, FilterQueryProvider {

    private static final String TAG = "ConversationListActivity";

    private static final boolean DEBUG = true;

    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private static final int TOKEN_QUERY_PROTECTED = 1000;
    private static final int PROGRESS_DIALOG_OFFSET = 100;
    private final static int DIALOG_ID_CONFIRM_DELETE_THREAD = 0;
    private final static int DIALOG_ID_PROGRESS_DELETE_MESSAGES = 101;

    private ListView mListView;
    private TextView mEmptyMessage;
    private ConversationListAdapter mListAdapter;
    private InternalHandler mInternalHandler;

    private static final int MSG_INITIALIZE = 0;
    private static final int MSG_CONVERSATION_QUERY_COMPLETE = 1;
    private static final int MSG_MARK_ALL_CONV_AS_SEEN = 2;

    private static final int PROGRESS_BAR_THRESHOLD = 2;

    private static final int TOKEN_UNREAD_THREADS_QUERY = 1001;
    private ActionBar mActionBar;

    /** track all required info for multiple thread delete. */
    private ConversationDeleteExecutor mDeleteExecutor = new ConversationDeleteExecutor();

    // listener for cursor changes
    private final ConversationListAdapter.OnContentChangedListener mContentChangedListener = new ConversationListAdapter.OnContentChangedListener() {

        public void onContentChanged(ConversationListAdapter adapter) {
            Conversation.startQuery(mInternalHandler, TOKEN_UNREAD_THREADS_QUERY, "read=0");
        }
    };

    private MenuItem mSearchItem;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onCreate() - START");
            }

            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setContentView(R.layout.conversation_list_screen);
            setupActionBar();
            mListView = getListView();
            mListView.setVisibility(View.GONE);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(new ModeCallback());

            mListView.setTextFilterEnabled(true);

            // enable indeterminate progress bar
            setProgressBarIndeterminateVisibility(true);

            // manage empty view
            mEmptyMessage = (TextView) findViewById(android.R.id.empty);

            // register context menu
            mListView.setOnCreateContextMenuListener(this);

            // add on click listeners.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openThread(id);
                }
            });

            // create the list adapter
            mListAdapter = new ConversationListAdapter(this, null);
            mListAdapter.setFilterQueryProvider(this);
            mListAdapter.setOnContentChangedListener(mContentChangedListener);
            this.setListAdapter(mListAdapter);

            // create the handler used to dispatch UI messages
            mInternalHandler = new InternalHandler(this.getContentResolver());

            // load the cursor with a background task
            TaskManager.getInstance().runBackgroundTask(new QueryConversationsRunnable(),
                    "fetch_content_list");

            // query the unread threads to update the title
            Conversation.startQuery(mInternalHandler, TOKEN_UNREAD_THREADS_QUERY, "read=0");

        } finally {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onCreate() - END");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onStart() - START");
            }

            // Show the class zero activity first, if there are any class
            // zero messages to show.
            if (ClassZeroActivity.hasMessagesToShow()) {
                Intent smsDialogIntent = new Intent(this, ClassZeroActivity.class).putExtra("pdu",
                        (byte[]) null).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                startActivity(smsDialogIntent);
            }
        } finally {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onStart() - END");
            }
        }

        if (Conversation.hasCachedValues()) {
            Contact.invalidateCache();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onDestroy() - START");
        }
        try {

            // destroy the handler
            if (mInternalHandler != null) {
                mInternalHandler.finish();
            }

            // null the cursor
            if (mListAdapter != null) {
                mListAdapter.changeCursor(null);
            }

            DraftCache.getInstance().removeAllListeners();
            Contact.removeAllListeners();
        } finally {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onDestroy() - END");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onStop - START");
        }
        super.onStop();
        if (mListAdapter != null) {
            mListAdapter.stopAutoRequery();
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onStop - END");
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onRestart() - START");
        }
        try {
            if (mListAdapter != null) {
                mListAdapter.restartAutoRequery();
            }
        } finally {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "onRestart() - END");
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focus) {
        if (focus) {
            mInternalHandler.sendEmptyMessageDelayed(MSG_MARK_ALL_CONV_AS_SEEN, 50);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversation_list_menu, menu);
        mSearchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) mSearchItem.getActionView();
        searchView.setOnQueryTextListener(mQueryTextListener);
        searchView.setIconifiedByDefault(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
            searchView.setSearchableInfo(info);
        }
        if (MessageSettings.getMmsOnlineAlbumEnabled()) {
            MenuItem onLineAlbum = menu.findItem(R.id.action_compose_online);
            if (null != onLineAlbum) {
                onLineAlbum.setTitle(OverlayResources.getStringOverlaidResourceId(
                        ConversationListActivity.this, R.string.menu_compose_online));
                onLineAlbum.setVisible(true);
            }
        }

        return true;
    }

    @Override
    public boolean onSearchRequested() {
        if (null != mSearchItem) {
            mSearchItem.expandActionView();
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;
        switch (item.getItemId()) {
            case R.id.action_compose_new:
                createNewMessage();
                break;
            case R.id.action_settings:
                Intent settings = new Intent(this, MessagingPreferenceActivity.class);
                startActivityIfNeeded(settings, -1);
                break;
            case R.id.action_compose_online:
                createMessagetoOnlineAlbum();
                break;
            default:
                bReturn = false;
                break;
        }
        return bReturn;
    }

    private void setupActionBar() {
        mActionBar = getActionBar();
        mActionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_STANDARD);
    }

    private void createMessagetoOnlineAlbum() {
        String address = MessageSettings.getMmsOnlineAlbumAddress();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", address, null));
        intent.setClass(ConversationListActivity.this, ComposeMessageActivity.class);
        startActivity(intent);
    }

    /**
     * Create a new message
     */
    private void createNewMessage() {
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        startActivity(intent);
    }

    SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            Intent intent = new Intent();
            intent.setClass(ConversationListActivity.this, ConversationsSearchActivity.class);
            intent.setAction("android.intent.action.SEARCH");
            intent.putExtra("query", query);
            startActivity(intent);
            mSearchItem.collapseActionView();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bReturn = true;
        if (event.isPrintingKey() && (null != mSearchItem)
                && (!mSearchItem.isActionViewExpanded())) {
            if (!mListView.hasFocus()) {
                mListView.requestFocus();
            }
            mListView.dispatchKeyEvent(event);
        } else {
            if (event.isAltPressed()) {
                mListView.requestFocus();
            }
            bReturn = super.dispatchKeyEvent(event);
        }
        return bReturn;
    }

    public void setContentInfo(Cursor cursor) {

        // set the adapter cursor
        mListAdapter.changeCursor(cursor);

        // disable the progress indicator
        setProgressBarIndeterminateVisibility(false);

        // stop displaying the spinner and show the list in place
        mListView.setVisibility(View.VISIBLE);

        // the empty text is set only once the list has been loaded
        mEmptyMessage.setText(R.string.no_messages);
        mListView.requestFocus();
        mListView.setOnHierarchyChangeListener(this);

        // remove obsolete conversations and mark all as seen
        mInternalHandler.sendEmptyMessageDelayed(MSG_INITIALIZE, 50);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return isProgressDialog(id) ? onCreateProgressDialog(id, args)
                : onCreateAlertDialog(id, args);
    }

    private boolean isProgressDialog(int dialogId) {
        return (dialogId > PROGRESS_DIALOG_OFFSET);
    }

    protected Dialog onCreateAlertDialog(final int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = null;

        switch (id) {

            case DIALOG_ID_CONFIRM_DELETE_THREAD:
                builder = Conversation.buildConfirmDeleteThreadDialog(mDeleteExecutor, true, this);
                break;
        }

        if (dialog == null) {
            dialog = builder.create();
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "showDialog, dialog=" + id);
                }
            }
        });

        return dialog;
    }

    private Dialog onCreateProgressDialog(int id, Bundle args) {
        ProgressDialog dialog = new ProgressDialog(this);

        switch (id) {
            case DIALOG_ID_PROGRESS_DELETE_MESSAGES:
                dialog.setMessage(getString(R.string.delete_conversations_progress));
                dialog.setCancelable(false);
                break;
        }

        // consume the SEARCH key while the progress dialog is shown
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_SEARCH) && event.getRepeatCount() == 0;
            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "showDialog, dialog=" + id);
                }
            }
        });

        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_ID_CONFIRM_DELETE_THREAD:
                // track all selected thread
                mDeleteExecutor.setThreadIds(args.getLongArray("thread_ids"));

                // set the confirmation text accordingly
                TextView dialogBody = (TextView) dialog.findViewById(R.id.message);
                if (mDeleteExecutor.isSingleThread()) {
                    dialogBody.setText(R.string.confirm_delete_conversation);
                } else {
                    dialogBody.setText(R.string.confirm_delete_conversations);
                }

                // set the protected message check box status
                boolean hasProtectedMsgs = args.getBoolean("show_protected", false);
                CheckBox protectedChkBox = (CheckBox) dialog.findViewById(R.id.checkbox);
                protectedChkBox.setChecked(false);
                protectedChkBox
                        .setVisibility(hasProtectedMsgs ? CheckBox.VISIBLE : CheckBox.GONE);

                protectedChkBox.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                    }
                });
                break;
        }
    }

    private void openThread(long threadId) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "openThread");
        }
        Intent intent = new Intent(this, ComposeMessageActivity.class);
        intent.putExtra("thread_id", threadId);
        startActivity(intent);
    }

    /**
     * Query handler for the protected-message and unread-thread queries, which also dispatches the
     * internal UI messages.
     */
    final class InternalHandler extends AsyncQueryHandler {

        private boolean mFinished = false;

        public InternalHandler(ContentResolver cr) {
            super(cr);
        }

        public void finish() {
            mFinished = true;
        }

        /**
         * Handles internal callbacks
         * 
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_INITIALIZE:
                    // checks and removes those conversations that has no
                    // messages associated with them
                    Conversation.removeObsoleteConversations(getApplicationContext());
                    // fall through
                case MSG_MARK_ALL_CONV_AS_SEEN:
                    Conversation.markAllConversationsAsSeen(getApplicationContext());
                    break;
                case MSG_CONVERSATION_QUERY_COMPLETE:
                    Cursor cursor = (Cursor) msg.obj;
                    if (!mFinished) {
                        setContentInfo(cursor);
                    } else if (cursor != null) {
                        SqliteManager.closeCursor(cursor);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.AsyncQueryHandler#onQueryComplete(int,
         *      java.lang.Object,
         * android.database.Cursor)
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_QUERY_PROTECTED:
                    boolean hasProtectedMsgs = false;

                    if (cursor != null) {
                        if (cursor.getCount() > 0)
                            hasProtectedMsgs = true;
                        SqliteManager.closeCursor(cursor);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putLongArray("thread_ids", (long[]) cookie);
                    bundle.putBoolean("show_protected", hasProtectedMsgs);

                    showDialog(DIALOG_ID_CONFIRM_DELETE_THREAD, bundle);
                    break;
                case TOKEN_UNREAD_THREADS_QUERY:
                    if (cursor != null) {
                        int unreadCnt = cursor.getCount();
                        if (unreadCnt > 0) {
                            StringBuilder titleBuilder = new StringBuilder();

                            titleBuilder.append(getString(getApplicationContext()
                                    .getApplicationInfo().labelRes));
                            titleBuilder.append(" ");
                            titleBuilder.append(getApplicationContext().getString(
                                    R.string.message_count, unreadCnt));
                            mActionBar.setTitle(titleBuilder);
                        } else {
                            mActionBar.setTitle(getString(getApplicationContext()
                                    .getApplicationInfo().labelRes));
                        }
                        SqliteManager.closeCursor(cursor);
                    }
                    break;
                default:
                    Logger.error(TAG, "onQueryComplete called with unknown token " + token);
            }
        }
    }

    /**
     * An asynchronous callback that queries all the available thread's info and sends it back to the
     * ConversationListActivity
     */

    private class QueryConversationsRunnable implements Runnable {

        /** {@inheritDoc} */
        public void run() {
            Cursor cursor = ThreadFilter.filter(ConversationListActivity.this,null);

            Conversation.cacheFromCursor(ConversationListActivity.this, cursor);

            Message msg = mInternalHandler.obtainMessage(MSG_CONVERSATION_QUERY_COMPLETE, cursor);

            mInternalHandler.sendMessage(msg);
        }
    }

    /**
     * Holds data required to execute the delete task.
     */
    private class ConversationDeleteExecutor implements Conversation.DeleteThreadExecutor {

        private long[] mThreadIds;

        private boolean mDeleteProtectedMessages;

        public void setThreadIds(long[] threadIds) {
            mThreadIds = threadIds;
        }

        @Override
        public void execute() {
            if (mThreadIds == null || mThreadIds.length <= 0) {
                return;
            }
            // if there are more than a certain number of threads to be deleted
            // show the user a progress dialog
            if (mThreadIds.length > PROGRESS_BAR_THRESHOLD) {
                ConversationListActivity.this.showDialog(DIALOG_ID_PROGRESS_DELETE_MESSAGES);
            }

            new TaskManager.SimpleAsyncTask(new Handler(), 3) {

                @Override
                protected void doInBackground() {
                    Conversation.deleteMultiple(ConversationListActivity.this,
                            mDeleteProtectedMessages, mThreadIds);
                    sendBroadcast(new Intent("com.motorola.blur.conversations.THREAD_CHANGED"));
                    MessagingNotification.updateAllNotifications(ConversationListActivity.this);
                }

                @Override
                protected void onPostExecute() {
                    if (mThreadIds.length > PROGRESS_BAR_THRESHOLD) {
                        ConversationListActivity.this
                                .dismissDialog(DIALOG_ID_PROGRESS_DELETE_MESSAGES);
                    }
                }
            }.execute("delete_conversations");
        }

        public boolean isSingleThread() {
            return mThreadIds == null || mThreadIds.length == 1;
        }

        public void setDeleteProtectedMessage(boolean deleteLockedMessages) {
            mDeleteProtectedMessages = deleteLockedMessages;

        }

    }

    /*
     * (non-Javadoc)
     * @see android.view.ViewGroup.OnHierarchyChangeListener#onChildViewAdded (android.view.View, android.view.View)
     */
    public void onChildViewAdded(View parent, View child) {
        // No-op
    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.ViewGroup.OnHierarchyChangeListener#onChildViewRemoved (android.view.View, android.view.View)
     */
    public void onChildViewRemoved(View parent, View child) {
        ConversationHeaderView conversationHeader = ((ConversationHeaderView) child
                .findViewById(R.id.conversation_header));
        if (conversationHeader != null)
            conversationHeader.removeListeners();
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        return ThreadFilter.filter(getApplicationContext(),constraint);
    }

    /**
     * Handles contextual action bar callbacks for conversation list screen
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        private long[] mSelectedThreadIds;

        private View mMultiSelectActionBarView;

        private DropdownButton mSelectionButton;

        // menu id of the delete action
        private final int MENU_DELETE = 0;

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem deleteItem = menu.add(0, MENU_DELETE, 0, R.string.menu_multi_select_delete);
            deleteItem.setIcon(R.drawable.ic_trash_holo_dark);

            if (mMultiSelectActionBarView == null) {
                mMultiSelectActionBarView = (ViewGroup) LayoutInflater.from(
                        ConversationListActivity.this).inflate(
                        R.layout.conversation_list_multi_select_actionbar, null);

                mSelectionButton = ((DropdownButton) mMultiSelectActionBarView
                        .findViewById(R.id.selectionButton));

                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_select_all:
                                int countAll = mListView.getCount();
                                for (int i = 0; i < countAll; i++) {
                                    mListView.setItemChecked(i, true);
                                }
                                break;
                            case R.id.action_unselect_all:
                                int countUncheckAll = mListView.getCount();
                                for (int i = 0; i < countUncheckAll; i++) {
                                    mListView.setItemChecked(i, false);
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                };
                mSelectionButton.setupMenu(R.menu.selection_menu, listener);
            }

            mode.setCustomView(mMultiSelectActionBarView);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mMultiSelectActionBarView.invalidate();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            switch (itemId) {
                case MENU_DELETE:
                    if (mSelectedThreadIds.length >= 0) {
                        if (mSelectedThreadIds.length == 1) {
                            long threadId = mSelectedThreadIds[0];
                            Conversation.startQueryHasProtectedMessages(mInternalHandler, threadId,
                                    TOKEN_QUERY_PROTECTED, mSelectedThreadIds);
                        } else {
                            Bundle args = new Bundle();
                            args.putLongArray("thread_ids", mSelectedThreadIds);
                            args.putBoolean("show_protected", true);
                            showDialog(DIALOG_ID_CONFIRM_DELETE_THREAD, args);
                        }
                    }
                    mode.finish();
                    break;

                default:
                    break;
            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            int checkedCount = mListView.getCheckedItemCount();
            mSelectedThreadIds = mListView.getCheckedItemIds();
            mSelectionButton.setTitle(getString(R.string.actionbar_selected_conversations,
                    checkedCount));

        }

    }

}
