package com.motorola.messaging.drm;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One OMA DRM v1 part. A DRM message ("application/vnd.oma.drm.message") is a MIME multipart
 * holding the media in the clear, with a rights object for combined delivery or without one for
 * forward-lock; neither may be forwarded. A DRM content format part
 * ("application/vnd.oma.drm.content") is encrypted for separate delivery: its media type is
 * readable but its data is not, and it may be forwarded.
 */
public class DrmWrapper implements Parcelable {
    public static final String DRM_MESSAGE = "application/vnd.oma.drm.message";
    public static final String DRM_CONTENT = "application/vnd.oma.drm.content";
    private static final String DRM_RIGHTS_XML = "application/vnd.oma.drm.rights+xml";

    private static final Pattern COUNT = Pattern.compile("<(?:[\\w.-]+:)?count>\\s*(\\d+)\\s*<");

    private final String mDrmContentType;
    private final Uri mOriginalUri;
    private final byte[] mOriginalData;

    private String mContentType;
    private byte[] mDecryptedData;
    private boolean mCombinedDelivery;
    /**
     * Uses left under a count constraint; -1 without one.
     */
    private int mRemainingCount = -1;

    /**
     * @throws IOException when there is no data or it is not a DRM part
     */
    public DrmWrapper(String drmContentType, Uri uri, byte[] data) throws IOException {
        if (data == null) {
            throw new IOException("No DRM data");
        }
        mDrmContentType = drmContentType.toLowerCase(Locale.ROOT);
        mOriginalUri = uri;
        mOriginalData = data;
        if (mDrmContentType.equals(DRM_MESSAGE)) {
            parseMessage(data);
        } else if (mDrmContentType.equals(DRM_CONTENT)) {
            parseContentFormat(data);
        } else {
            throw new IOException("Not a DRM type: " + drmContentType);
        }
    }

    /**
     * "--boundary" on the first line, then parts of headers, a blank line and a body.
     */
    private void parseMessage(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int lineEnd = text.indexOf('\n');
        if (!text.startsWith("--") || lineEnd < 0) {
            throw new IOException("Bad DRM message");
        }
        String delimiter = "--" + text.substring(2, lineEnd).trim();
        int pos = lineEnd + 1;
        while (pos < text.length()) {
            int headersEnd = text.indexOf("\r\n\r\n", pos);
            int separator = 4;
            if (headersEnd < 0 || text.indexOf("\n\n", pos) >= 0
                    && text.indexOf("\n\n", pos) < headersEnd) {
                headersEnd = text.indexOf("\n\n", pos);
                separator = 2;
            }
            if (headersEnd < 0) {
                break;
            }
            String headers = text.substring(pos, headersEnd);
            int bodyStart = headersEnd + separator;
            int next = text.indexOf(delimiter, bodyStart);
            if (next < 0) {
                next = text.length();
            }
            int bodyEnd = next;
            // The line break before the delimiter belongs to it.
            if (bodyEnd > bodyStart && text.charAt(bodyEnd - 1) == '\n') {
                bodyEnd--;
                if (bodyEnd > bodyStart && text.charAt(bodyEnd - 1) == '\r') {
                    bodyEnd--;
                }
            }
            String type = header(headers, "content-type");
            String encoding = header(headers, "content-transfer-encoding");
            byte[] body = new byte[bodyEnd - bodyStart];
            System.arraycopy(data, bodyStart, body, 0, body.length);
            if ("base64".equalsIgnoreCase(encoding)) {
                body = android.util.Base64.decode(body, android.util.Base64.DEFAULT);
            }
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith(DRM_RIGHTS_XML)) {
                mCombinedDelivery = true;
                Matcher m = COUNT.matcher(new String(body, StandardCharsets.UTF_8));
                if (m.find()) {
                    mRemainingCount = Integer.parseInt(m.group(1));
                }
            } else if (type != null && mContentType == null) {
                int semicolon = type.indexOf(';');
                mContentType = (semicolon < 0 ? type : type.substring(0, semicolon)).trim();
                mDecryptedData = body;
            }
            if (next >= text.length() || text.startsWith(delimiter + "--", next)) {
                break;
            }
            pos = text.indexOf('\n', next) + 1;
            if (pos <= 0) {
                break;
            }
        }
        if (mContentType == null) {
            throw new IOException("DRM message without content");
        }
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * DCF: version, content-type length, content-uri length, content-type, content-uri, ...
     * Only the content type can be read without the key.
     */
    private void parseContentFormat(byte[] data) throws IOException {
        if (data.length < 3) {
            throw new IOException("Bad DRM content");
        }
        int typeLength = data[1] & 0xff;
        if (3 + typeLength > data.length) {
            throw new IOException("Bad DRM content");
        }
        mContentType = new String(data, 3, typeLength, StandardCharsets.US_ASCII);
    }

    protected DrmWrapper(Parcel in) {
        mDrmContentType = in.readString();
        mOriginalUri = in.readParcelable(Uri.class.getClassLoader());
        mOriginalData = in.createByteArray();
        mContentType = in.readString();
        mDecryptedData = in.createByteArray();
        mCombinedDelivery = in.readInt() == 1;
        mRemainingCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDrmContentType);
        dest.writeParcelable(mOriginalUri, flags);
        dest.writeByteArray(mOriginalData);
        dest.writeString(mContentType);
        dest.writeByteArray(mDecryptedData);
        dest.writeInt(mCombinedDelivery ? 1 : 0);
        dest.writeInt(mRemainingCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DrmWrapper> CREATOR =
            new Parcelable.Creator<DrmWrapper>() {
        @Override
        public DrmWrapper createFromParcel(Parcel in) {
            return new DrmWrapper(in);
        }

        @Override
        public DrmWrapper[] newArray(int size) {
            return new DrmWrapper[size];
        }
    };

    /**
     * The type of the media inside.
     */
    public String getContentType() {
        return mContentType;
    }

    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    public byte[] getOriginalData() {
        return mOriginalData;
    }

    /**
     * The media in the clear; null for encrypted content.
     */
    public byte[] getDecryptedData() {
        return mDecryptedData;
    }

    /**
     * Uses the content once: false when it cannot be rendered (encrypted, or no uses left).
     */
    public synchronized boolean consumeRights() {
        if (mDecryptedData == null) {
            return false;
        }
        if (mRemainingCount < 0) {
            return true;
        }
        if (mRemainingCount == 0) {
            return false;
        }
        mRemainingCount--;
        return true;
    }

    /**
     * True when each use counts against the rights.
     */
    public boolean mustConsumeRights() {
        return mRemainingCount >= 0 || mDecryptedData == null;
    }

    public boolean isForwardable() {
        return mDrmContentType.equals(DRM_CONTENT);
    }

    public boolean isCombinedDeliveryContent() {
        return mCombinedDelivery;
    }
}
