package com.motorola.messaging;

/**
 * Holds the permission name strings this package declares.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows access to the message settings provider.
         */
        public static final String MESSAGE_SETTINGS_PROVIDER = "com.motorola.messaging.permission.MESSAGE_SETTINGS_PROVIDER";
    }
}
