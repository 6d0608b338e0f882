/*
 * Gives CDMA callers an SMS length estimate by passing the body and 7-bit flag straight to
 * BearerData.calcTextEncodingDetails and returning its result unchanged.
 */
package com.motorola.motosmsutil.com.android.internal.telephony.cdma;

import com.motorola.motosmsutil.com.android.internal.telephony.SmsMessageBase;
import com.motorola.motosmsutil.com.android.internal.telephony.cdma.sms.BearerData;

public class SmsMessage {
    static final String LOG_TAG = "CDMA";
    private static final String LOGGABLE_TAG = "CDMA:SMS";

    public static SmsMessageBase.TextEncodingDetails calculateLength(CharSequence msgBody, boolean use7bit) {
        return BearerData.calcTextEncodingDetails(msgBody, use7bit);
    }
}
