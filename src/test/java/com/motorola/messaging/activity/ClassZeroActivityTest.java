package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.stubs.SmsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClassZeroActivityTest {

    /**
     * A GSM SMS-DELIVER (3GPP 23.040 9.2.2.1) from 5551234 with data coding 0x10: GSM 7-bit,
     * message class 0. The user data is the 7-bit packed text.
     */
    private static byte[] classZeroPdu(String packedText, int septets) {
        String hex = "00"          // no SMSC address
                + "04"             // SMS-DELIVER, no more messages
                + "0781551532F4" // originating address 5551234, unknown type
                + "00"             // protocol identifier
                + "10"             // data coding: class 0, GSM 7-bit
                + "62216121000000" // time stamp 2026-12-16 12:00:00
                + String.format("%02X", septets) + packedText;
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return pdu;
    }

    private static Intent intentFor(byte[] pdu) {
        return new Intent(RuntimeEnvironment.getApplication(), ClassZeroActivity.class)
                .putExtra("pdu", pdu).putExtra("format", "3gpp");
    }

    private static AlertDialog shownDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Job: class 0 messages are shown one after another, queued while one is on screen;
     * Cancel drops one unstored, Save stores it in the inbox; hasMessagesToShow stays true until
     * the last is dismissed, and then the activity closes.
     */
    @Test
    public void showsQueuedClassZeroMessagesAndStoresOnlyTheSavedOne() {
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        assertFalse(ClassZeroActivity.hasMessagesToShow());

        ActivityController<ClassZeroActivity> controller = Robolectric.buildActivity(
                ClassZeroActivity.class, intentFor(classZeroPdu("C8329BFD06", 5))).setup();
        AlertDialog first = shownDialog();
        assertEquals("Hello", shadowOf(first).getMessage().toString());
        assertTrue(ClassZeroActivity.hasMessagesToShow());

        // A second message arrives while the first is on screen
        controller.newIntent(intentFor(classZeroPdu("C834", 2)));
        assertTrue(first.isShowing());

        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AlertDialog second = shownDialog();
        assertEquals("Hi", shadowOf(second).getMessage().toString());
        assertTrue(ClassZeroActivity.hasMessagesToShow());

        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ClassZeroActivity.hasMessagesToShow());
        assertTrue(controller.get().isFinishing());

        // Only the saved message is stored, read, in the inbox (saving runs in the background)
        Uri inbox = Uri.parse("content://sms/inbox");
        long deadline = System.currentTimeMillis() + 5000;
        int count = 0;
        do {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(inbox,
                    new String[] {"address", "body", "read"}, null, null, null);
            try {
                count = c.getCount();
                if (count == 1) {
                    c.moveToFirst();
                    assertEquals("5551234", c.getString(0));
                    assertEquals("Hi", c.getString(1));
                    assertEquals(1, c.getInt(2));
                }
            } finally {
                c.close();
            }
        } while (count == 0 && sleep() && System.currentTimeMillis() < deadline);
        assertEquals(1, count);
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }
}
