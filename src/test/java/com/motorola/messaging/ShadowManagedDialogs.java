package com.motorola.messaging;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for managed dialogs: Robolectric's own ShadowActivity.showDialog calls only
 * onCreateDialog(int) and onPrepareDialog(int, Dialog), where the platform calls
 * onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle), the ones the app's
 * activities override. This shadow lets the platform's own Activity code run for them (the
 * dialogs still show through ShadowDialog). Use with @Config(shadows = ShadowManagedDialogs.class).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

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

    @ForType(Activity.class)
    interface PlatformActivity {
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
