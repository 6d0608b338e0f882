package com.motorola.messaging.frameworkadapter.telephony;

/**
 * CDMA delivery-report values (error class and message status of the bearer data), with the
 * framework's values.
 */
public class BearerData {

    public static final int ERROR_NONE = com.android.internal.telephony.cdma.sms.BearerData.ERROR_NONE;
    public static final int STATUS_ACCEPTED = com.android.internal.telephony.cdma.sms.BearerData.STATUS_ACCEPTED;
    public static final int STATUS_DELIVERED = com.android.internal.telephony.cdma.sms.BearerData.STATUS_DELIVERED;
}
