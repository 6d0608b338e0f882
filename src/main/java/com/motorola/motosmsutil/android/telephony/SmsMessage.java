package com.motorola.motosmsutil.android.telephony;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.motosmsutil.com.android.internal.telephony.GsmAlphabet;
import com.motorola.motosmsutil.com.android.internal.telephony.SmsMessageBase;

import java.util.ArrayList;

/**
 * A Short Message Service message.
 * 
 */
public class SmsMessage {
    private static final String TAG = "SMS";
    private static final String LOG_TAG = "SMS";

    /**
     * Callers of calculateLength index into this array, so the order is fixed: message count at 0
     * through shift table at 5.
     */
    static int[] ted2IntArray(SmsMessageBase.TextEncodingDetails ted) {
        int ret[] = {ted.msgCount, ted.codeUnitCount, ted.codeUnitsRemaining, ted.codeUnitSize,
                ted.languageTable, ted.languageShiftTable};
        return ret;
    }

    /**
     * Chooses the CDMA or GSM calculation from the phone type at call time.
     */
    public static int[] calculateLength(CharSequence msgBody, boolean use7bitOnly) {
        TelephonyManager tm = TelephonyManager.getDefault();
        boolean isCDMAPhone = TelephonyManager.PHONE_TYPE_CDMA == tm.getCurrentPhoneType();
        return ted2IntArray(isCDMAPhone ?
                com.motorola.motosmsutil.com.android.internal.telephony.cdma.SmsMessage
                        .calculateLength(msgBody, use7bitOnly) :
                com.motorola.motosmsutil.com.android.internal.telephony.gsm.SmsMessage
                        .calculateLength(msgBody, use7bitOnly));
    }

    public static int[] calculateLength(CharSequence msgBody, boolean use7bitOnly,
            boolean ifSupportNationalTable,
            boolean ifSupportLockingShiftTable,
            String language) {
        TelephonyManager tm = TelephonyManager.getDefault();
        boolean isCDMAPhone = TelephonyManager.PHONE_TYPE_CDMA == tm.getCurrentPhoneType();
        // The table flags and language only reach the GSM calculation.
        return ted2IntArray(isCDMAPhone ?
                com.motorola.motosmsutil.com.android.internal.telephony.cdma.SmsMessage
                        .calculateLength(msgBody, use7bitOnly) :
                        com.motorola.motosmsutil.com.android.internal.telephony.gsm.SmsMessage
                                .calculateLength(
                                        msgBody,
                                        use7bitOnly, ifSupportNationalTable, ifSupportLockingShiftTable,
                                        language));
    }

    /**
     * Divide a message text into several fragments, none bigger than the maximum SMS message size.
     * 
     * @param text the original message. Must not be null.
     * @return an <code>ArrayList</code> of strings that, in order, comprise the original message
     */
    public static ArrayList<String> fragmentText(String text) {
        TelephonyManager phone = TelephonyManager.getDefault();
        int activePhone = phone.getCurrentPhoneType();
        return fragmentText(text, activePhone);
    }

    /**
     * Divide a message text into several fragments, none bigger than the maximum SMS message size.
     * @param text the original message. Must not be null.
     * @param activePhone the active Phone type (GSM or CDMA).
     * @return an <code>ArrayList</code> of strings that, in order, comprise the original message
     */
    public static ArrayList<String> fragmentText(String text, int activePhone) {
        // Language tables and 7-bit-only are both off for this overload.
        return fragmentText(text, activePhone, false, false, false, null);
    }

    public static ArrayList<String> fragmentText(String text,
            boolean ifSupportNationalTable,
            boolean ifSupportLockingShiftTable,
            boolean useOnly7bit,
            String language) {
        TelephonyManager phone = TelephonyManager.getDefault();
        int activePhone = phone.getCurrentPhoneType();
        return fragmentText(text, activePhone, ifSupportNationalTable,
                ifSupportLockingShiftTable, useOnly7bit, language);
    }

    /**
     * Divide a message text into several fragments, none bigger than
     * the maximum SMS message size.
     * @param text the original message. Must not be null.
     * @param activePhone the active Phone type (GSM or CDMA).
     * @return an <code>ArrayList</code> of strings that, in order, comprise the original message
     */
    public static ArrayList<String> fragmentText(String text, int activePhone,
            boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable,
            boolean useOnly7bit, String language) {
        // Fragment the message according to the phone type.
        SmsMessageBase.TextEncodingDetails ted =
                (TelephonyManager.PHONE_TYPE_CDMA == activePhone) ?
                        com.motorola.motosmsutil.com.android.internal.telephony.cdma.SmsMessage
                                .calculateLength(text, useOnly7bit) :
                        com.motorola.motosmsutil.com.android.internal.telephony.gsm.SmsMessage
                                .calculateLength(text, useOnly7bit, ifSupportNationalTable,
                                        ifSupportLockingShiftTable,
                                        language);

        // limit is in code units of the chosen encoding. For 7-bit text, header room is taken from
        // 160 septets. For example, both tables in a multipart message give 7 + 6 + 1 = 14,
        // leaving 146. One part with no tables keeps all 160.
        int limit;
        if (ted.codeUnitSize == 1) {
            limit = 160;
            int udhLength;
            if (ted.languageTable != 0 && ted.languageShiftTable != 0) {
                udhLength = 7;
            } else if (ted.languageTable != 0 || ted.languageShiftTable != 0) {
                udhLength = 4;
            } else {
                udhLength = 0;
            }
            if (ted.msgCount > 1) {
                udhLength += 6;
            }
            if (udhLength != 0) {
                udhLength += 1;
            }
            limit -= udhLength;
        } else if (ted.msgCount > 1) {
            limit = 134;
        } else {
            limit = 140;
        }
        // Workaround for a special network issue.
        boolean isDummySmsCharsRequired = SystemProperties.getBoolean("ro.telephony.gsm-routes-us-smsc", false);
        String operator = "20404"; //Hard code for VZW operator
        // Applies only to GSM messages of 2 to 9 parts with codeUnitSize 3, on a ready SIM with
        // this operator and the property set. It removes two bytes, so 134 becomes 132, i.e. 66
        // characters per part.
        if (ted.msgCount > 1 && isDummySmsCharsRequired &&
            TelephonyManager.SIM_STATE_READY == TelephonyManager.getDefault().getSimState() &&
            TelephonyManager.getDefault().getSimOperator().equals(operator) &&
            TelephonyManager.PHONE_TYPE_GSM == activePhone) {
            if (ted.msgCount < 10 && ted.codeUnitSize == 3) {
                limit = limit - 2;
            }
        }

        Log.d(LOG_TAG,
                "fragmentText ted.msgCount: " + ted.msgCount +
                "; ted.codeUnitCount:" + ted.codeUnitCount +
                "; ted.codeUnitsRemaining:" + ted.codeUnitsRemaining +
                "; ted.codeUnitSize:" + ted.codeUnitSize);
        Log.d(LOG_TAG, "fragmentText limit=" + limit);
        int pos = 0;  // Index in code units.
        int textLen = text.length();
        // This is only the initial capacity; the final count can differ.
        ArrayList<String> result = new ArrayList<String>(ted.msgCount);
        // Each pass cuts one fragment of at most limit code units, and the fragments concatenate
        // back to text.
        while (pos < textLen) {
            int nextPos = 0;  // Counts code units.
            if (ted.codeUnitSize == 1) {
                // A single CDMA 7-bit part is cut by character count. Otherwise
                // GsmAlphabet.findGsmSeptetLimitIndex chooses the cut so the septets fit within
                // limit.
                if ((TelephonyManager.PHONE_TYPE_CDMA == activePhone) && (ted.msgCount == 1)) {
                    // For a singulated CDMA message, the encoding must be ASCII...
                    nextPos = pos + Math.min(limit, textLen - pos);
                } else {
                    // For multi-segment messages, CDMA 7bit equals GSM 7bit encoding (EMS mode).
                    nextPos = GsmAlphabet.findGsmSeptetLimitIndex(text, pos, limit,
                            ifSupportNationalTable, ifSupportLockingShiftTable,
                            language, useOnly7bit);
                }
            } else if (ted.codeUnitSize == 2) {
                nextPos = pos + Math.min(limit, textLen - pos);
                Log.d(LOG_TAG, "fragmentText for latin encoding type nextPos=" + nextPos);
            } else {
                // Each character here takes two bytes of limit, so 134 bytes allow 67 characters.
                nextPos = pos + Math.min(limit / 2, textLen - pos);
            }
            // A cut that does not advance or that overruns the text stops the loop, which keeps it
            // from spinning. The list then holds only the fragments made so far.
            if ((nextPos <= pos) || (nextPos > textLen)) {
                Log.e(LOG_TAG,
                        "fragmentText failed (" + pos + " >= " + nextPos + " or " +
                        nextPos + " >= " + textLen + ")");
                break;
            }
            result.add(text.substring(pos, nextPos));
            pos = nextPos;
        }
        return result;
    }

    public static int[] calculateLength(String messageBody, boolean use7bitOnly) {
        return calculateLength((CharSequence) messageBody, use7bitOnly);
    }
}
