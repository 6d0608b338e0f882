package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.stubs.MmsSmsProvider;
import com.motorola.messaging.stubs.SmsProvider;
import com.motorola.messaging.util.MessagingIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStatusReceiverTest {
    /**
     * A GSM SMS-STATUS-REPORT (3GPP TS 23.040 9.2.2.3) for +15551234567 with TP-Status 0
     * (received by the recipient): no SMSC address, first octet 0x06, reference 1, the recipient,
     * service centre and discharge times, status.
     */
    private static final byte[] DELIVERED_REPORT = new byte[] {
            0x00, 0x06, 0x01,
            0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7,
            0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00,
            0x62, 0x21, 0x61, 0x21, 0x01, 0x00, 0x00,
            0x00 };

    /**
     * Job: the delivery report of a sent SMS sets the status of its row, which the delivery
     * report screen shows.
     */
    @Test
    public void deliveryReportStatusIsStoredInTheMessageRow() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
        ContentValues values = new ContentValues();
        values.put("address", "+15551234567");
        values.put("body", "Hello");
        values.put("status", 32); // pending: sent, report awaited
        Uri sms = context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);

        Intent report = new Intent(MessagingIntents.ACTION_SMS_DELIVERED, sms, context,
                MessageStatusReceiver.class);
        report.putExtra("pdu", DELIVERED_REPORT);
        report.putExtra("format", "3gpp");
        new MessageStatusReceiver().onReceive(context, report);

        Cursor c = context.getContentResolver().query(sms, new String[] { "status" }, null,
                null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
