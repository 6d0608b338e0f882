package com.motorola.messaging.pdu;

import android.net.Uri;

import java.util.HashMap;

/**
 * One part of a multipart message body: its headers, and its data either as bytes or as a Uri.
 */
public class PduPart {
    // Well-known WSP parameters (WAP-230 table 38).
    static final int P_CHARSET = 0x81;
    static final int P_NAME = 0x85;
    static final int P_FILENAME = 0x86;

    // Well-known part header fields (WAP-230 table 39).
    static final int P_CONTENT_LOCATION = 0x8E;
    static final int P_DEP_CONTENT_DISPOSITION = 0xAE;
    static final int P_CONTENT_ID = 0xC0;
    static final int P_CONTENT_DISPOSITION = 0xC5;
    static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

    // Content-Disposition value tokens.
    static final int P_DISPOSITION_FROM_DATA = 0x80;
    static final int P_DISPOSITION_ATTACHMENT = 0x81;
    static final int P_DISPOSITION_INLINE = 0x82;
    static final byte[] DISPOSITION_FROM_DATA = "from-data".getBytes();
    static final byte[] DISPOSITION_ATTACHMENT = "attachment".getBytes();
    static final byte[] DISPOSITION_INLINE = "inline".getBytes();

    // Keys of the two headers kept here that have no parameter number: Content-Type (its WSP
    // field number) and the textual Content-Transfer-Encoding.
    private static final int CONTENT_TYPE = 0x91;
    private static final int TRANSFER_ENCODING = -1;

    private final HashMap<Integer, Object> mPartHeader = new HashMap<Integer, Object>();

    private Uri mUri;
    private byte[] mPartData;

    public PduPart() {
    }

    public void setData(byte[] data) {
        mPartData = data;
    }

    /**
     * The data bytes, null when the data is only referenced by a Uri.
     */
    public byte[] getData() {
        return mPartData;
    }

    public void setDataUri(Uri uri) {
        mUri = uri;
    }

    public Uri getDataUri() {
        return mUri;
    }

    /**
     * Sets the Content-ID, wrapped in angle brackets when it isn't already.
     */
    public void setContentId(byte[] contentId) {
        if (contentId == null || contentId.length == 0) {
            mPartHeader.remove(P_CONTENT_ID);
            return;
        }
        if (contentId[0] == '<' && contentId[contentId.length - 1] == '>') {
            mPartHeader.put(P_CONTENT_ID, contentId);
            return;
        }
        byte[] wrapped = new byte[contentId.length + 2];
        wrapped[0] = '<';
        System.arraycopy(contentId, 0, wrapped, 1, contentId.length);
        wrapped[wrapped.length - 1] = '>';
        mPartHeader.put(P_CONTENT_ID, wrapped);
    }

    public byte[] getContentId() {
        return (byte[]) mPartHeader.get(P_CONTENT_ID);
    }

    public void setCharset(int charset) {
        mPartHeader.put(P_CHARSET, charset);
    }

    /**
     * The charset MIBenum, 0 (ANY_CHARSET) when unset.
     */
    public int getCharset() {
        Integer charset = (Integer) mPartHeader.get(P_CHARSET);
        return charset == null ? 0 : charset;
    }

    public void setContentLocation(byte[] contentLocation) {
        putOrRemove(P_CONTENT_LOCATION, contentLocation);
    }

    public byte[] getContentLocation() {
        return (byte[]) mPartHeader.get(P_CONTENT_LOCATION);
    }

    void setContentDisposition(byte[] contentDisposition) {
        putOrRemove(P_CONTENT_DISPOSITION, contentDisposition);
    }

    public byte[] getContentDisposition() {
        return (byte[]) mPartHeader.get(P_CONTENT_DISPOSITION);
    }

    public void setContentType(byte[] contentType) {
        putOrRemove(CONTENT_TYPE, contentType);
    }

    public byte[] getContentType() {
        return (byte[]) mPartHeader.get(CONTENT_TYPE);
    }

    void setContentTransferEncoding(byte[] contentTransferEncoding) {
        putOrRemove(TRANSFER_ENCODING, contentTransferEncoding);
    }

    public byte[] getContentTransferEncoding() {
        return (byte[]) mPartHeader.get(TRANSFER_ENCODING);
    }

    public void setName(byte[] name) {
        putOrRemove(P_NAME, name);
    }

    public byte[] getName() {
        return (byte[]) mPartHeader.get(P_NAME);
    }

    public void setFilename(byte[] fileName) {
        putOrRemove(P_FILENAME, fileName);
    }

    public byte[] getFilename() {
        return (byte[]) mPartHeader.get(P_FILENAME);
    }

    /**
     * A name to refer to the part by: its name, else its file name, else its Content-Location,
     * else "cid:" and its Content-ID without the angle brackets.
     */
    public String generateLocation() {
        byte[] location = getName();
        if (location == null) {
            location = getFilename();
        }
        if (location == null) {
            location = getContentLocation();
        }
        if (location != null) {
            return new String(location);
        }
        byte[] contentId = getContentId();
        if (contentId == null) {
            return null;
        }
        String id = new String(contentId);
        if (id.startsWith("<") && id.endsWith(">")) {
            id = id.substring(1, id.length() - 1);
        }
        return "cid:" + id;
    }

    private void putOrRemove(int key, byte[] value) {
        if (value == null) {
            mPartHeader.remove(key);
        } else {
            mPartHeader.put(key, value);
        }
    }
}
