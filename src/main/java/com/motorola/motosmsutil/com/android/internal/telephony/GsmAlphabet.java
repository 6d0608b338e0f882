package com.motorola.motosmsutil.com.android.internal.telephony;

import com.android.internal.telephony.SmsConstants;

import java.util.ArrayList;

/**
 * GSM 7-bit septet counting (3GPP TS 23.038) with the national language shift tables, on the
 * framework's GsmAlphabet tables. A result of null means the text needs 16-bit encoding.
 */
public class GsmAlphabet {

    // 3GPP TS 23.038 national language identifiers (the index) by ISO 639-2 language code.
    private static final String[] LANGUAGES = {
        null, "tur", "spa", "por", "ben", "guj", "hin", "kan", "mal", "ori", "pan", "tam", "tel",
        "urd"
    };
    // Spanish has a single shift table but no locking shift table.
    private static final int LANGUAGE_SPANISH = 2;

    // User data header sizes in octets (3GPP TS 23.040 9.2.3.24): the header length octet, a
    // national language shift information element, and a concatenation element with an 8-bit
    // reference.
    private static final int UDH_LENGTH_OCTETS = 1;
    private static final int UDH_SHIFT_TABLE_OCTETS = 3;
    private static final int UDH_CONCATENATION_OCTETS = 5;

    /**
     * Counts the text with the default alphabet and its extension only.
     */
    public static SmsMessageBase.TextEncodingDetails countGsmSeptets(CharSequence s,
            boolean use7bitOnly) {
        return countGsmSeptets(s, use7bitOnly, false, false, null);
    }

    /**
     * Counts the text with the tables that take the fewest messages: the default ones, the
     * language's single shift table when national tables are supported, and its locking shift
     * table when locking shift tables are supported.
     *
     * @param use7bitOnly when true, characters no table holds count as one septet each (they are
     *            sent as spaces) and the result is never null.
     * @param language the ISO 639-2 code of the language, e.g. "tur"; null for none.
     * @return the details, or null when the text needs 16-bit encoding.
     */
    public static SmsMessageBase.TextEncodingDetails countGsmSeptets(CharSequence s,
            boolean use7bitOnly, boolean ifSupportNationalTable,
            boolean ifSupportLockingShiftTable, String language) {
        int[] tables = chooseTables(s, use7bitOnly, ifSupportNationalTable,
                ifSupportLockingShiftTable, language);
        if (tables == null) {
            return null;
        }
        int septets = com.android.internal.telephony.GsmAlphabet.countGsmSeptetsUsingTables(s,
                use7bitOnly, tables[0], tables[1]);
        return details(septets, tables[0], tables[1]);
    }

    /**
     * @return the index in s after the characters from start that fit in limit septets, encoded
     *         with the tables countGsmSeptets picks for the whole of s.
     */
    public static int findGsmSeptetLimitIndex(String s, int start, int limit,
            boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, String language,
            boolean useOnly7bit) {
        int[] tables = chooseTables(s, useOnly7bit, ifSupportNationalTable,
                ifSupportLockingShiftTable, language);
        if (tables == null) {
            // A CDMA 7-bit text may hold characters outside the GSM tables.
            tables = new int[] {0, 0};
        }
        return com.android.internal.telephony.GsmAlphabet.findGsmSeptetLimitIndex(s, start, limit,
                tables[0], tables[1]);
    }

    /**
     * @return {locking shift table, single shift table} for the text, or null when no allowed
     *         pair encodes it and use7bitOnly is false.
     */
    private static int[] chooseTables(CharSequence s, boolean use7bitOnly,
            boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, String language) {
        int id = languageId(language);
        ArrayList<Integer> lockingTables = new ArrayList<Integer>();
        ArrayList<Integer> shiftTables = new ArrayList<Integer>();
        lockingTables.add(0);
        shiftTables.add(0);
        if (id != 0 && ifSupportLockingShiftTable && id != LANGUAGE_SPANISH) {
            lockingTables.add(id);
        }
        if (id != 0 && ifSupportNationalTable) {
            shiftTables.add(id);
        }

        int[] best = null;
        SmsMessageBase.TextEncodingDetails bestTed = null;
        for (int lockingTable : lockingTables) {
            for (int shiftTable : shiftTables) {
                int septets = com.android.internal.telephony.GsmAlphabet
                        .countGsmSeptetsUsingTables(s, false, lockingTable, shiftTable);
                if (septets < 0) {
                    continue;
                }
                SmsMessageBase.TextEncodingDetails ted = details(septets, lockingTable, shiftTable);
                if (bestTed == null || ted.msgCount < bestTed.msgCount
                        || (ted.msgCount == bestTed.msgCount
                                && ted.codeUnitsRemaining > bestTed.codeUnitsRemaining)) {
                    best = new int[] {lockingTable, shiftTable};
                    bestTed = ted;
                }
            }
        }
        if (best == null && use7bitOnly) {
            best = new int[] {0, 0};
        }
        return best;
    }

    private static int languageId(String language) {
        if (language != null) {
            for (int i = 1; i < LANGUAGES.length; i++) {
                if (LANGUAGES[i].equalsIgnoreCase(language)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Fills in the message count and the room left for a text of the given septets. The user
     * data header (shift tables, and the concatenation element when more than one message is
     * needed) is taken from the 160 septets of each message, rounded up to whole septets.
     */
    private static SmsMessageBase.TextEncodingDetails details(int septets, int languageTable,
            int languageShiftTable) {
        SmsMessageBase.TextEncodingDetails ted = new SmsMessageBase.TextEncodingDetails();
        ted.codeUnitCount = septets;
        ted.codeUnitSize = SmsConstants.ENCODING_7BIT;
        ted.languageTable = languageTable;
        ted.languageShiftTable = languageShiftTable;

        int udhOctets = 0;
        if (languageTable != 0) {
            udhOctets += UDH_SHIFT_TABLE_OCTETS;
        }
        if (languageShiftTable != 0) {
            udhOctets += UDH_SHIFT_TABLE_OCTETS;
        }
        if (udhOctets != 0) {
            udhOctets += UDH_LENGTH_OCTETS;
        }
        int single = SmsConstants.MAX_USER_DATA_SEPTETS - toSeptets(udhOctets);
        if (septets <= single) {
            ted.msgCount = 1;
            ted.codeUnitsRemaining = single - septets;
        } else {
            if (udhOctets == 0) {
                udhOctets = UDH_LENGTH_OCTETS;
            }
            udhOctets += UDH_CONCATENATION_OCTETS;
            int perMessage = SmsConstants.MAX_USER_DATA_SEPTETS - toSeptets(udhOctets);
            ted.msgCount = (septets + perMessage - 1) / perMessage;
            ted.codeUnitsRemaining = ted.msgCount * perMessage - septets;
        }
        return ted;
    }

    private static int toSeptets(int octets) {
        return (octets * 8 + 6) / 7;
    }
}
