/*
 * Checks that a group thread's contact badge in the conversation list opens ContactsGridActivity,
 * and that the grid shows one tile per recipient. The first test stores a contact and a two-number
 * thread, then launches the list and clicks the badge of row 0. It captures the resulting intent
 * and builds the grid from it, polling until the names appear. The second test builds the grid
 * straight from a "contacts" extra of numbers that have no thread and expects it to finish. Both
 * read the grid through tiles(), which builds each tile from the adapter.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.Start;
import com.motorola.messaging.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsGridActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Job: the badge of a group thread's row opens the grid of its recipients, a stored contact
     * by name and an unknown number by the number.
     */
    @Test
    public void groupRecipients() throws Exception {
        // An empty raw contact only supplies an id; the name and phone data rows below are tied to
        // it, so 5551234 resolves to "Ann Lee" and 5559876 stays unknown.
        Uri raw = mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI,
                new ContentValues());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Ann Lee");
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "5551234");
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);

        // A thread keyed on both numbers makes it a group thread, so its row's badge has two
        // recipients to show.
        long threadId = android.provider.Telephony.Threads.getOrCreateThreadId(mContext,
                new HashSet<String>(Arrays.asList("5551234", "5559876")));
        ContentValues sent = new ContentValues();
        sent.put("thread_id", threadId);
        sent.put("address", "5551234");
        sent.put("body", "to both");
        sent.put("date", System.currentTimeMillis());
        // Type 2 is the sent box in the platform's SMS columns; one address is enough because the
        // thread, not the message, carries both recipients.
        sent.put("type", 2);
        mContext.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sent);

        Activity screen = Start.launch();
        ListView list = screen.findViewById(android.R.id.list);
        // With a null convertView, getView builds a fresh row for position 0, which is the only
        // thread stored.
        list.getAdapter().getView(0, null, list).findViewById(R.id.contact_badge).performClick();
        // Robolectric records the intent instead of starting the activity, so the grid is built by
        // hand from it below.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactsGridActivity.class.getName(), open.getComponent().getClassName());

        final Activity grid = Robolectric.buildActivity(ContactsGridActivity.class, open).setup()
                .get();
        // The poll's result is asserted, so a timeout fails here rather than at the size check.
        assertTrue(Start.waitFor(() -> tiles(grid).contains("Ann Lee")));
        List<String> tiles = tiles(grid);
        // Two tiles, one per recipient: the known number shows its contact's name and the unknown
        // one shows the bare digits, unformatted.
        assertEquals(2, tiles.size());
        assertTrue(tiles.toString(), tiles.contains("5559876"));
        // The message argument prints the actual title when it lacks the name.
        assertTrue(String.valueOf(grid.getActionBar().getTitle()),
                String.valueOf(grid.getActionBar().getTitle()).contains("Ann Lee"));
    }

    /** Without a cached conversation for the numbers there is nothing to show: it closes. */
    @Test
    public void unknownRecipientsClose() {
        Activity grid = Robolectric.buildActivity(ContactsGridActivity.class,
                new Intent(mContext, ContactsGridActivity.class).putExtra("contacts",
                        new String[] { "5551111", "5552222" })).setup().get();

        // isFinishing is true only if the activity called finish() during setup.
        assertTrue(grid.isFinishing());
    }

    /**
     * Tiles are read in adapter order, each built without a recycled view, so their texts come
     * from binding alone.
     */
    private static List<String> tiles(Activity grid) {
        List<String> names = new ArrayList<String>();
        GridView view = grid.findViewById(R.id.grid);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View tile = view.getAdapter().getView(i, null, view);
            names.add(String.valueOf(((TextView) tile.findViewById(R.id.contact_name)).getText()));
        }
        return names;
    }
}
