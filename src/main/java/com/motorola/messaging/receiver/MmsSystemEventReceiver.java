package com.motorola.messaging.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.ServiceState;

import com.motorola.messaging.frameworkadapter.net.ConnectivityManagerWrapper;
import com.motorola.messaging.frameworkadapter.telephony.TelephonyIntents;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.util.PduCache;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.transaction.TransactionManager;

/**
 * Receives system events relevant to MMS and wakes up the transaction
 * service when needed.
 *
 */
public class MmsSystemEventReceiver extends BroadcastReceiver {
    
    /**
     * DEBUG is fixed at true, so logging depends on Logger.MSG_DEVELOPMENT alone.
     */
    private final static boolean DEBUG = true;

    private final static boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    @Override
    public void onReceive (Context context, Intent intent) {
        if (LOCAL_LOG) {
            Logger.verbose("MmsSystemEventRcvr"	, "onReceive() - START, app version=" 
                    + MessageSettings.getAppVersion() 
                    + ", intent received=" + intent);
        }

        // The finally block logs the end even after an early return or an exception thrown by a
        // handler.
        try {
            String action = intent.getAction();

            if (null == action) {
                return;
            }

            if (action.equals("android.intent.action.CONTENT_CHANGED")) {
                // Only the URI in "deleted_contents" is purged; a CONTENT_CHANGED intent without
                // it does nothing.
                Uri uri = intent.getParcelableExtra("deleted_contents");
                if (uri == null) {
                    return;
                }

                if (LOCAL_LOG) {
                    String dbgStr = new String("CONTENT_CHANGED_ACTION event received") + 
                    ", uri:" + uri;
                    Logger.verbose("MmsSystemEventRcvr", dbgStr);	
                }

                PduCache.getInstance().purge(uri);
            } else if (action.equals(TelephonyIntents.ACTION_SERVICE_STATE_CHANGED)) {

                handleServiceStateChanged(context, intent);

            } else if (action.equals("com.motorola.blur.datamanager.app.ACTION_CHANGE_DATA_ROAMING")) {

                handleDataRoamingChanged(context, intent);

            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                handleConnectivityStateChanged(context, intent);

            } else if (action.equals("com.motorola.contracts.messaging.intent.SEND_MMS")) {

                handleSendMMSAction(intent);

            }
        } finally {
            if (LOCAL_LOG) {
                Logger.verbose("MmsSystemEventRcvr", "onReceive() - END");
            }
        }
    }

    /**
     * This function is called when a connectivity change event occurs.
     * When an MMS related APN (MMS or HIPRI) has connected, or otherwise
     * the default or IMS APN has connected, the MMS service is woken up.
     */
    private void handleConnectivityStateChanged(Context context, Intent intent) {

        NetworkInfo info = intent.getParcelableExtra("networkInfo");
        // A missing networkInfo extra counts as disconnected, so info is never null inside the
        // isConnected branch below.
        final boolean isConnected = (info == null) ? false : info.isConnected();
        String reason = intent.getStringExtra("reason");

        if (LOCAL_LOG) {
            Logger.debug("MmsSystemEventRcvr", "CONNECTIVITY_ACTION received, " +  
                    "isConnected=" + isConnected +	", type=" + ((info != null) ? info.getType() : "null") +
                    ", reason=" + reason + ", networkInfo=(" + info + ")");
        }

        // A connected network of any type not listed below wakes nothing.
        if (isConnected) {

            // 2: mobile MMS, 5: mobile HIPRI
            if (info.getType() == 2 ||
                    info.getType() == 5) {
                // start the MMS service
                Logger.info("MmsSystemEventRcvr", "MMS-STATUS - MMS related APN has connected");
                TransactionManager.wakeUpService("com.motorola.blur.conversation.ACTION_MMS_APN_CONNECTED");
            } else if (0 == (info.getType()) ||
                    ConnectivityManagerWrapper.TYPE_MOBILE_IMS == (info.getType())) {
                // Default APN is connected.
                Logger.info("MmsSystemEventRcvr", "MMS-STATUS - Default APN or IMS APN has connected");
                TransactionManager.wakeUpService("com.motorola.blur.conversation.ACTION_APN_CHANGED");
            }

        }
    }

    /**
     * Starts the TransactionService with the received intent.
     * This function is called when the SEND_MMS action occurs.
     */
    private void handleSendMMSAction(Intent intent) {
        // Both extras and a data URI are required; if either is missing the service is not
        // started.
        Bundle extras = intent.getExtras();
        Uri uriMMS = intent.getData();
        if (null == extras || null == uriMMS) {
            // Be very careful about starting the TransactionService if the
            // data isn't valid
            if (LOCAL_LOG) {
                Logger.debug("MmsSystemEventRcvr","No extra/uri information on intent");
            }
            return;
        }

        // The whole intent is handed on, not just its extras.
        TransactionManager.wakeUpServiceWithIntentData(intent); 
    }

    /**
     * This function is called when the service state changed event occurs.
     * The transaction service is woken up with the service state on or off action.
     */
    private void handleServiceStateChanged(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        if (null == extras) {
            if (LOCAL_LOG) {
                Logger.debug("MmsSystemEventRcvr", "No extra information on intent");
            }
            return;
        }

        // This label only feeds the log; the wake-up decision below reads the state again.
        String state = "NO SERVICE";
        // Bundle.getInt returns 0 for a missing "state" key, and STATE_IN_SERVICE is 0, so an
        // intent without the key counts as in service.
        if (ServiceState.STATE_IN_SERVICE == extras.getInt("state")) {
            state = "IN SERVICE";
        }

        // The roaming flag is used only in the log line.
        Boolean isRoaming = NetworkManager.isRoaming();

        if (LOCAL_LOG) {
            Logger.debug("MmsSystemEventRcvr",
                    "MMS-STATUS - SERVICE_STATE event received, state=" + state +
                    ", roaming indicator=" + isRoaming );
        }

        // Every service state event wakes the service, with the ON or OFF action chosen by state.
        if (ServiceState.STATE_IN_SERVICE == extras.getInt("state")) {
            TransactionManager.wakeUpService("com.motorola.blur.conversation.ACTION_SERVICE_STATE_ON");
        }else
        {
            TransactionManager.wakeUpService("com.motorola.blur.conversation.ACTION_SERVICE_STATE_OFF");
        }
    }

    /**
     *  Data Roaming event can be used to trigger an action to attempt a MMS fetch
     * 
     */
    private void handleDataRoamingChanged(Context context, Intent intent) {
        // Missing extras or a missing key leave enable false, so only an explicit true wakes the
        // service; turning roaming off triggers nothing.
        boolean enable = false;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("com.motorola.blur.datamanager.app.Value")) {
                enable = extras.getBoolean("com.motorola.blur.datamanager.app.Value");
            }
        }

        if (LOCAL_LOG) {
            Logger.verbose("MmsSystemEventRcvr", "MMS-STATUS - ENABLE_DATA_ROAMING event received, enable=" + enable);
        }

        if (enable) {
            TransactionManager.wakeUpService("com.motorola.blur.conversation.ACTION_APN_CHANGED");
        }
    }
    
}
