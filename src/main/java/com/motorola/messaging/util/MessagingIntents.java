/*
 * Collects shared string and integer constants: intent action names for background SMS and MMS
 * sending, send status, sent, delivered and received events, clearing notifications and sharing
 * location, the extra keys read from such intents, and notification IDs.
 */
package com.motorola.messaging.util;

public class MessagingIntents {	
	public static final String ACTION_SEND_MMS_BACKGROUND = "com.motorola.contracts.messaging.intent.SEND_MMS";
	public static final String ACTION_SEND_SMS_BACKGROUND = "com.motorola.contracts.messaging.intent.SEND_SMS";
	public static final String ACTION_SEND_MSG_STATUS = "com.motorola.contracts.messaging.intent.SEND_STATUS";
	public static final String ACTION_CLEAR_NOTIFICATION = "com.motorola.blur.conversations.notification.ACTION_CLEAR_NOTIFICATION";
	public static final String ACTION_SHARE_LOCATION = "com.motorola.contextual.location.ils.IlsShareLocation";
	public static final String ACTION_SMS_SENT = "com.motorola.contracts.messaging.intent.SMS_SENT";
	public static final String ACTION_SMS_DELIVERED = "com.motorola.contracts.messaging.intent.SMS_DELIVERED";
	public static final String ACTION_SMS_RECEIVED = "com.motorola.blur.messaging.SMS_RECEIVED_ACTION";
    public static final String ACTION_MMS_RECEIVED = "com.motorola.blur.messaging.MMS_RECEIVED_ACTION";
	/**
	 * Sits far outside the 101 to 107 range below, so it equals none of those IDs.
	 */
	public static final int NOTIFICATION_ID = 227755;
	
	/**
	 * Extra keys are matched by exact string, so sender and receiver must use these same
	 * constants; several are short plain words rather than namespaced names.
	 */
	public static final String EXTRA_MSG_ID = "id";
	public static final String EXTRA_NOTIF_ID = "com.motorola.blur.conversations.notification.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_CANCEL_NOTIF_ID = "com.motorola.blur.conversations.notification.EXTRA_CANCEL_NOTIFICATION";
	public static final String EXTRA_STATUS_ID = "status";
	public static final String EXTRA_URI_ID = "URI";
	public static final String EXTRA_TYPE_ID = "type";
	public static final String EXTRA_FROM_ADDR_ID = "fromAddress";
	
    /**
     * Each value from 101 to 107 is distinct, one per notification kind; a new kind needs an
     * unused number.
     */
    public static final int SIM_FULL_NOTIFICATION_ID = 101;
    public static final int NEW_SIM_MESSAGE_NOTIFICATION_ID = 102;
    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 103;
    public static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 104;
    public static final int SMS_FULL_NOTIFICATION_ID = 105;
    public static final int SMS_REJECTED_NOTIFICATION_ID = 106;
    public static final int SMS_CLASS0_NOTIFICATION_ID = 107;
}
