package com.motorola.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduComposer;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.stubs.MmscServer;
import com.motorola.messaging.stubs.TelephonyProvider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the platform's part for the MMS jobs: the SIM and mobile data state, the MMS network
 * (connected or not, with the connectivity broadcast the platform sends when it comes up), and the
 * services the app asks to start, which are created and given each start intent in turn.
 */
public class MmsPlatform {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private int mStartId;

    /** A SIM that is ready, mobile data on, and the MMS network connected or not. */
    public MmsPlatform(boolean mmsConnected) {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDataEnabled(true);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        setMmsNetwork(mmsConnected);
    }

    /** The MMS network's state as ConnectivityManager reports it. */
    public NetworkInfo setMmsNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE_MMS, 0, true, connected);
        // The platform names the APN the MMS network runs on (the stand-in's current APN).
        shadowOf(info).setExtraInfo("loopback");
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS, info);
        return info;
    }

    /** The MMS network comes up, and the platform says so with its connectivity broadcast. */
    public void connectMmsNetwork() {
        NetworkInfo info = setMmsNetwork(true);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra("networkInfo", info);
        mContext.sendBroadcast(intent);
    }

    /**
     * Runs the main looper and starts each service the app asks for (creating it on its first
     * start), until the condition holds or ten seconds pass.
     */
    public boolean runUntil(Callable<Boolean> condition) throws Exception {
        return runUntil(condition, 10000);
    }

    /** As runUntil(condition), for at most this many milliseconds. */
    public boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                start(intent);
            }
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            controller = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(name), intent).create();
            mServices.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++mStartId);
    }

    /** Whether the last service of this class that the app started has stopped itself. */
    public boolean stoppedBySelf(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = mServices.get(service.getName());
        return controller != null && shadowOf(controller.get()).isStoppedBySelf();
    }

    /**
     * Runs the MMSC stand-in around each test: started before it, with the current APN pointing
     * at it, and stopped after it.
     */
    public static TestRule mmsc(final MmscServer mmsc) {
        return new ExternalResource() {
            @Override
            protected void before() throws Throwable {
                mmsc.start();
                TelephonyProvider.setMmsc(mmsc.getUrl(), null, -1);
            }

            @Override
            protected void after() {
                mmsc.stop();
            }
        };
    }

    /** A SendReq to 5551234, subject "s", with one text part, stored in the given box. */
    public static Uri storeSendReq(Uri box) throws Exception {
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue("5551234") });
        req.setSubject(new EncodedStringValue("s"));
        PduBody body = new PduBody();
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text_0.txt".getBytes());
        part.setCharset(106);
        part.setData("hello".getBytes("UTF-8"));
        body.addPart(part);
        req.setBody(body);
        return PduPersister.getPduPersister(RuntimeEnvironment.getApplication()).persist(req, box);
    }

    /** The msg_box of the MMS at uri (1 inbox, 2 sent, 3 drafts, 4 outbox), or -1 if gone. */
    public static int msgBox(Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://mms/" + uri.getLastPathSegment()),
                new String[] { "msg_box" }, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * The broadcasts the app has sent so far. The host's list is synchronized, and the app's
     * threads add to it while a test runs: it is copied under its lock.
     */
    public static List<Intent> broadcasts() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        synchronized (sent) {
            return new ArrayList<Intent>(sent);
        }
    }

    /** The last broadcast the app sent with this action, or null. */
    public static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Another phone's message kept at the MMSC: an m-send-req with a text part, to 5550001 or
     * to the given recipients, is posted to it, and the content location the MMSC gives it is
     * returned.
     */
    public static String depositAtMmsc(MmscServer mmsc, String text, String... to)
            throws Exception {
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(
                to.length == 0 ? new String[] { "5550001" } : to));
        req.setSubject(new EncodedStringValue("s"));
        PduBody body = new PduBody();
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text_0.txt".getBytes());
        part.setContentId("<text_0>".getBytes());
        part.setCharset(106);
        part.setData(text.getBytes("UTF-8"));
        body.addPart(part);
        req.setBody(body);
        byte[] pdu = new PduComposer(RuntimeEnvironment.getApplication(), req).make();
        HttpURLConnection conn = (HttpURLConnection) new URL(mmsc.getUrl()).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", MmscServer.MMS_CONTENT_TYPE);
        conn.getOutputStream().write(pdu);
        conn.getInputStream().close();
        List<MmscServer.Post> posts = mmsc.getPosts(0x80);
        return posts.get(posts.size() - 1).contentLocation;
    }

    /** The WAP push the platform sends for an MMS PDU (m-notification-ind, m-delivery-ind...). */
    public static Intent wapPush(byte[] pdu) {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setClassName(context, "com.motorola.messaging.receiver.PushReceiver");
        push.setType(MmscServer.MMS_CONTENT_TYPE);
        push.putExtra("data", pdu);
        return push;
    }

    /**
     * An m-notification-ind (OMA-MMS-ENC 6.2): transaction id, version 1.2, From, class personal,
     * size, expiry in a day, and the content location.
     */
    public static byte[] notificationInd(String transactionId, String contentLocation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x8C);
        out.write(0x82);
        out.write(0x98);
        text(out, transactionId);
        out.write(0x8D);
        out.write(0x92);
        byte[] from = "+15550001/TYPE=PLMN\0".getBytes();
        out.write(0x89);
        out.write(from.length + 1);
        out.write(0x80);
        out.write(from, 0, from.length);
        out.write(0x8A);
        out.write(0x80);
        out.write(0x8E);
        out.write(0x02);
        out.write(0x04);
        out.write(0x00);
        out.write(0x88);
        out.write(0x05);
        out.write(0x81);
        out.write(0x03);
        out.write(0x01);
        out.write(0x51);
        out.write(0x80);
        out.write(0x83);
        text(out, contentLocation);
        return out.toByteArray();
    }

    private static void text(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes();
        out.write(bytes, 0, bytes.length);
        out.write(0);
    }
}
