package com.motorola.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

/**
 * A button that opens a popup menu.
 */
public class DropdownButton extends Button {
    private PopupMenu mPopupMenu;

    public DropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the popup from a menu resource; a click then shows it.
     */
    public void setupMenu(int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        mPopupMenu = new PopupMenu(getContext(), this);
        mPopupMenu.getMenuInflater().inflate(menuRes, mPopupMenu.getMenu());
        mPopupMenu.setOnMenuItemClickListener(listener);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mPopupMenu.show();
            }
        });
    }

    public PopupMenu getPopupMenu() {
        return mPopupMenu;
    }

    public void setTitle(CharSequence title) {
        setText(title);
    }
}
