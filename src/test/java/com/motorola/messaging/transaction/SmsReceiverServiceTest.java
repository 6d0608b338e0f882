/*
 * Drives incoming SMS under Robolectric: SmsHost.deliverPdu builds raw PDU bytes, deliverSms sends
 * them as an SMS_RECEIVED broadcast, runStartedServices runs the services that broadcast started,
 * and waitFor is given a condition the asserts need to come true. One test checks that a message
 * is stored unread, notified and announced, and that a repeated PDU is not stored again. The other
 * checks that a class-0 message opens ClassZeroActivity and leaves no row. The rows and
 * storedBroadcastUri helpers turn the provider's contents and the recorded broadcasts into values
 * the asserts can compare.
 */
package com.motorola.messaging.transaction;

import static com.motorola.messaging.SmsHost.deliverPdu;
import static com.motorola.messaging.SmsHost.deliverSms;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.SmsHost;
import com.motorola.messaging.activity.ClassZeroActivity;
import com.motorola.messaging.util.MessagingIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverServiceTest {

    /**
     * One host per test instance; both tests call runStartedServices on it after each delivery.
     */
    private final SmsHost mHost = new SmsHost();

    /**
     * Reads every row of uri with the given columns, sorted by _id so index 0 is the oldest
     * insert, each value as a string; the list size is the row count used by the waits below.
     */
    static List<String[]> rows(String uri, String... columns) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(uri), columns, null, null, "_id");
        List<String[]> rows = new java.util.ArrayList<String[]>();
        while (c.moveToNext()) {
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // getString on every column is why the read and seen flags are compared as "0"
                // below.
                row[i] = c.getString(i);
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }

    /** The uri that the last SMS_RECEIVED_STORED broadcast carries, or null. */
    private static String storedBroadcastUri() {
        String uri = null;
        // Later matches overwrite earlier ones, so the uri of the last such broadcast is returned.
        for (Intent sent : MmsPlatform.broadcasts()) {
            if ("android.provider.Telephony.SMS_RECEIVED_STORED".equals(sent.getAction())) {
                uri = sent.getStringExtra("uri");
            }
        }
        return uri;
    }

    /**
     * Job: an SMS_RECEIVED broadcast reaches PrivilegedSmsReceiver, SmsReceiverService stores
     * the message unread in the inbox, posts the new-message notification and broadcasts that it
     * is stored; the same PDU delivered again is not stored twice.
     */
    @Test
    public void receivedSmsIsStoredOnceNotifiedAndBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Kept in a variable so the very same bytes can be delivered again below as the repeat.
        byte[] pdu = deliverPdu("hello", 0x00);

        deliverSms(pdu);
        mHost.runStartedServices();
        assertTrue(waitFor(() -> rows("content://sms/inbox", "_id").size() == 1));

        // read "0" and seen "0" show the message landed unread and not yet seen.
        String[] row = rows("content://sms/inbox", "address", "body", "read", "seen").get(0);
        assertEquals("5551234", row[0]);
        assertEquals("hello", row[1]);
        assertEquals("0", row[2]);
        assertEquals("0", row[3]);

        NotificationManager nm = (NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(
                MessagingIntents.NOTIFICATION_ID) != null));
        assertTrue(waitFor(() -> storedBroadcastUri() != null));

        // The service handles its starts in order: once the next message is in, the repeated one
        // has been handled.
        deliverSms(pdu);
        deliverSms(deliverPdu("bye", 0x00));
        // Two starts, one for the repeated PDU and one for "bye".
        mHost.runStartedServices(2);
        assertTrue(waitFor(() -> rows("content://sms/inbox", "_id").size() > 1));
        // A short pause so a row the repeat might still add would be in the count.
        Thread.sleep(100);
        List<String[]> bodies = rows("content://sms/inbox", "body");
        // Two rows, "hello" and "bye": the repeat added nothing, and with _id order "bye" sits at
        // index 1.
        assertEquals(2, bodies.size());
        assertEquals("bye", bodies.get(1)[0]);
    }

    /**
     * Job: a class-0 SMS arriving through SMS_RECEIVED is not stored; SmsReceiverService opens
     * ClassZeroActivity with its PDU, which shows the text.
     */
    @Test
    public void classZeroSmsIsShownAndNotStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // 0x10 where the first test passes 0x00; this PDU must never be written to the provider.
        deliverSms(deliverPdu("Flash", 0x10));
        mHost.runStartedServices();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ClassZeroActivity.class.getName(), shown.getComponent().getClassName());

        // The activity is built with the started intent so it reads the PDU from it; idling the
        // main looper lets the dialog it posts be shown.
        Robolectric.buildActivity(ClassZeroActivity.class, shown).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Flash", shadowOf(dialog).getMessage().toString());
        assertEquals(0, rows("content://sms", "_id").size());
    }
}
