/*
 * Holds integer codes that tell the GSM and CDMA SMS stack types apart.
 */
package com.motorola.messaging.frameworkadapter.telephony;

public class SMSDispatcher {

    public static final int SMS_STACK_TYPE_CDMA = 1;
    public static final int SMS_STACK_TYPE_GSM = 0;
}
