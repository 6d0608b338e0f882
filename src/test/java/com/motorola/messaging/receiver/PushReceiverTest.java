/*
 * Tests WAP-push handling of MMS PDUs from end to end. A notification leads to a retrieval from
 * the stub MMSC, and delivery and read reports are matched to a sent message by its Message-ID.
 * Each test wraps a PDU with MmsPlatform.wapPush, broadcasts it, and uses runUntil to drive the
 * transaction work until rows appear in the MMS provider, counted with count. The pdu helper
 * builds report PDUs byte by byte; depositAtMmsc and notificationInd build the retrieval case.
 */
package com.motorola.messaging.receiver;

import static com.motorola.messaging.SmsHost.threadOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.stubs.MmscServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private static final String SEND_STATUS = "com.motorola.contracts.messaging.intent.SEND_STATUS";
    private Context mContext;
    private final MmscServer mMmsc = new MmscServer();
    @Rule
    public final TestRule mMmscRule = MmsPlatform.mmsc(mMmsc);

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * Job: an MMS notification pushed twice is fetched once from the MMSC, stored in the inbox
     * with its text, and acknowledged.
     */
    @Test
    public void pushedNotificationIsRetrievedStoredAndAcknowledgedOnce() throws Exception {
        // The preference is committed before the platform starts, so that the fetch runs straight
        // after the push.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("pref_key_mms_auto_retrieval", true).commit();
        MmsPlatform platform = new MmsPlatform(true);
        // The stub MMSC holds the message text, and the returned location is what the notification
        // points at.
        String location = MmsPlatform.depositAtMmsc(mMmsc, "see you at noon");
        byte[] push = MmsPlatform.notificationInd("T1", location);

        mContext.sendBroadcast(MmsPlatform.wapPush(push));
        // The first push is waited on until its row is stored and its transaction completes, so
        // the second push only arrives after the first has finished.
        assertTrue(platform.runUntil(() -> count("content://mms/inbox", "m_type = 132") == 1
                && MmsPlatform.lastBroadcast(
                        "android.intent.action.TRANSACTION_COMPLETED_ACTION") != null));
        // The same bytes with the same transaction id, T1. The condition never holds, so runUntil
        // runs the pending work for as long as it allows, because nothing marks the end of the
        // duplicate.
        mContext.sendBroadcast(MmsPlatform.wapPush(push));
        platform.runUntil(() -> false);

        // These counts show that the duplicate added no second row, acknowledgement or
        // notification.
        assertEquals(1, count("content://mms/inbox", null));
        assertEquals(1, count("content://mms/part", "text = 'see you at noon'"));
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND).size());
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }

    /**
     * Job: a delivery report and a read report for a sent MMS are stored in its thread, and the
     * delivery report is broadcast with the message's id.
     */
    @Test
    public void deliveryAndReadReportsAreRecordedInTheSentMessagesThread() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);
        // The sent message is given Message-ID M7, the value both report PDUs carry, so the
        // reports can find it.
        Uri sent = MmsPlatform.storeSendReq(Telephony.Mms.Sent.CONTENT_URI);
        ContentValues values = new ContentValues();
        values.put("m_id", "M7");
        mContext.getContentResolver().update(sent, values, null, null);
        final long threadId = threadOf(sent);

        // m-delivery-ind: version, Message-ID, To, Date, Status retrieved.
        mContext.sendBroadcast(MmsPlatform.wapPush(pdu(0x8C, 0x86, 0x8D, 0x92, 0x8B, "M7",
                0x97, "5551234/TYPE=PLMN", 0x85, 0x04, 0x65, 0x00, 0x00, 0x00, 0x95, 0x81)));
        // m-read-orig-ind: version, Message-ID, To, From, Date, Read-Status read.
        byte[] from = "5551234/TYPE=PLMN".getBytes();
        // The From length, from.length + 2, counts the token byte before the address, the address
        // and the NUL that pdu appends: 17 address bytes give 19.
        mContext.sendBroadcast(MmsPlatform.wapPush(pdu(0x8C, 0x88, 0x8D, 0x92, 0x8B, "M7",
                0x97, "+15559999/TYPE=PLMN", 0x89, from.length + 2, 0x80, "5551234/TYPE=PLMN",
                0x85, 0x04, 0x65, 0x00, 0x00, 0x01, 0x9B, 0x80)));

        // Both reports must end up as rows in the sent message's thread.
        assertTrue(platform.runUntil(() -> count("content://mms",
                "m_type IN (134, 136) AND thread_id = " + threadId) == 2));
        Intent status = MmsPlatform.lastBroadcast(SEND_STATUS);
        assertEquals("MMS_DELIVERED", status.getStringExtra("type"));
        assertTrue(status.getBooleanExtra("status", false));
        assertEquals(ContentUris.parseId(sent), status.getLongExtra("id", 0));
    }

    /** A report for a message that was never sent from here is dropped. */
    @Test
    public void reportForAnUnknownMessageIsDropped() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);

        // No message is stored in this test, so Message-ID M8 matches nothing.
        mContext.sendBroadcast(MmsPlatform.wapPush(pdu(0x8C, 0x86, 0x8D, 0x92, 0x8B, "M8",
                0x97, "5551234/TYPE=PLMN", 0x85, 0x04, 0x65, 0x00, 0x00, 0x00, 0x95, 0x81)));
        platform.runUntil(() -> false);

        assertEquals(0, count("content://mms", null));
        assertEquals(null, MmsPlatform.lastBroadcast(SEND_STATUS));
    }

    /** A PDU from header bytes and NUL-ended text values, in order. */
    private static byte[] pdu(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            if (item instanceof String) {
                byte[] text = ((String) item).getBytes();
                out.write(text, 0, text.length);
                out.write(0);
            } else {
                out.write((Integer) item);
            }
        }
        return out.toByteArray();
    }

    /**
     * Counts rows under the uri that match the selection; the cursor is closed even if getCount
     * throws.
     */
    private int count(String uri, String where) {
        Cursor c = mContext.getContentResolver().query(Uri.parse(uri), null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
