/*
 * Lays out a horizontal row of Button and ImageButton children that share the width equally, with
 * a divider image between neighbours and a background picked from each button's position. Each
 * child added through addView gets the shared equal-weight params. After inflation,
 * onFinishInflate checks child types, inserts dividers so buttons sit at even indices and dividers
 * at odd ones, then sets left, middle, right or single backgrounds on the visible buttons and the
 * bar background.
 */
package com.motorola.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.motorola.messaging.R;

/**
 * Widget ActionBar. It intends to unify the design of the action buttons in the
 * application.
 */
public class ActionBar extends LinearLayout {

    /**
     * setLines fixes each Button at this many text lines, so buttons with short and long labels
     * get the same height.
     */
    private static final int ACTIONBAR_BUTTON_TEXT_MAX_LINES = 2;

    private Context mContext;

    /**
     * Shared by every child added through addView: zero width with weight 1 splits the bar's width
     * evenly among them.
     */
    private LayoutParams mButtonLayoutParams;
    /**
     * Dividers take only their image's width, so they get no share of the weighted space.
     */
    private LayoutParams mSeparatorLayoutParams;

    /**
     * Create a new <code>ActionBar</code> from an existing xml
     *
     * @param context a valid <code>Context</code> object
     * @param attrs generic attributes to initialize the view
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Create a new <code>ActionBar</code> from a valid <code>Context</code>
     *
     * @param context a valid <code>Context</code> object
     */
    public ActionBar(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {

        setOrientation(LinearLayout.HORIZONTAL);

        mButtonLayoutParams = new LayoutParams(
                                    0,
                                    ViewGroup.LayoutParams.FILL_PARENT, 1.0f);

        mSeparatorLayoutParams = new LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.FILL_PARENT);
    }

    /**
     * Insert a separator at the given position
     */
    private void addSeparator(int position) {

        ImageView buttonSeparator = new ImageView(getContext());
        buttonSeparator.setImageResource(R.drawable.actionbar_divider);
        buttonSeparator.setLayoutParams(mSeparatorLayoutParams);
        buttonSeparator.setScaleType(ImageView.ScaleType.FIT_XY);

        // Goes through the superclass so the addView override below does not swap these params for
        // the weighted button params.
        super.addView(buttonSeparator, position, mSeparatorLayoutParams);
    }

    /**
     * Set the backgrounds of the buttons according to their position among
     * the visible ones
     */
    private void setButtonBackgrounds() {

        // Buttons sit at even indices and dividers at odd ones, as arranged by onFinishInflate.
        int buttonsCount = getChildCount();

        if (buttonsCount == 1) {

            getChildAt(0).setBackgroundResource(R.drawable.actionbar_btn_single);

        } else if ( buttonsCount > 1 ) {

            // Finds the first visible button scanning even indices forward; with B0 gone in B0 S
            // B1 S B2, left becomes 2. If none is visible, left stays 0.
            int left = 0;
            for (int last = 0; last < buttonsCount; last+=2) {

                if (getChildAt(last).getVisibility() != View.GONE) {
                    left = last;
                    break;
                }
            }

            int right = 0;
            // Scans even indices backward from the last child, which is a button when the count is
            // odd, as n buttons plus n-1 dividers give.
            for (int last = buttonsCount -1; last > 0; last-=2) {

                if (getChildAt(last).getVisibility() != View.GONE) {
                    right = last;
                    break;
                }
            }

            // Only one visible button, so it gets the single background.
            if (left == right) {

                getChildAt(left).setBackgroundResource(
                                            R.drawable.actionbar_btn_single);
                return;
            }

            getChildAt(left).setBackgroundResource(
                                                R.drawable.actionbar_btn_left);

            getChildAt(right).setBackgroundResource(
                                               R.drawable.actionbar_btn_right);

            for (int mid = left + 1; mid < right; mid++) {

                // Odd indices are dividers and are skipped; hidden buttons keep whatever
                // background they had.
                if (mid % 2 == 0 && getChildAt(mid).getVisibility() != View.GONE) {
                    getChildAt(mid).setBackgroundResource(
                                                R.drawable.actionbar_btn_mid);
                }
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {

        if (child instanceof Button) {
            ((Button)child).setGravity(Gravity.CENTER);
            ((Button)child).setLines(ACTIONBAR_BUTTON_TEXT_MAX_LINES);
        }

        // Any passed params, including those from XML, are replaced by the shared weighted ones.
        super.addView(child, index, mButtonLayoutParams);
    }

    @Override
    protected void onFinishInflate() {

        // getChildCount is read on each pass because dividers are inserted during the loop.
        for (int u = 0; u < getChildCount(); u++) {

            View button = getChildAt(u);

            if (! (button instanceof Button) && ! (button instanceof ImageButton)) {
                throw new IllegalArgumentException("This widget is designed to "
                                    + "contain only buttons and image buttons");
            }

            // The divider goes in front of button u, pushing it to u+1, and the extra increment
            // skips past it; three buttons become B0 S B1 S B2.
            if(u > 0) {
                addSeparator(u);
                u++;
            }
        }

        setButtonBackgrounds();

        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.actionbar_bkg));

    }
}
