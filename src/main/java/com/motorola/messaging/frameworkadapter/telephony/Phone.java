package com.motorola.messaging.frameworkadapter.telephony;

import com.android.internal.telephony.PhoneConstants;

/**
 * APN request results, APN types and network feature names used to bring up the MMS data
 * connection. The results and types keep the framework's values; the feature names are those
 * that ConnectivityManager.startUsingNetworkFeature took.
 */
public class Phone {

    public static final int APN_ALREADY_ACTIVE = PhoneConstants.APN_ALREADY_ACTIVE;
    public static final int APN_REQUEST_STARTED = PhoneConstants.APN_REQUEST_STARTED;
    public static final int APN_REQUEST_FAILED = PhoneConstants.APN_REQUEST_FAILED;

    public static final String APN_TYPE_ALL = PhoneConstants.APN_TYPE_ALL;
    public static final String APN_TYPE_DEFAULT = PhoneConstants.APN_TYPE_DEFAULT;
    public static final String APN_TYPE_MMS = PhoneConstants.APN_TYPE_MMS;
    public static final String APN_TYPE_HIPRI = PhoneConstants.APN_TYPE_HIPRI;

    public static final String FEATURE_ENABLE_MMS = "enableMMS";
    public static final String FEATURE_ENABLE_HIPRI = "enableHIPRI";
}
