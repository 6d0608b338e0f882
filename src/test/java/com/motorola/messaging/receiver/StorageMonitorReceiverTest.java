/*
 * Drives a full-storage episode end to end. A composer activity is built for an SMS recipient, and
 * ShadowStatFs sets the data partition's free space. Storage broadcasts are then sent, and the
 * test checks notification 105 and whether the shadow SmsManager recorded a send. The steps depend
 * on their order: the first send attempt must be refused, and the second, made after space
 * returns, must go out.
 */
package com.motorola.messaging.receiver;

import static com.motorola.messaging.SmsHost.smsManager;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.motorola.messaging.R;
import com.motorola.messaging.SmsHost;
import com.motorola.messaging.activity.ComposeMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageMonitorReceiverTest {

    /**
     * Job: DEVICE_STORAGE_FULL posts notification 105 and, with the data partition below the
     * threshold, the composer refuses to send; DEVICE_STORAGE_NOT_FULL clears the notification
     * and, with space back, the text goes.
     */
    @Test
    public void storageFullNotifiesAndRefusesSendingUntilSpaceReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        new SmsHost();
        Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"))
                .setClass(app, ComposeMessageActivity.class);
        Activity composer = Robolectric.buildActivity(ComposeMessageActivity.class, compose)
                .setup().get();

        // 400 kB left, below the 1 MiB threshold
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100, 100);
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_FULL));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(nm).getNotification(105));

        // Keeps the last recorded send params, so assertSame below shows that no new send
        // happened, whatever an earlier send left there.
        Object before = smsManager().getLastSentMultipartTextMessageParams();
        ((android.widget.EditText) composer.findViewById(R.id.text_editor)).setText("hi");
        composer.findViewById(R.id.send_button).performClick();
        // The send may run off the main thread, so this wait means a refused send is not just one
        // that has not happened yet.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertSame(before, smsManager().getLastSentMultipartTextMessageParams());

        // 50000 free blocks is about 200 MB at the block size implied by the 400 kB figure above,
        // well over the threshold.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_NOT_FULL));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(105));
        // The text is not set again, so the editor must still hold "hi" from the refused attempt
        // for this send to match.
        composer.findViewById(R.id.send_button).performClick();
        // The send completes asynchronously, so the check polls for the sent text instead of
        // reading it once.
        assertTrue(SmsHost.waitFor(() -> SmsHost.lastSentText().equals("hi")));
    }
}
