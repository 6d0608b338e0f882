package com.motorola.messaging.pdu;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * An Encoded-string-value of the MMS encapsulation: a text together with the MIBenum charset its
 * bytes are in.
 */
public class EncodedStringValue {
    private int mCharacterSet;
    private byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue: Text-string is null.");
        }
        mCharacterSet = charset;
        mData = data.clone();
    }

    /**
     * Bytes in the default charset, UTF-8.
     */
    public EncodedStringValue(byte[] data) {
        this(CharacterSets.DEFAULT_CHARSET, data);
    }

    public EncodedStringValue(String data) {
        this(CharacterSets.DEFAULT_CHARSET, data.getBytes(StandardCharsets.UTF_8));
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public byte[] getTextString() {
        return mData.clone();
    }

    /**
     * The text decoded with its charset; ANY_CHARSET and charsets that cannot be decoded fall back
     * to ISO-8859-1.
     */
    public String getString() {
        if (mCharacterSet == CharacterSets.ANY_CHARSET) {
            return new String(mData, StandardCharsets.ISO_8859_1);
        }
        try {
            return new String(mData, Charset.forName(CharacterSets.getMimeName(mCharacterSet)));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return new String(mData, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The strings of the values joined with ";".
     */
    public static String concat(EncodedStringValue[] addr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addr.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(addr[i].getString());
        }
        return sb.toString();
    }

    /**
     * One UTF-8 value per string, or null for a null or empty array.
     */
    public static EncodedStringValue[] encodeStrings(String[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        EncodedStringValue[] encoded = new EncodedStringValue[array.length];
        for (int i = 0; i < array.length; i++) {
            encoded[i] = new EncodedStringValue(array[i]);
        }
        return encoded;
    }
}
