/*
 * Pairs a loaded PDU with its row's box and thread, all fixed at construction.
 */
package com.motorola.messaging.pdu.util;

import com.motorola.messaging.pdu.GenericPdu;

/**
 * A loaded PDU with the box and thread of its row.
 */
public final class PduCacheEntry {
    private final GenericPdu mPdu;
    /**
     * PduCache.purge matches this against box numbers 1 to 4 (inbox, sent, drafts, outbox) to drop
     * a whole box.
     */
    private final int mMessageBox;
    private final long mThreadId;

    public PduCacheEntry(GenericPdu pdu, int msgBox, long threadId) {
        mPdu = pdu;
        mMessageBox = msgBox;
        mThreadId = threadId;
    }

    public GenericPdu getPdu() {
        return mPdu;
    }

    public int getMessageBox() {
        return mMessageBox;
    }

    public long getThreadId() {
        return mThreadId;
    }
}
