/*
 * Keeps the build type read from Build.TYPE and prints the stack trace of any initialization
 * failure passed to it.
 */
package com.motorola.messaging.frameworkadapter;

import android.os.Build;

public class Reflection {

    private static String BUILD_TYPE = Build.TYPE;

    public static void initReflected() {
    }

    public static void handleInitializationException(Throwable e) {
        e.printStackTrace();
    }
}
