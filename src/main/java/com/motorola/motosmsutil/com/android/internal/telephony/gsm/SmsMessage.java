/*
 * Estimates how a GSM SMS body splits into parts, returning a TextEncodingDetails with the part
 * count and the room left in the last part. Both calculateLength overloads first ask
 * GsmAlphabet.countGsmSeptets and return its result unchanged when it is non-null. Otherwise they
 * count two octets per char. That total is checked against a 140-octet single-part limit, or
 * against a per-part limit of 134 or 132 octets for longer text, chosen from a system property and
 * the current SIM state and operator.
 */
package com.motorola.motosmsutil.com.android.internal.telephony.gsm;

import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.motorola.motosmsutil.com.android.internal.telephony.GsmAlphabet;
import com.motorola.motosmsutil.com.android.internal.telephony.SmsMessageBase;

public class SmsMessage {
    static final String LOG_TAG = "GSM";

    public static SmsMessageBase.TextEncodingDetails calculateLength(CharSequence msgBody, boolean use7bitOnly, boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, String language) {
        int octets;
        int maxUserDataBytesWithHeader;
        boolean hasRemainder;
        int segmentSize;
        // A non-null result from the septet counter skips all the octet arithmetic below.
        SmsMessageBase.TextEncodingDetails ted = GsmAlphabet.countGsmSeptets(msgBody, use7bitOnly, ifSupportNationalTable, ifSupportLockingShiftTable, language);
        if (ted == null) {
            ted = new SmsMessageBase.TextEncodingDetails();
            // Each char costs two octets here, so codeUnitCount is the char count and the
            // remaining counts below are octets halved.
            octets = msgBody.length() * 2;
            ted.codeUnitCount = msgBody.length();
            // Exactly 140 octets (70 chars) still fits one part; anything longer takes the
            // multipart branch.
            if (octets > 140) {
                // Two extra header octets are reserved when routing through the US SMSC on operator 20404
                if (!SystemProperties.getBoolean("ro.telephony.gsm-routes-us-smsc", false) || TelephonyManager.getDefault().getPhoneType() != 1 || TelephonyManager.getDefault().getSimState() != 5 || !TelephonyManager.getDefault().getSimOperator().equals("20404") || octets > 1188) {
                    maxUserDataBytesWithHeader = 134;
                } else {
                    maxUserDataBytesWithHeader = 132;
                }
                if (octets % maxUserDataBytesWithHeader != 0) {
                    hasRemainder = true;
                } else {
                    hasRemainder = false;
                }
                // A partial last part adds one: 100 chars give 200 octets, and 200 / 134 = 1 with
                // remainder 66, so msgCount is 2.
                ted.msgCount = (hasRemainder ? 1 : 0) + (octets / maxUserDataBytesWithHeader);
                if (hasRemainder) {
                    // Free octets in the last part, halved to chars: (134 - 66) / 2 = 34 for the
                    // 100-char example.
                    segmentSize = (maxUserDataBytesWithHeader - (octets % maxUserDataBytesWithHeader)) / 2;
                } else {
                    // An exact fit leaves no room: 134 chars give 268 octets, two full parts and 0
                    // remaining.
                    segmentSize = 0;
                }
                ted.codeUnitsRemaining = segmentSize;
            } else {
                ted.msgCount = 1;
                // For example, 50 chars use 100 octets, leaving (140 - 100) / 2 = 20 chars.
                ted.codeUnitsRemaining = (140 - octets) / 2;
            }
            ted.codeUnitSize = 3;
        }
        return ted;
    }

    /**
     * Uses the same fallback arithmetic as the overload above; only the septet count is made
     * without table or language options.
     */
    public static SmsMessageBase.TextEncodingDetails calculateLength(CharSequence msgBody, boolean use7bitOnly) {
        int octets;
        int maxUserDataBytesWithHeader;
        boolean hasRemainder;
        int segmentSize;
        SmsMessageBase.TextEncodingDetails ted = GsmAlphabet.countGsmSeptets(msgBody, use7bitOnly);
        if (ted == null) {
            ted = new SmsMessageBase.TextEncodingDetails();
            octets = msgBody.length() * 2;
            ted.codeUnitCount = msgBody.length();
            if (octets > 140) {
                // Two extra header octets are reserved when routing through the US SMSC on operator 20404
                if (!SystemProperties.getBoolean("ro.telephony.gsm-routes-us-smsc", false) || TelephonyManager.getDefault().getPhoneType() != 1 || TelephonyManager.getDefault().getSimState() != 5 || !TelephonyManager.getDefault().getSimOperator().equals("20404") || octets > 1188) {
                    maxUserDataBytesWithHeader = 134;
                } else {
                    maxUserDataBytesWithHeader = 132;
                }
                if (octets % maxUserDataBytesWithHeader != 0) {
                    hasRemainder = true;
                } else {
                    hasRemainder = false;
                }
                ted.msgCount = (hasRemainder ? 1 : 0) + (octets / maxUserDataBytesWithHeader);
                if (hasRemainder) {
                    segmentSize = (maxUserDataBytesWithHeader - (octets % maxUserDataBytesWithHeader)) / 2;
                } else {
                    segmentSize = 0;
                }
                ted.codeUnitsRemaining = segmentSize;
            } else {
                ted.msgCount = 1;
                ted.codeUnitsRemaining = (140 - octets) / 2;
            }
            ted.codeUnitSize = 3;
        }
        return ted;
    }
}
