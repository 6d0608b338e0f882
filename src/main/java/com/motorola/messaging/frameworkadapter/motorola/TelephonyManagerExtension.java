/*
 * Wraps a TelephonyManager, taken from the Context's "phone" system service at construction, to
 * decide whether voice and data can run at the same time.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyManagerExtension {
    private TelephonyManager mTelephonyManager = null;

    public TelephonyManagerExtension(Context context) {
        this.mTelephonyManager = (TelephonyManager) context.getSystemService("phone");
    }

    /**
     * Decides by phone type and current network type: phone type 2 is concurrent only on network
     * type 13, and phone type 1 only on network type 3 or higher. Any other phone type gives
     * false. Example: phone type 1 on network type 2 returns false.
     */
    public boolean isConcurrentVoiceAndData() {
        boolean ret_val = false;
        int networkType = this.mTelephonyManager.getNetworkType();
        if (this.mTelephonyManager.getPhoneType() == 2) {
            if (networkType == 13) {
                ret_val = true;
            } else {
                ret_val = false;
            }
        } else if (this.mTelephonyManager.getPhoneType() == 1) {
            if (networkType >= 3) {
                ret_val = true;
            } else {
                ret_val = false;
            }
        }
        return ret_val;
    }
}
