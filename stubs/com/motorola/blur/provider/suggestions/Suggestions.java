/*
 * Stand-in for the vendor's contact-suggestions provider (smart contacts and suggested groups),
 * which frameworkadapter/motorola/Suggestions wraps. That service is not on this host: the
 * stand-in has no suggestions to give, so both calls answer with no cursor, as the provider does
 * when it is absent.
 */
package com.motorola.blur.provider.suggestions;

import android.content.Context;
import android.database.Cursor;

public final class Suggestions {

    public static final class Data {
        public static final class Text {
            public static Cursor getTextMessagingSmartContacts(Context context, String[] projection,
                    String[] addressesEntered, int maxNumResults) {
                return null;
            }
        }
    }

    public static final class Groups {
        public static Cursor getSuggestedGroupByContactInfos(Context context,
                String[] addressesEntered, int maxNumResults) {
            return null;
        }
    }
}
