/*
 * Holds public static key names and a favorites content URI; the fields are not final, so any
 * caller can reassign them while the app runs.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.net.Uri;

public class Ils {
    public static String NAME = "name";
    public static String DESCRIPTION = "description";
    public static String LAT = "lat";
    public static String LON = "lon";
    public static String URL = "url";
    public static String ADDRESS = "address";
    public static String PHONE_NUMBER = "phone_number";
    public static Uri FAVORITE_CONTENT_URI = Uri.parse("content://com.motorola.contextual.location.ils.FavoritesProvider/favorites");
}
