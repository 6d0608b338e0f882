package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.logger.Logger;

import java.util.ArrayList;

/**
 * This receiver is listening for the SMS_DELETED and MMS_DELETED intents.
 * When those intents are fired, the cached MessageItem of every
 * deleted message is cleared.
 *
 */
public class MessageDeletedReceiver extends BroadcastReceiver {

	ArrayList<Parcelable> listIds;
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.motorola.android.intent.action.SMS_DELETED".equals(intent.getAction())) {
			if (Logger.MSG_DEVELOPMENT){
				Logger.verbose("MessageDeletedReceiver", "SMS_DELETED_ACTION");
			}

            //list of the sms deleted
			int maxCount;
			// A missing extra gives null and nothing is cleared. Each element must be a Bundle, or
			// the cast throws; a Bundle without "_id" yields 0.
			listIds = intent.getParcelableArrayListExtra("deleted_sms_list");
			if (listIds != null) {
				maxCount = listIds.size();
				for (int i=0; i< maxCount; i++) {
					long msgId = ((Bundle)listIds.get(i)).getLong("_id");
					MessageItem.clearCache(msgId, "sms");
				}
			}
		}

		// A plain if rather than else-if; since an intent has one action, at most one block runs.
		if ("com.motorola.android.intent.action.MMS_DELETED".equals(intent.getAction())) {
			if (Logger.MSG_DEVELOPMENT){
				Logger.verbose("MessageDeletedReceiver", "MMS_DELETED_ACTION");
			}

            //list of the mms deleted
			int maxCount;
			listIds = intent.getParcelableArrayListExtra("deleted_mms_list");
			if (listIds != null) {
				maxCount = listIds.size();

				for (int i=0; i< maxCount; i++) {
					long msgId = ((Bundle)listIds.get(i)).getLong("_id");
					MessageItem.clearCache(msgId, "mms");
				}
			}
		}
	}

}
