package com.motorola.messaging.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.util.PduCache;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.stubs.MmscServer;
import com.motorola.messaging.util.MessagingIntents;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionServiceTest {
    private Context mContext;
    private final MmscServer mMmsc = new MmscServer();
    @Rule
    public final TestRule mMmscRule = MmsPlatform.mmsc(mMmsc);

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Each test's store is new, as the process's PDU cache is at its start
        PduCache.getInstance().purge(Uri.parse("content://mms"));
    }

    /**
     * Job: a message sent while the MMS network is down waits in the outbox, and goes once the
     * platform's connectivity broadcast says the MMS network is connected.
     */
    @Test
    public void sendWaitsForTheMmsNetworkAndGoesWhenItConnects() throws Exception {
        MmsPlatform platform = new MmsPlatform(false);
        final Uri uri = MmsPlatform.storeSendReq(Telephony.Mms.Draft.CONTENT_URI);

        new MmsMessageSender(mContext, uri).sendMessage(ContentUris.parseId(uri));
        platform.runUntil(() -> false, 1500);
        assertEquals(4, MmsPlatform.msgBox(uri));
        assertTrue(mMmsc.getPosts().isEmpty());

        platform.connectMmsNetwork();
        assertTrue(platform.runUntil(() -> MmsPlatform.msgBox(uri) == 2));
        assertEquals(1, mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).size());
    }

    /**
     * Job: while the MMSC answers an error, each retry alarm sends the message again, up to the
     * retry limit; then it stays in the outbox marked failed for good, with the failure notice.
     */
    @Test
    public void serverErrorIsRetriedUpToTheLimitThenFails() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);
        mMmsc.setFailure(500);
        final Uri uri = MmsPlatform.storeSendReq(Telephony.Mms.Draft.CONTENT_URI);
        final AlarmManager alarms = (AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE);

        new MmsMessageSender(mContext, uri).sendMessage(ContentUris.parseId(uri));
        for (int attempt = 1; attempt < 5; attempt++) {
            final int failures = attempt;
            // The service stops itself once it has also rescheduled the next retry after the
            // transaction's end.
            assertTrue(platform.runUntil(() -> completions() == failures
                    && platform.stoppedBySelf(TransactionService.class)
                    && shadowOf(alarms).peekNextScheduledAlarm() != null));
            // The retry is due: the clock reaches the alarm and the platform fires it.
            ContentValues due = new ContentValues();
            due.put("due_time", 0);
            mContext.getContentResolver().update(Telephony.MmsSms.PendingMessages.CONTENT_URI,
                    due, null, null);
            PendingIntent retry = shadowOf(alarms).getNextScheduledAlarm().operation;
            retry.send();
        }
        assertTrue(platform.runUntil(() -> completions() == 5
                && platform.stoppedBySelf(TransactionService.class)));

        // The pending row is marked failed for good (error type 10), and no retry is left.
        Cursor pending = mContext.getContentResolver().query(
                Telephony.MmsSms.PendingMessages.CONTENT_URI,
                new String[] { "err_type", "retry_index" }, null, null, null);
        try {
            assertTrue(platform.runUntil(() -> {
                pending.requery();
                return pending.moveToFirst() && pending.getInt(0) == 10;
            }));
            assertEquals(5, pending.getInt(1));
        } finally {
            pending.close();
        }
        assertEquals(4, MmsPlatform.msgBox(uri));
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(
                MessagingIntents.MESSAGE_FAILED_NOTIFICATION_ID));
    }

    /** How many transactions TransactionService has reported finished. */
    private static int completions() {
        int count = 0;
        for (Intent intent : MmsPlatform.broadcasts()) {
            if ("android.intent.action.TRANSACTION_COMPLETED_ACTION".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
