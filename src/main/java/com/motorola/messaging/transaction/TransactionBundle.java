package com.motorola.messaging.transaction;

import android.os.Bundle;

/**
 * The arguments of one transaction request to TransactionService: its type and either the uri of
 * the message or the raw push data, and optionally the MMSC and proxy to use instead of the APN's.
 */
public class TransactionBundle {
    /**
     * Keys of the service intent's extras. "type" and "uri" are set by the senders of the intent.
     */
    public static final String TRANSACTION_TYPE = "type";
    public static final String URI = "uri";
    public static final String PUSH_DATA = "mms-push-data";
    public static final String MMSC_URL = "mmsc-url";
    public static final String PROXY_ADDRESS = "proxy-address";
    public static final String PROXY_PORT = "proxy-port";

    private final Bundle mBundle;

    /**
     * A bundle of the service intent's extras; a null Bundle is read as an empty one.
     */
    public TransactionBundle(Bundle bundle) {
        mBundle = bundle != null ? bundle : new Bundle();
    }

    public TransactionBundle(int transactionType, String uri) {
        mBundle = new Bundle();
        mBundle.putInt(TRANSACTION_TYPE, transactionType);
        mBundle.putString(URI, uri);
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public int getTransactionType() {
        return mBundle.getInt(TRANSACTION_TYPE);
    }

    public String getUri() {
        return mBundle.getString(URI);
    }

    public byte[] getPushData() {
        return mBundle.getByteArray(PUSH_DATA);
    }

    public String getMmscUrl() {
        return mBundle.getString(MMSC_URL);
    }

    public String getProxyAddress() {
        return mBundle.getString(PROXY_ADDRESS);
    }

    /**
     * -1 when no proxy port was given.
     */
    public int getProxyPort() {
        return mBundle.getInt(PROXY_PORT, -1);
    }

    @Override
    public String toString() {
        return "transactionType: " + getTransactionType()
                + " uri: " + getUri()
                + " pushData: " + (getPushData() != null ? getPushData().length + " bytes" : null)
                + " mmscUrl: " + getMmscUrl()
                + " proxyAddress: " + getProxyAddress()
                + " proxyPort: " + getProxyPort();
    }
}
