package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.R;
import com.motorola.messaging.conversation.Conversation;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.util.PduCache;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.stubs.MmscServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;

/** Job: an MMS that waits for download, from its thread. */
@RunWith(RobolectricTestRunner.class)
public class DeferredMmsTest {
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
     * Job: with auto-retrieve off the notification waits in the inbox; the thread's download
     * button fetches the message, which replaces the notification and is acknowledged.
     */
    @Test
    public void deferredNotificationIsDownloadedOnRequest() throws Exception {
        MmsPlatform platform = deferNotification();
        Activity thread = openThread(platform);

        button(thread, R.id.download_button).performClick();

        assertTrue(platform.runUntil(() -> count("m_type = 132") == 1
                && count("m_type = 130") == 0
                && mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND).size() == 1));
    }

    /** Where the settings offer it, rejecting a waiting notification deletes it. */
    @Test
    public void rejectedNotificationIsDeleted() throws Exception {
        MessageSettings.updateStaticSettings(Collections.singletonMap("WapRejectEnable", "true"));
        MmsPlatform platform = deferNotification();
        Activity thread = openThread(platform);

        button(thread, R.id.reject_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();

        assertTrue(platform.runUntil(() -> count(null) == 0));
        assertTrue(mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND).isEmpty());
    }

    /** Auto-retrieve off; an m-notification-ind for a message at the MMSC is stored. */
    private MmsPlatform deferNotification() throws Exception {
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
        return platform;
    }

    /** The thread of the one inbox MMS, opened as the conversation list opens it. */
    private Activity openThread(MmsPlatform platform) throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        long threadId;
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms/inbox"),
                new String[] { "thread_id" }, null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
        // The store is new for each test, but the process's cache may hold the last test's thread
        // of the same id
        Conversation.removeConversationFromCache(threadId);
        Activity thread = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                        Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId))).setup()
                .windowFocusChanged(true).get();
        ListView list = thread.findViewById(android.R.id.list);
        assertTrue(platform.runUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() == 1));
        return thread;
    }

    /** A button of the thread's one row, as the list lays it out. */
    private static View button(Activity thread, int id) {
        ListView list = thread.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        View button = row.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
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
}
