/*
 * Lays out the message editor area and keeps it usable around its text field. After inflation it
 * looks up the editor and scroll view and sends every touch on the editor constraint area to the
 * editor, focusing it first. Once attached it finds a side info bar in the parent view, which each
 * measure pass measures to set this layout's minimum height. onAttachmentLoading scrolls the
 * attachment area into view when it lies outside the scroll view's visible window.
 */
package com.motorola.messaging.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.motorola.messaging.R;

public class MessageEditorLayout extends LinearLayout {
    private EditText mEditor;
    private View mAttachmentLayout;
    private ScrollView mScroll;
    private View mSideEditorInfo;

    public MessageEditorLayout(Context context) {
        super(context);
    }

    public MessageEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEditor = (EditText) findViewById(R.id.text_editor);
        mScroll = (ScrollView) findViewById(R.id.scrollView);
        // Returning the editor's own result lets the constraint area consume exactly the touches
        // the editor consumes.
        findViewById(R.id.editor_constraint).setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!mEditor.hasFocus()) {
                            mEditor.requestFocus();
                        }
                        return mEditor.dispatchTouchEvent(event);
                    }
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looked up here rather than at inflation because the sibling lives in the parent, which
        // only exists once attached; onMeasure relies on this having run.
        mSideEditorInfo = ((View)getParent()).findViewById(R.id.side_new_message_info_bar);
    }

    private void ensureMinimumHeight() {
        // An UNSPECIFIED spec lets the info bar report its natural height, so this layout is never
        // shorter than that bar.
        int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mSideEditorInfo.measure(measureSpec, measureSpec);
        setMinimumHeight(mSideEditorInfo.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureMinimumHeight();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onAttachmentLoading() {
        if (mAttachmentLayout == null) {
            mAttachmentLayout = findViewById(R.id.attachments_editor);
        }
        // The hit rectangle is in the attachment layout's parent coordinates. It is compared with
        // the scroll view's visible window, for example scrollY 200 and height 400 give 200 to
        // 600.
        Rect r = new Rect();
        mAttachmentLayout.getHitRect(r);
        Rect scrollArea = new Rect(mScroll.getScrollX(), mScroll.getScrollY(),
                mScroll.getScrollX() + mScroll.getWidth(), mScroll.getScrollY() + mScroll.getHeight());
        
        if (!scrollArea.contains(r)) {
            mAttachmentLayout.requestFocus();
            // The rectangle is relative to the attachment layout itself, so this asks to bring the
            // whole layout on screen.
            mAttachmentLayout.requestRectangleOnScreen(new Rect(0, 0, r.width(), r.height()));
        }
    }

}
