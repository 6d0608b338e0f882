/*
 * Wraps an attachment button and a progress bar so one of them shows at a time. init wires the
 * button to a caller's Handler: a click sends the view message id, and DEL while focused sends the
 * remove message id. setLoading swaps the bar for the button, fading the button back in with the
 * drawable given to init. init must follow inflation, because it uses the button found in
 * onFinishInflate, and it must precede any click or key.
 */
package com.motorola.messaging.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.motorola.messaging.R;

public class ProgressAttachmentButton extends RelativeLayout {

    private ImageButton mAttachmentButton;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    private int mViewMessageId;
    private int mRemoveMessageId;
    private Drawable mButtonBackgroundDrawable;
    /**
     * Static, so every instance shares one fade-in animation, loaded the first time any of them
     * leaves the loading state.
     */
    private static Animation mFadeIn;

    public ProgressAttachmentButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressAttachmentButton(Context context) {
        super(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAttachmentButton = (ImageButton) findViewById(R.id.attachment_button);
        mProgressBar = (ProgressBar) findViewById(R.id.attachment_progress_bar);
    }

    public void init(Handler handler, int viewMessageId, int removeMessageId, Drawable buttonBackgroundDrawable) {
        mHandler = handler;
        mViewMessageId = viewMessageId;
        mRemoveMessageId = removeMessageId;
        mAttachmentButton.setOnClickListener(new MessageOnClick());
        mAttachmentButton.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (v.hasFocus() && keyCode == KeyEvent.KEYCODE_DEL) {
                    // Both the down and up events of DEL are consumed, but only the down sends the
                    // message, so one press posts a single remove request.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        removeAttachment();
                    }
                    return true;
                }
                return false;
            }
        });
        mButtonBackgroundDrawable = buttonBackgroundDrawable;
    }

    public void setLoading(boolean isLoading) {
        if (isLoading) {
            mAttachmentButton.setVisibility(View.GONE);
            // Disabled as well as hidden, so no click can request the view of an attachment that
            // is still loading.
            mAttachmentButton.setEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            if (mFadeIn == null) {
                mFadeIn = AnimationUtils.loadAnimation(getContext(),
                        R.anim.fade_in);
            }
            mAttachmentButton.setEnabled(true);
            // Restores the image from the drawable passed to init, so setLoading(false) before
            // init shows no image.
            mAttachmentButton.setImageDrawable(mButtonBackgroundDrawable);
            mAttachmentButton.setAnimation(mFadeIn);
            mAttachmentButton.setVisibility(View.VISIBLE);
        }            
    }
    
    private class MessageOnClick implements View.OnClickListener {
        public void onClick(View v) {
            viewAttachment();
        }
    }

    private void removeAttachment() {
        // The message carries only its id; the handler's target distinguishes view from remove by
        // the ids passed to init.
        Message msg = Message.obtain(mHandler, mRemoveMessageId);
        msg.sendToTarget();
    }

    private void viewAttachment() {
        Message msg = Message.obtain(mHandler, mViewMessageId);
        msg.sendToTarget();
    }
}
