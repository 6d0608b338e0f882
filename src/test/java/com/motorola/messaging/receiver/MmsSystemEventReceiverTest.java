package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.stubs.MmscServer;
import com.motorola.messaging.stubs.TelephonyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MmsSystemEventReceiverTest {
    private Context mContext;
    private MmscServer mMmsc;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mMmsc = new MmscServer().start();
        TelephonyProvider.setMmsc(mMmsc.getUrl(), null, -1);
    }

    @After
    public void tearDown() {
        mMmsc.stop();
    }

    /** Job 28: SEND_MMS for a stored message posts it to the MMSC and moves it to sent. */
    @Test
    public void sendMmsBroadcastSendsTheStoredMessage() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);
        final Uri uri = storeSendReq(mContext, "hello");

        Intent send = new Intent("com.motorola.contracts.messaging.intent.SEND_MMS", uri);
        send.setClass(mContext, MmsSystemEventReceiver.class).putExtra("x", "y");
        mContext.sendBroadcast(send);

        assertTrue(platform.runUntil(() -> msgBox(mContext, uri) == 2));
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).size());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        boolean status = false;
        for (Intent i : sent) {
            if ("com.motorola.contracts.messaging.intent.SEND_STATUS".equals(i.getAction())) {
                status = "MMS_SENT".equals(i.getStringExtra("type"))
                        && i.getBooleanExtra("status", false);
            }
        }
        assertTrue(status);
    }

    /** A SendReq to 5551234 with one text part, stored in the outbox. */
    static Uri storeSendReq(Context context, String text) throws Exception {
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue("5551234") });
        req.setSubject(new EncodedStringValue("s"));
        PduBody body = new PduBody();
        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setContentLocation("text_0.txt".getBytes());
        part.setCharset(106);
        part.setData(text.getBytes("UTF-8"));
        body.addPart(part);
        req.setBody(body);
        return PduPersister.getPduPersister(context).persist(req,
                Telephony.Mms.Outbox.CONTENT_URI);
    }

    static int msgBox(Context context, Uri uri) {
        Cursor c = context.getContentResolver().query(
                Uri.parse("content://mms/" + uri.getLastPathSegment()),
                new String[] { "msg_box" }, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }
}
