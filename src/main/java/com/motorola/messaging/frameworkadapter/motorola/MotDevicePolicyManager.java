/*
 * Lazily created process-wide singleton around a device policy extension object: getService builds
 * it on the first call and returns the same instance afterwards, and isPolicyAllowed passes an
 * admin component and policy type to the extension.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.ComponentName;
import android.content.Context;

import com.motorola.app.epm.MotDevicePolicyManagerExt;

public class MotDevicePolicyManager {

    public static final int POLICY_ALLOW_TEXT_MESSAGE = 6;

    private static MotDevicePolicyManager mMotDPM;
    private MotDevicePolicyManagerExt mMotDPMExt;

    private MotDevicePolicyManager(Context context) {
        mMotDPMExt = new MotDevicePolicyManagerExt(context);
    }

    /**
     * If the extension class is absent at runtime, the error is printed and null is returned;
     * later calls try again because the field stays null.
     */
    public static MotDevicePolicyManager getService(Context context) {
        if (mMotDPM == null) {
            try {
                mMotDPM = new MotDevicePolicyManager(context);
            } catch (NoClassDefFoundError ex) {
                ex.printStackTrace();
            }
        }
        return mMotDPM;
    }

    public boolean isPolicyAllowed(ComponentName admin, int policyType) {
        return mMotDPMExt.isPolicyAllowed(admin, policyType);
    }

}
