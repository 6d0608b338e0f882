package com.motorola.messaging.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.messaging.stubs.MmsSmsProvider;
import com.motorola.messaging.stubs.SmsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The store helpers that sending, send results, SIM copies and thread lookups rest on, against
 * the stand-in sms and mms-sms stores.
 */
@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /** Reads {type, read, status, priority, error_code, failure_cause, thread_id} of a message. */
    private long[] row(Uri uri) {
        Cursor c = mResolver.query(uri, new String[] {
                "type", "read", "status", "priority", "error_code", "failure_cause", "thread_id"
        }, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            long[] row = new long[7];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getLong(i);
            }
            return row;
        } finally {
            c.close();
        }
    }

    private Uri addToOutbox(boolean deliveryReport, long threadId) {
        return Telephony.Sms.Outbox.addMessage(mContext, mResolver, "5551234", "hello", 2, null,
                1000L, deliveryReport, threadId);
    }

    /** An outgoing SMS is stored read, with its priority, in its recipient's thread. */
    @Test
    public void outboxMessageKeepsPriorityAndReportRequest() {
        long[] row = row(addToOutbox(true, 0L));
        assertEquals(4, row[0]);
        assertEquals(1, row[1]);
        assertEquals(32, row[2]);
        assertEquals(2, row[3]);
        assertTrue(row[6] > 0);

        assertEquals(-1, row(addToOutbox(false, 0L))[2]);
        assertEquals(row[6], row(addToOutbox(false, row[6]))[6]);
    }

    /** A send result moves the message and records why; an unknown folder changes nothing. */
    @Test
    public void moveMessageToFolderRecordsSendResult() {
        Uri uri = addToOutbox(false, 0L);

        assertTrue(Telephony.Sms.moveMessageToFolder(mContext, uri, 5, 1, 4));
        long[] row = row(uri);
        assertEquals(5, row[0]);
        assertEquals(0, row[1]);
        assertEquals(1, row[4]);
        assertEquals(4, row[5]);

        assertTrue(Telephony.Sms.moveMessageToFolder(mContext, uri, 2, 0, -1));
        row = row(uri);
        assertEquals(2, row[0]);
        assertEquals(1, row[1]);
        assertEquals(-1, row[5]);

        assertFalse(Telephony.Sms.moveMessageToFolder(mContext, uri, 9, 7, 7));
        assertFalse(Telephony.Sms.moveMessageToFolder(mContext, null, 5, 1, 4));
        assertEquals(2, row(uri)[0]);

        // The four-argument form, for a message that could not be handed to the radio.
        assertTrue(Telephony.Sms.moveMessageToFolder(mContext, uri, 5, 1));
        row = row(uri);
        assertEquals(5, row[0]);
        assertEquals(0, row[1]);
    }

    /** SIM messages copied to the phone land in the inbox or the sent box. */
    @Test
    public void simCopiesGoToInboxAndSent() {
        Uri in = Telephony.Sms.Inbox.addMessage(mContext, mResolver, "5551234", "in", null,
                1000L, true);
        assertNotNull(in);
        assertEquals(1, row(in)[0]);
        assertEquals(1, row(in)[1]);

        Uri sent = Telephony.Sms.Sent.addMessage(mContext, mResolver, "5551234", "out", null,
                1000L);
        assertNotNull(sent);
        assertEquals(2, row(sent)[0]);
    }

    /** One thread per recipient set, an email address by its bare address. */
    @Test
    public void threadIdFollowsRecipients() {
        Robolectric.setupContentProvider(MmsSmsProvider.class, "mms-sms");
        Set<String> ann = new HashSet<String>(Arrays.asList("ann@example.com"));
        long annThread = Telephony.Threads.notSafeGetOrCreateThreadId(mContext, ann);
        assertEquals(annThread, Telephony.Threads.notSafeGetOrCreateThreadId(mContext,
                new HashSet<String>(Arrays.asList("Ann <ann@example.com>"))));
        assertNotEquals(annThread, Telephony.Threads.notSafeGetOrCreateThreadId(mContext,
                new HashSet<String>(Arrays.asList("ann@example.com", "5551234"))));
    }
}
