/*
 * Hides the soft keyboard for the view that currently has focus in a window. When no view has
 * focus, the resulting NullPointerException is caught and the call does nothing.
 */
package com.motorola.messaging.util;

import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    private KeyboardUtils() {
    }
    
    public static void hideSoftInputFromWindow(Window window, int showFlags, Context ctx) {
        try {
            InputMethodManager im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when nothing is focused, which throws here and lands in
            // the catch.
            IBinder iBinder = window.getCurrentFocus().getWindowToken();
            im.hideSoftInputFromWindow(iBinder, showFlags);
        } catch(NullPointerException e) {
            // No focused view, so there is nothing to hide
        }
    }

}
