/*
 * Static entry points for SMS length calculation and message splitting; each passes its arguments
 * unchanged to the matching SmsMessage method.
 */
package com.motorola.motosmsutil;

import com.motorola.motosmsutil.android.telephony.SmsMessage;

import java.util.ArrayList;

/*
 * MotoSmsUtil is a small wrapper around the SMS length calculation and
 * fragmentation helpers.
 */
public final class MotoSmsUtil
{
	public static int[] calculateLength(CharSequence msgBody, boolean use7bitOnly) {
		return SmsMessage.calculateLength(msgBody, use7bitOnly);
	}
	
	/**
	 * On a CDMA phone, SmsMessage ignores the table flags and language; only the GSM calculation
	 * uses them.
	 */
	public static int[] calculateLength(CharSequence msgBody, boolean use7bitOnly, 
		boolean ifSupportNationalTable, boolean ifSupportLockingShiftTable, String language) {
		return SmsMessage.calculateLength(msgBody, use7bitOnly, ifSupportNationalTable,
			ifSupportLockingShiftTable, language);
	}
	
	/**
	 * Returns fragments that, joined in order, give the text; GSM or CDMA rules follow the current
	 * phone type.
	 */
	public static ArrayList<String> divideMessage(String text) {
		return SmsMessage.fragmentText(text);
	}

	public static ArrayList<String> divideMessage(String text, int phoneType) {
		return SmsMessage.fragmentText(text, phoneType);
	}
	
    public static ArrayList<String> divideMessage(String text, boolean ifSupportNationalTable, 
		boolean ifSupportLockingShiftTable, boolean useOnly7bit, String language) {
		return SmsMessage.fragmentText(text, ifSupportNationalTable, ifSupportLockingShiftTable,
			useOnly7bit, language);
	}
}
