/*
 * Holds one custom permission name constant, nested under a permission class in the style of an
 * Android manifest class.
 */
package com.motorola.messaging.frameworkadapter;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE_SETTINGS_PROVIDER = "com.motorola.messaging.permission.MESSAGE_SETTINGS_PROVIDER";
    }
}
