/*
 * Shows a contact's addresses as a checkable list for editing which of them a messaging button
 * uses, and can be sent through a Parcel. The constructor fills three shared pieces of state from
 * the button data: an address-to-label map, the ordered address list the rows are drawn from, and
 * the set of selected addresses. Selection is always stored and compared in the form returned by
 * ContactUtils.getUnformattedAddress, so display strings and selection entries can differ. getView
 * draws each row from this state, and a checkbox change calls toogleCheck, which flips membership
 * and redraws.
 */
package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.contact.ContactUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ButtonEditorListAdapter extends BaseAdapter implements Parcelable {

    /**
     * Label shown beside each address, keyed by the exact string held in mAddresses; an empty
     * label draws no parentheses.
     */
    private Map<String, CharSequence> mAddressesAndLabelsMap;
    private List<String> mAddresses = new ArrayList<String>();
    /**
     * Holds unformatted forms only, which is why every lookup into it first unformats the row's
     * address.
     */
    private Set<String> mSelectedAddresses = new HashSet<String>();
    /**
     * Not written to the Parcel; getView creates it lazily from the parent's context.
     */
    private LayoutInflater mInflater;
    private long mId;

    public ButtonEditorListAdapter(Context context, MessagingButtonAdapter.ButtonData buttonData) {

        // Online album buttons get a single row keyed by the button name, with no label, selected
        // from the start.
        if (buttonData.hasOnlineAlbumAddress()) {
            mAddressesAndLabelsMap = new HashMap<String, CharSequence>();

            mAddressesAndLabelsMap.put(buttonData.getName(), "");
            mAddresses.add(buttonData.getName());
            mSelectedAddresses.add(buttonData.getName());
        } else if (buttonData.hasFixedDialNumber() || buttonData.hasLocalNumber()) {
            mAddressesAndLabelsMap = new HashMap<String, CharSequence>();

            for (String address : buttonData.getAddresses()) {
                // The button's current addresses start out selected, whereas the displayed keys
                // stay as given.
                mSelectedAddresses.add(ContactUtils.getUnformattedAddress(address));
                // label is empty for fixed addresses and local numbers
                mAddressesAndLabelsMap.put(address, "");
            }
            // Row order follows the HashMap's key iteration, and addresses repeated in the button
            // data collapse to one row.
            mAddresses.addAll(mAddressesAndLabelsMap.keySet());
        } else {
            // For contacts, rows are all of the contact's addresses looked up by button id, not
            // only the button's own ones.
            mAddressesAndLabelsMap = ContactUtils.getAddressesAndLabels(context,
                    buttonData.getId());
            for (String address : buttonData.getAddresses()) {
                String formattedAddresss = ContactUtils.getUnformattedAddress(address);
                mSelectedAddresses.add(formattedAddresss);
            }

            // Ambiguous entries are dropped before stripping, so each remaining key has a distinct
            // unformatted form.
            removeAmbiguous();
            Map<String, CharSequence> strippedMap = new HashMap<String, CharSequence>();
            for (String address : mAddressesAndLabelsMap.keySet()) {
                String strippedAddress = ContactUtils.removeNetworkPrefix(address);
                mAddresses.add(strippedAddress);
                strippedMap.put(strippedAddress, mAddressesAndLabelsMap.get(address));
            }
            // After this swap both the map keys and mAddresses use the prefix-stripped strings,
            // which getView relies on when it looks up labels.
            mAddressesAndLabelsMap = strippedMap;
        }

        mId = buttonData.getId();
    }

    /**
     * Must read the fields in the same order writeToParcel writes them: map, list, set, id.
     */
    public ButtonEditorListAdapter(Parcel in) {
        mAddressesAndLabelsMap = (Map<String, CharSequence>) in.readSerializable();
        mAddresses = (List<String>) in.readSerializable();
        mSelectedAddresses = (Set<String>) in.readSerializable();
        mId = in.readLong();
    }

    /**
     * Keeps one entry per unformatted form. If addresses A and B unformat to the same string,
     * whichever the HashMap yields first is kept with its label and the other is dropped.
     */
    private void removeAmbiguous() {
        Map<String, CharSequence> resolvedMap = new HashMap<String, CharSequence>();
        for (String addressToCheck : mAddressesAndLabelsMap.keySet()) {
            if (!resolvedMap.containsKey(addressToCheck)) {
                boolean addNeeded = true;
                for (String resolvedAddress : resolvedMap.keySet()) {
                    String unformattedAddressToCheck = ContactUtils
                            .getUnformattedAddress(addressToCheck);
                    String unformattedResolvedAddress = ContactUtils
                            .getUnformattedAddress(resolvedAddress);
                    if (unformattedAddressToCheck.equals(unformattedResolvedAddress)) {
                        addNeeded = false;
                        break;
                    }
                }
                if (addNeeded) {
                    resolvedMap.put(addressToCheck, mAddressesAndLabelsMap.get(addressToCheck));
                }
            }
        }

        mAddressesAndLabelsMap = resolvedMap;
    }

    @Override
    public int getCount() {
        return mAddresses.size();
    }

    @Override
    public Object getItem(int pos) {
        // Returns the position itself as a boxed Integer rather than an address.
        return pos;
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    public Set<String> getSelectedAddresses() {
        return mSelectedAddresses;
    }

    public long getButtonId() {
        return mId;
    }

    private final View.OnClickListener mDummyCheckBoxListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Intentionally empty
        }
    };

    /**
     * Adds the row's unformatted address to the selection if it is absent and removes it if
     * present, then redraws so checkboxes match the set.
     */
    public void toogleCheck(int pos) {
        String addressToToggle = ContactUtils.getUnformattedAddress(mAddresses.get(pos));
        if (mSelectedAddresses.contains(addressToToggle)) {
            mSelectedAddresses.remove(addressToToggle);
        } else {
            mSelectedAddresses.add(addressToToggle);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            if (mInflater == null) {
                mInflater = LayoutInflater.from(parent.getContext());
            }
            convertView = mInflater.inflate(R.layout.buttons_listview_item, null);
            holder = new ViewHolder();

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.checkBox.setOnClickListener(mDummyCheckBoxListener);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.addressLabel = (TextView) convertView.findViewById(R.id.addressType);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String address = mAddresses.get(position);
        // Detached before setChecked so that restoring state on a recycled row does not fire the
        // previous row's listener and toggle the wrong position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mSelectedAddresses.contains(ContactUtils
                .getUnformattedAddress(address)));
        // A fresh listener captures this row's position, since the view may have been bound to
        // another position before.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toogleCheck(position);
            }
        });
        holder.address.setText(address);
        CharSequence addressLabel = mAddressesAndLabelsMap.get(address);
        // A label such as Mobile is shown as (Mobile); a null or empty label, including an address
        // missing from the map, is shown blank.
        if (!TextUtils.isEmpty(addressLabel)) {
            addressLabel = "(" + addressLabel + ")";
        }
        holder.addressLabel.setText(addressLabel);

        return convertView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each collection is written as a Serializable and read back in the same order by the
        // Parcel constructor.
        dest.writeSerializable((Serializable) mAddressesAndLabelsMap);
        dest.writeSerializable((Serializable) mAddresses);
        dest.writeSerializable((Serializable) mSelectedAddresses);
        dest.writeLong(mId);
    }

    public static final Parcelable.Creator<ButtonEditorListAdapter> CREATOR
            = new Parcelable.Creator<ButtonEditorListAdapter>() {
        @Override
        public ButtonEditorListAdapter createFromParcel(Parcel in) {
            return new ButtonEditorListAdapter(in);
        }

        @Override
        public ButtonEditorListAdapter[] newArray(int size) {
            return new ButtonEditorListAdapter[size];
        }
    };

    private static class ViewHolder {
        CheckBox checkBox;
        TextView address;
        TextView addressLabel;
    }
}
