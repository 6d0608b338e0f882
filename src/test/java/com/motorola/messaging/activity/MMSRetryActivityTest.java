/*
 * Starts the retry failure screen under Robolectric with the extras a refused send carries. It
 * then checks that the screen toasts the description NetworkManager gives for the response status,
 * not the one for status 0, and that it finishes itself.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.motorola.messaging.transaction.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMSRetryActivityTest {

    /**
     * Job: the failure screen RetryScheduler starts for a send the MMSC refused shows the
     * reason for the MMSC's response status, and closes.
     */
    @Test
    public void failedSendShowsTheReasonForTheResponseStatus() {
        Context context = RuntimeEnvironment.getApplication();
        // is_download false marks an outgoing send. The status 0xE2 is passed as given and is only
        // compared against NetworkManager's own description for it.
        Intent intent = new Intent(context, MMSRetryActivity.class)
                .setData(Uri.parse("content://mms/1"))
                .putExtra("is_download", false)
                .putExtra("retrieve_status", 0)
                .putExtra("response_status", 0xE2)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        MMSRetryActivity activity = Robolectric.buildActivity(MMSRetryActivity.class, intent)
                .setup().get();

        assertEquals(NetworkManager.getMMSMOErrorDescription(0xE2),
                ShadowToast.getTextOfLatestToast());
        // This passes only if the description for 0 differs from the one for 0xE2, so it catches a
        // screen that toasts from the zero retrieve_status extra.
        assertNotEquals(NetworkManager.getMMSMOErrorDescription(0),
                ShadowToast.getTextOfLatestToast());
        // setup() runs create through resume, so finish() must already have been called by then.
        assertTrue(activity.isFinishing());
    }
}
