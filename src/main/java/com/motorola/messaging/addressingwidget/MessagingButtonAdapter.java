/*
 * Keeps the recipient chips of an addressing widget, where each ButtonData groups the addresses
 * that share one contact id. Address strings arrive through add or onTextReady and are resolved to
 * Contact objects, while ContactList input is used as is. addButton then merges each contact into
 * a matching chip, skips it as a duplicate, or appends a new chip while the address capacity
 * allows. When a contact lookup is pending, its ButtonData listens for the result and then merges
 * into another chip or reloads itself, under the adapter's monitor. It then posts list
 * notifications through mHandler. The public mutators synchronize on the adapter, so the chip list
 * and these callbacks share one lock.
 */
package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.motorola.messaging.MmsApp;
import com.motorola.messaging.contact.Contact;
import com.motorola.messaging.contact.ContactList;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * ButtonAdapter implementation for the addressing widget.
 */
public class MessagingButtonAdapter extends ButtonAdapter {
    /**
     * Gates the debug logging in ButtonData's constructor, addInfo and onContactUpdated.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private Context mContext;

    /**
     * Maximum number of addresses, not chips, across valid buttons; zero, the initial value, or
     * any negative value means no limit, because isCapacityFull tests mCapacity > 0 first.
     */
    private int mCapacity;

    /**
     * One entry per chip in insertion order; the position arguments of the adapter methods index
     * straight into this list.
     */
    private List<ButtonData> mButtons = new ArrayList<ButtonData>();

    /**
     * Drop-down adapters asked to parse a chosen item in onTextReady; being a HashSet, the order
     * in which they are tried is unspecified.
     */
    private Set<MessagingDropDownAdapter> mAdapters = new HashSet<MessagingDropDownAdapter>();

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * adapter; contact callbacks post their notifications through it.
     */
    private Handler mHandler = new Handler();

    private onCapacityExceededListener mCapacityListener;

    public interface onCapacityExceededListener {
        void onCapacityExceeded();
    }

    /**
     * Capacity starts at zero, so no limit applies until setAddressesCapacity is called.
     */
    public MessagingButtonAdapter(Context context, Handler activityHandler) {
        mContext = context;
    }

    public void addAdapter(MessagingDropDownAdapter adapter) {
        if (adapter != null) {
            mAdapters.add(adapter);
        }
    }

    /**
     * The listener may be null; every caller checks for null before calling it.
     */
    public void setAddressesCapacity(int capacity, onCapacityExceededListener listener) {
        mCapacity = capacity;
        mCapacityListener = listener;
    }

    @Override
    public String getButtonLabel(int position) {
        return mButtons.get(position).getLabel();
    }

    /**
     * Only valid buttons count, so invalid addresses never use up capacity. Example: a valid chip
     * with 2 addresses plus an invalid chip with 1 gives 2.
     */
    private int getNumberOfAddresses() {
        int numberOfAddresses = 0;
        for (ButtonData button : mButtons) {
            if (button.isValid()) {
                numberOfAddresses += button.getNumberOfAddresses();
            }
        }
        return numberOfAddresses;
    }

    @Override
    public boolean isValid(int position) {
        return mButtons.get(position).isValid();
    }

    @Override
    public void onButtonDeleted(Object tagObject) {
        // ButtonData does not override equals, so remove matches by identity; the lock is
        // reentrant, which lets updateButton call this while already holding it.
        synchronized (this) {
            if (mButtons.remove(tagObject)) {
                notifyDataSetInvalidated();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A negative position means typed text, and the list is added as given. Otherwise only its
     * first string is used: the list is cleared and refilled with the parsed address. If no
     * adapter parses the item, or it is a group, the list stays empty and add does nothing. The
     * caller's list is changed in place.
     */
    @Override
    public void onTextReady(List<String> addresses, int position) {
        if (addresses == null || addresses.isEmpty()) {
            return;
        }

        // Never set to true here, so text input is always added as a non-suggestion.
        boolean suggestion = false;
        if (position >= 0) {
            String initialString = addresses.get(0);
            addresses.clear();

            // the first adapter that can parse the selected item decides the address
            for (MessagingDropDownAdapter adapter : mAdapters) {
                MessagingDropDownAdapter.ItemParser itemParser = adapter.getParser(initialString,
                        position);
                if (itemParser != null) {
                    if (!itemParser.isGroup()) {
                        addresses.add(itemParser.getAddress());
                    }
                    break;
                }
            }
        }
        add(addresses, suggestion);
    }

    /**
     * Returns false only when no room is left for the contact. A contact from the database is
     * merged into the chip with the same id; if that chip already holds the address, nothing
     * changes. If capacity is full, the loop goes on and the final check fails. Other contacts
     * count as done when any chip already holds their address. Example: capacity 3 with 2 in use,
     * a new address for chip id 5 is merged, making 3; a further one finds it full and returns
     * false.
     */
    private synchronized boolean addButton(Contact newContact, String suggestedAddress,
            boolean suggestion) {
        boolean success = true;
        if (newContact.existsInDatabase()) {
            for (ButtonData button : mButtons) {
                if (newContact.getContactId() == button.getId()) {
                    if (button.hasAddress(newContact.getAddress())) {
                        return success;
                    } else if (!isCapacityFull()) {
                        button.addInfo(newContact, suggestedAddress, suggestion);
                        return success;
                    }
                }
            }
        } else {
            String address = newContact.getAddress();
            if (findButton(address) != null) {
                return success;
            }
        }

        if (!isCapacityFull()) {
            mButtons.add(new ButtonData(this, newContact, suggestedAddress, suggestion));
        } else {
            success = false;
        }
        return success;
    }

    private boolean isCapacityFull() {
        return (mCapacity > 0 && getNumberOfAddresses() >= mCapacity);
    }

    @Override
    public int getCount() {
        return mButtons.size();
    }

    /**
     * Out-of-range positions give null instead of throwing, unlike getButtonLabel and isValid,
     * which index directly.
     */
    @Override
    public Object getItem(int position) {
        return (position < 0 || position >= mButtons.size()) ? null : mButtons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses getId, so special chips report -10, -11 or -12 instead of their contact id.
        return (position < 0 || position >= mButtons.size()) ? -1 : mButtons.get(position).getId();
    }

    public boolean hasEmail() {
        for (ButtonData button : mButtons) {
            if (button.hasEmail()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Longest email or alias across chips; on equal lengths the earlier chip wins, and null is
     * returned when no chip has one.
     */
    public String getLargestEmail() {
        String emailAddress = null;
        for (ButtonData button : mButtons) {
            if (button.hasEmail()) {
                if (emailAddress == null || emailAddress.length() < button.getLargestEmail().length()) {
                    emailAddress = button.getLargestEmail();
                }
            }
        }

        return emailAddress;
    }
    /**
     * @return true if there are either MSISDNs or valid Emails/Alias or Short codes
     */
    public boolean hasValidAddresses() {
        for (ButtonData button : mButtons) {
            if (button.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if there are any invalid Emails/Alias or MSISDNs
     */
    public boolean hasInvalidAddresses() {
        for (ButtonData button : mButtons) {
            if (!button.isValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Addresses of valid chips, in chip order; the order within a chip follows its HashSet
     * iteration.
     */
    public synchronized List<String> getAddresses() {
        List<String> result = new ArrayList<String>();
        for (ButtonData button : mButtons) {
            if (button.isValid()) {
                result.addAll(button.getAddresses());
            }
        }
        return result;
    }

    public boolean hasOnlineAlbumAddress() {
        for (ButtonData button : mButtons) {
            if (button.hasOnlineAlbumAddress()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes every address of a chip flagged as short code, whether or not that chip is valid.
     */
    public List<String> getShortCodes() {
        List<String> result = new ArrayList<String>();
        for (ButtonData button : mButtons) {
            if (button.hasShortCode()) {
                result.addAll(button.getAddresses());
            }
        }
        return result;
    }

    /**
     * Finds the first chip whose getId equals selectedID. Addresses held by any other chip are
     * removed from the caller's set. An empty result deletes the chip. The remaining set is stored
     * by the chip itself, not copied. Example capacity check: limit 10, 8 in use, chip has 2, new
     * set has 5: the growth is 3 and the space left is 2, so the listener fires and nothing
     * changes.
     */
    public synchronized void updateButton(long selectedID, Set<String> addresses) {
        ButtonData buttonToUpdate = null;
        Iterator<ButtonData> itr = mButtons.iterator();
        while (itr.hasNext()) {
            ButtonData button = itr.next();
            if (button.getId() == selectedID) {
                buttonToUpdate = button;
                break;
            }
        }

        if (buttonToUpdate == null) {
            return;
        }
        Set<String> invalidAddresses = new HashSet<String>();
        Iterator<String> itrAddresses = addresses.iterator();
        while (itrAddresses.hasNext()) {
            String address = itrAddresses.next();
            ButtonData existentButtonForAddress = findButton(address);
            if (existentButtonForAddress != null && existentButtonForAddress != buttonToUpdate) {
                invalidAddresses.add(address);
            }
        }
        addresses.removeAll(invalidAddresses);

        // Deleting here happens for every id, including -10, before the online-album exclusion
        // below applies.
        if (addresses.isEmpty()) {
            onButtonDeleted(buttonToUpdate);
        } else if (selectedID != -10L) {
            // -10 is the id of online album buttons, which are not updated
            if (mCapacity > 0) {
                // spaceLeft counts only valid chips, and diff is the growth of this chip, so
                // shrinking always passes.
                int spaceLeft = mCapacity - getNumberOfAddresses();
                int diff = addresses.size() - buttonToUpdate.getNumberOfAddresses();
                if (diff > spaceLeft) {
                    if (mCapacityListener != null) {
                        mCapacityListener.onCapacityExceeded();
                    }
                    return;
                }
            }

            buttonToUpdate.updateAddresses(addresses);
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }
    }

    /**
     * Replace selected button with either its cloned or new number.
     */
    public synchronized void updateButton(String numberSelected, String numberToReplace) {
        String numberSelectedCropped = ContactUtils.getUnformattedAddress(numberSelected);
        String numberToReplaceCropped = ContactUtils.getUnformattedAddress(numberToReplace);

        ButtonData data = findButton(numberSelectedCropped);

        if (data != null) {
            ButtonData dataToReplace = findButton(numberToReplaceCropped);
            if (!TextUtils.isEmpty(numberToReplaceCropped.trim())
                    && (dataToReplace == null || dataToReplace == data)) {
                Contact contact = Contact.getCached(numberToReplace, true);
                if (contact == null) {
                    contact = Contact.createContact(numberToReplace, false);
                    // A freshly created contact is not resolved yet, so the chip listens and
                    // reloads when its lookup completes.
                    contact.addListener(data);
                }
                data.update(contact);
                notifyDataSetInvalidated();
                notifyDataSetChanged();
            } else {
                onButtonDeleted(data);
            }
        }
    }

    /**
     * Returns the first chip that matches, using hasAddress, so a formatted and an unformatted
     * form of the same phone number find the same chip.
     */
    private ButtonData findButton(String address) {
        for (ButtonData data : mButtons) {
            if (data.hasAddress(address)) {
                return data;
            }
        }
        return null;
    }

    public synchronized void add(List<String> list) {
        add(list, false);
    }

    /**
     * Blank entries are skipped. Each address comes from the contact cache or a new contact. The
     * loop stops at the first valid contact that does not fit, but a failing invalid contact does
     * not stop it or trigger the listener. Since addButton also returns true for duplicates,
     * change notification may fire with nothing changed.
     */
    private synchronized void add(List<String> list, boolean isSuggestion) {
        if (list == null || list.isEmpty()) {
            return;
        }

        boolean capacityExceeded = false;
        boolean mustNotify = false;
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String address = iterator.next();
            if (!TextUtils.isEmpty(address.trim())) {
                Contact newContact = Contact.getCached(address, true);
                if (newContact == null) {
                    newContact = Contact.createContact(address, false);
                }
                if (addButton(newContact, address, isSuggestion)) {
                    mustNotify = true;
                } else if (newContact.isValid()) {
                    capacityExceeded = true;
                    break;
                }
            }
        }

        // Invalidation is always sent, even when every entry was blank or rejected; the capacity
        // listener runs only after both notifications.
        notifyDataSetInvalidated();
        if (mustNotify) {
            notifyDataSetChanged();
        }

        if (capacityExceeded && mCapacityListener != null) {
            mCapacityListener.onCapacityExceeded();
        }
    }

    /**
     * The selected item is added as a button/chip.
     */
    public synchronized void add(ContactList contacts) {
        add(contacts, false);
    }

    /**
     * Same flow as the string version, but with no blank filtering; each contact's own address is
     * recorded as its suggested address.
     */
    private synchronized void add(ContactList contacts, boolean isSuggestion) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }

        boolean mustNotify = false;
        boolean capacityExceeded = false;
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (addButton(contact, contact.getAddress(), isSuggestion)) {
                mustNotify = true;
            } else if (contact.isValid()) {
                capacityExceeded = true;
                break;
            }
        }

        notifyDataSetInvalidated();
        if (mustNotify) {
            notifyDataSetChanged();
        }

        if (capacityExceeded && mCapacityListener != null) {
            mCapacityListener.onCapacityExceeded();
        }
    }

    @Override
    public Bitmap getButtonPicture(int position) {
        // May be null when the contact supplied no avatar.
        return mButtons.get(position).mAvatar;
    }

    /**
     * One chip: a set of addresses sharing a contact id, plus flags derived from them (email,
     * online album, own number, fixed dial, short code) and a validity that is the AND over its
     * addresses. It listens to contacts whose lookup is still pending.
     */
    public static class ButtonData implements Contact.ContactUpdateListener {
        private long mId;

        private String mLabel;

        private String mName;

        private String mLargestEmail;

        private boolean mHasOnlineAlbumAddress;

        private boolean mHasLocalNumber;

        private boolean mHasFixedDialNumber;

        private boolean mHasShortCode;

        private boolean mIsValid;

        /**
         * The label count is this set's size; lookups go through hasAddress, which also matches
         * equivalent phone numbers.
         */
        private Set<String> mAddresses = new HashSet<String>();

        private Bitmap mAvatar;

        private MessagingButtonAdapter mAdapter;

        private Context mContext;

        private int mNumberOfSuggestedAddresses;

        /**
         * Only read by onContactUpdated, which carries one entry over when this chip merges into
         * another.
         */
        private Set<String> mSuggestedAddresses = new HashSet<String>();

        /**
         * The address set is empty before loadFromContact, so a new chip always starts with
         * exactly one address.
         */
        public ButtonData(MessagingButtonAdapter adapter, Contact contact, String suggestedAddress,
                boolean isSuggestion) {
            if (LOCAL_LOG) {
                Logger.debug("MessagingButtonAdapter", "Creating button for " + contact);
            }
            mAdapter = adapter;
            mContext = MmsApp.getContext();
            loadFromContact(contact);

            if (isSuggestion) {
                mNumberOfSuggestedAddresses++;
                mSuggestedAddresses.add(suggestedAddress);
            }
        }

        public boolean hasShortCode() {
            return mHasShortCode;
        }

        public void updateAddresses(Set<String> addresses) {
            // keep id, name, mAvatar
            mAddresses = addresses;
            mLargestEmail = null;
            mHasOnlineAlbumAddress = false;
            mHasLocalNumber = false;
            mHasShortCode = false;
            mIsValid = true;
            mNumberOfSuggestedAddresses = 0;

            Iterator<String> iterator = mAddresses.iterator();
            while (iterator.hasNext()) {
                String address = iterator.next();
                if (ContactUtils.isEmailAddress(address) || ContactUtils.isAliasAddress(address)) {
                    if (mLargestEmail == null) {
                        mLargestEmail = address;
                    } else if (mLargestEmail.length() < address.length()) {
                        mLargestEmail = address;
                    }
                }
                if (ContactUtils.isOnlineAlbumAddress(address)) {
                    mHasOnlineAlbumAddress = true;
                }
                // Marks the chip as holding the device's own number when any address compares
                // equal to it.
                if (PhoneNumberUtils.compare(address, ContactUtils.getOwnMSISDN())) {
                    mHasLocalNumber = true;
                }
                if (ContactUtils.isShortCode(mContext, address)) {
                    mHasShortCode = true;
                }

                mIsValid = mIsValid && ContactUtils.isMessagableAddress(mContext, address);
            }
            
            buildLabel();
        }

        /**
         * Clears the addresses and flags before loading, so the chip ends with the contact's
         * single address, name, avatar and id.
         */
        public void update(Contact contact) {
            mAddresses.clear();
            mLargestEmail = null;
            mHasOnlineAlbumAddress = false;
            mHasLocalNumber = false;
            mHasFixedDialNumber = false;
            mHasShortCode = false;
            mNumberOfSuggestedAddresses = 0;
            mSuggestedAddresses.clear();

            mAvatar = null;

            loadFromContact(contact);
        }

        /**
         * Adds to the existing set without clearing it, so callers reset state first. The name is
         * set before buildLabel, which needs it. A contact whose update is still requested gets
         * this chip as listener.
         */
        private void loadFromContact(Contact contact) {
            mId = contact.getContactId();

            if (contact.isEmail() || contact.isAlias()) {
                mLargestEmail = contact.getAddress();
            }
            if (contact.isOnlineAlbum()) {
                mHasOnlineAlbumAddress = true;
            }
            if (contact.isLocalNumber()) {
                mHasLocalNumber = true;
            }
            if (contact.isFixedDialContact()) {
                mHasFixedDialNumber = true;
            }
            if (contact.isShortCode()) {
                mHasShortCode = true;
            }

            mAvatar = contact.getAvatar();
            mAddresses.add(contact.getAddress());
            mIsValid = contact.isValid();
            mName = contact.getName();
            
            buildLabel();
            
            if (contact.isUpdateRequested()) {
                contact.addListener(this);
            }
        }

        public void addInfo(Contact contact, String suggestedAddress, boolean isSuggestion) {
            if (LOCAL_LOG) {
                Logger.debug("MessagingButtonAdapter", "Adding info: " + contact);
            }
            // Set.add returning false means the address is already present, which, like a
            // different contact id, leaves the chip unchanged.
            if (mId != contact.getContactId() || !mAddresses.add(contact.getAddress())) {
                return;
            }

            mIsValid = mIsValid && contact.isValid();

            // The name is overwritten by each merged contact, so the label shows the most recently
            // added one.
            mName = contact.getName(); // set last name
            if (contact.isEmail() || contact.isAlias()) {
                if (mLargestEmail == null) {
                    mLargestEmail = contact.getAddress();
                } else if (mLargestEmail.length() < contact.getAddress().length()) {
                    mLargestEmail = contact.getAddress();
                }
            }
            if (contact.isOnlineAlbum()) {
                mHasOnlineAlbumAddress = true;
            }
            if (contact.isFixedDialContact()) {
                mHasFixedDialNumber = true;
            }
            if (contact.isLocalNumber()) {
                mHasLocalNumber = true;
            }
            if (contact.isShortCode()) {
                mHasShortCode = true;
            }

            if (isSuggestion) {
                mNumberOfSuggestedAddresses++;
                mSuggestedAddresses.add(suggestedAddress);
            }
            buildLabel();
        }

        /**
         * Example: name "Ann" with 1 address gives "Ann"; with 3 addresses, "Ann (3)".
         */
        private void buildLabel() {
            int size = mAddresses.size();
            if (size == 1) {
                mLabel = mName;
            } else {
                mLabel = mName + " (" + size + ")";
            }
        }

        /**
         * Special ids take precedence in this order over the contact id: -10 online album, -11 own
         * number, -12 fixed dial. Id-based merging and updateButton therefore treat all chips
         * sharing a flag as the same contact.
         */
        public long getId() {
            if (mHasOnlineAlbumAddress) {
                return -10L;
            } else if (mHasLocalNumber) {
                return -11L;
            } else if (mHasFixedDialNumber) {
                return -12L;
            } else {
                return mId;
            }
        }

        public String getLabel() {
            return mLabel;
        }

        public String getName() {
            return mName;
        }

        public int getNumberOfAddresses() {
            return mAddresses.size();
        }

        public boolean hasEmail() {
            return mLargestEmail != null;
        }

        /**
         * A match is exact string equality, or two messagable numbers that
         * PhoneNumberUtils.compare judges equal despite formatting differences.
         */
        public boolean hasAddress(String address1) {
            Iterator<String> iterator = mAddresses.iterator();
            while (iterator.hasNext()) {
                String address2 = iterator.next();
                if (address2.equals(address1)
                        || (ContactUtils.isMessagableNumber(address2)
                                && ContactUtils.isMessagableNumber(address1)
                                && PhoneNumberUtils.compare(address2, address1))) {
                    return true;
                }
            }
            return false;
        }

        public boolean isValid() {
            return mIsValid;
        }

        @Override
        public String toString() {
            return "Button:" + mLabel;
        }

        public String getLargestEmail() {
            return mLargestEmail;
        }

        public Set<String> getAddresses() {
            return mAddresses;
        }

        public boolean hasOnlineAlbumAddress() {
            return mHasOnlineAlbumAddress;
        }

        public boolean hasLocalNumber() {
            return mHasLocalNumber;
        }

        public boolean hasFixedDialNumber() {
            return mHasFixedDialNumber;
        }

        @Override
        public void onContactUpdated(Contact contact) {
            if (LOCAL_LOG) {
                Logger.debug("MessagingButtonAdapter", "onContactUpdated contact " + contact);
            }
            // Unregisters first, so each lookup result reaches this chip only once.
            contact.removeListener(this);

            synchronized (mAdapter) {
                // The chip may have been deleted while the lookup ran; then the result is ignored.
                if (!mAdapter.mButtons.contains(this)) {
                    return;
                }

                // If another chip has this contact's id, the contact is merged into it. If another
                // chip already holds the address, that chip is reloaded from the contact. Either
                // way this chip is dropped as a duplicate; otherwise it reloads itself.
                if (contact.existsInDatabase()) {
                    boolean mustDelete = false;
                    for (ButtonData button : mAdapter.mButtons) {
                        if (button != this && contact.getContactId() == button.getId()) {
                            mustDelete = true;
                            String suggestedAddress = null;
                            // At most one suggested address is carried over, and which one depends
                            // on HashSet order.
                            if (!mSuggestedAddresses.isEmpty()) {
                                suggestedAddress = mSuggestedAddresses.iterator().next();
                            }
                            button.addInfo(contact, suggestedAddress, suggestedAddress != null);
                            break;
                        } else if (button != this && button.hasAddress(contact.getAddress())) {
                            mustDelete = true;
                            button.update(contact);
                            break;
                        }
                    }
                    if (mustDelete) {
                        // this Button is repeated, and its info has been
                        // added to the other button. Delete this one
                        mAdapter.mButtons.remove(this);
                    } else {
                        update(contact);
                    }
                } else {
                    update(contact);
                }
            }

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (mAdapter) {
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };
            // Notifications run later on mHandler's thread, after this method has released the
            // adapter lock.
            mAdapter.mHandler.post(runnable);
        }

        @Override
        public void onContactInvalidated(Contact contact) {
        }
    }
}
