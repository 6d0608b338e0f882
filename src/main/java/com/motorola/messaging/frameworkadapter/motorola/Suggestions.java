/*
 * Two suggestion MIME type strings and two static queries that forward to the framework
 * suggestions provider, which returns cursors of suggested contacts or groups for the addresses
 * entered so far.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;
import android.database.Cursor;

public class Suggestions {
    public static final String LOCAL_GROUP_MIMETYPE = "vnd.android.cursor.dir/blur_suggestion_localgroups";
    public static final String EMERGENT_GROUP_MIMETYPE = "vnd.android.cursor.dir/blur_suggestion_calendar";

    /**
     * All four arguments pass through unchanged, and the cursor returned is the provider's own.
     */
    public static Cursor getTextMessagingSmartContacts(Context context, String[] projection, String[] addressesEntered,
                        int maxNumResults) {
        return com.motorola.blur.provider.suggestions.Suggestions.Data.Text.getTextMessagingSmartContacts(context,
                projection, addressesEntered, maxNumResults);
    }

    public static Cursor getSuggestedGroupByContactInfos(Context context, String[] addressesEntered, int maxNumResults) {
        return com.motorola.blur.provider.suggestions.Suggestions.Groups.getSuggestedGroupByContactInfos(context,
                addressesEntered, maxNumResults);
    }

}
