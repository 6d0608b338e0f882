/*
 * Tests SendMessageUriReceiver, which gets a message uri in an ordered broadcast and answers with
 * a result code. The send helper addresses the broadcast to that receiver and adds a final
 * receiver that copies getResultCode() into mResult. Each test runs MmsPlatform until mResult is
 * non-zero, then checks the code and the posts recorded by the MmscServer stub.
 */
package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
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
public class SendMessageUriReceiverTest {
    private Context mContext;
    private final MmscServer mMmsc = new MmscServer();
    @Rule
    public final TestRule mMmscRule = MmsPlatform.mmsc(mMmsc);
    /**
     * A one-element array lets the anonymous result receiver write the code. 0 means no answer
     * yet, and it is reset before each test.
     */
    private final int[] mResult = { 0 };

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mResult[0] = 0;
    }

    /** Job: a stored message is sent, and the ordered broadcast's result code says so. */
    @Test
    public void storedMessageIsSentWithResultOk() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);
        // The message is stored as a draft; the wait below expects it to reach msg_box 2 once it
        // is sent.
        final Uri uri = MmsPlatform.storeSendReq(Telephony.Mms.Draft.CONTENT_URI);

        send(uri);

        // The transaction's end is awaited too, so that none of its work runs into the next test
        assertTrue(platform.runUntil(() -> mResult[0] != 0 && MmsPlatform.msgBox(uri) == 2
                && MmsPlatform.lastBroadcast(
                        "android.intent.action.TRANSACTION_COMPLETED_ACTION") != null));
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, mResult[0]);
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).size());
    }

    /** A uri that names no message answers the MMS error code and sends nothing. */
    @Test
    public void uriOfNoMessageAnswersItsErrorCode() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);

        // No message is stored in this test, so this uri names no row.
        send(Uri.parse("content://mms/99"));

        assertTrue(platform.runUntil(() -> mResult[0] != 0));
        assertEquals(101, mResult[0]);
        assertTrue(mMmsc.getPosts().isEmpty());
    }

    private void send(Uri uri) {
        Intent intent = new Intent("com.motorola.messaging.SEND_MESSAGE_URI", uri)
                .setClass(mContext, SendMessageUriReceiver.class);
        // The initial code passed here is 0, which is what mResult keeps if no receiver sets a
        // code; that is why 0 stands for no answer.
        mContext.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                mResult[0] = getResultCode();
            }
        }, null, 0, null, null);
    }
}
