package com.motorola.messaging.frameworkadapter.telephony;

/**
 * Telephony broadcast actions that the platform hides from apps, with the framework's values.
 */
public class TelephonyIntents {

    public static final String ACTION_SERVICE_STATE_CHANGED =
            com.android.internal.telephony.TelephonyIntents.ACTION_SERVICE_STATE_CHANGED;
    public static final String ACTION_SHOW_NOTICE_ECM_BLOCK_OTHERS =
            com.android.internal.telephony.TelephonyIntents.ACTION_SHOW_NOTICE_ECM_BLOCK_OTHERS;
}
