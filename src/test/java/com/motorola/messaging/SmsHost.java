package com.motorola.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;

import com.android.internal.telephony.GsmAlphabet;
import com.motorola.messaging.service.NoConfirmationSendService;
import com.motorola.messaging.transaction.SmsReceiverService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The platform's part in the SMS jobs, played on Robolectric: a phone with one SIM that can send
 * SMS and a data partition with room, the SMS_RECEIVED broadcast, and the service starts the app
 * asks for.
 */
public class SmsHost {
    private ServiceController<SmsReceiverService> mService;

    /** One SIM (subscription 1) that sends SMS; 200 MB free on the data partition. */
    public SmsHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(
                PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The host has no "isms" service to name the SIM that sends
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    public static ShadowSmsManager smsManager() {
        return shadowOf(SmsManager.getDefault());
    }

    /** The text of the last multipart send SmsManager took, or "". */
    public static String lastSentText() {
        ShadowSmsManager.TextMultipartParams sent =
                smsManager().getLastSentMultipartTextMessageParams();
        return sent == null ? "" : String.join("", sent.getParts());
    }

    /** One column of the rows of a content uri, in _id order. */
    public static List<String> column(String uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(uri), new String[] { column }, null, null, "_id");
        List<String> values = new ArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    /** The thread of a stored message. */
    public static long threadOf(Uri message) {
        return Long.parseLong(column(message.toString(), "thread_id").get(0));
    }

    /** Runs the main looper until the condition holds, or ten seconds pass. */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 5; i++) {
            if (Start.waitFor(condition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A GSM SMS-DELIVER (3GPP TS 23.040 9.2.2.1) from 5551234, GSM 7-bit text, with the given
     * data coding scheme (0x00 plain, 0x10 class 0), time stamp 2026-12-16 12:00:00.
     */
    public static byte[] deliverPdu(String text, int dcs) throws Exception {
        byte[] ud = GsmAlphabet.stringToGsm7BitPacked(text);
        byte[] head = new byte[] {
                0x00,                                          // no SMSC address
                0x04,                                          // SMS-DELIVER
                0x07, (byte) 0x81, 0x55, 0x15, 0x32, (byte) 0xF4, // from 5551234
                0x00,                                          // protocol identifier
                (byte) dcs,
                0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00 };    // time stamp
        byte[] pdu = new byte[head.length + ud.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(ud, 0, pdu, head.length, ud.length);
        return pdu;
    }

    /** Sends text to 5551234 through the app's respond-via-message service. */
    public static ShadowSmsManager.TextMultipartParams send(String text) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.mms.intent.action.SENDTO_NO_CONFIRMATION",
                Uri.parse("smsto:5551234")).putExtra(Intent.EXTRA_TEXT, text)
                .setClass(app, NoConfirmationSendService.class);
        Robolectric.buildService(NoConfirmationSendService.class, intent).create()
                .startCommand(0, 1);
        if (!waitFor(() -> lastSentText().equals(text))) {
            throw new AssertionError("not sent: " + text);
        }
        return smsManager().getLastSentMultipartTextMessageParams();
    }

    /** The platform's SMS_RECEIVED broadcast for one PDU. */
    public static void deliverSms(byte[] pdu) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu })
                .putExtra("format", "3gpp");
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Hands the app's startService calls for SmsReceiverService to one service instance, created
     * once as in a device process, until one has come; other started services are dropped.
     */
    public void runStartedServices() throws Exception {
        runStartedServices(1);
    }

    /**
     * As {@link #runStartedServices()}, until the given number of starts has come (the app makes
     * them from a background task), or ten seconds pass.
     */
    public void runStartedServices(int starts) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final int[] handed = new int[1];
        Start.waitFor(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (!SmsReceiverService.class.getName().equals(
                        started.getComponent().getClassName())) {
                    continue;
                }
                if (mService == null) {
                    mService = Robolectric.buildService(SmsReceiverService.class, started)
                            .create();
                }
                mService.withIntent(started).startCommand(0, 1);
                handed[0]++;
            }
            return handed[0] >= starts;
        });
    }

    /**
     * Runs the main looper, up to ten seconds, until no other thread runs the app's code. Work
     * that a test started and left running (the end of a send, a service's queries) would
     * otherwise reach the content providers after the test, and the host would keep those
     * providers, with the old test's data, for the next test.
     */
    public static void waitForAppThreads() throws Exception {
        Start.waitFor(() -> !appThreadRunning());
    }

    private static boolean appThreadRunning() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        threads.remove(Thread.currentThread());
        for (StackTraceElement[] stack : threads.values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.motorola.")) {
                    return true;
                }
            }
        }
        return false;
    }
}
