/*
 * Binds conversation-list cursor rows to header views and controls when content changes requery
 * the cursor. Each bind builds a Conversation and ConversationHeader from the current row.
 * stopAutoRequery and restartAutoRequery bracket a period in which changes are only recorded;
 * restarting performs one catch-up requery. The draft cache is refreshed before every requery, on
 * either path.
 */
package com.motorola.messaging.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.motorola.messaging.R;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.conversation.ConversationHeader;
import com.motorola.messaging.conversation.DraftCache;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.view.ConversationHeaderView;

/**
 * The adapter class that populates the conversation list.
 */
public class ConversationListAdapter extends CursorAdapter {

    private Context mContext;
    private OnContentChangedListener mOnContentChangedListener;
    private LayoutInflater mInflater;
    private boolean mBlockChangeNotifications;
    private boolean mContentChanged;

    @Override
    public void onContentChanged() {

        // The listener hears every change, even while requery is blocked.
        if (null != mOnContentChangedListener) {
            mOnContentChangedListener.onContentChanged(this);
        }

        if (mBlockChangeNotifications) {
            // Any number of changes while blocked collapse into this one flag.
            mContentChanged = true;
        } else {
            DraftCache.getInstance().refresh();
            super.onContentChanged();
        }
    }

    public void restartAutoRequery() {
        mBlockChangeNotifications = false;
        // Nothing is requeried if no change arrived while blocked.
        if (mContentChanged) {
            DraftCache.getInstance().refresh();
            SqliteManager.requery(mContext, getCursor());
            mContentChanged = false;
        }
    }

    public void stopAutoRequery() {
        mBlockChangeNotifications = true;
    }

    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnContentChangedListener(OnContentChangedListener l) {
        mOnContentChangedListener = l;
    }

    /** {@inheritDoc} */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The row view comes from newView; the header is looked up by id in it and rebound to a
        // freshly built header for this cursor row.
        ConversationHeaderView chv = (ConversationHeaderView) view.findViewById(R.id.conv_hdr_view);

        //create conversation and conversation header from the cursor
        Conversation conv = Conversation.createFromCursor(mContext, cursor);
        ConversationHeader ch = new ConversationHeader(mContext, conv);

        //bind conversation header to conversation header view
        chv.bind(mContext, ch);
    }

    /** {@inheritDoc} */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ConversationHeaderView chv = null;
        chv = (ConversationHeaderView) mInflater.inflate(R.layout.conversation_header_view, parent, false);
        return chv;
    }

    /**
     * OnContentChangedListener interface.
     */
    public interface OnContentChangedListener {
        /**
         * Called with the adapter on each content change, before the blocking check.
         */
        public void onContentChanged(ConversationListAdapter ca);
    }
}
