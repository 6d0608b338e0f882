package com.motorola.messaging.frameworkadapter.telephony;

import com.android.internal.telephony.SmsMessageBase;
import com.android.internal.telephony.cdma.sms.BearerData;

/**
 * SMS length calculation and CDMA message fields on the framework path, through the platform's
 * android.telephony.SmsMessage.
 */
public class SmsMessage {

    /**
     * @return {msgCount, codeUnitCount, codeUnitsRemaining, codeUnitSize, languageTable,
     *         languageShiftTable}. The platform picks the national language tables itself and
     *         does not say which, so the table flags and language are not passed on and the last
     *         two entries are 0.
     */
    public static int[] calculateLength(CharSequence messageBody, boolean use7bitOnly,
            boolean supportNationalTable, boolean supportLockingShiftTable, String language) {
        int[] params = android.telephony.SmsMessage.calculateLength(messageBody, use7bitOnly);
        int[] ret = new int[6];
        System.arraycopy(params, 0, ret, 0, 4);
        return ret;
    }

    /**
     * @return the callback number a CDMA message carries, or null for a GSM message or one
     *         without a callback number.
     */
    public static String getCallbackNumberAddress(android.telephony.SmsMessage smsMessage) {
        BearerData bearerData = getCdmaBearerData(smsMessage);
        if (bearerData == null || bearerData.callbackNumber == null) {
            return null;
        }
        return bearerData.callbackNumber.address;
    }

    /**
     * @return the priority a CDMA message carries (0 normal, 1 interactive, 2 urgent,
     *         3 emergency), or 0 for a GSM message or one without a priority.
     */
    public static int getPriority(android.telephony.SmsMessage smsMessage) {
        BearerData bearerData = getCdmaBearerData(smsMessage);
        if (bearerData == null || !bearerData.priorityIndicatorSet) {
            return BearerData.PRIORITY_NORMAL;
        }
        return bearerData.priority;
    }

    private static BearerData getCdmaBearerData(android.telephony.SmsMessage smsMessage) {
        SmsMessageBase wrapped = smsMessage.mWrappedSmsMessage;
        if (!(wrapped instanceof com.android.internal.telephony.cdma.SmsMessage)) {
            return null;
        }
        byte[] data = ((com.android.internal.telephony.cdma.SmsMessage) wrapped)
                .getEnvelopeBearerData();
        return data == null ? null : BearerData.decode(data);
    }
}
