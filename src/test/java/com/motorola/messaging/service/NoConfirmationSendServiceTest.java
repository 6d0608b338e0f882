/*
 * Starts NoConfirmationSendService with the intent its manifest filter resolves. The test then
 * checks three results: the text reaches the shadow SmsManager, a row with the address lands in
 * the SMS outbox, and no activity is started.
 */
package com.motorola.messaging.service;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.lastSentText;
import static com.motorola.messaging.SmsHost.smsManager;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.motorola.messaging.SmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoConfirmationSendServiceTest {

    /**
     * Job: respond via message. SENDTO_NO_CONFIRMATION smsto:5551234 with EXTRA_TEXT "busy"
     * (the intent the manifest's filter resolves) sends the SMS without opening a screen.
     */
    @Test
    public void respondViaMessageSendsWithoutAScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SmsHost();
        // setPackage limits resolution to this app, so resolveService finds the service declared
        // in its own manifest.
        Intent intent = new Intent("com.android.mms.intent.action.SENDTO_NO_CONFIRMATION",
                Uri.parse("smsto:5551234")).putExtra(Intent.EXTRA_TEXT, "busy")
                .setPackage(app.getPackageName());
        // Taking the component from the resolved info also checks the filter: if it stopped
        // matching, resolveService would return null and this line would throw.
        intent.setComponent(app.getPackageManager().resolveService(intent, 0)
                .serviceInfo.getComponentName());

        // No flags and start id 1, as for a first start.
        Robolectric.buildService(NoConfirmationSendService.class, intent).create()
                .startCommand(0, 1);

        // The send finishes asynchronously, so the test polls for it before reading the sent
        // params.
        assertTrue(waitFor(() -> lastSentText().equals("busy")));
        assertEquals("5551234",
                smsManager().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("5551234"), column("content://sms/outbox", "address"));
        // Robolectric returns null here when no activity was started, which shows that the send
        // needed no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
