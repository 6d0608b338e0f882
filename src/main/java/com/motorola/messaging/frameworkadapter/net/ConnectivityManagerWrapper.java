package com.motorola.messaging.frameworkadapter.net;

import android.net.ConnectivityManager;

/**
 * Network types that the platform hides from apps, with the framework's values.
 */
public class ConnectivityManagerWrapper {

    public static final int TYPE_MOBILE_IMS = ConnectivityManager.TYPE_MOBILE_IMS;
}
