/*
 * Checks that receiving an SMS past the configured message limit deletes the oldest unlocked
 * messages while keeping the locked one. SmsHost delivers the message and runs the services it
 * starts.
 */
package com.motorola.messaging.provider;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.deliverPdu;
import static com.motorola.messaging.SmsHost.deliverSms;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.SmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecyclerTest {

    /**
     * Job: with the message limit at 3, five messages from 5551234 (the oldest locked) and a
     * sixth received through SMS_RECEIVED, the oldest unlocked messages go until three unlocked
     * are left; the locked one stays.
     */
    @Test
    public void receivingPastTheLimitDeletesTheOldestUnlocked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmsHost host = new SmsHost();
        // With a limit of 3 and m1 locked, m2 and m3 go once m6 arrives, leaving m1 plus the three
        // newest unlocked: m4, m5 and m6.
        Recycler.getInstance().setMessageLimit(context, 3);
        long day = 24L * 3600 * 1000;
        // Dates run from nine days ago to five days ago, one day apart, so m1 is the oldest stored
        // message and m5 the newest.
        long start = System.currentTimeMillis() - 10 * day;
        for (int i = 1; i <= 5; i++) {
            Uri uri = Telephony.Sms.Inbox.addMessage(context, context.getContentResolver(),
                    "5551234", "m" + i, null, start + i * day, true);
            if (i == 1) {
                ContentValues locked = new ContentValues();
                locked.put("locked", 1);
                context.getContentResolver().update(uri, locked, null, null);
            }
        }

        deliverSms(deliverPdu("m6", 0x00));
        // A started service handles the received message, so deletion can happen only after this
        // runs.
        host.runStartedServices();

        // Polls until four rows remain, since deletion may finish after the service call returns.
        assertTrue(waitFor(() -> column("content://sms", "body").size() == 4));
        assertEquals(Arrays.asList("m1", "m4", "m5", "m6"), column("content://sms", "body"));
    }
}
