/*
 * Works out a customer id once, when the class loads, by reading system properties.
 */
package com.motorola.messaging.frameworkadapter.motorola;

public class MotoBuild {
    public static final String CUSTOMERID = getCustomerid();

    /**
     * Reads the customer id property and falls back to the product brand property when the first
     * one comes back empty.
     */
    private static String getCustomerid() {
        String id = SystemProperties.get("ro.mot.build.customerid");
        if (id.isEmpty()) {
            return SystemProperties.get("ro.product.brand");
        }
        return id;
    }
}
