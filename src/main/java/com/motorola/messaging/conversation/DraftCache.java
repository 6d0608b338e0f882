/*
 * Keeps a process-wide set of thread ids that have a draft, and tells registered listeners when a
 * thread gains or loses one. init builds the single instance and starts a background refresh, and
 * getInstance returns null before init. rebuildCache queries the draft URI, swaps in the new set
 * under the object's lock, then notifies each changed thread outside it. setDraftState changes one
 * id and notifies only when the set really changed. Listeners sit in their own set, guarded by
 * that set's monitor and copied before each round of callbacks.
 */
package com.motorola.messaging.conversation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.provider.SqliteManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The set of threads that have a draft, with listeners told when a thread's state changes.
 */
public class DraftCache {
    private static final Uri DRAFT_URI = android.provider.Telephony.MmsSms.CONTENT_DRAFT_URI;

    private static final String[] DRAFT_PROJECTION = { "thread_id" };

    /**
     * Assigned by init; each call to init replaces it with a new, empty cache.
     */
    private static DraftCache sInstance;

    private final Context mContext;
    private final Set<Long> mDraftSet = new HashSet<Long>();
    private final Set<OnDraftChangedListener> mListeners = new HashSet<OnDraftChangedListener>();

    public interface OnDraftChangedListener {
        void onDraftChanged(long threadId, boolean hasDraft);
    }

    private DraftCache(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context);
        // refresh returns at once, so hasDraft answers false for every thread until the background
        // rebuild finishes.
        sInstance.refresh();
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    /**
     * Reads the threads with drafts again, in the background, and tells the listeners of each
     * thread whose state changed.
     */
    public void refresh() {
        TaskManager.getInstance().runBackgroundTask(new Runnable() {
            public void run() {
                rebuildCache();
            }
        }, "draft_cache_refresh");
    }

    private void rebuildCache() {
        Set<Long> newSet = new HashSet<Long>();
        // If the query returns null, newSet stays empty, so every id now cached is reported below
        // as having lost its draft.
        Cursor c = SqliteManager.query(mContext, mContext.getContentResolver(), DRAFT_URI,
                DRAFT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    newSet.add(c.getLong(0));
                }
            } finally {
                SqliteManager.closeCursor(c);
            }
        }
        // changed is the symmetric difference. For example, a cache of {1,2} and a query giving
        // {2,3} produce {1,3}, so listeners get (1,false) and (3,true) and hear nothing about 2.
        Set<Long> changed = new HashSet<Long>();
        synchronized (this) {
            for (Long id : mDraftSet) {
                if (!newSet.contains(id)) {
                    changed.add(id);
                }
            }
            for (Long id : newSet) {
                if (!mDraftSet.contains(id)) {
                    changed.add(id);
                }
            }
            // Clearing and refilling happen inside the same synchronized block, so hasDraft never
            // sees a half-built set.
            mDraftSet.clear();
            mDraftSet.addAll(newSet);
        }
        // Listeners run after the cache lock is released, and each gets its state from newSet,
        // matching this rebuild even if setDraftState has since changed mDraftSet.
        for (Long id : changed) {
            notifyListeners(id, newSet.contains(id));
        }
    }

    public synchronized boolean hasDraft(long threadId) {
        return mDraftSet.contains(threadId);
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        // Ids of zero or below are ignored: no change and no notification.
        if (threadId <= 0) {
            return;
        }
        boolean changed;
        synchronized (this) {
            // add and remove report whether the set changed. Calling setDraftState(5, true) twice
            // therefore notifies only on the first call.
            changed = hasDraft ? mDraftSet.add(threadId) : mDraftSet.remove(threadId);
        }
        if (changed) {
            notifyListeners(threadId, hasDraft);
        }
    }

    private void notifyListeners(long threadId, boolean hasDraft) {
        OnDraftChangedListener[] listeners;
        synchronized (mListeners) {
            // The listener set is copied under its lock and the callbacks run without it, on the
            // calling thread, so a listener may add or remove listeners from inside its callback.
            listeners = mListeners.toArray(new OnDraftChangedListener[mListeners.size()]);
        }
        for (OnDraftChangedListener l : listeners) {
            l.onDraftChanged(threadId, hasDraft);
        }
    }

    /**
     * Backed by a set, so registering the same listener twice leaves one registration and one
     * callback per change.
     */
    public void addOnDraftChangedListener(OnDraftChangedListener l) {
        synchronized (mListeners) {
            mListeners.add(l);
        }
    }

    public void removeOnDraftChangedListener(OnDraftChangedListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    public void removeAllListeners() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }
}
