/*
 * Uses reflection to reach a telephony helper class that may not exist on the device, and asks it
 * whether a number is a short code. initReflected caches the constructor and the method once,
 * under the class lock. isNANPShortCode then builds a new helper from the given Context on every
 * call and invokes the method on it. On any lookup or invocation failure it logs a fallback line
 * and answers false.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SMSNumberHandler {
    private static boolean mReflectionInitialized;
    private static Class<?> mSmsNumberHandlerClass;
    private static Constructor<?> mConstructor;
    private static Method mIsNANPShortCode;

    public static synchronized void initReflected() {
        if (mReflectionInitialized) {
            return;
        }
        try {
            mSmsNumberHandlerClass = Class.forName("com.motorola.android.internal.telephony.SMSNumberHandler");
            mConstructor = mSmsNumberHandlerClass.getConstructor(new Class[]{Context.class});
            mIsNANPShortCode = mSmsNumberHandlerClass.getMethod("isNANPShortCode", new Class[]{String.class});
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        } finally {
            // The flag is set even after a failure, so a missing class is looked up only once and
            // later calls go straight to the fallback.
            mReflectionInitialized = true;
        }
    }

    public static boolean isNANPShortCode(String phoneNumber, Context context) {
        initReflected();
        try {
            if (mConstructor != null) {
                // A fresh instance is built for each query, so no helper state carries over
                // between calls.
                Object handler = mConstructor.newInstance(new Object[]{context});
                if (!(handler == null || mIsNANPShortCode == null)) {
                    return ((Boolean) mIsNANPShortCode.invoke(handler, new Object[]{phoneNumber})).booleanValue();
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
        }
        Log.d("SMSNumberHandler", "API-FALLBACK - isNANPShortCode");
        // False is the fallback answer, meaning the number is treated as not a short code.
        return false;
    }
}
