/*
 * Stand-in for an operator's MMS server (MMSC), which the app reaches over HTTP through the MMS
 * APN. Robolectric has no network peer; this is a small HTTP server on 127.0.0.1 (port chosen at
 * start) that speaks the OMA MMS encapsulation:
 * - POST of an m-send-req: keeps the message and answers an m-send-conf with the request's
 *   transaction id, response status OK and a new message id;
 * - GET of a kept message's content location: answers it as an m-retrieve-conf; an unknown
 *   location answers 404;
 * - POST of an m-notifyresp-ind, m-acknowledge-ind or m-read-rec-ind: answers 200 with no body.
 * Every POST is recorded (raw bytes and the PDU parsed by the app's PduParser) for tests to see.
 * setFailure(status) makes every later request answer that HTTP status.
 * Point the APN at it with TelephonyProvider.setMmsc(server.getUrl(), null, -1).
 */
package com.motorola.messaging.stubs;

import com.motorola.messaging.pdu.GenericPdu;
import com.motorola.messaging.pdu.PduParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmscServer {
    public static final String MMS_CONTENT_TYPE = "application/vnd.wap.mms-message";

    // OMA-MMS-ENC header fields and values (the 0x80 bit set, as encoded).
    private static final int BCC = 0x81;
    private static final int CONTENT_TYPE = 0x84;
    private static final int DATE = 0x85;
    private static final int FROM = 0x89;
    private static final int MESSAGE_ID = 0x8B;
    private static final int MESSAGE_TYPE = 0x8C;
    private static final int MMS_VERSION = 0x8D;
    private static final int RESPONSE_STATUS = 0x92;
    private static final int TRANSACTION_ID = 0x98;
    private static final int RETRIEVE_STATUS = 0x99;
    private static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    private static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    private static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    private static final int MMS_VERSION_1_2 = 0x92;
    private static final int STATUS_OK = 0x80;
    private static final int ADDRESS_PRESENT_TOKEN = 0x80;
    private static final int INSERT_ADDRESS_TOKEN = 0x81;

    /** Headers of an m-send-req that an m-retrieve-conf carries on as they are. */
    private static final int[] COPIED_HEADERS = {
            0x97 /* To */, 0x82 /* Cc */, 0x96 /* Subject */, 0x8A /* Message-Class */,
            0x8F /* Priority */, 0x86 /* Delivery-Report */, 0x90 /* Read-Report */
    };

    /** One POST the server received. */
    public static class Post {
        /** The request path. */
        public final String path;
        /** The request body. */
        public final byte[] body;
        /** The body's X-Mms-Message-Type, or -1 when it has none. */
        public final int messageType;
        /** The body as parsed by the app's PduParser; null when it did not parse. */
        public final GenericPdu pdu;
        /** For an m-send-req: the message id given to it and its content location. */
        public final String messageId;
        public final String contentLocation;

        Post(String path, byte[] body, int messageType, GenericPdu pdu, String messageId,
                String contentLocation) {
            this.path = path;
            this.body = body;
            this.messageType = messageType;
            this.pdu = pdu;
            this.messageId = messageId;
            this.contentLocation = contentLocation;
        }
    }

    private final List<Post> mPosts = new ArrayList<Post>();
    private final Map<String, byte[]> mMessages = new HashMap<String, byte[]>();
    private HttpServer mServer;
    private int mNextId = 1;
    private volatile int mFailureStatus;
    private String mSenderAddress = "+15550001111/TYPE=PLMN";

    /** Starts listening on 127.0.0.1 at a free port. */
    public MmscServer start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
        return this;
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The URL to POST to, e.g. http://127.0.0.1:34567/mms. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/mms";
    }

    /** Makes every later request answer this HTTP status; 0 restores normal answers. */
    public void setFailure(int status) {
        mFailureStatus = status;
    }

    /** The From that a kept message gets when its m-send-req asked the MMSC to insert one. */
    public synchronized void setSenderAddress(String address) {
        mSenderAddress = address;
    }

    public synchronized List<Post> getPosts() {
        return new ArrayList<Post>(mPosts);
    }

    /** The POSTs whose PDU has this X-Mms-Message-Type (e.g. 0x80 for m-send-req). */
    public synchronized List<Post> getPosts(int messageType) {
        List<Post> posts = new ArrayList<Post>();
        for (Post post : mPosts) {
            if (post.messageType == messageType) {
                posts.add(post);
            }
        }
        return posts;
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] request = readAll(exchange.getRequestBody());
        if (mFailureStatus != 0) {
            exchange.sendResponseHeaders(mFailureStatus, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] message;
            synchronized (this) {
                message = mMessages.get(path);
            }
            if (message == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                answer(exchange, message);
            }
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }

        GenericPdu pdu = new PduParser(request).parse();
        int type = request.length > 1 && (request[0] & 0xFF) == MESSAGE_TYPE
                ? request[1] & 0xFF : -1;
        if (type == MESSAGE_TYPE_SEND_REQ) {
            byte[] conf;
            synchronized (this) {
                String messageId = "M" + (mNextId++);
                String location = "/mms/msg/" + messageId;
                String contentLocation = "http://127.0.0.1:" + getPort() + location;
                mMessages.put(location, makeRetrieveConf(request, messageId));
                mPosts.add(new Post(path, request, type, pdu, messageId, contentLocation));
                conf = makeSendConf(header(request, TRANSACTION_ID), messageId);
            }
            answer(exchange, conf);
        } else {
            synchronized (this) {
                mPosts.add(new Post(path, request, type, pdu, null, null));
            }
            exchange.sendResponseHeaders(type == -1 ? 400 : 200, -1);
        }
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", MMS_CONTENT_TYPE);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** m-send-conf: type, transaction id (the request's encoded value), version, status, id. */
    private static byte[] makeSendConf(byte[] transactionIdValue, String messageId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MESSAGE_TYPE);
        out.write(MESSAGE_TYPE_SEND_CONF);
        if (transactionIdValue != null) {
            out.write(TRANSACTION_ID);
            out.write(transactionIdValue, 0, transactionIdValue.length);
        }
        out.write(MMS_VERSION);
        out.write(MMS_VERSION_1_2);
        out.write(RESPONSE_STATUS);
        out.write(STATUS_OK);
        out.write(MESSAGE_ID);
        writeText(out, messageId);
        return out.toByteArray();
    }

    /**
     * m-retrieve-conf of a sent message: new type, transaction id, message id and date, the
     * sender (inserted when the request asked for it), the request's recipients, subject and
     * options, then its Content-Type and body as they are.
     */
    private byte[] makeRetrieveConf(byte[] sendReq, String messageId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MESSAGE_TYPE);
        out.write(MESSAGE_TYPE_RETRIEVE_CONF);
        out.write(TRANSACTION_ID);
        writeText(out, "R" + messageId);
        out.write(MMS_VERSION);
        out.write(MMS_VERSION_1_2);
        out.write(MESSAGE_ID);
        writeText(out, messageId);
        out.write(DATE);
        writeLong(out, System.currentTimeMillis() / 1000L);

        byte[] from = header(sendReq, FROM);
        out.write(FROM);
        if (from == null || (from.length == 2 && (from[1] & 0xFF) == INSERT_ADDRESS_TOKEN)) {
            byte[] address = (mSenderAddress + "\0").getBytes(StandardCharsets.UTF_8);
            writeValueLength(out, address.length + 1);
            out.write(ADDRESS_PRESENT_TOKEN);
            out.write(address, 0, address.length);
        } else {
            out.write(from, 0, from.length);
        }

        for (int p = 0; p < sendReq.length; ) {
            int field = sendReq[p] & 0xFF;
            if (field == CONTENT_TYPE) {
                out.write(RETRIEVE_STATUS);
                out.write(STATUS_OK);
                // Content-Type is the last header; the body follows it.
                out.write(sendReq, p, sendReq.length - p);
                break;
            }
            int end = skipHeader(sendReq, p);
            for (int copied : COPIED_HEADERS) {
                if (field == copied) {
                    out.write(sendReq, p, end - p);
                }
            }
            p = end;
        }
        return out.toByteArray();
    }

    /** The encoded value of the first header with this field, or null. */
    private static byte[] header(byte[] pdu, int field) {
        for (int p = 0; p < pdu.length; ) {
            int f = pdu[p] & 0xFF;
            if (f == CONTENT_TYPE) {
                break;
            }
            int end = skipHeader(pdu, p);
            if (f == field) {
                byte[] value = new byte[end - p - 1];
                System.arraycopy(pdu, p + 1, value, 0, value.length);
                return value;
            }
            p = end;
        }
        return null;
    }

    /** The position after the header at p: a field (well-known or textual) and its value. */
    private static int skipHeader(byte[] pdu, int p) {
        if ((pdu[p] & 0xFF) < 0x80) {
            p = skipValue(pdu, p); // textual header name
        } else {
            p++;
        }
        return skipValue(pdu, p);
    }

    /**
     * The position after the WSP value at p: a short integer, a value with its length in front
     * (short length or Length-quote and uintvar), or a text string up to its NUL.
     */
    private static int skipValue(byte[] pdu, int p) {
        int b = pdu[p] & 0xFF;
        if (b >= 0x80) {
            return p + 1;
        }
        if (b <= 30) {
            return p + 1 + b;
        }
        if (b == 31) {
            p++;
            long length = 0;
            int c;
            do {
                c = pdu[p++] & 0xFF;
                length = (length << 7) | (c & 0x7F);
            } while ((c & 0x80) != 0);
            return p + (int) length;
        }
        while (pdu[p] != 0) {
            p++;
        }
        return p + 1;
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }

    /** Long-integer: short length, then the value's bytes, most significant first. */
    private static void writeLong(ByteArrayOutputStream out, long value) {
        int size = 0;
        for (long v = value; v != 0; v >>>= 8) {
            size++;
        }
        if (size == 0) {
            size = 1;
        }
        out.write(size);
        for (int i = size - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    private static void writeValueLength(ByteArrayOutputStream out, int length) {
        if (length <= 30) {
            out.write(length);
            return;
        }
        out.write(31);
        int shift = 28;
        while (shift > 0 && (length >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | ((length >>> shift) & 0x7F));
        }
        out.write(length & 0x7F);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
