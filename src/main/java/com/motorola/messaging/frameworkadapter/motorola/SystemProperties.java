package com.motorola.messaging.frameworkadapter.motorola;

/**
 * Reads system properties through the platform's android.os.SystemProperties.
 */
public class SystemProperties {

    /**
     * @return the property's value, or "" when it is not set.
     */
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    /**
     * @return the property as a boolean ("1", "y", "yes", "on", "true" or "0", "n", "no", "off",
     *         "false"), or def when it is not set or is none of these.
     */
    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }
}
