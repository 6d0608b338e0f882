package com.motorola.motosmsutil.com.android.internal.telephony;

/**
 * Holds the result type of the SMS length calculations.
 */
public abstract class SmsMessageBase {

    /**
     * How a text is encoded and how many messages it takes.
     */
    public static class TextEncodingDetails {
        /** The number of SMS messages the text needs. */
        public int msgCount;
        /** The number of code units (septets, octets or 16-bit units) the text takes. */
        public int codeUnitCount;
        /** The code units still free in the last message. */
        public int codeUnitsRemaining;
        /** The encoding: 1 for GSM 7-bit, 2 for 8-bit, 3 for 16-bit. */
        public int codeUnitSize;
        /** The national language locking shift table in use, 0 for the default alphabet. */
        public int languageTable;
        /** The national language single shift table in use, 0 for the default extension. */
        public int languageShiftTable;

        public TextEncodingDetails() {
        }

        /**
         * Copies the framework's result.
         */
        public static TextEncodingDetails from(
                com.android.internal.telephony.GsmAlphabet.TextEncodingDetails framework) {
            TextEncodingDetails ted = new TextEncodingDetails();
            ted.msgCount = framework.msgCount;
            ted.codeUnitCount = framework.codeUnitCount;
            ted.codeUnitsRemaining = framework.codeUnitsRemaining;
            ted.codeUnitSize = framework.codeUnitSize;
            ted.languageTable = framework.languageTable;
            ted.languageShiftTable = framework.languageShiftTable;
            return ted;
        }
    }
}
