/*
 * Static facade over SMS message helpers. calculateLength chooses the adapter SmsMessage or
 * MotoSmsUtil through TelephonyExtension.useFrameworkApis(). The callback-number and priority
 * getters always read from the adapter SmsMessage.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import com.motorola.android.telephony.TelephonyExtension;
import com.motorola.messaging.frameworkadapter.telephony.SmsMessage;
import com.motorola.motosmsutil.MotoSmsUtil;

public class SmsMessageExtension {
    /**
     * Note the argument order: use7bitOnly comes before the table flags here, the reverse of
     * SmsManagerExtension.divideMessage.
     */
    public static int[] calculateLength(CharSequence messageBody, boolean use7bitOnly, boolean supportNationalTable,
            boolean supportLockingShiftTable, String language) {
        if (TelephonyExtension.useFrameworkApis()) {
            return SmsMessage.calculateLength(messageBody, use7bitOnly, supportNationalTable, supportLockingShiftTable,
                    language);
        }
        return MotoSmsUtil.calculateLength(messageBody, use7bitOnly, supportNationalTable, supportLockingShiftTable,
                language);
    }

    public static String getCallbackNumberAddress(android.telephony.SmsMessage smsMessage) {
        return SmsMessage.getCallbackNumberAddress(smsMessage);
    }

    public static int getPriority(android.telephony.SmsMessage smsMessage) {
        return SmsMessage.getPriority(smsMessage);
    }
}
