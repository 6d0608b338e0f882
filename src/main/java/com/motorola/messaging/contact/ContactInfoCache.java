/*
 * Caches contact lookups, keyed by stripped phone number or by raw e-mail address, in a single
 * instance created by init and fetched by getInstance. getContactInfo sends an address to the
 * phone path or the e-mail path. Each path checks the map under its lock and returns the cached
 * entry unless the caller allows a query and the entry is stale. Otherwise it queries the contacts
 * provider outside the lock and stores the new entry. The phone path falls back to an FDN name
 * when no contact matches. Invalidation only flags entries stale, and matched contacts get their
 * photo cropped to a centred square.
 */
package com.motorola.messaging.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.util.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches Contact/User information
 */

public class ContactInfoCache {
    private static final boolean DEBUG = Logger.MSG_DEBUG_ALL;
    /**
     * Verbose logging needs both the debug-all flag and the development flag.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private final Context mContext;
    /**
     * Phone keys are stored after stripSeparators and e-mail keys as given. Every read and write
     * synchronizes on this map itself.
     */
    private final HashMap<String, CacheEntry> mCache;
    /**
     * Stays null until init runs, so getInstance returns null before that.
     */
    private static ContactInfoCache sInstance;

    private static final Uri PHONES_WITH_PRESENCE_URI = Data.CONTENT_URI;
    /**
     * queryContactInfoByNumber reads these columns by position, so reordering this array means
     * updating its getString/getInt indices.
     */
    private static final String[] CALLER_ID_PROJECTION = new String[] {
            Phone.NUMBER, // 0
            Phone.LABEL, // 1
            Phone.DISPLAY_NAME, // 2
            Phone.CONTACT_ID, // 3
            Phone._ID, // 4 
            Phone.TYPE // 5
    };

    private static final Uri EMAIL_WITH_PRESENCE_URI = Data.CONTENT_URI;
    /**
     * queryContactInfoByEmail reads these columns by position: 0 and 2 are the two name sources, 1
     * and 3 are the ids, and 4 and 5 feed the type label.
     */
    private static final String[] EMAIL_PROJECTION = new String[] {
            Email.DISPLAY_NAME, // 0 name stored with the e-mail address
            Email.CONTACT_ID, // 1
            ContactsContract.Contacts.DISPLAY_NAME, // 2 contact display name
            Email._ID, // 3
            Email.LABEL, // 4
            Email.TYPE, // 5
    };
    
    private ContactInfoCache(Context context) {
        mContext = context;
        mCache = new HashMap<String, CacheEntry>();
    }

    /**
     * Entries are flagged rather than removed. Callers passing okToQuery=false still get the last
     * known data, while okToQuery=true callers re-query.
     */
    public void invalidateCache() {
        
        // force re-query of caller id information
        synchronized (mCache) {
            for (Map.Entry<String, CacheEntry> cacheEntry : mCache.entrySet()) {
                CacheEntry e = cacheEntry.getValue();
                e.isStale = true;
            }

        }

    }
    
    public void invalidateContact(String numberOrEmail) {
        synchronized(mCache){
            // The argument must match the stored key exactly. A formatted number such as
            // "555-1234" will not find the entry stored as "5551234".
            CacheEntry e = mCache.get(numberOrEmail);
            if(e!=null){
                e.isStale = true;    
            }
            
        }
        
    }
    public static void init(Context context) {
        // Replaces any earlier instance, so its cache and entries are dropped.
        sInstance = new ContactInfoCache(context);
    }
    
    public static ContactInfoCache getInstance()
    {
        return sInstance;
    }

    /**
     * Looks in mCache for the number or e-mail address.
     */
    public CacheEntry getContactInfo(String addressOrEmail, boolean okToQuery) {
        CacheEntry cacheEntry = null;
        // Anything that is not a messagable number, including aliases, goes through the e-mail
        // lookup.
        if (ContactUtils.isMessagableNumber(addressOrEmail))
        {
            cacheEntry = getContactInfoForPhoneNumber(addressOrEmail, okToQuery);
        }
        else
        {
            cacheEntry = getContactInfoForEmailAddress(addressOrEmail, okToQuery);
        }
        return cacheEntry;
    }

    /**
     * Looks in mCache for the number or e-mail address.
     */
    public CacheEntry getContactInfo(String addressOrEmail)
    {
        // Defaults to okToQuery=true, so a stale or missing entry triggers a provider query.
        return getContactInfo(addressOrEmail, true);
    }        
    
    /**
     * Looks in mCache for the number.
     */
    public CacheEntry getContactInfoForPhoneNumber(String number, boolean okToQuery) {

        if (LOCAL_LOG) {
            Logger.verbose("ContactInfoCache", "getContactInfoForPhoneNumber IN, number=" + number);
        }
        // This stripped form is both the cache key and the query value. For example, "(555)
        // 123-4567" becomes "5551234567".
        String strippedNumber = PhoneNumberUtils.stripSeparators(number);
        
        CacheEntry entry = null;

        // On a hit, the cached entry is returned unless a query is allowed and the entry is stale.
        // On a miss with okToQuery=false, null is returned and nothing is cached.
        synchronized (mCache) {
            if (mCache.containsKey(strippedNumber)) {
                entry = mCache.get(strippedNumber);

                if (LOCAL_LOG) {
                    Logger.verbose("ContactInfoCache", "getContactInfoForPhoneNumber OUT (cache), name=" + entry.name);
                }
        
                // If okToQuery then try to update the cache entry if it is stale.
                if (!okToQuery || !entry.isStale()) {
                    return entry;
                }

            } else if (!okToQuery) {
                return null;
            }
        }

        // The query runs outside the lock so provider I/O does not block other threads. Two
        // threads may query the same number at once, and the later put wins.
        entry = queryContactInfoByNumber(strippedNumber);
        if (entry != null) {
            // If the number is a valid contact then skip the fdn lookup.
            if (entry.name == null) {
                // The FDN lookup runs only when no contact name matched, and isFixedDialContact
                // marks that the name came from there.
                entry.name = MessageUtils.getNameFromFdn(strippedNumber ,mContext);
                if(entry.name != null)
                    entry.isFixedDialContact = true;

                if (LOCAL_LOG) {
                    Logger.verbose("ContactInfoCache", "getContactInfoForPhoneNumber OUT (fdn), name=" + entry.name);
                }
            } else {
                if (LOCAL_LOG) {
                    Logger.verbose("ContactInfoCache", "getContactInfoForPhoneNumber OUT (contact), name=" + entry.name);
                }
            }
        }

        synchronized (mCache) {
            // Stores a new object rather than updating the old one, so callers still holding the
            // previous entry keep its old values.
            mCache.put(strippedNumber, entry);
        }
        return entry;
    }

    /**
     * Always returns a new entry. When no row matches, name stays null and contact_id stays 0 with
     * isStale false, so "no contact" is cached until invalidated.
     */
    private CacheEntry queryContactInfoByNumber(String number) {

        CacheEntry entry = new CacheEntry();
        entry.phoneNumber = number;

        String[] selectionArgs = new String[] { number };

        if (LOCAL_LOG) {
            Logger.debug("ContactInfoCache", "queryContactInfoByNumber: number=" + number);
        }
        
        // The number is bound as a selection argument, and PHONE_NUMBERS_EQUAL lets the provider
        // match loosely across formats.
        Cursor cursor = SqliteManager.query(mContext, mContext.getContentResolver(),
                PHONES_WITH_PRESENCE_URI, CALLER_ID_PROJECTION,
                "PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ",?)" + " AND "
                        + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'",
                selectionArgs, null);

        if (cursor == null) {
            Logger.warn("ContactInfoCache", "queryContactInfoByNumber returned NULL cursor!");
        } else {
            try {
                // Only the first returned row is used.
                if (cursor.moveToFirst()) {
                    // Verify a full match was returned.
                    if(PhoneNumberUtils.compare(entry.phoneNumber,cursor.getString(0)))
                    {
                        // The type in column 5 selects the label, and the custom label text in
                        // column 1 is used when the type is custom.
                        entry.label = Phone.getTypeLabel(mContext.getResources(), cursor
                                .getInt(5), cursor.getString(1));
                        entry.name = cursor.getString(2);
                        entry.contact_id = cursor.getLong(3);
                        entry.contact_table_id = cursor.getLong(4);
                        loadAvatar(entry);
                        if (LOCAL_LOG) {
                            Logger.debug("ContactInfoCache", "queryContactInfoByNumber: name="
                                    + entry.name + ", contact_id=" + entry.contact_id);
                        }
                    }
                    else
                    {
                        // Marking the entry stale makes the next okToQuery=true lookup query again
                        // instead of trusting this unmatched result.
                        entry.isStale = true;
                        Logger.error("ContactInfoCache","Contact query returned incorrect match");
                    }

                }
            } finally {
            	// Closing in finally releases the cursor even if reading a column throws.
            	SqliteManager.closeCursor(cursor);
            }
        }
        
        return entry;
    }

    private void loadAvatar(CacheEntry entry) {
        // Entries without a contact id, such as unmatched numbers, get no avatar.
        if (entry.contact_id <= 0) {
            entry.mAvatar = null;
        } else {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    entry.contact_id);
            InputStream avatarDataStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    mContext.getContentResolver(), contactUri);
            if (avatarDataStream != null) {
                Bitmap photo = BitmapFactory.decodeStream(avatarDataStream);

                // close stream
                try {
                    // If closing throws, the catch below discards the already decoded photo and
                    // leaves mAvatar null.
                    avatarDataStream.close();

                    // crop the photo to a centered square
                    if (photo != null) {
                        int h = photo.getHeight();
                        int w = photo.getWidth();

                        Bitmap result = photo;
                        // Crops the longer side around the centre. For example, w=300, h=200 takes
                        // x offset (300-200)/2=50 and yields a 200x200 bitmap.
                        if (h > w) {
                            result = Bitmap.createBitmap(photo, 0, (h - w) / 2, w, w);
                        } else if (h < w) {
                            result = Bitmap.createBitmap(photo, (w - h) / 2, 0, h, h);
                        }
                        // The original is recycled only when a new cropped bitmap was made. A
                        // square photo is kept as is.
                        if(photo != result)
                        	photo.recycle();
                        photo = result;
                        
                    }
                    entry.mAvatar = photo;

                } catch (IOException ex) {
                    entry.mAvatar = null;
                }

            }
        }

    }
    
    /**
     * Values stored in the cache. The outer class sets isStale directly, and callers only read it
     * through isStale().
     */
    public static class CacheEntry
    {
        public long contact_id;
        /**
         * The provider row id of the matched phone or e-mail data row, as opposed to contact_id,
         * which identifies the contact.
         */
        public long contact_table_id; // { columns:Phone._ID }
        public boolean isFixedDialContact = false;
        private boolean isStale;
        public CharSequence label;      // Type label of the matched phone number or e-mail address
        public String name;             // Name from contact list.
        public String phoneNumber;      // Number to query with (constrained by PhoneNumberUtils.stripSeparators)
        public Bitmap mAvatar; 
        
        public boolean isStale()
        {
            return isStale;
        }
        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder("name="+name);
            buf.append(", phone="+phoneNumber);
            buf.append(", pid="+contact_id);
            buf.append(", stale="+isStale);
            return buf.toString();
        }
    }

    
    /**
     * Looks in mCache for the address.
     */
    public CacheEntry getContactInfoForEmailAddress(String address, boolean okToQuery) {
        CacheEntry entry = null;
        synchronized (mCache) {
            if (mCache.containsKey(address)) {
                entry = mCache.get(address);

                if (!okToQuery || !entry.isStale()) {
                    return entry;
                }

            } else if (!okToQuery) {
                return null;
            }
        }

        // The query runs outside the lock, as on the phone path, and the result is stored even
        // when no row had a name.
        entry = queryContactInfoByEmail(address);
        synchronized (mCache) {
            mCache.put(address, entry);
        }
        return entry;
    }

    /**
     * The returned entry never has phoneNumber set. If no row carries a name, it keeps the ids and
     * label of the last row read, with a null name and no avatar.
     */
    private CacheEntry queryContactInfoByEmail(String emailAddress) {
        CacheEntry entry = new CacheEntry();      

        String[] selectionArgs = new String[] { emailAddress };

        // If multiple e-mail addresses match, use the first row that has a
        // non-empty name.

        Cursor cursor = SqliteManager.query(mContext, mContext.getContentResolver(),
                EMAIL_WITH_PRESENCE_URI, EMAIL_PROJECTION,
                ContactsContract.CommonDataKinds.Email.DATA + "=?" + " AND " + Data.MIMETYPE + "='"
                        + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                selectionArgs, null);

        if (cursor != null) {
            try {
                // moveToNext starts before the first row, so each matching row is visited in order
                // until one with a name is found.
                while (cursor.moveToNext()) {
                    entry.contact_id = cursor.getLong(1);
                    entry.contact_table_id = cursor.getLong(3);
                    entry.label = Email.getTypeLabel(mContext.getResources(),cursor.getInt(5),cursor.getString(4));
                    String name = cursor.getString(0);
                    // Some entries have the e-mail name field empty.
                    if (TextUtils.isEmpty(name)) {
                        // Falls back to the contact's display name when the name stored with the
                        // e-mail is empty.
                        name = cursor.getString(2);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        entry.name = name; 
                        loadAvatar(entry);
                        if (LOCAL_LOG) {
                            Logger.verbose("ContactInfoCache", "queryEmailDisplayName: name="
                                    + entry.name + ", email=" + emailAddress);
                        }
                        // Stops at the first row with a name, so its ids, label and avatar are the
                        // ones kept.
                        break;
                    }
                }

            } finally {
            	SqliteManager.closeCursor(cursor);
            }
        }
        return entry;
    }
}
