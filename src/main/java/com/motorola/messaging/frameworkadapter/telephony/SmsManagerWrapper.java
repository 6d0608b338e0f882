/*
 * Holds a single result code constant, value 6, for an FDN check failure.
 */
package com.motorola.messaging.frameworkadapter.telephony;

public class SmsManagerWrapper {

    public static final int RESULT_ERROR_FDN_CHECK_FAILURE = 6;
}
