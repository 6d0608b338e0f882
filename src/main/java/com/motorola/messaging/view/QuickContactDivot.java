package com.motorola.messaging.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * The avatar of a message, on the left or the right of its bubble as the layout says
 * (attribute "position": 1 left, 4 right).
 */
public class QuickContactDivot extends QuickContactBadge {
    public static final int LEFT = 1;
    public static final int RIGHT = 4;

    private final int mPosition;

    public QuickContactDivot(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPosition = attrs == null ? LEFT : attrs.getAttributeIntValue(null, "position", LEFT);
    }

    public int getPosition() {
        return mPosition;
    }
}
