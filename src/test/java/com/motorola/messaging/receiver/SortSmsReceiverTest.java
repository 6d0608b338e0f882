/*
 * Sends an ordered SORT_SMS broadcast straight to SortSmsReceiver. A final result receiver then
 * captures the result extras the receiver leaves, and the test checks that the PDUs in them come
 * back in sequence order.
 */
package com.motorola.messaging.receiver;

import static org.junit.Assert.assertArrayEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;

@RunWith(RobolectricTestRunner.class)
public class SortSmsReceiverTest {

    /** Job: multipart PDUs that arrive out of order come back in sequence order. */
    @Test
    public void ordersPdusBySequenceNumber() {
        Context context = RuntimeEnvironment.getApplication();
        // Each array holds one distinct byte, so the expected order is easy to compare.
        byte[] first = {1}, second = {2}, third = {3};
        Intent intent = new Intent("com.motorola.messaging.SORT_SMS")
                .setClass(context, SortSmsReceiver.class)
                .putExtra("pdus", (Serializable) new Object[] {third, first, second})
                .putExtra("seqNums", new int[] {2, 0, 1});
        // A one-element array lets the anonymous receiver hand the extras back, since a captured
        // local must be effectively final.
        final Bundle[] result = new Bundle[1];
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Passing true creates an empty bundle when none was set, so result[0] is not null
                // once this runs.
                result[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        // The ordered broadcast and its final receiver both run on the main looper, so idling it
        // fills result[0].
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new byte[][] {first, second, third},
                (byte[][]) result[0].getSerializable("orderedPdus"));
    }
}
