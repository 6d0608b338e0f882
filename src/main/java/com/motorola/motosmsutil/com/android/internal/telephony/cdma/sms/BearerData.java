package com.motorola.motosmsutil.com.android.internal.telephony.cdma.sms;

import com.motorola.motosmsutil.com.android.internal.telephony.SmsMessageBase;

/**
 * CDMA SMS length calculation, on the framework's cdma BearerData.
 */
public final class BearerData {

    /**
     * @param force7BitEncoding when true, characters that 7-bit cannot hold are counted as one
     *            septet each instead of making the text 16-bit.
     */
    public static SmsMessageBase.TextEncodingDetails calcTextEncodingDetails(CharSequence msg,
            boolean force7BitEncoding) {
        return SmsMessageBase.TextEncodingDetails.from(
                com.android.internal.telephony.cdma.sms.BearerData.calcTextEncodingDetails(msg,
                        force7BitEncoding, true));
    }
}
