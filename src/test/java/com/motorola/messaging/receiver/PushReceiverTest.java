package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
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

    /**
     * Job 24: an MMS notification pushed twice is fetched once from the MMSC, stored in the inbox
     * with its text, and acknowledged.
     */
    @Test
    public void pushedNotificationIsRetrievedStoredAndAcknowledgedOnce() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("pref_key_mms_auto_retrieval", true).commit();
        MmsPlatform platform = new MmsPlatform(true);
        String location = MmsPlatform.depositAtMmsc(mMmsc, "see you at noon");
        byte[] push = MmsPlatform.notificationInd("T1", location);

        mContext.sendBroadcast(MmsPlatform.wapPush(push));
        assertTrue(platform.runUntil(() -> count("content://mms/inbox", "m_type = 132") == 1
                && MmsPlatform.lastBroadcast(
                        "android.intent.action.TRANSACTION_COMPLETED_ACTION") != null));
        mContext.sendBroadcast(MmsPlatform.wapPush(push));
        platform.runUntil(() -> false);

        assertEquals(1, count("content://mms/inbox", null));
        assertEquals(1, count("content://mms/part", "text = 'see you at noon'"));
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND).size());
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
    }

    private int count(String uri, String where) {
        Cursor c = mContext.getContentResolver().query(Uri.parse(uri), null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
