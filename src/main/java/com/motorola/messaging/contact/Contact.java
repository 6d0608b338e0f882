package com.motorola.messaging.contact;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.concurrent.TaskStack;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.OverlayResources;
import com.motorola.messaging.util.WeakHashSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to update information about contacts.  It
 * provides support for asynchronous update.
 */
public class Contact {
    private static final boolean DEBUG = Logger.MSG_DEBUG_ALL;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    protected static Bitmap mDefaultAvatar;             //avatar for incoming texts
    protected static Bitmap mDefaultHighResAvatar;
    protected static Bitmap mDefaultOutgoingAvatar;     //avatar for outgoing texts
    protected static Bitmap mSelfAvatar;

    private static TaskStack sTaskStack;

    private String mName;
    private String mNameAndAddress;
    private String mAddress;
    private String mFormattedAddress;
    private String mLabel;
    private long mContactId;        //the associated contact id
    private long mContactTableId;
    private Bitmap mAvatar;
    private boolean mIsStale;
    private boolean mIsLocalNumber;
    private boolean mIsOnlineAlbum;
    private boolean mIsAnonymous;
    private boolean mAddressIsModified;
    private static String mUnknownLabel;
    private final WeakHashSet<ContactUpdateListener> mListeners = new WeakHashSet<ContactUpdateListener>();
    private boolean mIsFixedDialContact = false;  // true if this contact exists in the SIM Fixed Dial Numbers list
    private Boolean mIsShortCode;
    private boolean mIsUpdateRequested;
    private long mRecipientId;

    private Contact(String number) {
        mName = "";
        // mAddress is still null here, so the first setAddress always stores the address and
        // builds the derived fields. The modified flag it sets is then cleared.
        setAddress(number);
        mAddressIsModified = false;
        // mUnknownLabel is set in init(). A contact built before init() gets a null label.
        mLabel = mUnknownLabel;
        mIsStale = true;
    }

    @Override
    public String toString() {
        return String.format("{ address=%s, name=%s, nameAndAddress=%s, label=%s, contact_id=%d, contact_table_id=%d }",
                mAddress, mName, mNameAndAddress, mLabel, mContactId, mContactTableId);
    }

    /**
     * Create a new Contact object - should probably never be called, prefer get.
     * @param canBlock Whether to block calling thread while waiting for the contact
     * details to load. False will execute this request on a background thread and
     * return Contact object with only the contact info without any details. The contact
     * details will be updated on the object when full contact loading is complete.
     */
    public static Contact createContact(String number, boolean canBlock) {
        Contact contact = new Contact(number);
        asyncUpdateContact(contact, canBlock);
        return contact;
    }

    /**
     * Gets the contact object from the cache. If the contact details have not
     * been loaded yet, will initiate loading in the background, and return the
     * contact object without any details.
     */
    public static Contact get(String number, boolean canBlock) {
        return get(number, canBlock, true);
    }

    /**
     * @param number the number that we need contact object for
     * @param canBlock Whether to block calling thread while waiting for the contact
     * details to load. False will execute this request on a background thread and
     * return Contact object with only the contact info without any details. The contact
     * details will be updated on the object when full contact loading is complete.
     * @param canStartLoading false if the caller don't care if contact data is loaded
     * @return the contact object for a given number
     */
    public static Contact get(String number, boolean canBlock, boolean canStartLoading) {
        Contact contact = getOrCreateContact(number);
        if (canStartLoading && contact.mIsStale) {
            asyncUpdateContact(contact, canBlock);
        }
        return contact;
    }

    /**
     * Gets the cached contact object. If the contact details have not
     * been loaded yet, will return Contact object with no details.
     */
    public static Contact getCached(String number, boolean useStrictComparison) {
        if (LOCAL_LOG) Logger.verbose("Contact", true, true, "lazyGet, address=" + number);
        Contact contact = Cache.getContact(number, useStrictComparison);
        return contact;
    }

    /**
     * Finds contact for the given address in the cache and returns a contact object
     * with pending load contact data.
     *
     * @param number the number to use to get the contact object
     */
    private static Contact getOrCreateContact(String number) {
        boolean isNumberAnonymous = false;
        String anonymous = MessageSettings.getAnonymousRecipientPrompt();
        // An empty or null number is replaced by the anonymous prompt. All such contacts share one
        // cache entry, and that entry is flagged anonymous.
        if (TextUtils.isEmpty(number)) {
            if (LOCAL_LOG) Logger.debug("Contact", "Handle empty address");
            number = anonymous;
            isNumberAnonymous = true;
        } else if (number.equals(anonymous)) {
            isNumberAnonymous = true;
        }

        // The lookup is non-strict, so a number in a different format can return an existing
        // contact with a different stored address.
        Contact contact;
        synchronized (Cache.sInstance) {
            contact = getCached(number, false);

            if (contact == null) {
                // Contacts are created stale. The caller decides whether to start loading.
                contact = Cache.addContact(number);
            }
        }

        contact.mIsAnonymous = isNumberAnonymous;
        return contact;
    }

    /**
     * The self avatar is reloaded in the background while every cached contact is marked stale.
     * Each listener receives onContactInvalidated.
     */
    /**
     * Drops every listener of every cached contact.
     */
    public static void removeAllListeners() {
        Cache.removeAllListeners();
    }

    public static void invalidateCache() {
        if (LOCAL_LOG) Logger.verbose("Contact", "invalidateCache");
        asyncLoadSelfAvatar(Cache.getContext());
        ContactInfoCache.getInstance().invalidateCache();
        Cache.invalidate();
    }

    private static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    /**
     * Determines if the contact info (name, label, contact id and avatar) is different.
     */
    private static boolean hasContactChanged(Contact orig, ContactInfoCache.CacheEntry newData) {
        // Checks stop at the first difference: name, then label, then contact id, then avatar. A
        // change only in contact_table_id or the fixed-dial flag does not count, so it is not
        // copied into the contact.
        boolean diff = false;
        // Check name first, just showing the name on the UI is important.
        String oldName = emptyIfNull(orig.mName);
        String newName = emptyIfNull(newData.name);
        // Null and empty are treated as equal on both sides, so a null name compared with "" is
        // not a change.
        if (!oldName.equals(newName)) {
            if (LOCAL_LOG) Logger.verbose(
                    "Contact", String.format("name changed: %s -> %s", oldName, newName));
            diff = true;
        } else {
            // Handle type label after
            String oldLabel = emptyIfNull(orig.mLabel);
            String newLabel = emptyIfNull((String) newData.label);
            if (!oldLabel.equals(newLabel)) {
                if (LOCAL_LOG) Logger.verbose(
                        "Contact", String.format("label changed: %s -> %s", oldLabel, newLabel));
                diff = true;
            } else if (orig.mContactId != newData.contact_id) {
                if (LOCAL_LOG) Logger.verbose("Contact", "contact id changed");
                diff = true;
            } else {
                // Need to check the avatars
                diff = hasAvatarChanged(orig, newData);
            }
        }
        return diff;
    }

    /**
     * Compares avatar bitmaps, returning true if the avatars are different, false otherwise.
     * It compares the bitmap sizes and a group of pixels to get the result.
     */
    private static boolean hasAvatarChanged(Contact orig, ContactInfoCache.CacheEntry newData) {
        boolean avatarDifferent = false;

        if (orig.mAvatar == null && newData.mAvatar == null) {
            avatarDifferent = false;
        } else if (orig.mAvatar == null || newData.mAvatar == null) {
            avatarDifferent = true;
        } else if (orig.mAvatar != null && newData.mAvatar != null) {
            // This is reached only when both bitmaps are non-null. Sizes are compared first, so
            // the pixel sampling only runs on bitmaps of equal dimensions.
            int bitmapWidth = orig.mAvatar.getWidth();
            int bitmapHeight = orig.mAvatar.getHeight();

            if (bitmapWidth != newData.mAvatar.getWidth()) {
                if (LOCAL_LOG) Logger.verbose("Contact", "Avatar changed - New width is different");
                avatarDifferent = true;
            } else if (bitmapHeight != newData.mAvatar.getHeight()) {
                if (LOCAL_LOG) Logger.verbose("Contact", "Avatar changed - New height is different");
                avatarDifferent = true;
            } else {
                // compare a group of pixels
                int margH = Math.max(1, (int)(bitmapWidth  * 0.1));
                int margV = Math.max(1, (int)(bitmapHeight  * 0.1));
                int left = Math.min(margH, bitmapWidth - 1);
                int top = Math.min(margV, bitmapHeight - 1);
                int right = Math.min(bitmapWidth - margH, bitmapWidth  - 1);
                int bottom = Math.min(bitmapHeight - margV, bitmapHeight - 1);

                // Five points are sampled: the corners of a rectangle inset by about 10% on each
                // side, and its centre. For a 96x96 avatar the margin is 9, so it samples (9,9),
                // (87,9), (9,87), (87,87) and (48,48). Differences anywhere else are not detected.
                Rect pixelArea = new Rect(left, top, right, bottom);
                int[] origPixels = getPixelsToCompare(orig.mAvatar, pixelArea);
                int[] newPixels = getPixelsToCompare(newData.mAvatar, pixelArea);

                for (int i = 0; i < 5; i++) {
                    if (origPixels[i] != newPixels[i]) {
                        if (LOCAL_LOG) Logger.verbose("Contact", "Avatar changed - Pixels are different");
                        avatarDifferent = true;
                        break;
                    }
                }
            }
        }

        return avatarDifferent;
    }

    private static int[] getPixelsToCompare(Bitmap bmp, Rect area) {
        return new int[] {
                bmp.getPixel(area.left, area.top),
                bmp.getPixel(area.right, area.top),
                bmp.getPixel(area.left, area.bottom),
                bmp.getPixel(area.right, area.bottom),
                bmp.getPixel(area.centerX(), area.centerY())
        };
    }

    private static boolean handleLocalNumber(Contact c) {
        // This returns true for the own number even when a name is already set. In that case the
        // provider lookup is skipped and mIsStale is cleared.
        if (PhoneNumberUtils.compare(c.mAddress, ContactUtils.getOwnMSISDN())) {
            if (TextUtils.isEmpty(c.mName)) {
                synchronized (c) {
                    c.mName = Cache.getContext().getString(R.string.local_number);
                    c.mIsStale = false;
                    c.mIsLocalNumber = true;
                    c.updateNameAndAddress();
                    c.updateListeners();
                }
            } else {
                synchronized (c) {
                    c.mIsStale = false;
                }
            }
            return true;
        }
        c.mIsLocalNumber = false;
        return false;
    }

    /**
     * Initiates an asynchronous request to load this Contact object.
     *
     * @param c Contact needs be fetched and updated.
     * @param canBlock Whether to block the calling thread while waiting for the contact to update
     */
    private static void asyncUpdateContact(Contact c, boolean canBlock) {
        // With canBlock the load runs on the caller's thread. Otherwise it is pushed onto
        // sTaskStack, keyed by the address.
        if (c != null) {
            c.mIsUpdateRequested = true;
            if (LOCAL_LOG) Logger.verbose("Contact", "asyncUpdateContact for " + c.toString());
            Runnable updateRequest = new Runnable() {
                @Override
                public void run() {
                    updateContact(c);
                    // This is cleared only after updateContact returns. It stays true while a
                    // background request is queued or running.
                    c.mIsUpdateRequested = false;
                }
            };
            if (canBlock) {
                updateRequest.run();
            } else {
                sTaskStack.push(new FetchContactRequest(updateRequest, c.mAddress));
            }
        }
    }

    private static void updateContact(Contact c) {
        if (c == null) {
            return;
        }

        // Order matters. The own number and online-album addresses get fixed names and never reach
        // the provider lookup.
        if (handleLocalNumber(c)) {
            return;
        }

        if (handleOnlineAlbum(c)) {
            return;
        }

        ContactInfoCache cache = ContactInfoCache.getInstance();
        ContactInfoCache.CacheEntry entry = cache.getContactInfo(c.mAddress);

        // A missing or stale entry leaves mIsStale true. The next getter call therefore queues
        // another load.
        if (entry != null && !entry.isStale()) {
            synchronized (c) {
                // Check if contact info (name, etc) has been changed
                if (hasContactChanged(c, entry)) {
                    if (LOCAL_LOG) Logger.verbose("Contact", "updateContact: contact changed for " + entry.name);
                    c.mName = entry.name;
                    c.updateNameAndAddress();
                    c.mLabel = (String) entry.label;
                    c.mContactId = entry.contact_id;
                    c.mContactTableId = entry.contact_table_id;
                    c.mAvatar = entry.mAvatar;
                    c.mIsFixedDialContact = entry.isFixedDialContact;

                    c.updateListeners();
                }

                c.mIsStale = false;
            }
        }
    }

    void updateListeners() {
        // Listeners run while this contact's lock is held, on whatever thread performed the
        // update.
        synchronized (Contact.this) {
            for (ContactUpdateListener l : mListeners) {
                if (LOCAL_LOG) Logger.verbose("Contact", "updating " + l);
                l.onContactUpdated(Contact.this);
            }
        }
    }

    private static boolean handleOnlineAlbum(Contact c) {
        if (ContactUtils.isOnlineAlbumAddress(c.mAddress)) {
            synchronized (c) {
              // The overlaid resource id may replace the default string. The name comes from
              // resources, not from contacts.
              int id = OverlayResources.getStringOverlaidResourceId(Cache.getContext(),
                     R.string.onlinealbum_contact);
              c.mName = Cache.getContext().getString(id);
              c.mIsOnlineAlbum = true;
              c.mIsStale = false;
              c.updateNameAndAddress();
              c.updateListeners();
            }
            return true;
        }
        c.mIsOnlineAlbum = false;
        return false;
    }

    private String formatNameAndAddress(String name, String number) {
        if (TextUtils.isEmpty(name) || name.equals(number)) {
            return number;
        }
        // The formatted address is used here, not the number argument. For example, name "Ann"
        // gives "Ann [555 0100]". An empty name, or a name equal to the number, gives just the
        // number.
        return name + " [" + mFormattedAddress + "]";
    }

    public String getAddress() {
        return mAddress;
    }

    public String getFormattedAddress() {
        return mFormattedAddress;
    }

    public void setAddress(String address) {
        String unformattedAddress = ContactUtils.getUnformattedAddress(address);
        // Nothing changes when the unformatted address is equal. Only a real change resets the
        // cached short-code result and sets the modified flag.
        if (!TextUtils.equals(mAddress, unformattedAddress)) {
            if (LOCAL_LOG) Logger.verbose("Contact",
                    "setAddress. Old address=" + mAddress + " new address=" + unformattedAddress);
            mAddress = unformattedAddress;
            mFormattedAddress = ContactUtils.getFormattedAddress(unformattedAddress);
            updateNameAndAddress();
            mAddressIsModified = true;
            mIsShortCode = null;
        }
    }

    public boolean isAddressModified() {
        return mAddressIsModified;
    }

    public void setIsAddressModified(boolean modified) {
        mAddressIsModified = modified;
    }

    /**
     * Checks for the attributes of this contact, and will return invalid if its not matching
     */
    public boolean isValid() {
        // Anonymous contacts are never valid, whatever their address.
        return !isAnonymous() && (isEmail() || isMessagableNumber() || isAlias());
    }

    /**
     * This returns the current value at once; a stale contact only queues a reload. It falls back
     * to the formatted address when no name is known.
     */
    public String getName() {
        if (mIsStale) {
            asyncUpdateContact(this, false);
        }
        return TextUtils.isEmpty(mName) ? mFormattedAddress : mName;
    }

    public String getNameAndAddress() {
        if (mIsStale) {
            if (LOCAL_LOG) Logger.verbose("Contact", "getNameAndAddress when stale");
            asyncUpdateContact(this, false);
        }
        return mNameAndAddress;
    }

    private void updateNameAndAddress() {
        // Online-album contacts show only the name, with no address.
        if (mIsOnlineAlbum) {
            mNameAndAddress = mName;
        } else {
            mNameAndAddress = formatNameAndAddress(mName, mFormattedAddress);
        }
    }

    public long getRecipientId() {
        return mRecipientId;
    }

    public void setRecipientId(long id) {
        mRecipientId = id;
    }

    /**
     * For a contact with no id this appends 0.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mContactId);
    }

    public long getContactId() {
        if (mIsStale) {
            if (LOCAL_LOG) Logger.verbose("Contact", "getContactId when stale");
            asyncUpdateContact(this, false);
        }
        return mContactId;
    }

    public boolean existsInDatabase() {
        if (mIsStale) {
            if (LOCAL_LOG) Logger.verbose("Contact", "existsInDatabase when stale");
            asyncUpdateContact(this, false);
        }
        // Only positive ids count as existing. While stale, this reflects the last loaded value.
        return mContactId > 0;
    }

    public boolean isFixedDialContact() {
        return mIsFixedDialContact;
    }

    public interface ContactUpdateListener {
        void onContactUpdated(Contact c);
        void onContactInvalidated(Contact c);
    }

    public void addListener(ContactUpdateListener l) {
        synchronized (Contact.this) {
            boolean added = mListeners.add(l);
            if (added) {
                dumpListeners();
            }
        }
    }

    public void removeListener(ContactUpdateListener l) {
        synchronized (Contact.this) {
            boolean removed = mListeners.remove(l);
            if (removed) {
                dumpListeners();
            }
        }
    }

    public void dumpListeners() {
        if (LOCAL_LOG) {
            int i = 0;
            Logger.verbose("Contact", "[Contact] dumpListeners(" + mAddress + ") size=" + mListeners.size());
            for (ContactUpdateListener l : mListeners) {
                Logger.verbose("Contact", "[" + i++ + "]" + l);
            }
        }
    }

    public boolean isEmail() {
        return ContactUtils.isEmailAddress(mAddress);
    }

    public Bitmap getAvatar() {
        if (mIsStale) {
            if (LOCAL_LOG) Logger.verbose("Contact", "getAvatar when stale");
            asyncUpdateContact(this, false);
        }
        // The shared default is used when the contact has no photo. It is null before init().
        return (mAvatar != null) ? mAvatar : mDefaultAvatar;
    }

    public Bitmap getHighResAvatar() {
        if (mIsStale) {
            if (LOCAL_LOG) Logger.verbose("Contact", "getHighResAvatar when stale");
            asyncUpdateContact(this, false);
        }
        return (mAvatar != null) ? mAvatar : mDefaultHighResAvatar;
    }

    /**
     * This must run before any other use. Cache.getContext(), sTaskStack and mUnknownLabel are all
     * null until it does.
     */
    public static void init(final Context context) {
        sTaskStack = new TaskStack();
        Cache.init(context);
        RecipientIdCache.init(context);
        // Default bitmaps are decoded only once, even if init() runs again. The cache and the task
        // stack are recreated on every call.
        if (mDefaultAvatar == null) {
            int avatarResourceId = OverlayResources.getDrawableOverlaidResourceId(
                    context, R.drawable.ic_contact_picture);
            mDefaultAvatar = BitmapFactory.decodeResource(
                      context.getResources(), avatarResourceId);
            mDefaultHighResAvatar = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.ic_default_contact_picture_xl);

        }
        if (mDefaultOutgoingAvatar == null) {
            int outgoingAvatar = OverlayResources.getDrawableOverlaidResourceId(
                     context, R.drawable.ic_sent_messages_contact_picture);
            mDefaultOutgoingAvatar = BitmapFactory.decodeResource(
                     context.getResources(), outgoingAvatar);
        }
        asyncLoadSelfAvatar(context);
        mUnknownLabel = context.getString(R.string.unknown_type_for_phone_call);

    }

    private static void asyncLoadSelfAvatar(final Context context) {
        if (LOCAL_LOG) Logger.verbose("Contact", "asyncLoadSelfAvatar");
        Runnable loadSelfAvatarTask = new Runnable() {
            @Override
            public void run() {
                loadSelfAvatarData(context);
            }
        };

        TaskManager taskManager = TaskManager.getInstance();
        taskManager.runBackgroundTask(loadSelfAvatarTask, "load_self_avatar");
    }

    /**
     * A null stream means the profile has no photo. A null or undecodable result makes
     * getSelfAvatar fall back to the defaults.
     */
    private static void loadSelfAvatarData(Context context) {
        Bitmap avatar = null;
        Uri personUri = ContactsContract.Profile.CONTENT_URI;
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(), personUri);
        if (input != null) {
            avatar = BitmapFactory.decodeStream(input, null, null);
        }
        if (input != null) {
            try {
                input.close();
            } catch (IOException ioEx) {
                if (LOCAL_LOG) {
                    Logger.verbose("Contact", true, true, "loadSelfAvatarData - Exception on closing avatar streaming.");
                }
            }
        }
        // This is written from a background task and read by getSelfAvatar without locking.
        mSelfAvatar = avatar;
    }

    /**
     * @return the 'self avatar', i.e. the avatar of the user using this device.
     */
    public static Bitmap getSelfAvatar() {
        return getSelfAvatar(false);
    }

    public static Bitmap getSelfAvatar(boolean outgoing) {
        if (!outgoing) {
            return (mSelfAvatar != null) ? mSelfAvatar : mDefaultAvatar;
        } else {
            return (mSelfAvatar != null) ? mSelfAvatar : mDefaultOutgoingAvatar;
        }
    }

    /**
     * @return the default avatar, which is used in some places, if another one is not available
     */
    public static Bitmap getDefaultAvatar() {
        return mDefaultAvatar;
    }

    /**
     * Request latest contact details for reloading
     * the contact data.
     */
    public void refresh(boolean canBlock) {
        if (mIsStale) {
            asyncUpdateContact(this, canBlock);
        }
    }

    /**
     * Mark this contact as modified, subsequent requests will refresh data from the provider
     */
    public void invalidate() {
        // mIsStale is set before listeners are told, so a listener that calls a getter starts a
        // fresh load.
        mIsStale = true;

        // Remove the contact from the contact cache
        ContactInfoCache.getInstance().invalidateContact(mAddress);

        synchronized (Contact.this) {
            for (ContactUpdateListener l : mListeners) {
                l.onContactInvalidated(Contact.this);
            }
        }
    }

    public boolean isUpdateRequested() {
        return mIsUpdateRequested;
    }

    private static class Cache {
        private static Cache sInstance;
        /**
         * This is a linear list searched on every lookup. Nothing in this class removes entries;
         * invalidate only marks them stale.
         */
        private final List<Contact> mCache = new ArrayList<Contact>();
        private final Context mContext;

        private Cache(Context context) {
            // The application context is stored so that the static cache does not hold an
            // activity.
            mContext = context.getApplicationContext();
        }

        static void init(Context context) {
            sInstance = new Cache(context);
        }

        static Context getContext() {
            return sInstance.mContext;
        }

        static Contact getContact(String address, boolean useStrictComparison) {
            Contact matchingContact = null;
            synchronized (sInstance) {
                // Messageable numbers are compared with separators stripped. Everything else, such
                // as email addresses, is compared exactly but ignoring case.
                if (!Telephony.Mms.isEmailAddress(address) && ContactUtils.isMessagableNumber(address)) {
                    address = PhoneNumberUtils.stripSeparators(address);
                    for (Contact c : sInstance.mCache) {
                        // An exact match wins at once. A loose PhoneNumberUtils match keeps
                        // scanning, so when several loose matches exist the last one in the list
                        // is returned.
                        if (address.equals(c.mAddress)) {
                            matchingContact = c;
                            break;
                        }
                        if (!useStrictComparison && PhoneNumberUtils.compare(address, c.mAddress)) {
                            if (matchingContact != null && LOCAL_LOG) {
                                Logger.warn("Contact", "Contact cache is ambiguous for address "
                                                + address);
                            }
                            matchingContact = c;
                        }
                    }
                } else {
                    for (Contact c : sInstance.mCache) {
                        if (address.equalsIgnoreCase(c.mAddress)) {
                            matchingContact = c;
                            break;
                        }
                    }
                }
            }
            return matchingContact;
        }

        static Contact addContact(String address) {
            Contact contact = new Contact(address);
            synchronized (sInstance) {
                sInstance.mCache.add(contact);
            }
            return contact;
        }

        static void removeAllListeners() {
            synchronized (sInstance) {
                for (Contact c : sInstance.mCache) {
                    synchronized (c) {
                        c.mListeners.clear();
                    }
                }
            }
        }

        static void invalidate() {
            synchronized (sInstance) {
                for (Contact c : sInstance.mCache) {
                    c.invalidate();
                }
            }
        }
    }

    static class FetchContactRequest implements TaskStack.TaskRequest {
        private Runnable mRunnable;
        private String mId;

        /**
         * The id passed in is the contact's address, not a contact id.
         */
        public FetchContactRequest(Runnable runnable, String contactId) {
            this.mRunnable = runnable;
            this.mId = contactId;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public Runnable getRunnable() {
            return mRunnable;
        }
    }

    public boolean isMessagableNumber() {
        return ContactUtils.isMessagableNumber(mAddress);
    }

    public boolean isAlias() {
        return ContactUtils.isAliasAddress(mAddress);
    }

    public boolean isOnlineAlbum() {
        return mIsOnlineAlbum;
    }

    public boolean isAnonymous() {
        return mIsAnonymous;
    }

    public boolean isLocalNumber() {
        return mIsLocalNumber;
    }

    /**
     * Lazily determines whether the address is a short code; reset when the address changes.
     */
    public boolean isShortCode() {
        // This is computed once per address. setAddress resets it to null.
        if (mIsShortCode == null) {
            mIsShortCode = ContactUtils.isShortCode(Cache.getContext(), mAddress);
        }
        return mIsShortCode;
    }
}
