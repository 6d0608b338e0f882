/*
 * Reacts to SIM state broadcasts by reading the state string from the "ss" extra and bringing
 * messaging settings in line with it. When the card is absent or not ready, it blanks the SMS
 * email gateway number (only if the gateway is configured to come from the SIM) and resets the
 * stored MCC/MNC. When the card is loaded, it copies the gateway from the SIM and schedules an APN
 * MCC/MNC reload on a background task. Other states are ignored.
 */
package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;

public class SimStateChangedReceiver extends BroadcastReceiver {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    @Override
    public void onReceive(Context context, Intent intent) {
        String ss = intent.getStringExtra("ss");
        if (LOCAL_LOG) {
            Logger.debug("SimStateChangedReceiver",
                    "Sim Card extra state:" + ss);
        }
        // A broadcast without the extra carries no state to act on, so it is dropped before any
        // comparison could dereference null.
        if (ss == null) return;
        if (ss.equals("ABSENT") || 
            ss.equals("NOT_READY")) {
            if (MessageSettings.readEmailGatewayFromSimCard()) {
                // read from sim card is enabled, so empty the gateway field.
                MessageSettings.setSmsEmailGatewayNumber("");
            }
            // Reset MCC MNC.
            NetworkManager.resetMccMnc();
        } else if (ss.equals("LOADED")) {
            if (MessageSettings.readEmailGatewayFromSimCard()) {
                String gateway = MessageSettings.getEmailGatewayFromSimCard();
                if (LOCAL_LOG) {
                    Logger.debug("SimStateChangedReceiver",
                            "Getting email gateway number from Simcard: " + gateway);
                }
                MessageSettings.setSmsEmailGatewayNumber(gateway);
            }
            // Reload APN MCC MNC in the background.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    NetworkManager.retrieveAPNMccMnc();
                }};
            // Handing the reload to TaskManager lets onReceive return without waiting for it; the
            // second argument names the task.
            TaskManager.getInstance().runBackgroundTask(runnable, "Reload_MccMnc");
        }
    }
}
