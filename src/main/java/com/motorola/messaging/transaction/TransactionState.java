package com.motorola.messaging.transaction;

import android.net.Uri;

/**
 * The state of the Transaction.
 */
public class TransactionState {
    
    // Current status
    private Transaction.State mState = Transaction.State.INITIALIZED;
    
    // Content URI of the message
    private Uri mContentUri = null;

    /**
     * Construct a TransactionState.
     */
    public TransactionState() {
    }
    
    /**
     * Return the state
     *
     * @return state - from Transaction.State
     */
    public synchronized Transaction.State getState() {
        // All accessors lock this object, so a state written by one thread is seen by others.
        return mState;
    }
    
    /**
     * Set the state
     *
     * @param state - from Transaction.State
     */
    synchronized void setState(Transaction.State state) {
        // Package-private, so only classes in this package change the state.
        mState = state; 
    }
    
    /**
     * Get the URI.
     */
    public synchronized Uri getContentUri() {
        return mContentUri;
    }

    /**
     * Set the URI.
     */
    synchronized void setContentUri(Uri uri) {
        // Package-private, like setState.
        mContentUri = uri;
    }
    
    /*
     * Quick and dirty string for logging
     */
    public String toString() {
        // Shows only the state, not the content Uri.
        return mState + "";
    }
}
