/*
 * Plain holder that pairs a pending id with its retry count.
 */
package com.motorola.messaging.transaction;

public class PendingData {
    public int pendingId;
    public int retryCount;
}
