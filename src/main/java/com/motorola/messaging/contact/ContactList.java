package com.motorola.messaging.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.motorola.messaging.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ArrayList} extension that calls {Contact} for each number and adds
 * the contact to the list.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    /**
     * Populates the contactList from {@code numbers}. For each number,
     * Contact.get(number) is called.
     * 
     * @see Contact#get(String,boolean)
     * @param numbers
     *            The addresses to be placed in {@code contactList}.
     * @param cacheContactInfo
     *            Passed on to {@link Contact#get(String,boolean)}.
     * @param replaceNumber If true, then set the return contact addresses to the number
     * instead of the contact name or label.
     */
    public static ContactList getByNumbers(Iterable<String> numbers,
            boolean cacheContactInfo, boolean replaceNumber) {
        ContactList list = new ContactList();
        // Null and empty numbers are skipped. With replaceNumber, the address is overwritten with
        // the input string as given.
        for (String number : numbers) {
            if (!TextUtils.isEmpty(number)) {
                Contact contact = Contact.get(number, cacheContactInfo);
                if (replaceNumber) {
                    contact.setAddress(number);
                }
                list.add(contact);
            }
        }
        return list;
    }
    
    /**
     * Populates the contactList from {@code semiSepNumbers}. The addresses
     * are separated by semi-colons. For each address,
     * Contact.get(address) is called.
     * 
     * @see Contact#get(String,boolean)
     * @param semiSepNumbers
     *            The addresses separated by semi-colons to be placed in
     *            {@code contactList}.
     * @param cacheContactInfo
     *            Passed on to {@link Contact#get(String,boolean)}.
     * @param replaceNumber If true, then set the return contact addresses to the number
     * instead of the contact name or label.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean cacheContactInfo, boolean replaceNumber){
        ContactList list = new ContactList();
        // split drops trailing empty strings, and inner empty pieces are skipped below. For
        // example, "a;;b;" adds a and b. A null argument throws NullPointerException.
        String[] numbers = semiSepNumbers.split(";");
        for(String number: numbers){
            if(!TextUtils.isEmpty(number)){
                Contact contact = Contact.get(number,cacheContactInfo);
                if(replaceNumber){
                    contact.setAddress(number);
                }
                list.add(contact);
            }
        }
        return list;
    }
    

    /**
     * Populates the contactList from {@code recipientIds}. The recipientIds may
     * contain spaces or a single recipientId. Ids without a cached address
     * are skipped.
     * 
     * @param recipientIds
     *            The ids of the contacts to be placed in {@code contactList}.
     */
    public static ContactList getByIdsInCache(String recipientIds) {
        ContactList list = new ContactList();
        // Ids without a cached address, or with an empty number, are skipped, so the list may be
        // shorter than the id string.
        for (RecipientIdCache.Entry entry : RecipientIdCache.getAddresses(recipientIds)) {
            if (entry != null && !TextUtils.isEmpty(entry.number)) {
                Contact contact = Contact.get(entry.number, false, false);
                contact.setRecipientId(entry.id);
                list.add(contact);
            }
        }
        return list;
    }

    /**
     * Add this listener to each contact of the list.
     */
    public void addListener(Contact.ContactUpdateListener l) {
        for (Contact contact : this) {
            contact.addListener(l);
        }
    }

    public void removeListener(Contact.ContactUpdateListener l) {
        for (Contact contact : this) {
            contact.removeListener(l);
        }
    }

    /**
     * Returns a comma-separated string of all contact names in this list.
     */
    public String getFormattedListName(Context context) {
        String[] names = new String[size()];
        int i = 0;
        for (Contact contact : this) {
            names[i++] = contact.getName();
        }

        return TextUtils.join(", ", names);
    }
    
    /**
     * Returns a string containing the contacts in the format:
     * addr1;addr2;etc
     */
    public String serialize() {
        return TextUtils.join(";", getAddressesAsArray());
    }

    /**
     * Whether or not the contactlist contains an email address or alias as a contact.
     */
    public boolean containsEmailOrAlias() {
        for (Contact contact : this) {
            if (contact.isEmail() || contact.isAlias()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns array of addresses of the contacts in this ContactList.
     */
    public String[] getAddressesAsArray() {
        List<String> addresses = getAddresses();
        return addresses.toArray(new String[addresses.size()]);
    }

    /**
     * Returns a list of distinct, non-empty addresses of the contacts in this ContactList.
     */
    public List<String> getAddresses() {
        // Keeps the first occurrence in order and drops empty and repeated addresses. For example,
        // "1", "", "1", "2" gives "1", "2", so serialize returns "1;2".
        List<String> addrs = new ArrayList<String>();
        for (Contact contact : this) {
            String address = contact.getAddress();
            if (!TextUtils.isEmpty(address) && !addrs.contains(address))
                addrs.add(address);
        }
        return addrs;
    }

    /**
     * Returns true if the list contains the same contacts as this object, false
     * otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Order is ignored: the lists match when sizes are equal and each contact here is
        // contained in the other. Null or a non-ContactList returns false.
        try {
            ContactList list = (ContactList) o;
            if (list == null || size() != list.size())
                return false;

            for (Contact c : this) {
                if (!list.contains(c)) {
                    return false;
                }
            }
        } catch (ClassCastException e) {
            return false;
        }

        return true;
    }

    /**
     * Since we have overridden equals, we must also override hashCode.
     */
    @Override
    public int hashCode() {
        // A constant keeps hashCode consistent with equals, which ignores order; every list falls
        // into the same hash bucket.
        return 0;
    }

    /**
     * Transient, so it is not serialized; it is decoded lazily once from the application context.
     */
    private transient Bitmap mGroupAvatar;

    /** Returns generic group avatar. */
    public Bitmap getAvatar(Context context) {
        if (mGroupAvatar == null) {
            mGroupAvatar = BitmapFactory.decodeResource(context.getApplicationContext()
                    .getResources(), R.drawable.ic_contact_picture);
        }
        return mGroupAvatar;
    }

    /**
     * Every recipient must already be cached and contained in this list. One uncached recipient
     * gives false.
     */
    public boolean matches(String[] recipients) {
        if (size() != recipients.length) {
            return false;
        }
        for (String recipient : recipients) {
            Contact c = Contact.getCached(recipient, true);
            if (c == null || !this.contains(c)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(List<String> mWorkingRecipients) {
        return matches(mWorkingRecipients.toArray(new String[mWorkingRecipients.size()]));
    }

    /**
     * Utility to get the addresses of only the shortcode contacts
     */
    public String getShortCodes() {
        // Returns an empty string when no contact is a short code.
        StringBuilder list = new StringBuilder();
        String sep = "";

        for (Contact contact : this) {
            if (contact.isShortCode()) {
                list.append(sep).append(contact.getAddress());
                sep = ", ";
            }
        }

        return list.toString();
    }
}
