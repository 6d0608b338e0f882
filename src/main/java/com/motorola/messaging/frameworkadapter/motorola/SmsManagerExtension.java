/*
 * Static facade for splitting and sending SMS text. The splitting methods pick between the
 * platform or adapter SmsManager and the MotoSmsUtil library, based on
 * TelephonyExtension.useFrameworkApis(), which is checked on every call. Sending goes through the
 * adapter SmsManager for multipart messages and through the platform SmsManager for single
 * messages.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.app.PendingIntent;
import android.util.Log;

import com.motorola.android.telephony.TelephonyExtension;
import com.motorola.messaging.frameworkadapter.telephony.SmsManager;
import com.motorola.motosmsutil.MotoSmsUtil;

import java.util.ArrayList;

public class SmsManagerExtension {
    /**
     * The result and stack-type constants re-export the adapter SmsManager's values, so callers
     * can compare against them without importing that class.
     */
    public static final int RESULT_ERROR_TEMPORARY_FAILURE = SmsManager.RESULT_ERROR_TEMPORARY_FAILURE;
    public static final int RESULT_ERROR_FDN_CHECK_FAILURE = SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE;
    public static final int SMS_STACK_TYPE_GSM = SmsManager.SMS_STACK_TYPE_GSM;
    public static final int SMS_STACK_TYPE_CDMA = SmsManager.SMS_STACK_TYPE_CDMA;

    /**
     * The framework path uses the platform default SmsManager; otherwise MotoSmsUtil performs the
     * split.
     */
    public static ArrayList<String> divideMessage(String text) {
        if (TelephonyExtension.useFrameworkApis()) {
            return android.telephony.SmsManager.getDefault().divideMessage(text);
        }
        return MotoSmsUtil.divideMessage(text);
    }

    /**
     * Both branches receive the same encoding-table flags, the 7-bit restriction and the language,
     * so the split rules are chosen by the caller, not by the backend.
     */
    public static ArrayList<String> divideMessage(String text, boolean supportNationalTable,
            boolean supportLockingShiftTable, boolean use7bitOnly, String language) {
        if (TelephonyExtension.useFrameworkApis()) {
            return SmsManager.divideMessage(text, supportNationalTable, supportLockingShiftTable, use7bitOnly,
                    language);
        }
        return MotoSmsUtil.divideMessage(text, supportNationalTable, supportLockingShiftTable, use7bitOnly, language);
    }

    /**
     * Delegates straight to the adapter SmsManager whatever useFrameworkApis() reports.
     */
    public static void sendMultipartTextMessage(String destinationAddress, String scAddress, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents, String callbackNumber,
            int priority, int encoding, String language) {
        SmsManager.sendMultipartTextMessage(destinationAddress, scAddress, parts, sentIntents, deliveryIntents,
                callbackNumber, priority, encoding, language);
    }

    /**
     * Logs a warning on every call, then sends one text through the platform default SmsManager
     * with the caller's priority and the fixed arguments true and -1.
     */
    public static void sendTextMessageMore(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent, String callbackNumber, int priority, int encoding,
            String language) {
        Log.w("SmsManagerExtension", "API-FALLBACK - sendTextMessageMore was called");
        android.telephony.SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                deliveryIntent, priority, true, -1);
    }
}
