package com.motorola.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the platform's part for the MMS jobs: the SIM and mobile data state, the MMS network
 * (connected or not, with the connectivity broadcast the platform sends when it comes up), and the
 * services the app asks to start, which are created and given each start intent in turn.
 */
public class MmsPlatform {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private int mStartId;

    /** A SIM that is ready, mobile data on, and the MMS network connected or not. */
    public MmsPlatform(boolean mmsConnected) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDataEnabled(true);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        setMmsNetwork(mmsConnected);
    }

    /** The MMS network's state as ConnectivityManager reports it. */
    public NetworkInfo setMmsNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true, connected);
        // The platform names the APN the MMS network runs on (the stand-in's current APN).
        shadowOf(info).setExtraInfo("loopback");
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, info);
        return info;
    }

    /** The MMS network comes up, and the platform says so with its connectivity broadcast. */
    public void connectMmsNetwork() {
        NetworkInfo info = setMmsNetwork(true);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra("networkInfo", info);
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs the main looper and starts each service the app asks for (creating it on its first
     * start), until the condition holds or ten seconds pass.
     */
    public boolean runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                start(intent);
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name), intent).create();
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }
}
