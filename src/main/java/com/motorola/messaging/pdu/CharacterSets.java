/*
 * Maps WSP charset numbers (IANA MIBenum values) to lowercase MIME names and back. A static
 * initializer pairs the two parallel arrays by index and fills two hash maps, so both lookups are
 * constant-time and need no call order. getMimeName throws UnsupportedEncodingException for an
 * unlisted number. getMibEnumValue lowercases its argument first, so "UTF-8" finds 0x6A, and it
 * returns -1 for null.
 */
package com.motorola.messaging.pdu;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Character sets as IANA MIBenum numbers, the form WSP (WAP-230) uses for the charset parameter
 * and for Encoded-string-value, with their MIME names.
 */
public final class CharacterSets {
    public static final int ANY_CHARSET = 0x00;
    public static final int US_ASCII = 0x03;
    public static final int ISO_8859_1 = 0x04;
    public static final int ISO_8859_2 = 0x05;
    public static final int ISO_8859_3 = 0x06;
    public static final int ISO_8859_4 = 0x07;
    public static final int ISO_8859_5 = 0x08;
    public static final int ISO_8859_6 = 0x09;
    public static final int ISO_8859_7 = 0x0A;
    public static final int ISO_8859_8 = 0x0B;
    public static final int ISO_8859_9 = 0x0C;
    public static final int SHIFT_JIS = 0x11;
    public static final int UTF_8 = 0x6A;
    public static final int BIG5 = 0x07EA;
    public static final int UCS2 = 0x03E8;
    public static final int UTF_16 = 0x03F7;

    /**
     * UTF-8 (0x6A) is the charset EncodedStringValue assigns when its constructor is given none.
     */
    public static final int DEFAULT_CHARSET = UTF_8;

    /**
     * Must stay the same length and order as MIME_NAMES, since entry i here is the number for name
     * i there.
     */
    private static final int[] MIBENUMS = {
            ANY_CHARSET, US_ASCII, ISO_8859_1, ISO_8859_2, ISO_8859_3, ISO_8859_4, ISO_8859_5,
            ISO_8859_6, ISO_8859_7, ISO_8859_8, ISO_8859_9, SHIFT_JIS, UTF_8, BIG5, UCS2, UTF_16,
    };

    private static final String[] MIME_NAMES = {
            "*", "us-ascii", "iso-8859-1", "iso-8859-2", "iso-8859-3", "iso-8859-4", "iso-8859-5",
            "iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "shift_jis", "utf-8", "big5",
            "iso-10646-ucs-2", "utf-16",
    };

    private static final HashMap<Integer, String> MIBENUM_TO_NAME = new HashMap<Integer, String>();
    private static final HashMap<String, Integer> NAME_TO_MIBENUM = new HashMap<String, Integer>();

    static {
        // A MIME_NAMES shorter than MIBENUMS would throw during class initialization. A duplicate
        // number or name would keep only the later pairing in its map.
        for (int i = 0; i < MIBENUMS.length; i++) {
            MIBENUM_TO_NAME.put(MIBENUMS[i], MIME_NAMES[i]);
            NAME_TO_MIBENUM.put(MIME_NAMES[i], MIBENUMS[i]);
        }
    }

    private CharacterSets() {
    }

    /**
     * The MIME name of a MIBenum value.
     *
     * @throws UnsupportedEncodingException if the value is not known
     */
    public static String getMimeName(int mibEnumValue) throws UnsupportedEncodingException {
        String name = MIBENUM_TO_NAME.get(mibEnumValue);
        if (name == null) {
            throw new UnsupportedEncodingException("Unknown charset " + mibEnumValue);
        }
        return name;
    }

    /**
     * The MIBenum value of a MIME name (case-insensitive).
     *
     * @throws UnsupportedEncodingException if the name is not known
     */
    public static int getMibEnumValue(String mimeName) throws UnsupportedEncodingException {
        if (mimeName == null) {
            return -1;
        }
        // The keys are stored lowercase, so lowercasing with the root locale makes the match
        // case-insensitive whatever the device locale is.
        Integer mib = NAME_TO_MIBENUM.get(mimeName.toLowerCase(Locale.ROOT));
        if (mib == null) {
            throw new UnsupportedEncodingException("Unknown charset " + mimeName);
        }
        return mib;
    }
}
