package com.motorola.messaging.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.ReadRecInd;
import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.stubs.MmscServer;
import com.motorola.messaging.stubs.TelephonyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ReadRecTransactionTest {
    private Context mContext;
    private MmscServer mMmsc;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mMmsc = new MmscServer().start();
    }

    @After
    public void tearDown() {
        mMmsc.stop();
    }

    /**
     * Job: accepting the read-report prompt queues a read report, and TransactionService posts
     * it to the MMSC and moves it to sent.
     */
    @Test
    public void acceptedReadReportIsSentByTheService() throws Exception {
        TelephonyProvider.setMmsc(mMmsc.getUrl(), null, -1);
        MmsPlatform platform = new MmsPlatform(true);

        MmsMessageSender.sendReadRec(mContext, "+15551234", "M7", PduHeaders.READ_STATUS_READ);

        assertTrue(platform.runUntil(() -> count("content://mms/sent") == 1));
        MmscServer.Post post = mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_READ_REC_IND).get(0);
        assertTrue(new String(post.body, StandardCharsets.ISO_8859_1).contains("\u008BM7\u0000"));
        assertEquals(0, count("content://mms/outbox"));
    }

    private int count(String uri) {
        Cursor c = mContext.getContentResolver().query(Uri.parse(uri), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Job: a read report queued in the outbox is posted to the MMSC and moved to the sent box.
     */
    @Test
    public void readReportIsPostedAndMovedToSent() {
        MmsMessageSender.sendReadRec(mContext, "+15551234", "M7", PduHeaders.READ_STATUS_READ);
        Uri outbox = Uri.parse("content://mms/outbox");
        Cursor c = mContext.getContentResolver().query(outbox, new String[] { "_id" }, null,
                null, null);
        c.moveToFirst();
        Uri uri = Uri.withAppendedPath(outbox, c.getString(0));
        c.close();

        ReadRecTransaction transaction = new ReadRecTransaction(mContext, 1,
                new TransactionSettings(mMmsc.getUrl(), null, -1), uri.toString());
        transaction.setManager(TransactionManager.getInstance());
        transaction.run();

        assertEquals(Transaction.State.SUCCESS, transaction.getState().getState());
        MmscServer.Post post = mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_READ_REC_IND).get(0);
        assertTrue(post.pdu instanceof ReadRecInd);
        // The report names the message it is about (Message-ID header, 0x8B).
        assertTrue(new String(post.body, StandardCharsets.ISO_8859_1).contains("\u008BM7\u0000"));
        c = mContext.getContentResolver().query(uri, new String[] { "msg_box" }, null, null,
                null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();
    }
}
