/*
 * Starts the app under Robolectric and checks what its application onCreate leaves behind: the
 * static context, the maximum MMS size, a notifications preference default of true and a version
 * line in the MmsApp log.
 */
package com.motorola.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MmsAppTest {

    /**
     * Job: the host creates MmsApp as a process start does; its onCreate has loaded the
     * settings and the preference defaults, and logged the version.
     */
    @Test
    public void appStartUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class named in the manifest, so this fails if another
        // class is declared there.
        assertTrue(context instanceof MmsApp);
        assertEquals(context, MmsApp.getContext());

        assertEquals(307200, MessageSettings.getMmsMaximumMessageSize());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("pref_key_enable_notifications", false));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MmsApp")) {
            // The |= keeps true once any line ends with the version text, whatever precedes it.
            logged |= item.msg.endsWith("app version=" + MessageSettings.getAppVersion());
        }
        assertTrue(logged);
    }
}
