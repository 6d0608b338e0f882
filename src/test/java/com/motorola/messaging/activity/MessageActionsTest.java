/*
 * Exercises the per-message actions of the conversation screen under Robolectric, with a platform
 * activity shadow installed. Each test seeds the telephony provider, then openThread opens a
 * thread through a VIEW intent and stores its list in mList. act then checks the row that
 * positionOf finds and fires one item of the list's choice action mode, which it reads by
 * reflection. Results are checked in the provider through column, in started intents, in the
 * latest dialog (whose row text texts flattens), and in Robolectric's SmsManager shadow. The
 * group-reply test also runs a stub MMSC to receive an MMS.
 */
package com.motorola.messaging.activity;

import static com.motorola.messaging.SmsHost.threadOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.Start;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.stubs.MmscServer;
import com.motorola.messaging.stubs.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
public class MessageActionsTest {

    // The action mode's item ids (ComposeMessageActivity.ModeCallback)
    private static final int MENU_DELETE = 0;
    /**
     * act asserts that each of these ids is visible in the mode's menu before performing it, so
     * they must match the ids the mode gives its items.
     */
    private static final int MENU_FORWARD = 2;
    private static final int MENU_LOCK = 3;
    private static final int MENU_PROTECT = 5;
    private static final int MENU_COPY_TEXT = 7;
    private static final int MENU_RESEND = 8;
    private static final int MENU_DELIVERY_REPORT = 9;
    private static final int MENU_MESSAGE_DETAILS = 10;
    private static final int MENU_REPLY_SENDER = 11;
    private static final int MENU_COPY_TO_SIM = 12;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    /**
     * Set by openThread; positionOf and act read it, so openThread must run before either.
     */
    private ListView mList;

    private String column(Uri message, String column) {
        // Returns the first row's value of the column, or null when the uri matches no row, which
        // is how a deletion is detected.
        try (Cursor c = mResolver.query(message, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The list position of the message with this uri (cursor columns: 0 type, 1 id). */
    private int positionOf(Uri message) {
        for (int i = 0; i < mList.getCount(); i++) {
            Cursor c = (Cursor) mList.getItemAtPosition(i);
            if (message.getAuthority().equals(c.getString(0))
                    && c.getLong(1) == ContentUris.parseId(message)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + message);
    }

    /** The texts that a row shows, joined with " | ". */
    private static String texts(View view) {
        // A TextView yields its text followed by the separator, so children with texts A and B
        // give "A | B | ". A view that is neither a TextView nor a group yields nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Long-presses the message (checks its row, which starts the action mode) and picks the
     * action, as the user does from the action bar.
     */
    private void act(Uri message, int action) throws Exception {
        // Idling after checking lets the work posted by the check run before the action mode is
        // read.
        mList.setItemChecked(positionOf(message), true);
        ShadowLooper.idleMainLooper();
        // AbsListView keeps its running choice mode in a private field with no public getter,
        // hence the reflection.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(mList);
        assertTrue("action " + action + " offered", mode.getMenu().findItem(action).isVisible());
        // The item is dispatched as a tap in the bar would do, and the second idle runs whatever
        // the action posts to the main thread.
        mode.getMenu().performIdentifierAction(action, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Opens a thread as the conversation list does, and waits for its rows. */
    private void openThread(long threadId, int rows) throws Exception {
        // The thread uri is sent to ComposeMessageActivity explicitly, as the conversation list
        // does.
        Intent open = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                Telephony.Threads.CONTENT_URI, threadId))
                .setClass(mContext, ComposeMessageActivity.class);
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, open)
                .setup().get();
        mList = compose.findViewById(android.R.id.list);
        // Rows appear after setup, so this polls until the list holds the expected count.
        assertTrue(Start.waitFor(() -> mList.getCount() == rows));
    }

    /**
     * Job: on a thread with a received, a sent (delivered) and a failed SMS, each action of the
     * action mode does its part: copy text to the clipboard, lock and unlock, forward into a new
     * composer holding the text, copy to the SIM store, the details dialog, the delivery report
     * screen, resend of the failed one, and delete after confirmation.
     */
    @Test
    public void actsOnOneMessageOfAThread() throws Exception {
        // Registers 100000 blocks with 50000 free and 50000 available on the data directory, so
        // the host reports room to store messages.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // The carrier's settings: copy to SIM offered
        mContext.getSharedPreferences("MsgSettings", 0).edit()
                .putBoolean("CopyMessageToSimEnabled", true).commit();
        // Dates of a minute before now, now, and one second after now put the rows in the order
        // received, sent, failed.
        long now = System.currentTimeMillis();
        Uri received = Telephony.Sms.Inbox.addMessage(mContext, mResolver, "5551234",
                "are you there?", null, now - 60000, true);
        Uri sent = Telephony.Sms.Sent.addMessage(mContext, mResolver, "5551234", "at home",
                null, now);
        ContentValues delivered = new ContentValues();
        // Status 0 on the sent SMS is what the delivery report later shows as Received.
        delivered.put("status", 0);
        mResolver.update(sent, delivered, null, null);
        Uri failed = Telephony.Sms.Sent.addMessage(mContext, mResolver, "5551234", "call me",
                null, now + 1000);
        ContentValues failedBox = new ContentValues();
        // Type 5 puts the third message in the box the test treats as failed, and resend is later
        // offered for it.
        failedBox.put("type", 5);
        mResolver.update(failed, failedBox, null, null);
        // The platform can send SMS
        shadowOf(mContext.getPackageManager()).setSystemFeature(
                PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // The host has no "isms" service to name the SIM that sends: subscription 1, as a phone
        // with one SIM resolves it
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);

        // openThread waits for three rows, so all three messages must share the thread of the
        // received one through their common address.
        openThread(threadOf(received), 3);

        act(received, MENU_COPY_TEXT);
        ClipboardManager clip = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("are you there?", clip.getText().toString());

        // Lock sets the locked column to 1; MENU_PROTECT later sets it back to 0.
        act(received, MENU_LOCK);
        assertTrue(Start.waitFor(() -> "1".equals(column(received, "locked"))));

        act(received, MENU_FORWARD);
        // Forward starts a new composer instead of acting on this screen. The intent carries the
        // forwarded flag and the body as EXTRA_TEXT.
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue(forward.getBooleanExtra("forwarded_message", false));
        assertEquals("are you there?", forward.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // This action is offered because the CopyMessageToSimEnabled setting was stored above. The
        // copy lands in the icc store with the same body and address.
        act(received, MENU_COPY_TO_SIM);
        Uri icc = Uri.parse("content://sms/icc");
        assertTrue(Start.waitFor(() -> "are you there?".equals(column(icc, "body"))));
        assertEquals("5551234", column(icc, "address"));

        act(sent, MENU_MESSAGE_DETAILS);
        // The details dialog's message must include the address; it is dismissed so that later
        // steps start with no dialog open.
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = shadowOf(details).getMessage().toString();
        assertTrue(text, text.contains("5551234"));
        details.dismiss();

        act(sent, MENU_DELIVERY_REPORT);
        // The report screen receives the message id and the type sms, and building it shows its
        // rows in an AlertDialog's list.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeliveryReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(ContentUris.parseId(sent), report.getLongExtra("message_id", 0));
        assertEquals("sms", report.getStringExtra("message_type"));
        Robolectric.buildActivity(DeliveryReportActivity.class, report).setup();
        ShadowLooper.idleMainLooper();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, rows.getAdapter().getCount());
        String row = texts(rows.getAdapter().getView(0, null, rows));
        // There is one recipient row: the formatted address and the status text for status 0, as
        // texts joins them.
        assertEquals("555-1234 | Received | ", row);

        // Resending the failed SMS goes through the multipart send that the shadow records. The
        // check polls because those params stay null until the send is issued.
        act(failed, MENU_RESEND);
        ShadowSmsManager platform = shadowOf(SmsManager.getDefault());
        assertTrue(Start.waitFor(() -> platform.getLastSentMultipartTextMessageParams() != null));
        assertEquals("5551234",
                platform.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Arrays.asList("call me"),
                platform.getLastSentMultipartTextMessageParams().getParts());

        // MENU_PROTECT here unlocks the message locked earlier, bringing locked back to 0.
        act(received, MENU_PROTECT);
        assertTrue(Start.waitFor(() -> "0".equals(column(received, "locked"))));

        // Delete asks first. After the positive button, the row is gone from the provider and the
        // list drops to the other two messages.
        act(received, MENU_DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        assertTrue(Start.waitFor(() -> column(received, "body") == null));
        assertTrue(Start.waitFor(() -> mList.getCount() == 2));
    }

    /**
     * Job: for an MMS received by several recipients, reply to sender opens a
     * composer to the sender alone.
     */
    @Test
    public void repliesToTheSenderOfAGroupMessage() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // The stub MMSC is stopped in finally, so a failed assertion does not leave it running.
        MmscServer mmsc = new MmscServer().start();
        try {
            // Points the provider's MMS settings at the stub's url; the null and -1 are passed as
            // given.
            TelephonyProvider.setMmsc(mmsc.getUrl(), null, -1);
            MmsPlatform platform = new MmsPlatform(true);
            // The sender reaches the app as 5551234/TYPE=PLMN, yet the reply must carry only
            // 5551234.
            mmsc.setSenderAddress("5551234/TYPE=PLMN");
            // Deposits "lunch?" for two other recipients, then announces it with a WAP push
            // notification indication broadcast.
            String location = MmsPlatform.depositAtMmsc(mmsc, "lunch?", "5552222", "5553333");
            mContext.sendBroadcast(MmsPlatform.wapPush(
                    MmsPlatform.notificationInd("T1", location)));
            Uri inbox = Uri.parse("content://mms/inbox");
            // runUntil drives the MMS platform until the inbox row's m_type column reads 132.
            assertTrue(platform.runUntil(() -> "132".equals(column(inbox, "m_type"))));
            Uri group = ContentUris.withAppendedId(Uri.parse("content://mms"),
                    Long.parseLong(column(inbox, "_id")));
            // One row is expected, since the group MMS is the thread's only message.
            openThread(threadOf(group), 1);

            act(group, MENU_REPLY_SENDER);
            Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ComposeMessageActivity.class.getName(),
                    reply.getComponent().getClassName());
            // Only the sender's bare number is passed in the address extra, not the other
            // recipients.
            assertEquals("5551234", reply.getStringExtra("address"));
        } finally {
            mmsc.stop();
        }
    }
}
