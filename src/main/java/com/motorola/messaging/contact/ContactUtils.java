/*
 * Static helpers that classify message addresses as e-mail, alias, messagable number, short code
 * or online-album recipient. They also normalize and format addresses, read a contact's phone
 * numbers and e-mails with type labels from the contacts provider, and find or remove the device's
 * own number. getOwnMSISDN reads a static context set by init, so init must run before it or
 * removeOwnMSISDN is used. Most tests build on isMessagableNumber and on MessageSettings flags, so
 * their results change with the settings.
 */
package com.motorola.messaging.contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.messaging.frameworkadapter.motorola.SMSNumberHandler;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactUtils {

    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    
    /**
     * Set only by init; getOwnMSISDN relies on it.
     */
    private static Context mContext;
    
    /**
     * Keeps the first of each group of numbers that PhoneNumberUtils.compare treats as equal,
     * preserving order. For example, ["555-1234", "5551234", "5550000"] gives ["555-1234",
     * "5550000"]. Each element is compared against all kept ones.
     */
    public static final List<String> removeDuplicatedNumbers(Context context, List<String> contacts) {

        List<String> finalAddresses = new ArrayList<String>();

        for (String contact : contacts) {
            boolean found = false;
            for (String finalContact : finalAddresses) {
                if (PhoneNumberUtils.compare(finalContact, contact)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                finalAddresses.add(contact);
        }
        return finalAddresses;
    }

    public static final boolean removeOwnMSISDN(Context context, List<String> addressList) {
        boolean matchFound = false;

        // The own number comes from the telephony service and may be empty or null, in which case
        // nothing is removed.
        String sLocalNumber = ContactUtils.getOwnMSISDN();

        if (!TextUtils.isEmpty(sLocalNumber)) {
            int size = addressList.size();
            List<Integer> indexesToBeDeleted = new ArrayList<Integer>();

            // Indexes are collected in descending order so removal doesn't shift pending ones.
            for (int i = 0; i < size; i++) {
                if (PhoneNumberUtils.compare(sLocalNumber, addressList.get(i))) {
                    // Inserting at position 0 reverses the order. For example, matches at 1 and 3
                    // give [3, 1], so removing index 3 first leaves index 1 still valid.
                    indexesToBeDeleted.add(0, i);
                    matchFound = true;
                }
            }

            for (Integer index : indexesToBeDeleted) {
                // intValue() selects remove(int), which removes by position; passing the Integer
                // would call remove(Object) and remove by value instead.
                addressList.remove(index.intValue());
            }

        }

        // Reports whether at least one address matched, and the list is changed in place.
        return matchFound;
    }
    
    public static void init(Context context) {
        mContext = context;
    }

    public static String getOwnMSISDN() {
        TelephonyManager tManager = (TelephonyManager) mContext.
                getSystemService(Context.TELEPHONY_SERVICE);
        String sLocalNumber = tManager.getLine1Number();

        if (LOCAL_LOG) {
            Logger.verbose("ContactUtils", "getOwnMSISDN=" + sLocalNumber);
        }
        
        return sLocalNumber;
    }

    public static boolean isEmailAddress(String address) {
        return Telephony.Mms.isEmailAddress(address);
    }

    /**
     * Example: with aliases enabled, "Bob" qualifies, "12345" does not because it is a messagable
     * number, and "B" does not because it is too short.
     */
    public static boolean isAliasAddress(String address) {
        // Should be alpha numeric, cannot be over 48 characters, and cannot be only 1 character
        return (MessageSettings.getSmsMmsAliasEnabled() && !isMessagableNumber(address)
                && isAlphaNumeric(address) && address.length() > 1 && address.length() <= 48);
    }

    /**
     * Only ASCII letters and digits count, and a null or empty address is never alphanumeric.
     */
    private static boolean isAlphaNumeric(String address) {
        boolean alphaNumeric = false;
        if (!TextUtils.isEmpty(address)) {
            alphaNumeric = true;
            char[] chars = address.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char atChar = chars[i];
                if (!(atChar >= 'a' && atChar <= 'z') && !(atChar >= 'A' && atChar <= 'Z')
                        && !(atChar >= '0' && atChar <= '9')) {
                    alphaNumeric = false;
                    break;
                }
            }
        }
        return alphaNumeric;
    }

    public static boolean isMessagableAddress(Context context, String address) {
        // Any one of the three tests is enough. The e-mail test runs first and the alias test
        // depends on the alias setting.
        return isEmailAddress(address) || isAliasAddress(address) || isMessagableNumber(address);
    }

    public static boolean isMessagableNumber(String address) {
        boolean result = false;
        if (!TextUtils.isEmpty(address)){
            // Separators are removed before the digit test. For example, "+1 (555) 123-4567"
            // becomes "15551234567", which passes.
            String number = address.replace(" ", "").replace(".", "").replace("-", "").replace("+", "")
                    .replace("(","").replace(")","").replace("/", "");
            // Special characters are generally accepted by devices in SMS/MMS
            // so if the setting is enabled allow numbers to contain certain special characters 
            if (MessageSettings.isExtraAddressCharactersEnabled()){
                // With the extra-characters setting on, "*123#" reduces to "123" and counts as a
                // number; with it off, it fails.
                number = number.replace("#", "").replace("*", "");
            }        
            result = TextUtils.isDigitsOnly(number);
        }
        
        return result;
    }
    
    public static Map<String, CharSequence> getPhonesAndLabels(Context context, long contactId) {
        Map<String, CharSequence> phones = new HashMap<String, CharSequence>();
        // contactId is a long joined into the selection, and all phone rows of that contact are
        // read.
        Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + contactId, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    CharSequence ext = getPhoneLabel(context, cursor);
                    // Duplicate number strings keep the label of the last row read.
                    phones.put(phone, ext);
                }
            } finally {
            	SqliteManager.closeCursor(cursor);
            }
        }
        return phones;
    }
    
    public static Set<String> getPhones(Context context, long contactId) {
        Map<String, CharSequence> phones = getPhonesAndLabels(context, contactId);
        // Returns the key set of a newly built map, so it reflects only this query.
        return phones.keySet();
    }

    public static Map<String, CharSequence> getEmailsAndLabels(Context context, long contactId) {
        Map<String, CharSequence> emails = new HashMap<String, CharSequence>();
        Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                Email.CONTENT_URI, null, Email.CONTACT_ID + " = " + contactId, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
                    CharSequence ext = getEmailLabel(context, cursor);
                    emails.put(email, ext);
                }
            } finally {
            	SqliteManager.closeCursor(cursor);
            }
        }
        return emails;
    }
    
    public static Map<String, CharSequence> getAddressesAndLabels(Context context, long contactId) {
        Map<String, CharSequence> emails = new HashMap<String, CharSequence>();
        emails.putAll(getPhonesAndLabels(context, contactId));
        // E-mails are added after phones, so an e-mail key equal to a phone key would replace that
        // phone's label.
        emails.putAll(getEmailsAndLabels(context, contactId));
        return emails;
    }

    public static String getAddressForUri(Context context, Uri contactUri) {
        String address = null;
        
        Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                contactUri, null, null, null, null);
        if (cursor == null) {
            // A null cursor yields null, the same result as an empty one.
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                // Only the first row's NUMBER column is read.
                address = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            }
        } finally {
        	SqliteManager.closeCursor(cursor);
        }
        return address;
    }
    
    public static CharSequence getPhoneLabel(Context context, Cursor cursor) {
        // Starts from the "other" string, replaces it with a non-empty custom label, and then lets
        // getTypeLabel pick the type's label, falling back to that text for a custom type.
        CharSequence ext = context.getString(R.string.other);
        int column = cursor.getColumnIndex(Phone.LABEL);
        if (column > 0) {
            String label = cursor.getString(column);
            if (!TextUtils.isEmpty(label)) {
                ext = label;
            }
        }
        column = cursor.getColumnIndex(Phone.TYPE);
        if (column > 0) {
            int type = cursor.getInt(column);
            ext = Phone.getTypeLabel(context.getResources(), type, ext);
        }
        return ext;
    }
    
    public static CharSequence getEmailLabel(Context context, Cursor cursor) {
        // Same label logic as getPhoneLabel, applied to e-mail columns.
        CharSequence ext = context.getString(R.string.other);
        int column = cursor.getColumnIndex(Email.LABEL);
        if (column > 0) {
            String label = cursor.getString(column);
            if (!TextUtils.isEmpty(label)) {
                ext = label;
            }
        }
        column = cursor.getColumnIndex(Email.TYPE);
        if (column > 0) {
            int type = cursor.getInt(column);
            ext = Email.getTypeLabel(context.getResources(), type, ext);
        }
        return ext;
    }
    
    public static String getUnformattedAddress(String address) {
        String strippedAddress = address;
        // Only messagable numbers are stripped; e-mails and aliases come back unchanged. For
        // example, "555-1234" becomes "5551234".
        if (isMessagableNumber(address)) {
            strippedAddress = PhoneNumberUtils.stripSeparators(address);
        }

        return strippedAddress;
    }
    
    public static String getFormattedAddress(String address) {
        String returnValue = address;

        // E-mails are lowercased. Numbers are formatted only when number formatting is enabled,
        // and any other address is returned as given.
        if (Telephony.Mms.isEmailAddress(address)) {
            returnValue = formatEmail(address);
        } else if (isMessagableNumber(address)) {
            if (MessageSettings.isNumberFormattingEnabled()) {
                returnValue = PhoneNumberUtils.formatNumber(address);
            }
        }

        return returnValue;
    }
    
    /**
     * Formats an email. For now we just make sure it is lower case.
     */
    public static String formatEmail(String email) {
        return email.toLowerCase();
    }

    public static boolean isOnlineAlbumAddress(String addr) {
        boolean isOnlineAlbumRecipient = false;
        if (MessageSettings.getMmsOnlineAlbumEnabled()) {
            String onlineAlbumEmail = MessageSettings.getMmsOnlineAlbumAddress();
            // A configured e-mail address is compared case-insensitively, and otherwise the
            // configured value is compared as a phone number.
            isOnlineAlbumRecipient = isEmailAddress(onlineAlbumEmail)
                    ? onlineAlbumEmail.equalsIgnoreCase(addr)
                    : PhoneNumberUtils.compare(onlineAlbumEmail, addr);
        }
        return  isOnlineAlbumRecipient;
    }
    
    public static Boolean isShortCode(Context context, String address) {

        boolean res = false;

        // Only checks for a short code when detection is enabled and the address is a number.
        if (MessageSettings.isShortCodeDetectionEnabled() && isMessagableNumber(address)) {
            res = SMSNumberHandler.isNANPShortCode(address, context);
        }
        return res;
    }
    
    public static String removeNetworkPrefix(String addr){
        String prefix = MessageSettings.getNetworkPrefixToRemove();
        String returnValue = addr;
        // A zero-length prefix turns removal off. For example, prefix "+1" turns "+15551234" into
        // "5551234".
        if (prefix.length() > 0 && addr.startsWith(prefix)) {
            returnValue= addr.substring(prefix.length());
        }
        return returnValue;
    }
}
