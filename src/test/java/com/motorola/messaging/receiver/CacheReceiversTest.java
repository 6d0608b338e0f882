/*
 * Checks that broadcasts refresh the app's caches. A contacts-updated broadcast makes the
 * conversation list show a contact's new name. SMS_DELETED drops cached message items, and a
 * locale change both drops them and resets the SMS encoding. The thread tests share openThread,
 * which stores two inbox SMS from one number, opens the compose screen on their thread and waits
 * until its list shows both rows. item then builds the MessageItem for a row, so identity checks
 * (assertSame, assertNotSame) tell whether a cached object came back or a new one was built.
 */
package com.motorola.messaging.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.ListView;

import com.motorola.messaging.Start;
import com.motorola.messaging.activity.ComposeMessageActivity;
import com.motorola.messaging.composer.MessageItem;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CacheReceiversTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Job: a contact renamed in the contacts store shows renamed in the list after the update. */
    @Test
    public void cachesFollowChanges() throws Exception {
        // The raw contact is inserted empty so that its id can anchor the name and phone data
        // rows; parseId takes the id from the returned content uri.
        long rawId = ContentUris.parseId(mContext.getContentResolver().insert(
                ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann Lee");
        // This is the same number as the SMS sender below, which is how the conversation row can
        // be matched to this contact.
        insertData(rawId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "5551234");
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "hi", null, System.currentTimeMillis(), true);
        final Activity screen = Start.launch();
        // The old name must be seen first; without this wait, the later check could pass without
        // any refresh having happened.
        assertTrue(Start.waitFor(() -> Start.listRows(screen).get(0).contains("Ann Lee")));

        // The rename adds a second structured-name row for the same raw contact rather than
        // updating the first one.
        insertData(rawId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME,
                "Ann Smith");
        // Until this broadcast arrives, nothing tells the app that the contact data changed.
        mContext.sendBroadcast(new Intent("com.motorola.messaging.CONTACTS_UPDATED"));

        assertTrue(Start.waitFor(() -> Start.listRows(screen).get(0).contains("Ann Smith")));
    }

    /** SMS_DELETED drops the listed SMS from the message item cache, and only those. */
    @Test
    public void deletedMessagesLeaveTheItemCache() throws Exception {
        ListView list = openThread().findViewById(android.R.id.list);
        MessageItem first = item(list, 0);
        // The second row is the control: it must keep its cached item through both delete
        // broadcasts.
        MessageItem second = item(list, 1);

        Bundle deleted = new Bundle();
        // The receiver reads each deleted message as a bundle holding its row id under _id; here
        // the one bundle names the first message.
        deleted.putLong("_id", first.getId());
        ArrayList<Parcelable> ids = new ArrayList<Parcelable>();
        ids.add(deleted);
        mContext.sendBroadcast(new Intent("com.motorola.android.intent.action.SMS_DELETED")
                .putParcelableArrayListExtra("deleted_sms_list", ids));
        // The same id as an MMS leaves the SMS alone
        mContext.sendBroadcast(new Intent("com.motorola.android.intent.action.MMS_DELETED")
                .putParcelableArrayListExtra("deleted_mms_list", ids));
        // Receivers run on the main looper under Robolectric, so idling it delivers both
        // broadcasts before the checks.
        ShadowLooper.idleMainLooper();

        // A different object means the first row's cache entry was dropped and rebuilt; the same
        // object for the second row shows that neither broadcast evicted it.
        assertNotSame(first, item(list, 0));
        assertSame(second, item(list, 1));
    }

    /**
     * A locale change empties the item cache and, with encoding preferences on and the language
     * left to the locale, sets the encoding back to the language's default.
     */
    @Test
    public void localeChangeDropsItemsAndRechoosesEncoding() throws Exception {
        // This property and the stored encoding setting of 1 set up the non-default state that the
        // locale change must undo; the final check expects 0.
        ShadowSystemProperties.override("telephony.sms.shift_table", "true");
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putInt("sms_encoding_setting", 1).commit();
        ListView list = openThread().findViewById(android.R.id.list);
        MessageItem first = item(list, 0);

        mContext.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();

        assertNotSame(first, item(list, 0));
        // The check is polled with waitFor, so it also passes if the reset finishes after the
        // looper has idled.
        assertTrue(Start.waitFor(() -> MessageSettings.getEncodingMethod() == 0));
    }

    private Activity openThread() throws Exception {
        // Gives the data directory 100000 blocks, 50000 of them free and available, for any StatFs
        // query made while the screen opens.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        long now = System.currentTimeMillis();
        // The timestamps, 2000 and 1000 ms in the past, give the two rows a fixed date order; the
        // shared sender puts both in one thread.
        Uri sms = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "one", null, now - 2000, true);
        Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(), "5551234",
                "two", null, now - 1000, true);
        // addMessage returns only the row's uri, so the thread id is read back from that row.
        Cursor c = mContext.getContentResolver().query(sms, new String[] { "thread_id" }, null,
                null, null);
        c.moveToFirst();
        long threadId = c.getLong(0);
        c.close();
        final Activity thread = Robolectric.buildActivity(ComposeMessageActivity.class,
                new Intent(mContext, ComposeMessageActivity.class).putExtra("thread_id",
                        threadId)).setup().get();
        final ListView list = thread.findViewById(android.R.id.list);
        // The adapter fills asynchronously, so this waits for exactly two rows; callers rely on
        // positions 0 and 1 existing.
        assertTrue(Start.waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getCount() == 2));
        return thread;
    }

    /**
     * Each call asks getMessageItem again for the row's cursor, so two calls return the same
     * object only if the cached item was kept.
     */
    private MessageItem item(ListView list, int position) {
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return MessageItem.getMessageItem(mContext, row, null);
    }

    /**
     * Inserts one contacts Data row of the given MIME type for the raw contact, with the value in
     * the given column.
     */
    private void insertData(long rawId, String mimeType, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(column, value);
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
