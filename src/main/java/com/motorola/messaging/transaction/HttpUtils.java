package com.motorola.messaging.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.apache.http.HttpException;

/**
 * The HTTP exchange of one MMS transaction with the MMSC: a POST of an encoded PDU, or a GET of
 * the PDU at a content location. Progress is kept per direction, so that a timeout can tell
 * whether the transfer is still far enough from its end to abort.
 * TransactionManager subclasses override httpConnection to simulate network results.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    public static final int HTTP_POST_METHOD = 1;
    public static final int HTTP_GET_METHOD = 2;

    private static final String HDR_VALUE_CONTENT_TYPE = "application/vnd.wap.mms-message";

    private static final int BUFFER_SIZE = 1024;

    protected final Context mContext;
    protected final Transaction mTransaction;

    // The connection in use, so that abort can close it from another thread.
    private volatile HttpURLConnection mConnection;

    // Percentage of the request body written and of the response body read.
    private volatile int mSendProgress;
    private volatile int mReceiveProgress;

    public HttpUtils(Context context, Transaction transaction) {
        mContext = context;
        mTransaction = transaction;
    }

    /**
     * Sends an HTTP request to the MMSC or a content location and returns the response body.
     *
     * @param token the sending-progress token, -1 when there is none
     * @param hostAddress the address the route was ensured for (the proxy's when a proxy is set),
     *            or null to use the host name
     * @param urlString the MMSC URL for a POST, the content location for a GET
     * @param pdu the encoded PDU to POST, null for a GET
     * @param method HTTP_POST_METHOD or HTTP_GET_METHOD
     * @param noProgressTimer restarted each time bytes move; may be null
     * @param isProxySet whether to go through the proxy
     * @param proxyHost the proxy host
     * @param proxyPort the proxy port
     * @return the response body
     * @throws HttpException with the status code as its message when the answer is not 2xx
     * @throws IOException on a connection or transfer error, including an abort
     */
    protected byte[] httpConnection(long token, InetAddress hostAddress, String urlString,
            byte[] pdu, int method, Transaction.TransactionTimeout noProgressTimer,
            boolean isProxySet, String proxyHost, int proxyPort)
            throws HttpException, IOException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "httpConnection, token=" + token + ", url=" + urlString
                    + ", method=" + (method == HTTP_POST_METHOD ? "POST" : "GET")
                    + ", isProxySet=" + isProxySet + ", proxy=" + proxyHost + ":" + proxyPort
                    + ", address=" + hostAddress);
        }

        mSendProgress = 0;
        mReceiveProgress = 0;

        URL url = new URL(urlString);
        HttpURLConnection connection;
        if (isProxySet) {
            // The route was ensured for the proxy's address; the name is used when none came.
            InetSocketAddress proxyAddress = hostAddress != null
                    ? new InetSocketAddress(hostAddress, proxyPort)
                    : new InetSocketAddress(proxyHost, proxyPort);
            connection = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, proxyAddress));
        } else {
            // The URL keeps its host name (for the Host header); it resolves to the address the
            // route was ensured for.
            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        }
        mConnection = connection;

        try {
            int timeout = MessageSettings.getMmsConnectionTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            addHeaders(connection);

            if (method == HTTP_POST_METHOD) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", HDR_VALUE_CONTENT_TYPE);
                connection.setFixedLengthStreamingMode(pdu.length);
                writeBody(connection, pdu, noProgressTimer);
            } else {
                connection.setRequestMethod("GET");
            }

            int status = connection.getResponseCode();
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "httpConnection, status=" + status);
            }
            if (status < 200 || status > 299) {
                throw new HttpException(String.valueOf(status));
            }

            return readBody(connection, noProgressTimer);
        } finally {
            mConnection = null;
            connection.disconnect();
        }
    }

    /**
     * Whether an abort is still worth it: true while the transfer in that direction is below the
     * abort progress limit (a percentage).
     */
    public boolean shouldAbort(boolean isSending) {
        int progress = isSending ? mSendProgress : mReceiveProgress;
        int limit = MessageSettings.getMmsAbortProgressLimit();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "shouldAbort, isSending=" + isSending + ", progress=" + progress
                    + ", limit=" + limit);
        }
        return progress < limit;
    }

    /**
     * Closes the connection in use; the blocked transfer then ends with an IOException.
     */
    public void abort(boolean isSending) {
        HttpURLConnection connection = mConnection;
        Logger.warn(TAG, "MMS-STATUS - abort, isSending=" + isSending + ", connected="
                + (connection != null));
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void addHeaders(HttpURLConnection connection) {
        String accept = MessageSettings.getMmsAcceptHeader();
        if (!TextUtils.isEmpty(accept)) {
            connection.setRequestProperty("Accept", accept);
        }
        String userAgent = MessageSettings.getMmsUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        String uaprofTagName = MessageSettings.getMmsUaprofTagName();
        String uaprofUrl = MessageSettings.getMmsXWapProfileURL();
        if (!TextUtils.isEmpty(uaprofTagName) && !TextUtils.isEmpty(uaprofUrl)) {
            connection.setRequestProperty(uaprofTagName, uaprofUrl);
        }
        // "Name: value" pairs, one a line.
        String proprietary = MessageSettings.getProprietaryHttpHeader();
        if (!TextUtils.isEmpty(proprietary)) {
            for (String line : proprietary.split("\r?\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    connection.setRequestProperty(line.substring(0, colon).trim(),
                            line.substring(colon + 1).trim());
                }
            }
        }
    }

    private void writeBody(HttpURLConnection connection, byte[] pdu,
            Transaction.TransactionTimeout noProgressTimer) throws IOException {
        OutputStream out = connection.getOutputStream();
        try {
            int written = 0;
            while (written < pdu.length) {
                int count = Math.min(BUFFER_SIZE, pdu.length - written);
                out.write(pdu, written, count);
                written += count;
                mSendProgress = (int) (written * 100L / pdu.length);
                if (noProgressTimer != null) {
                    noProgressTimer.restart();
                }
            }
            out.flush();
        } finally {
            out.close();
        }
        mSendProgress = 100;
    }

    private byte[] readBody(HttpURLConnection connection,
            Transaction.TransactionTimeout noProgressTimer) throws IOException {
        long length = connection.getContentLengthLong();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
                if (length > 0) {
                    mReceiveProgress = (int) (body.size() * 100L / length);
                }
                if (noProgressTimer != null) {
                    noProgressTimer.restart();
                }
            }
        } finally {
            in.close();
        }
        mReceiveProgress = 100;
        return body.toByteArray();
    }
}
