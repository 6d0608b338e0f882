/*
 * Static facade whose four methods forward their arguments unchanged to the same-named geotagging
 * utility class in the location package, so callers depend only on this adapter.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class GeoTaggingUtils {

    /**
     * Returns the delegate's URI as is; its IllegalArgumentException and IOException reach the
     * caller unchanged.
     */
    public static Uri getLocInfoRemovedUri(Context context, Uri uri, boolean isAttachment) throws IllegalArgumentException, IOException {
        return com.motorola.blur.util.location.GeoTaggingUtils.getLocInfoRemovedUri(context, uri, isAttachment);
    }

    public static void showDialog(Context context, Uri uri) throws IllegalArgumentException {
        com.motorola.blur.util.location.GeoTaggingUtils.showDialog(context, uri);
    }

    /**
     * The delegate's method is named GeoTaggingFeatureEnabled, without the is prefix.
     */
    public static boolean isGeoTaggingFeatureEnabled(Context context) {
        return com.motorola.blur.util.location.GeoTaggingUtils.GeoTaggingFeatureEnabled(context);
    }

    public static String getFilePath(Context context, Uri uri) {
        return com.motorola.blur.util.location.GeoTaggingUtils.getFilePath(context, uri);
    }

}
