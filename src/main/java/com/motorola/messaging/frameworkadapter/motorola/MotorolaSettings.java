/*
 * Looks up a settings class and its static getInt method by reflection, so the app also runs on
 * devices that lack the class. initReflected performs the lookup once, under the class lock. The
 * cached Class and Method are then shared by the static field initializer and by getInt. When a
 * lookup fails, every accessor falls back to a default and logs an "API-FALLBACK" debug line.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MotorolaSettings {
    /**
     * Set inside finally, so a failed lookup is never retried and the cached references stay null
     * for the life of the process.
     */
    private static boolean mReflectionInitialized = false;
    private static Class<?> mMotorolaSettingsClass;
    private static Method mGetInt;
    /**
     * Runs during static initialization; mReflectionInitialized is declared above it, so its false
     * value is already in place when initReflected runs here.
     */
    public static String ENABLE_MMS_WHEN_DATA_DISABLED = initEnableMMSWhenDataDisabled();

    public static synchronized void initReflected() {
        if (mReflectionInitialized) {
            return;
        }
        try {
            mMotorolaSettingsClass = Class.forName("com.motorola.android.provider.MotorolaSettings");
            mGetInt = mMotorolaSettingsClass.getMethod("getInt", new Class[]{ContentResolver.class, String.class,
                    Integer.TYPE});
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            mReflectionInitialized = true;
        }
    }

    private static String initEnableMMSWhenDataDisabled() {
        try {
            initReflected();
            if (mMotorolaSettingsClass != null) {
                // Passing null to Field.get reads the static field, and the value is cast to
                // String.
                return (String) mMotorolaSettingsClass.getField("ENABLE_MMS_WHEN_DATA_DISABLED").get(null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
        }
        Log.d("MotorolaSettings", "API-FALLBACK - initEnableMMSWhenDataDisabled");
        // An empty string signals that the setting name is unavailable on this device.
        return "";
    }

    /**
     * Returns def whenever the reflected method is missing or a caught reflection exception
     * occurs. Otherwise the static method is invoked with a null receiver and its boxed Integer is
     * unboxed.
     */
    public static int getInt(ContentResolver cr, String setting, int def) {
        initReflected();
        try {
            if (mGetInt != null) {
                return ((Integer) mGetInt.invoke(null, new Object[]{cr, setting, Integer.valueOf(def)})).intValue();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        Log.d("MotorolaSettings", "API-FALLBACK - getInt");
        return def;
    }
}
