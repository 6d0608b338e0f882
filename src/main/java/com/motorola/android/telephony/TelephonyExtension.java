/*
 * Checks through reflection whether android.provider.Telephony has a
 * Sms.Intents.SMS_UNORDERED_RECEIVED_ACTION constant, and reports the framework APIs as usable
 * only when it does not. useFrameworkApis runs the lookup, and both static fields cache its result
 * for later calls.
 */
package com.motorola.android.telephony;

import android.text.TextUtils;

public class TelephonyExtension {

    private static Class<?> mTelephonyClass;
    private static String SMS_UNORDERED_RECEIVED_ACTION;

    private static void initReflected() {
        // The class is stored before the nested search, so once it loads, a missing Sms, Intents
        // or field is never searched for again.
        if (mTelephonyClass == null) {
            try {
                mTelephonyClass = Class.forName("android.provider.Telephony");
                for (Class<?> cls : mTelephonyClass.getClasses()) {
                    if (cls.getSimpleName().equals("Sms")) {
                        for (Class<?> innerCls : cls.getClasses()) {
                            if (innerCls.getSimpleName().equals("Intents")) {
                                SMS_UNORDERED_RECEIVED_ACTION =
                                        (String) innerCls.getField(
                                                "SMS_UNORDERED_RECEIVED_ACTION")
                                                .get(null);
                                return;
                            }
                        }
                        break;
                    }
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {

            }
        }
    }

    public static boolean useFrameworkApis() {
        initReflected();
        // The constant stays null when any lookup step fails, and null counts as empty here, so
        // the result is then true.
        return TextUtils.isEmpty(SMS_UNORDERED_RECEIVED_ACTION);
    }

}
