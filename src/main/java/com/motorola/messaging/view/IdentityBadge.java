package com.motorola.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.motorola.messaging.R;

/**
 * Display picture and information about a
 * {@link android.provider.ContactsContract.Contacts} entry.
 * <p>
 * The text fields are available through {@link #getPrimaryValue} and
 * {@link #getSecondaryValue}.
 */
public class IdentityBadge extends LinearLayout {
    static final String LANDSCAPE_SPECIAL = "card_landscape";

    protected QuickContactBadge mPic;
    protected TextView mPrimaryValue;
    protected TextView mSecondaryValue;

    public IdentityBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IdentityBadge(Context context) {
        super(context);
        init();
    }

    /**
     * R.layout.badge is inflated into this view, so the lookups below find its children. Without
     * it they would return null.
     */
    private void init() {
        // Inflate the badge layout
        LayoutInflater.from(this.getContext()).inflate(R.layout.badge, this,
                true);
        this.setOrientation(HORIZONTAL);
        // Get the badge features
        mPic = (QuickContactBadge) findViewById(R.id.badge_photo);
        mPrimaryValue = (TextView) findViewById(R.id.badge_primary);
        mSecondaryValue = (TextView) findViewById(R.id.badge_secondary);
        // Make the badge clickable and focusable
        setClickable(true);
        setFocusable(true);
    }

    /**
     * The getters return the child views themselves. Callers set text and photo on them directly.
     */
    public QuickContactBadge getPic() {
        return mPic;
    }

    public TextView getPrimaryValue() {
        return mPrimaryValue;
    }

    public TextView getSecondaryValue() {
        return mSecondaryValue;
    }

}
