package com.motorola.messaging.transaction;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.pdu.NotificationInd;
import com.motorola.messaging.pdu.PduParser;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.util.PduCache;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.stubs.MmsProvider;
import com.motorola.messaging.stubs.MmsSmsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private Context mContext;
    private DownloadManager mDownloadManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
        // Each test has a new store whose ids start again at 1; drop the last test's messages.
        PduCache.getInstance().purge(Uri.parse("content://mms"));
        mDownloadManager = new DownloadManager(mContext);
    }

    /**
     * An m-notification-ind as pushed by the MMSC, persisted to the inbox as PushReceiver does.
     *
     * @param expiry the X-Mms-Expiry value: token 0x80 absolute date or 0x81 relative seconds
     */
    private Uri receiveNotification(int expiryToken, int expirySeconds) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] { (byte) 0x8C, (byte) 0x82, (byte) 0x98 });
        pdu.write("T1\0".getBytes(StandardCharsets.US_ASCII));
        pdu.write(new byte[] { (byte) 0x8D, (byte) 0x92 });
        byte[] from = "+15551234/TYPE=PLMN\0".getBytes(StandardCharsets.US_ASCII);
        pdu.write(new byte[] { (byte) 0x89, (byte) (from.length + 1), (byte) 0x80 });
        pdu.write(from);
        pdu.write(new byte[] { (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 0x01, 0x64 });
        pdu.write(new byte[] { (byte) 0x88, 0x06, (byte) expiryToken, 0x04,
                (byte) (expirySeconds >>> 24), (byte) (expirySeconds >>> 16),
                (byte) (expirySeconds >>> 8), (byte) expirySeconds });
        pdu.write((byte) 0x83);
        pdu.write("http://127.0.0.1/mms/msg/M1\0".getBytes(StandardCharsets.US_ASCII));

        NotificationInd ind = (NotificationInd) new PduParser(pdu.toByteArray()).parse();
        return PduPersister.getPduPersister(mContext).persist(ind,
                Telephony.Mms.Inbox.CONTENT_URI);
    }

    /**
     * Job: a notification goes through its download states (not started, downloading, transient
     * failure), kept in the row.
     */
    @Test
    public void markStateStoresTheStateThatGetStateReads() throws Exception {
        Uri uri = receiveNotification(0x81, 3600);
        assertEquals(128, mDownloadManager.getState(uri));

        assertEquals(DownloadManager.Result.SUCCESS, mDownloadManager.markState(uri, 129));
        assertEquals(129, mDownloadManager.getState(uri));

        assertEquals(DownloadManager.Result.SUCCESS, mDownloadManager.markState(uri, 130));
        assertEquals(130, mDownloadManager.getState(uri));
    }

    /**
     * An expired notification can't start downloading: it is marked as permanently failed.
     */
    @Test
    public void expiredNotificationCannotStartDownloading() throws Exception {
        int anHourAgo = (int) (System.currentTimeMillis() / 1000L) - 3600;
        Uri uri = receiveNotification(0x80, anHourAgo);

        assertEquals(DownloadManager.Result.EXPIRED, mDownloadManager.markState(uri, 129));
        assertEquals(135, mDownloadManager.getState(uri));
    }

    /**
     * A notification that is gone can't be marked.
     */
    @Test
    public void missingNotificationFails() {
        Uri uri = Uri.parse("content://mms/inbox/999");

        assertEquals(DownloadManager.Result.FAILURE, mDownloadManager.markState(uri, 129));
        assertEquals(DownloadManager.Result.FAILURE, mDownloadManager.markState(uri, 130));
    }
}
