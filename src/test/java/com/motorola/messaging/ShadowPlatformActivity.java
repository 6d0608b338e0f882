package com.motorola.messaging;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part where Robolectric's own ShadowActivity departs from the platform: its
 * showDialog calls only onCreateDialog(int) and onPrepareDialog(int, Dialog), where the platform
 * calls onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), the ones the app's
 * activities override; and its getCurrentFocus answers only what a test set, not the focused
 * view. This shadow lets the platform's own Activity code run for these (dialogs still show
 * through ShadowDialog). Use with @Config(shadows = ShadowPlatformActivity.class).
 */
@Implements(Activity.class)
public class ShadowPlatformActivity extends ShadowActivity {

    @RealObject
    private Activity mRealActivity;

    @Implementation
    protected void showDialog(int id) {
        reflector(PlatformActivity.class, mRealActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, mRealActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(PlatformActivity.class, mRealActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(PlatformActivity.class, mRealActivity).removeDialog(id);
    }

    @Implementation
    protected View getCurrentFocus() {
        return reflector(PlatformActivity.class, mRealActivity).getCurrentFocus();
    }

    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        View getCurrentFocus();

        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
