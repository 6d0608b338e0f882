/*
 * Holds the retry count and error type shared by retry schemes; the shorter constructors default
 * them to zero retries and error type 1.
 */
package com.motorola.messaging.transaction;

public abstract class AbstractRetryScheme {
    // retry times that have been tried
    protected int mRetriedTimes;
    // error type
    protected int mErrorType;

    public AbstractRetryScheme() {
        this(0);
    }

    public AbstractRetryScheme(int retriedTimes) {
        this(retriedTimes, 1);
    }

    public AbstractRetryScheme(int retriedTimes, int errorType) {
        mRetriedTimes = retriedTimes;
        mErrorType = errorType;
    }

}
