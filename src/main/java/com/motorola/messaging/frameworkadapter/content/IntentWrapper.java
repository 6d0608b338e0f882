package com.motorola.messaging.frameworkadapter.content;

import android.content.Intent;

/**
 * Intent actions that the platform hides from apps, with the framework's values.
 */
public class IntentWrapper {

    public static final String ACTION_DEVICE_STORAGE_FULL = Intent.ACTION_DEVICE_STORAGE_FULL;
    public static final String ACTION_DEVICE_STORAGE_NOT_FULL = Intent.ACTION_DEVICE_STORAGE_NOT_FULL;
}
