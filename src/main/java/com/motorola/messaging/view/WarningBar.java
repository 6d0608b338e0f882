package com.motorola.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.messaging.R;

/**
 * A subclass of LinearLayout which represents a warning banner with
 * an icon and a text.
 */
public class WarningBar extends LinearLayout {
    private ImageView mIcon;
    private TextView mWarningText;

    /**
     * With only this inflation constructor, setText and setIcon work only after onFinishInflate
     * has looked up their views.
     */
    public WarningBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setup mWarningText and mIcon
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mWarningText = (TextView) findViewById(R.id.warning_text);
        mIcon = (ImageView) findViewById(R.id.warning_icon);
    }

    /**
     * Update the displayed text
     */
    public void setText(int resId) {
        mWarningText.setText(resId);
    }

    /**
     * Update the displayed icon
     */
    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    /**
     * Make the warning visible to the user or not
     * 
     * @param visible true to make the warning visible
     */
    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden banner takes no layout space.
        this.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
