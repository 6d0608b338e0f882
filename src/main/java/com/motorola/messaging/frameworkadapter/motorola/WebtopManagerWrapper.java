/*
 * Builds a new framework manager object on every call and returns the mode flag it reports, with
 * no caching.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;

import com.motorola.webtop.WebtopManager;

public class WebtopManagerWrapper {
    public static boolean isWebtopMode(Context context) {
        WebtopManager wtm = new WebtopManager(context);
        return wtm.isWebtopMode();
    }
}
