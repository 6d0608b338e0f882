package com.motorola.messaging.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.stubs.MmscServer;
import com.motorola.messaging.stubs.TelephonyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TransactionServiceTest {
    private Context mContext;
    private MmscServer mMmsc;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        mContext = RuntimeEnvironment.getApplication();
        mMmsc = new MmscServer().start();
        TelephonyProvider.setMmsc(mMmsc.getUrl(), null, -1);
    }

    @After
    public void tearDown() {
        mMmsc.stop();
    }

    /**
     * Job 12: with auto-retrieve off the notification waits in the inbox; the download request
     * (uri, type 1) fetches the message, replaces the notification and acknowledges it.
     */
    @Test
    public void deferredNotificationIsDownloadedOnRequest() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("pref_key_mms_auto_retrieval", false).commit();
        MmsPlatform platform = new MmsPlatform(true);
        String location = MmsPlatform.depositAtMmsc(mMmsc, "see you at noon");
        mContext.sendBroadcast(MmsPlatform.wapPush(MmsPlatform.notificationInd("T1", location)));
        assertTrue(platform.runUntil(() -> MmsPlatform.lastBroadcast(
                "android.intent.action.TRANSACTION_COMPLETED_ACTION") != null));
        assertEquals(1, count("m_type = 130"));
        assertEquals(0, count("m_type = 132"));
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND).size());
        final Uri notification = Uri.parse("content://mms/inbox/" + firstId("m_type = 130"));

        // What the thread's download button does.
        assertEquals(DownloadManager.Result.SUCCESS, TransactionManager.getInstance()
                .getDownloadManager().markState(notification, DownloadManager.STATE_DOWNLOADING));
        Intent download = new Intent(mContext, TransactionService.class);
        download.putExtra("uri", notification.toString());
        download.putExtra("type", 1);
        mContext.startService(download);

        assertTrue(platform.runUntil(() -> count("m_type = 132") == 1
                && count("m_type = 130") == 0
                && mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND).size() == 1));
    }

    private int count(String where) {
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms/inbox"), null,
                where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private long firstId(String where) {
        Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms/inbox"),
                new String[] { "_id" }, where, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
