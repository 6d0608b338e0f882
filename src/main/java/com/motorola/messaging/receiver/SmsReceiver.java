/*
 * Hands SMS-related broadcasts to SmsReceiverService and keeps the CPU awake until the service
 * reports it is done. onReceive forwards to onReceiveWithPrivilege, which retargets the intent at
 * the service and starts it through beginStartingService. That method lazily creates one shared
 * partial wake lock, acquires it and starts the service, all under mStartingServiceSync.
 * finishStartingService, given the service and its start id, stops it and releases the same lock
 * under the same monitor, so starts and finishes are meant to be paired.
 */
package com.motorola.messaging.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.SmsReceiverService;
import com.motorola.messaging.util.MessageUtils;

public class SmsReceiver extends BroadcastReceiver {
	/**
	 * Shared by every receiver instance and created at most once by createWakeLock.
	 */
	static PowerManager.WakeLock mStartingService;
	/**
	 * Monitor around lock creation, acquire, service start and release, so a start cannot
	 * interleave with a finish.
	 */
	static final Object mStartingServiceSync = new Object();
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		if (Logger.MSG_DEVELOPMENT) {
			Logger.verbose("SmsReceiver", "onReceive() - START, app version="
					+ MessageSettings.getAppVersion() + ", gsm mode="
					+ MessageSettings.isGSM() + ", world="
					+ MessageSettings.isWorldPhone()
					+ ", intent received=" + intent);
		}
		
		onReceiveWithPrivilege(context, intent, false);
		
		if (Logger.MSG_DEVELOPMENT) {
			Logger.verbose("SmsReceiver", "onReceive - END");
		}
	}
	
	protected void onReceiveWithPrivilege(Context context, Intent intent,
			boolean privileged) {

		// Unprivileged delivery of SMS_RECEIVED is not forwarded; any other action, or any call
		// with privileged true, is. onReceive itself always passes false.
		if (privileged
				|| !intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			intent.setClass(context, SmsReceiverService.class);
			// The broadcast's current result code travels to the service in the "result" extra.
			intent.putExtra("result", getResultCode());
			beginStartingService(context, intent);
		}
	}
	
	public static void beginStartingService(Context context, Intent intent) {
		if (Logger.MSG_DEVELOPMENT) {
			Logger.verbose("SmsReceiver", "beginStartingService - START");
		}

		synchronized (mStartingServiceSync) {
			if (Logger.MSG_DEVELOPMENT) {
				Logger.verbose("SmsReceiver", "beginStartingService - synchronized");
			}

			// Acquiring before startService keeps the CPU running from this point until
			// finishStartingService releases the lock.
			createWakeLock(context);
			acquireWakeLock();

			MessageUtils.startService(context, intent);	
		}
		
		if (Logger.MSG_DEVELOPMENT) {
			Logger.verbose("SmsReceiver", "beginStartingService - END");
		}

	}
	
	private static void createWakeLock(Context context) {
		if (mStartingService == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (Logger.MSG_DEVELOPMENT) {
				Logger.verbose("SmsReceiver","createWakeLock - Power waked lock request");
			}
			
			mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"StartingSmsService");
			if (Logger.MSG_DEVELOPMENT) {
				Logger.verbose("SmsReceiver","createWakeLock - Power waked lock done");
			}

			// With reference counting off, acquires and releases do not stack: a single release
			// frees the lock.
			mStartingService.setReferenceCounted(false);
		}
	}
	
	private static void acquireWakeLock() {
		if (mStartingService != null) {
			// Skipping a second acquire means overlapping starts share one hold, which the first
			// finishStartingService call releases.
			if (mStartingService.isHeld()) {
				if (Logger.MSG_DEVELOPMENT) {
					Logger.verbose("SmsReceiver",
							"acquireWakeLock - Wake lock is already held! Do not acquire it again");
				}
				return;
			}
			mStartingService.acquire();
			if (Logger.MSG_DEVELOPMENT) {
				Logger.verbose("SmsReceiver",
						"acquireWakeLock done, held= "
								+ mStartingService.isHeld());
			}
		}

	}
	
    private static void releaseWakeLock() {
		if (mStartingService != null) {
			if (!mStartingService.isHeld()) {
				if (Logger.MSG_DEVELOPMENT) {
					Logger.verbose("SmsReceiver",
							"releaseWakeLock - Wake lock is not held! Do not release it");
				}
				return;
			}
			mStartingService.release();
			if (Logger.MSG_DEVELOPMENT) {
				Logger.verbose("SmsReceiver",
						"releaseWakeLock done, held= "
								+ mStartingService.isHeld());
			}
		}

	}
    
    public static void finishStartingService(Service service, int startId) {
		if (Logger.MSG_DEVELOPMENT)  {
			Logger.verbose("SmsReceiver", "finishStartingService - START");
		}

		synchronized (mStartingServiceSync) {
			
			// stopSelfResult stops the service only if startId is its most recent start; on false
			// a newer start is pending, yet the lock is still released below.
			if (service.stopSelfResult(startId)) {
				if (Logger.MSG_DEVELOPMENT)  {
					Logger.verbose("SmsReceiver", "finishStartingService - service has finished");
				}
			} else {
				Logger.warn("SmsReceiver", "finishStartingService - stop self failed");
			}

			releaseWakeLock();
		}

		if (Logger.MSG_DEVELOPMENT) {
			Logger.verbose("SmsReceiver", "finishStartingService - END");
		}
		
    }

}
