package com.motorola.messaging.frameworkadapter.telephony;

import android.app.PendingIntent;

import java.util.ArrayList;

/**
 * SMS splitting and sending on the framework path, through the platform's
 * android.telephony.SmsManager.
 */
public class SmsManager {

    /** The radio failed to send for now; sending again may succeed. */
    public static final int RESULT_ERROR_TEMPORARY_FAILURE =
            android.telephony.SmsManager.RESULT_RIL_SMS_SEND_FAIL_RETRY;
    public static final int RESULT_ERROR_FDN_CHECK_FAILURE =
            android.telephony.SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE;
    public static final int SMS_STACK_TYPE_GSM = SMSDispatcher.SMS_STACK_TYPE_GSM;
    public static final int SMS_STACK_TYPE_CDMA = SMSDispatcher.SMS_STACK_TYPE_CDMA;

    /**
     * The platform picks the national language tables itself from the device's configuration, so
     * the table flags, use7bitOnly and the language are not passed on.
     */
    public static ArrayList<String> divideMessage(String text, boolean supportNationalTable,
            boolean supportLockingShiftTable, boolean use7bitOnly, String language) {
        return android.telephony.SmsManager.getDefault().divideMessage(text);
    }

    /**
     * The priority (CDMA only), the callback number, the encoding and the language have no
     * counterpart in the platform's public API and are dropped.
     */
    public static void sendMultipartTextMessage(String destinationAddress, String scAddress,
            ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents, String callbackNumber, int priority,
            int encoding, String language) {
        android.telephony.SmsManager.getDefault().sendMultipartTextMessage(destinationAddress,
                scAddress, parts, sentIntents, deliveryIntents);
    }
}
