/*
 * Intent action and extra key strings for exchanging contact and group data with the contacts app,
 * plus one query that finds the groups matching a list of addresses.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.content.Context;

import com.motorola.contacts.groups.GroupAPI;

import java.util.List;

public class PIMUtils {
    public static final String ACTION_PICK_PARTIAL_FIELD = "motorola.intent.action.PICK";
    public static final String INTENTEXTRA_BOOLEAN_PARTIAL_FIELD_PICKER_RETURN_BACK = "INTENTEXTRA_BOOLEAN_PARTIAL_FIELD_PICKER_RETURN_BACK";

    /**
     * Keys for confirming and saving a contact group; the confirm type value is the MIME type of
     * an SMS address item.
     */
    public static class GroupIntents {

        public static final String INTENTEXTRA_CONFIRM_TYPE_SMS = "vnd.android.cursor.item/sms-address";
        public static final String ACTION_CONFIRM_GROUP = "com.motorola.contacts.ACTION_CONFIRM_GROUP";
        public static final String INTENTEXTRA_AGG_GROUP_NAME = "INTENTEXTRA_AGG_GROUP_NAME";
        public static final String EXTRA_BUNDLE_PHONE2NAME = "EXTRA_BUNDLE_PHONE2NAME";
        public static final String EXTRA_BUNDLE_EMAIL2NAME = "EXTRA_BUNDLE_EMAIL2NAME";
        public static final String EXTRA_LONG_ARRAY_DATAIDS = "EXTRA_LONG_ARRAY_DATAIDS";
        public static final String ACTION_SAVING_GROUP = "com.motorola.contacts.ACTION_SAVING_GROUP";
        /**
         * The key string leaves out the INTENTEXTRA_ prefix that the constant name carries.
         */
        public static final String INTENTEXTRA_STRING_ARRAY_CONFIRMED_DATALIST = "EXTRA_STRING_ARRAY_CONFIRMED_DATALIST";
    }
    public static String[] queryGroupsByAddresses(Context context, List<String> addresses) {
        // Copies the list into a String array for the group API, which matches contact info
        // exactly; a null list throws NullPointerException here.
        return GroupAPI.queryMyGroupsByExactContactInfos(context, addresses.toArray(new String[0]));
    }


}
