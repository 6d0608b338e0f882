package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.column;
import static com.motorola.messaging.SmsHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.SmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeliveryReportActivityTest {
    /**
     * A GSM SMS-STATUS-REPORT (3GPP TS 23.040 9.2.2.3) for 5551234 with TP-Status 0 (received
     * by the recipient): no SMSC address, first octet 0x06, reference 1, the recipient, service
     * centre and discharge times, status.
     */
    private static final byte[] DELIVERED_REPORT = new byte[] {
            0x00, 0x06, 0x01,
            0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4,
            0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00,
            0x62, 0x21, 0x61, 0x21, 0x01, 0x00, 0x00,
            0x00 };

    /**
     * Job: with delivery reports on, the SMS goes with a delivery PendingIntent; the report
     * the platform sends through it reaches MessageStatusReceiver, which sets the row's status,
     * and DeliveryReportActivity shows it.
     */
    /** The recipient and status texts of the delivery report screen for one SMS row. */
    private static String[] shownReport(long id) {
        Application app = RuntimeEnvironment.getApplication();
        Intent show = new Intent(app, DeliveryReportActivity.class).putExtra("message_id", id)
                .putExtra("message_type", "sms");
        DeliveryReportActivity activity = Robolectric.buildActivity(
                DeliveryReportActivity.class, show).setup().get();
        // The platform's showDialog(0) asks onCreateDialog(0, null) for the dialog (the host's
        // shadow asks the one-argument form only)
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(0, null);
        dialog.show();
        ShadowLooper.idleMainLooper();
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        View row = rows.getView(0, null, dialog.getListView());
        return new String[] {
                ((TextView) row.findViewById(R.id.recipient_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.delivery_report_status)).getText().toString() };
    }

    /**
     * Job: with delivery reports on, the SMS goes with a delivery PendingIntent; the report
     * the platform sends through it reaches MessageStatusReceiver, which sets the row's status
     * from pending (32) to received (0), and DeliveryReportActivity shows the change.
     */
    @Test
    public void deliveryReportUpdatesTheRowAndIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmsHost host = new SmsHost();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_delivery_reports", true).commit();
        ShadowSmsManager.TextMultipartParams sent = SmsHost.send("hi");
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        host.runStartedServices();
        assertTrue(waitFor(() -> column("content://sms", "type").equals(Arrays.asList("2"))));
        assertEquals(Arrays.asList("32"), column("content://sms", "status"));
        long id = Long.parseLong(column("content://sms", "_id").get(0));
        String[] pending = shownReport(id);
        assertEquals("555-1234", pending[0]);

        Intent report = new Intent().putExtra("pdu", DELIVERED_REPORT).putExtra("format", "3gpp");
        sent.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, report);
        ShadowLooper.idleMainLooper();
        assertTrue(waitFor(() -> column("content://sms", "status").equals(Arrays.asList("0"))));
        String[] received = shownReport(id);
        assertEquals("555-1234", received[0]);
        assertNotEquals(pending[1], received[1]);

        // A text sent in two parts asks for one report, on its last part
        List<PendingIntent> reports = SmsHost.send(new String(new char[200]).replace('\0', 'a'))
                .getDeliveryIntents();
        assertEquals(2, reports.size());
        assertNull(reports.get(0));
        assertNotNull(reports.get(1));
    }
}
