/*
 * Tests that a SEND_MMS broadcast aimed at MmsSystemEventReceiver sends an MMS already stored in
 * the outbox. The MmscServer stub, installed by the mmsc rule, records every PDU posted to it.
 * MmsPlatform stores the message, runs the transaction work until a condition holds, and returns
 * the last broadcast seen for an action, such as SEND_STATUS.
 */
package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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


@RunWith(RobolectricTestRunner.class)
public class MmsSystemEventReceiverTest {
    private static final String SEND_STATUS = "com.motorola.contracts.messaging.intent.SEND_STATUS";
    private Context mContext;
    private final MmscServer mMmsc = new MmscServer();
    @Rule
    public final TestRule mMmscRule = MmsPlatform.mmsc(mMmsc);

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Job: SEND_MMS for a stored message posts it to the MMSC and moves it to sent. */
    @Test
    public void sendMmsBroadcastSendsTheStoredMessage() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);
        final Uri uri = MmsPlatform.storeSendReq(Telephony.Mms.Outbox.CONTENT_URI);

        Intent send = new Intent("com.motorola.contracts.messaging.intent.SEND_MMS", uri);
        send.setClass(mContext, MmsSystemEventReceiver.class).putExtra("x", "y");
        mContext.sendBroadcast(send);

        // Both the move to msg_box 2 and the status broadcast are awaited, so the checks below see
        // the finished send.
        assertTrue(platform.runUntil(() -> MmsPlatform.msgBox(uri) == 2
                && MmsPlatform.lastBroadcast(SEND_STATUS) != null));
        // Exactly one send request reached the MMSC.
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).size());
        Intent status = MmsPlatform.lastBroadcast(SEND_STATUS);
        assertEquals("MMS_SENT", status.getStringExtra("type"));
        assertTrue(status.getBooleanExtra("status", false));
    }
}
