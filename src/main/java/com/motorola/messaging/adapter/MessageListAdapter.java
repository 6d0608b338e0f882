/*
 * Feeds message rows from a cursor into incoming or outgoing item views and keeps the list
 * scrolled to new arrivals. Each data-set change schedules mListPosRunnable, which compares the
 * row count with mCurCursorCount. When the count grew, it selects the last row and sends message 5
 * to the communication handler. Requery on content change can be paused with stopAutoRequery and
 * resumed with restartAutoRequery, which runs one catch-up requery if anything changed in between.
 * View type and layout come from each row's type and box columns; item ids come from its type and
 * id columns.
 */
package com.motorola.messaging.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.motorola.messaging.R;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.view.MessageListItem;

import java.util.regex.Pattern;

/**
 * The adapter class that populates the message list.
 */
public class MessageListAdapter extends CursorAdapter {
    private static final boolean DEBUG = Logger.MSG_DEBUG_ALL;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private Context mContext;
    private Pattern mHighlight;
    private Handler mCommunicationHandler;
    private OnDataSetChangedListener mOnDataSetChangedListener;
    private Handler mListPosHandler;
    protected LayoutInflater mInflater;
    /**
     * Row count seen at the last position check; 0 before the first one.
     */
    private int mCurCursorCount;
    private final ListView mListView;
    private boolean mBlockChangeNotifications;
    private boolean mContentChanged;

    private Runnable mListPosRunnable = new Runnable() {
        @Override
        public void run() {

            if (LOCAL_LOG) Logger.verbose("MessageListAdapter", "mListPosRunnable.run()");

            if (null != getCursor()) {
                int newCount = getCount();

                if (LOCAL_LOG) {
                    Logger.verbose("MessageListAdapter", "mCurCursorCount = " + mCurCursorCount);
                    Logger.verbose("MessageListAdapter", "newCount = " + newCount);
                }

                // Only growth scrolls: going from 5 to 6 rows selects row 5, while a drop or an
                // equal count just records the new count.
                if (newCount > mCurCursorCount) {
                    mListView.setSelection(getCount() - 1);
                    // mCommunicationHandler must be set before rows are added, as it is used here
                    // without a null check.
                    mCommunicationHandler.sendEmptyMessage(5);
                }
                mCurCursorCount = newCount;
            }
        }
    };

    /**
     * Constructor.
     */
    public MessageListAdapter(Context context, Cursor cursor, ListView listView, Pattern highlight) {
        super(context, cursor);
        mContext = context;
        mListPosHandler = new Handler();
        mHighlight = highlight;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = listView;
    }

    public void setCommunicationHandler(Handler communicationHandler) {
        mCommunicationHandler = communicationHandler;
    }

    @Override
    public void onContentChanged() {
        if (mBlockChangeNotifications) {
            mContentChanged = true;
        } else {
            super.onContentChanged();
        }
    }

    public void restartAutoRequery() {
        mBlockChangeNotifications = false;
        if (mContentChanged) {
            SqliteManager.requery(mContext, getCursor());
            mContentChanged = false;
        }
    }

    public void stopAutoRequery() {
        mBlockChangeNotifications = true;
    }

    public void setOnDataSetChangedListener(OnDataSetChangedListener l) {
        mOnDataSetChangedListener = l;
    }
    /** {@inheritDoc} */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (LOCAL_LOG) Logger.verbose("MessageListAdapter", "MessageListAdapter.notifyDataSetChanged().");

        // The first fill is handled at once; later changes are debounced by dropping any pending
        // check and rescheduling it 30 ms out, so a burst of changes runs one check.
        if (0 == mCurCursorCount) {
            mListPosRunnable.run();
        } else {
            mListPosHandler.removeCallbacks(mListPosRunnable);
            mListPosHandler.postDelayed(mListPosRunnable, 30L);
        }

        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged(this);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MessageItem msgItem = MessageItem.getMessageItem(context, cursor, mHighlight);
        if (null != msgItem) {
            //get view
            MessageListItem mli = (MessageListItem) view.findViewById(R.id.message_list_item);
            mli.setActivityHandler(mCommunicationHandler);
            //bind data to view
            mli.bind(msgItem, cursor.getPosition() ==(cursor.getCount() - 1));
        }
    }

    /** {@inheritDoc} */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout must match getItemViewType so that a recycled view of one type is never bound
        // to the other.
        return isIncomingMessage(cursor) ?
                mInflater.inflate(R.layout.message_list_item_recv, parent, false) :
                mInflater.inflate(R.layout.message_list_item_send, parent, false);
    }

    /** {@inheritDoc} */
    @Override
    public int getViewTypeCount() {
        // Two types: 0 for incoming, 1 for everything else.
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor)getItem(position);
        return getItemViewType(cursor);
    }

    private int getItemViewType(Cursor cursor) {
        return isIncomingMessage(cursor) ? 0 : 1;
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Falls back to the default id when the cursor is not on a row.
        if ((null == cursor) || cursor.isAfterLast() || cursor.isBeforeFirst()) {
            return super.getItemId(position);
        }

        // column 0 holds the message type, column 1 the message id
        String type = cursor.getString(0);
        long msgId = cursor.getLong(1);

        // MMS ids are negated to keep them apart from SMS ids
        if(type.equals("sms")) {
            msgId = cursor.getInt(1);
        } else {
            // For example an MMS row with id 42 gets -42, while an SMS row with id 42 keeps 42.
            msgId = -1L * msgId;
        }
        return msgId;
    }

    private boolean isIncomingMessage(Cursor cursor) {
        if ((null != cursor)) {
            String type = cursor.getString(0);
            int box = 0;
            if (type.equals("sms")) {
                // The box column sits at a different index for SMS and MMS rows.
                box = cursor.getInt(8);
            } else {
                box = cursor.getInt(17);
            }

            // box 1 is the inbox
            return box == 1;
        }

        // A null cursor counts as outgoing, type 1.
        return false;
    }

    /**
     * OnDataSetChangedListener interface
     */
    public interface OnDataSetChangedListener {
        public void onDataSetChanged(MessageListAdapter dsc);
    }
}
