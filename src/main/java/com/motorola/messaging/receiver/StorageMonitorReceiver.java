/*
 * Keeps StorageMonitor's storage-full flag in step with the device. The platform's storage-full
 * and storage-not-full broadcasts set the flag directly. At boot it is derived from
 * StorageMonitor's below-threshold check. Any other action leaves the flag as it was.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.frameworkadapter.content.IntentWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.StorageMonitor;
import com.motorola.messaging.settings.MessageSettings;

/**
 * SMS/MMS device storage monitor receiver.
 * 
 */
public class StorageMonitorReceiver extends BroadcastReceiver {
    
    private static final boolean DEBUG = true;
    /**
     * Logging requires both this file's DEBUG switch and the app-wide development flag.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    
    @Override 
    public void onReceive(Context context, Intent intent) {
        if (LOCAL_LOG) {
            Logger.verbose("StorageMonitorReceiver", "onReceive" + "() - START, app version="
                + MessageSettings.getAppVersion()
                + ", intent received=" + intent);
        }
        
        String action = intent.getAction();
        
        if (IntentWrapper.ACTION_DEVICE_STORAGE_FULL.equals(action)) {
            StorageMonitor.setStorageFull(true);
        } else if (IntentWrapper.ACTION_DEVICE_STORAGE_NOT_FULL.equals(action)) {
            StorageMonitor.setStorageFull(false);
        } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            boolean isFull = StorageMonitor.isAvailStorageBelowThreshold();
            StorageMonitor.setStorageFull(isFull);
        }

        if (LOCAL_LOG) {
            // The value is read back from StorageMonitor, so it also shows the flag's state for
            // actions that did not change it.
            Logger.debug("StorageMonitorReceiver", "Is storage full: " + StorageMonitor.isStorageFull());
        }

        if (LOCAL_LOG) {
            Logger.verbose("StorageMonitorReceiver", "onReceive() - END");
        }
    }
}
