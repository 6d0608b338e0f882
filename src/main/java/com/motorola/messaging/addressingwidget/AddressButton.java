package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

/**
 * An address button view. An addressButton represents an address chip.
 * 
 */
public class AddressButton extends Button {

    /**
     * Set once in init() and never cleared. The listeners below dereference it, so it must be
     * non-null before any click, focus change or context menu.
     */
    private AddressingWidget mAddressingParent = null;

    private boolean mHasFocusedBackground = false;

    private int thumbnailDimension = 0;

    // An OnCreateContextMenuListener implementation for creating context menus
    // for the buttons.
    private final View.OnCreateContextMenuListener mMenuCreateListener = new View.OnCreateContextMenuListener() {

        /**
         * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            // Do not create menus if we have no listeners to handle selections.
            if (mAddressingParent.getOnCreateButtonContextMenuListener() != null) {
                // The button's tag is passed along so the listener can tell which chip the menu is
                // for.
                mAddressingParent.getOnCreateButtonContextMenuListener().onCreateButtonContextMenu(
                        menu, getTag(), menuInfo);
                // Once the menu is built, focus goes to this chip through the owning widget.
                setFocusOnThis();
            }
        }

    };

    // Click listener for button clicks
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        /**
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {

            // if no auto complete text on gain focus, call user's click
            // listener
            if (!mAddressingParent.handleGainFocus()
                    && (mAddressingParent.getOnButtonClickListener() != null)) {
                // When handleGainFocus() returns true, the widget has used the click for itself
                // and the user's listener does not see it.
                mAddressingParent.getOnButtonClickListener().onButtonClick(v);
            }
        }

    };

    /**
     * Builds an instance of the buttons view.
     * 
     * @param context the context in which this view is created.
     * @param parent the addressing widget owning this button
     */
    public AddressButton(Context context, AddressingWidget parent) {
        // No attribute set and no default style, so the chip's look comes only from init() below.
        super(context, null, 0);
        // init() must run before the listeners are attached, because they all read
        // mAddressingParent.
        init(parent);
        // Long press has to be enabled, or the context menu listener set below never fires.
        setLongClickable(true);
        setOnClickListener(mClickListener);
        setOnCreateContextMenuListener(mMenuCreateListener);
    }

    /**
     * The background and the flag change together, so hasFocusedBackground() always matches what
     * is drawn.
     */
    public void setGainFocusBackgroundState() {
        setBackgroundResource(2130837645);
        mHasFocusedBackground = true;
    }

    public void setRegularBackgroundState() {
        setBackgroundResource(2130837644);
        mHasFocusedBackground = false;
    }

    public boolean hasFocusedBackground() {
        return mHasFocusedBackground;
    }

    /**
     * Sets the label of the button
     * 
     * @param label the label the button will display
     * @param isValid false to display the label as an invalid address
     */
    public void setLabelAddress(String label, boolean isValid) {
        // A null or empty label leaves the current text and styling untouched.
        if (!TextUtils.isEmpty(label)) {
            // trim the label input
            String labelAddress = label.trim();
            // The trailing space is part of the text that getButtonWidth() measures. For example,
            // "  bob" becomes "bob ".
            labelAddress += " ";
            if (!isValid) {
                // BufferType.SPANNABLE keeps the styled "?" span of the error text.
                CharSequence errStr = getErrorString(getContext(), labelAddress);
                setText(errStr, BufferType.SPANNABLE);
            } else {
                setText(labelAddress);
            }
            setEllipsize(TextUtils.TruncateAt.END);
            setSingleLine();
        }
    }

    /**
     * @param contactThumbnail the picture shown on the right side of the button
     */
    public void setContactThumbnail(Bitmap contactThumbnail) {
        // The thumbnail is a 60 dp square, so at density 1.5 it is 90 px. The value is kept
        // because getButtonWidth() adds it; it stays 0 until a thumbnail is set.
        thumbnailDimension = (int) (60 * this.getResources().getDisplayMetrics().density);
        Drawable scaledPic = new BitmapDrawable(Bitmap.createScaledBitmap(contactThumbnail,
                thumbnailDimension, thumbnailDimension, true));
        setCompoundDrawablesWithIntrinsicBounds(null, null, scaledPic, null);
    }

    /**
     * Removes this button from its row, if any
     */
    public void setParentToNull() {
        // A button that has no parent is left as it is.
        ViewParent viewParent = getParent();
        if (viewParent != null) {
            ((AddressRow) this.getParent()).removeView(this);
        }
    }

    /**
     * @return the width of the button
     */
    public int getButtonWidth() {
        // Compute the number of pixels the text will take
        int textWidth = (int) getPaint().measureText(getText().toString());

        // Then add in the relevant padding.
        int buttonWidth = getPaddingLeft() + textWidth + getPaddingRight() + thumbnailDimension;
        // Only text, horizontal padding and thumbnail count here. For example, padding 10 + 10,
        // text 80 and thumbnail 90 give 190 px.
        return buttonWidth;
    }

    /**
     * Common initialization
     */
    private void init(AddressingWidget parent) {
        mAddressingParent = parent;
        // Set default text size
        setTextSize(parent.getTextSize());
        // Set default text color
        setTextColor(0xFFFFFFFF);
        // Every chip starts with the regular background and the flag false.
        setRegularBackgroundState();
        setFocusable(true);
        setGravity(Gravity.CENTER);
        setOnFocusChangeListener(new View.OnFocusChangeListener() {

            /**
             * Handle a focus change.
             * 
             * @see android.view.View.OnFocusChangeListener#onFocusChange
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus events keep the background and the parent's focus tracking in step.
                if (hasFocus) {
                    handleGainFocus();
                } else {
                    handleLoseFocus();
                }
            }
        });
    }

    /**
     * Handle focus change to true
     */
    private void handleGainFocus() {
        setGainFocusBackgroundState();
        mAddressingParent.updateGainFocus(this);
    }

    /**
     * Handle focus change to false
     */
    private void handleLoseFocus() {
        setRegularBackgroundState();
        mAddressingParent.updateLoseFocus(this);
    }

    /**
     * set focus on this button
     */
    private void setFocusOnThis() {
        mAddressingParent.setFocusOnButton(this);
    }

    /**
     * Format the text of an invalid address
     * 
     * @param context
     * @param label
     * @return the label preceded by a styled question mark, or an empty string
     */
    private CharSequence getErrorString(Context context, String label) {
        // The result is an empty string when the context is null or the label is empty.
        CharSequence errorStr = "";
        if ((context != null) && (!TextUtils.isEmpty(label))) {
            TextAppearanceSpan tInstance = new TextAppearanceSpan(context,
                    2131558419);
            StringBuilder err = new StringBuilder("?");
            SpannableStringBuilder bubble = new SpannableStringBuilder(err.toString());
            // With SPAN_INCLUSIVE_EXCLUSIVE, text appended after the span stays unstyled, so only
            // the "?" is styled. A label of "bob " gives "? bob ".
            bubble.setSpan(tInstance, 0, bubble.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            bubble.append(" ").append(label);
            errorStr = bubble;
        }
        return errorStr;
    }

}
