/*
 * Shows one contact as a square tile with a name line, an address line and a quick-contact badge.
 * onFinishInflate looks up the three child views, so bind and its two helpers may only run after
 * inflation, when those fields are set. bind fills the text fields first and then the badge, and
 * both steps branch on whether the contact exists in the database.
 */
package com.motorola.messaging.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.contact.Contact;

public class ContactTileView extends RelativeLayout {

    private TextView mContactName;
    private TextView mContactAddress;
    private QuickContactBadge mBadge;

    public ContactTileView(Context context) {
        super(context);
    }

    public ContactTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContactTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContactName = (TextView) findViewById(R.id.contact_name);
        mContactAddress = (TextView) findViewById(R.id.contact_address);
        mBadge = (QuickContactBadge) findViewById(R.id.quick_contact_badge);
    }

    public void bind(Contact contact) {
        bindContactInfo(contact);
        bindBadge(contact);
    }

    /**
     * A contact not in the database shows its raw address in the name field, and the address field
     * is cleared.
     */
    public void bindContactInfo(Contact contact) {
        if (!contact.existsInDatabase()) {
            mContactName.setText(contact.getAddress());
            mContactAddress.setText(null);
        } else {
            mContactName.setText(contact.getName());
            mContactAddress.setText(contact.getFormattedAddress());
        }
    }

    public void bindBadge(Contact contact) {
        // The earlier uri and listener are cleared first so a reused tile keeps no previous
        // target. An online-album contact, or one that is neither email nor messagable number,
        // ends with neither set.
        mBadge.assignContactUri(null);
        mBadge.setOnClickListener(null);
        Bitmap avatarBitmap = contact.getHighResAvatar();
        if (contact.existsInDatabase()) {
            mBadge.assignContactUri(contact.getUri());
            mBadge.setOnClickListener(mBadge);
        } else if (!contact.isOnlineAlbum()){
            if (contact.isEmail()) {
                // The true flag makes the badge look up the address only when tapped.
                mBadge.assignContactFromEmail(contact.getAddress(), true);
                mBadge.setOnClickListener(mBadge);
            } else if (contact.isMessagableNumber()) {
                mBadge.assignContactFromPhone(contact.getAddress(), true);
                mBadge.setOnClickListener(mBadge);
            }
        }
        // The avatar is set in every branch, even when the badge has no lookup.
        mBadge.setImageBitmap(avatarBitmap);
    }

    /**
     * Measuring the height with the width spec makes the height follow the width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Lock the aspect ratio to be a square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
