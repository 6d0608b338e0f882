/*
 * Builds per-recipient delivery reports for an SMS or MMS message from the telephony provider and
 * maps raw status values to small status codes and display strings. For SMS, one query on the
 * message row is converted through the CDMA or GSM status mapping chosen by phone mode and stack
 * type. For MMS, the report-request rows are read first into MmsReportStatus objects, then
 * report-status rows update the matching recipients, and the result is copied into
 * DeliveryReportItem entries. getCombinedDeliveryStatus folds the MMS entries into one status.
 */
package com.motorola.messaging.composer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.motorola.messaging.frameworkadapter.motorola.SmsManagerExtension;
import com.motorola.messaging.frameworkadapter.telephony.BearerData;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;

import java.util.ArrayList;
import java.util.List;

public class StatusReportUtils {
	private static final boolean DEBUG = true;
	/**
	 * Verbose logging happens only when both DEBUG and the logger's development flag are true.
	 */
	private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

	/**
	 * The column order matters: fetchReportStatus reads the recipient, delivery and read values by
	 * index 0, 1 and 2.
	 */
	private static final String[] MMS_REPORT_STATUS_PROJECTION = new String[] {
			"address", "delivery_status",
			"read_status" };

	static final String[] MMS_REPORT_REQUEST_PROJECTION = new String[] {
			"address", "d_rpt", "rr" };

	/**
	 * Read by index as address, raw status and stack type; the stack type selects the CDMA or GSM
	 * mapping on world phones.
	 */
	static final String[] SMS_REPORT_STATUS_PROJECTION = new String[] {
			"address", "status", "stack_type" };

	/**
	 * One row of a report list; mStatus holds the converted code (0 unknown, 1 failed, 2 pending,
	 * 3 delivered, and 4 rejected for MMS).
	 */
	public static class DeliveryReportItem {
		public String mRecipient;
		public int mStatus;
		public String mStatusText;

		public DeliveryReportItem(String recipient, int status, String statusText) {
			mRecipient = recipient;
			mStatusText = statusText;
			mStatus = status;
		}
	}

	/**
	 * Any type other than "sms" is handled as MMS; transaction_type must not be null. Returns null
	 * when nothing is found.
	 */
	public static List<DeliveryReportItem> getDeliveryReportsForMsg(Context activityContext, String transaction_type,
			long msgId) {
		if (transaction_type.equals("sms")) {
			return getDeliveryReportsForSms(activityContext, msgId);
		} else {
			return getDeliveryReportsForMms(activityContext, msgId);
		}
	}

	/**
	 * Filters on the message _id, so normally at most one row is read; returns null when the
	 * cursor is null or empty.
	 */
	private static List<DeliveryReportItem> getDeliveryReportsForSms(Context activityContext, long smsMsgId) {
		Cursor cursor = SqliteManager.query(
				activityContext,
				activityContext.getContentResolver(), Telephony.Sms.CONTENT_URI,
				SMS_REPORT_STATUS_PROJECTION, "_id = " + smsMsgId, null,
				null);

		if (cursor != null) {
			try {
				if ((cursor.getCount() > 0)) {
					List<DeliveryReportItem> reportsForSms = new ArrayList<DeliveryReportItem>();

					while (cursor.moveToNext()) {
						// The status code and its text are both derived from the same status and
						// stack_type columns, so they always agree.
						DeliveryReportItem report = new DeliveryReportItem(
								cursor.getString(0), convertSmsStatus(cursor.getInt(1), cursor.getInt(2)), getSmsStatusText(activityContext, cursor.getInt(1), cursor.getInt(2)));

						reportsForSms.add(report);
					}

					return reportsForSms;
				}
			} finally {
				SqliteManager.closeCursor(cursor);
			}
		}

		return null;
	}

	/**
	 * Uses only thresholds on the raw value: for example 70 gives 1, 40 gives 2 and 0 gives 3.
	 */
	private static int convertGsmSmsStatus(int smsStatus) {
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "convertGsmSmsStatus, smsStatus=" + smsStatus);
		}

		int convertedSmsStatus;

		// 1 = failed, 2 = pending, 3 = delivered
		if (smsStatus >= 64) {
			convertedSmsStatus = 1;
		} else {
			if (smsStatus >= 32) {
				convertedSmsStatus = 2;
			} else {
				convertedSmsStatus = 3;
			}
		}
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "convertGsmSmsStatus, status=" + convertedSmsStatus);
		}
		return convertedSmsStatus;
	}

	/**
	 * Map cdma Status code to either delivered, pending or failed
	 * 
	 * @param smsStatus
	 *            SMS STATUS
	 * @return delivery status
	 */
	private static int convertCdmaSmsStatus(int smsStatus) {
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "convertCdmaSmsStatus, smsStatus=" + smsStatus);
		}

		int convertedSmsStatus = 1;

		// Bits 24 and 25 hold the error class and bits 16 to 23 the status code; any error class
		// other than ERROR_NONE, or an unmatched code, leaves the result at 1.
		int errorClass = ((smsStatus >> 24) & 0x03);
		int statusCode = ((smsStatus >> 16) & 0xFF);

		if (errorClass == BearerData.ERROR_NONE) {
			if (statusCode == BearerData.STATUS_DELIVERED) {
				convertedSmsStatus = 3;

			} else if (statusCode == BearerData.STATUS_ACCEPTED) {
				convertedSmsStatus = 2;
			}

		}

		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "convertCdmaSmsStatus, status=" + convertedSmsStatus);
		}

		return convertedSmsStatus;
	}
	
	/**
	 * A raw status of -1 gives 0 without checking the mode. World phones choose the mapping from
	 * each message's stack type, other phones from the device's CDMA setting.
	 */
	public static int convertSmsStatus(int smsStatus, int stackType) {
		if (LOCAL_LOG) {
			Logger.verbose(
					"StatusReportUtils",
					"convertSmsStatus, smsStatus=" + smsStatus
							+ ", gsm mode=" + MessageSettings.isGSM()
							+ ", world=" + MessageSettings.isWorldPhone()
							+ ", stackType=" + stackType);
		}

		int convertedSmsStatus = 0;

		if (smsStatus == -1) {
			convertedSmsStatus = 0;
		} else {
			if ((!MessageSettings.isWorldPhone() && MessageSettings.isCDMA())
					|| (MessageSettings.isWorldPhone() && stackType == SmsManagerExtension.SMS_STACK_TYPE_CDMA)) {
				convertedSmsStatus = convertCdmaSmsStatus(smsStatus);
			} else {
				convertedSmsStatus = convertGsmSmsStatus(smsStatus);
			}
		}
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "convertSmsStatus, convertedSmsStatus=" + convertedSmsStatus);
		}
		return convertedSmsStatus;
	}

	/**
	 * Code 0 and codes 1 and 2 each get their own string; every other value, including 3, falls to
	 * the last branch.
	 */
	private static String getSmsStatusText(Context context, int smsStatus, int stackType) {
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "getSmsStatusText IN, smsStatus= " + smsStatus + ", stackType= " + stackType);
		}
		String statusText = null;
		int convertedSmsStatus = convertSmsStatus(smsStatus, stackType);

		if (convertedSmsStatus == 0) {
			statusText = context.getString(2131427535);
		} else if (convertedSmsStatus == 1) {
			statusText = context.getString(2131427539);
		} else if (convertedSmsStatus == 2) {
			statusText = context.getString(2131427536);
		} else {
			statusText = context.getString(2131427538);
		}
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "getSmsStatusText OUT, statusText=" + statusText);
		}
		return statusText;
	}

	/**
	 * Order matters: the requested recipients must be loaded before fetchReportStatus can update
	 * them. Returns null when no report was requested.
	 */
	private static List<DeliveryReportItem> getDeliveryReportsForMms(Context activityContext, long mmsMsgId) {
		List<MmsReportStatus> reportRequests = initMmsReportStatus(activityContext, mmsMsgId);

		if ((reportRequests == null) || (reportRequests.size() == 0)) {
			return null;
		}

		fetchReportStatus(activityContext, mmsMsgId, reportRequests);

		List<DeliveryReportItem> reportsForMms = new ArrayList<DeliveryReportItem>();

		for (MmsReportStatus report : reportRequests) {
			DeliveryReportItem reportItem = new DeliveryReportItem(
					report.getRecipient(), report.getDeliveryStatus(),
					report.getDeliveryStatusText());

			reportsForMms.add(reportItem);
		}
		return reportsForMms;
	}

	/**
	 * Updates the given MmsReportStatus objects in place and returns nothing; rows whose recipient
	 * matches no request are ignored.
	 */
	public static void fetchReportStatus(Context activityContext, long mmsMsgId,
			List<MmsReportStatus> reportRequests) {
		Uri reportUri = Uri.withAppendedPath(Telephony.Mms.REPORT_STATUS_URI, String.valueOf(mmsMsgId));

		Cursor cursor = SqliteManager.query(
				activityContext,
				activityContext.getContentResolver(), reportUri,
				MMS_REPORT_STATUS_PROJECTION, null, null, null);

		if (cursor != null) {
			try {
				// The returned contents may have duplicate recipients with
				// different status
				if (cursor.moveToFirst()) {
					do {
						// The returned recipient may be different from the
						// entry in
						// report-request table, but we only care about the
						// recipients listed in
						// report-request table.
						String recipient = cursor.getString(0);
						// The address is normalized the same way as in the MmsReportStatus
						// constructor, so both sides of the comparison below have the same form.
						if (Telephony.Mms.isEmailAddress(recipient)) {
							recipient = Telephony.Mms.extractAddrSpec(recipient);
						} else {
							recipient = PhoneNumberUtils.stripSeparators(recipient);
						}

						for (MmsReportStatus report : reportRequests) {
							// Only the first matching request is updated for each row; when
							// duplicate rows match the same recipient, the row read last sets the
							// final values.
							if (PhoneNumberUtils.compare(report.getRecipient(), recipient)) {
								report.setDeliveryReportStatus(cursor.getInt(1));
								report.setReadReportStatus(cursor.getInt(2));

								break;
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				SqliteManager.closeCursor(cursor);
			}
		}
	}

	/**
	 * Returns null when the cursor is null or has no rows, so callers see either null or a
	 * non-empty list.
	 */
	private static List<MmsReportStatus> initMmsReportStatus(Context activityContext,
			long mmsMsgId) {
		Uri reportReqUri = Uri.withAppendedPath(Telephony.Mms.REPORT_REQUEST_URI, String.valueOf(mmsMsgId));

		Cursor reportReqCursor = SqliteManager.query(
				activityContext,
				activityContext.getContentResolver(), reportReqUri,
				MMS_REPORT_REQUEST_PROJECTION, null, null, null);

		if (reportReqCursor != null) {
			try {
				if (reportReqCursor.getCount() > 0) {
					List<MmsReportStatus> reportRequests = new ArrayList<MmsReportStatus>();

					if (reportReqCursor.moveToFirst()) {
						do {
							reportRequests.add(new MmsReportStatus(
									activityContext, reportReqCursor.getString(0),
									reportReqCursor.getInt(1), reportReqCursor.getInt(2)));

						} while (reportReqCursor.moveToNext());
					}

					return reportRequests;
				}
			} finally {
				SqliteManager.closeCursor(reportReqCursor);
			}
		}

		return null;
	}

	/**
	 * Holds one recipient's requested reports; the setters only take effect for reports that were
	 * requested, so an unrequested report keeps status 0.
	 */
	public static final class MmsReportStatus {
		/**
		 * 0->Unknown, 1->Failed, 2->Pending, 3->Successful, 4->Rejected
		 */
		private int mDeliveryStatus = 0;

		/**
		 * 0->Unknown, 1->Read, 2->Unread, 3->Deleted without being read
		 */
		private int mReadStatus = 0;
		private final String mRecipient;
		private final boolean mIsDeliveryReportRequested;
		private final boolean mIsReadReportRequested;
		private String mDeliveryStatusText;
		private String mReadStatusText;
		private Context mContext;

		/**
		 * drValue and rrValue are the raw request header values; only 128 counts as requested.
		 */
		public MmsReportStatus(Context context, String recipient, int drValue, int rrValue) {
			mContext = context;
			mRecipient = Telephony.Mms.isEmailAddress(recipient) ? Telephony.Mms
					.extractAddrSpec(recipient) : PhoneNumberUtils
					.stripSeparators(recipient);

			// 128 is the "yes" value of the report request headers
			mIsDeliveryReportRequested = drValue == 128;
			mIsReadReportRequested = rrValue == 128;
			// Both texts start as the same string that setDeliveryReportStatusText uses for status
			// 2, and stay so until a status row updates them.
			mDeliveryStatusText = mReadStatusText = mContext.getString(2131427536);
			if (mIsDeliveryReportRequested) {
				mDeliveryStatus = 2;
			}
			if (mIsReadReportRequested) {
				mReadStatus = 2;
			}
		}

		public int getDeliveryStatus() {
			return mDeliveryStatus;
		}

		public String getDeliveryStatusText() {
			return mDeliveryStatusText;
		}

		/**
		 * Unknown raw values leave mReadStatus as it was; the text only changes for Read and
		 * Deleted, so Unread keeps the initial text.
		 */
		public void setReadReportStatus(int readStatus) {
			if (mIsReadReportRequested) {
				switch (readStatus) {
				case 0:
					mReadStatus = 2;
					break;
				case 128:
					mReadStatus = 1;
					break;
				case 129:
					mReadStatus = 3;
					break;
				default:
					break;
				}
				setReadReportStatusText();
			}
		}

		/**
		 * Raw 0 maps to pending, 129 or 134 to delivered, 130 to rejected and every other value to
		 * failed; for example 132 gives 1.
		 */
		public void setDeliveryReportStatus(int deliveryStatus) {
			if (mIsDeliveryReportRequested) {
				switch (deliveryStatus) {
				case 0:
					mDeliveryStatus = 2;
					break;
				case 129:
				case 134:
					mDeliveryStatus = 3;
					break;
				case 130:
					mDeliveryStatus = 4;
					break;
				default:
					mDeliveryStatus = 1;
				}
				setDeliveryReportStatusText();
			}
		}

		public String getRecipient() {
			return mRecipient;
		}

		/**
		 * Status 2 is absent here, so an unread report keeps the text set in the constructor.
		 */
		private void setReadReportStatusText() {
			switch (mReadStatus) {
			case 1:
				mReadStatusText = mContext.getString(2131427537);
				break;

			case 3:
				mReadStatusText = mContext.getString(2131427540);
				break;

			default:
				break;
			}
		}

		/**
		 * Status 0 has no case, so its text stays as set in the constructor.
		 */
		private void setDeliveryReportStatusText() {
			switch (mDeliveryStatus) {
			case 2:
				mDeliveryStatusText = mContext.getString(2131427536);
				break;

			case 1:
				mDeliveryStatusText = mContext.getString(2131427539);
				break;

			case 3:
				mDeliveryStatusText = mContext.getString(2131427538);
				break;

			case 4:
				mDeliveryStatusText = mContext.getString(2131427541);
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * @param context
	 * @param mMsgId
	 * @return MMS delivery status
	 * 
	 *         Failed as soon as any recipient failed; otherwise the last
	 *         status that is neither delivered nor failed, or delivered if
	 *         there is none.
	 */
	public static int getCombinedDeliveryStatus(Context context, long mMsgId) {
		// Starts from delivered, so a message with no reports, or only delivered ones, yields 3.
		// Any failed entry returns 1 at once; otherwise the last entry that is not delivered sets
		// the result. Example: statuses 3, 2, 4 give 4, and 2, 1 give 1.
		if (LOCAL_LOG) {
			Logger.verbose("StatusReportUtils", "getCombinedDeliveryStatus");
		}
		int combinedStatus = 3;
		// Check MMS delivery reports
		List<DeliveryReportItem> mmsMsgReports = getDeliveryReportsForMsg(
				context, "mms", mMsgId);
		if (mmsMsgReports != null && mmsMsgReports.size() > 0) {
			for (DeliveryReportItem msgItem : mmsMsgReports) {
				// Entries equal to the current result change nothing, so a run of the same
				// non-delivered status keeps that value.
				if (msgItem.mStatus != combinedStatus) {
					if (msgItem.mStatus == 1) {
						return 1;
					}
					if (msgItem.mStatus != 3) {
						combinedStatus = msgItem.mStatus;
					}
				}
			}
		}
		return combinedStatus;
	}
}
