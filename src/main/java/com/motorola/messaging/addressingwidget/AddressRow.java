package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * An horizontal rows made to contains buttons.
 * 
 */
public class AddressRow extends LinearLayout {

    /**
     * Running sum of the widths of the AddressButtons added through addView. Other child types add
     * nothing.
     */
    private int mRowWidth = 0;

    /**
     * @param context
     */
    public AddressRow(Context context) {
        super(context);
        init();
    }

    /**
     * @param context
     * @param attrs
     */
    public AddressRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * @see android.view.ViewGroup#addView(android.view.View)
     */
    @Override
    public void addView(View child) {
        // The other three addView overloads route into the four-argument one, which alone
        // updates the width, so each button is counted once.
        super.addView(child);
    }

    /**
     * @see android.view.ViewGroup#addView(android.view.View, int)
     */
    @Override
    public void addView(View child, int index) {
        super.addView(child, index);

    }

    /**
     * @see android.view.ViewGroup#addView(android.view.View,
     *      android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, params);

    }

    /**
     * @see android.view.ViewGroup#addView(android.view.View, int,
     *      android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateWidth(child);
    }

    /**
     * Update the current row width
     * 
     * @param child
     */
    private void updateWidth(View child) {
        // The width is taken at the moment the button is added. Later changes to its label or
        // thumbnail do not change the sum.
        if (child instanceof AddressButton) {
            mRowWidth += ((AddressButton) child).getButtonWidth();
        }
    }

    /**
     * @return the current row width
     */
    public int getRowWidth() {
        return mRowWidth;
    }

    /**
     * Common initialization
     */
    private void init() {
        setOrientation(HORIZONTAL);
        setClickable(true);
        // 2 px gap above each row.
        setPadding(0, 2, 0, 0);
        setOnClickListener(new View.OnClickListener() {

            /**
             * Gives the focus to the parent when user clicks on the row.
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                // A tap on an empty part of the row hands focus to the view that contains the row.
                ViewGroup parent = (ViewGroup) getParent();

                if (parent != null) {
                    parent.requestFocus();
                }
            }
        });
    }
}
