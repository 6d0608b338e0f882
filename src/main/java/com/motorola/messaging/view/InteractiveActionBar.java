package com.motorola.messaging.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.messaging.R;

/**
 * The title layout is rebuilt on every configuration change; the last title and subtitle are kept
 * in fields and reapplied.
 */
public class InteractiveActionBar extends LinearLayout {
    private boolean mInteractionEnabled = false;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private LinearLayout mTitleLayout;
    private String mSubtitle;
    private String mTitle;
    private OnClickListener mClickListener;

    /**
     * Construct a new InteractiveActionBar
     * 
     * @param context the context to use
     */
    public InteractiveActionBar(Context context) {
        super(context);
        initTitle();
    }
    
    /**
     * Construct a new InteractiveActionBar with a click listener
     * 
     * @param context the context to use
     * @param callback the listener to the action bar click event
     */
    public InteractiveActionBar(Context context, OnClickListener callback) {
        // The base constructor has already applied setClickable(false), so this listener takes
        // effect only after setClickable(true) is called.
        this(context);
        mClickListener = callback;
    }

    /**
     * Set the title of the action bar
     * 
     * @param title the title to use
     */
    public void setTitle(String title) {
        // Only set the title if we have already initialized
        if (mTitleView != null) {
            mTitle = title;
            mTitleView.setText(title);
        }
    }

    /**
     * Set the subtitle of the action bar
     * 
     * @param subtitle the subtitle to use
     */
    public void setSubtitle(String subtitle) {
        // Only set the subtitle if we have already initialized
        if (mSubtitleView != null) {
            // A null or empty subtitle hides the view and clears the saved copy, so it is not
            // restored after a configuration change.
            if (!TextUtils.isEmpty(subtitle)) {
                mSubtitle = subtitle;
                mSubtitleView.setText(subtitle);
                mSubtitleView.setVisibility(View.VISIBLE);
            } else {
                mSubtitle = null;
                mSubtitleView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The old layout is detached only while still our child; the fields are then nulled so
        // initTitle inflates a fresh layout.
        if (mTitleLayout != null && mTitleLayout.getParent() == this) {
            removeView(mTitleLayout);
        }
        mTitleView = null;
        mSubtitleView = null;
        mTitleLayout = null;
        initTitle();
    }

    private void initTitle() {
        if (mTitleLayout == null) {
            mTitleLayout = (LinearLayout) LayoutInflater.from(getContext())
                    .inflate(R.layout.bubble_action_bar_titles, this,
                            false);
            mTitleView = (TextView) mTitleLayout.findViewById(R.id.title);
            mSubtitleView = (TextView) mTitleLayout.findViewById(R.id.subtitle);

            // This must follow the inflation because setClickable dereferences mTitleLayout; it
            // reapplies the previous interaction state.
            setClickable(mInteractionEnabled);

            if (mTitle != null) {
                mTitleView.setText(mTitle);
            }

            if (mSubtitle != null) {
                mSubtitleView.setText(mSubtitle);
                mSubtitleView.setVisibility(View.VISIBLE);
            }
        }

        // This runs even when the layout already existed, so the layout must not already have a
        // parent here.
        addView(mTitleLayout);
    }

    /**
     * setOnClickListener makes the layout clickable itself, so the false branch resets
     * clickability explicitly; mTitleLayout must be non-null.
     */
    @Override
    public void setClickable(boolean clickable) {
        mInteractionEnabled = clickable;

        if (clickable) {
            mTitleLayout.setOnClickListener(mClickListener);
        } else {
            mTitleLayout.setOnClickListener(null);
            mTitleLayout.setClickable(false);
        }
    }
}
