package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ManageSimMessagesActivityTest {
    /**
     * These item ids must match the ones the activity's onContextItemSelected dispatches on, since
     * the tests hand it a made-up item rather than a real menu.
     */
    private static final int MENU_DELETE_FROM_SIM = 0;
    private static final int MENU_COPY_TO_PHONE_MEMORY = 1;

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Job: the SIM holds two messages; the screen lists them with the SIM's capacity, copies
     * one to the phone's inbox, deletes one, then deletes all after the confirmation.
     */
    @Test
    public void manageSimMessagesJob() throws Exception {
        // putOnSim stores type 1, so both messages are received ones. Their dates of 1000 and 2000
        // ms lie decades before the current year.
        putOnSim("5551234", "first on sim", 1000L);
        putOnSim("5559876", "second on sim", 2000L);

        final ManageSimMessagesActivity activity = Robolectric.buildActivity(
                ManageSimMessagesActivity.class,
                new Intent(mContext, ManageSimMessagesActivity.class)).setup().get();
        final ListView list = activity.findViewById(R.id.messages);
        // Waits for both rows and for the title, filled with a count of 2 and a capacity of 30.
        assertTrue(Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && activity.getTitle().toString().equals(
                        activity.getString(R.string.manage_messages_title, 2, 30))));
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the address formatted as 555-1234, joined to the body by a colon.
        assertEquals("555-1234: first on sim",
                ((TextView) row.findViewById(R.id.text_view)).getText().toString());
        // A message from another year shows its time and its date with the year
        String date = ((TextView) row.findViewById(R.id.date_view)).getText().toString();
        // The label must start with Sent plus the time of the 1000 ms instant, and end with that
        // instant's year as DateFormat renders it in the local zone.
        assertTrue(date, date.startsWith("Sent " + DateUtils.formatDateTime(mContext, 1000L,
                DateUtils.FORMAT_SHOW_TIME)) && date.endsWith(DateFormat.format("yyyy", 1000L).toString()));

        // Row 0 was shown above to be "first on sim", so copying it must leave exactly one inbox
        // row with that body.
        assertTrue(activity.onContextItemSelected(rowItem(list, 0, MENU_COPY_TO_PHONE_MEMORY)));
        assertTrue(Start.waitFor(() -> count("content://sms/inbox", "body=?", "first on sim") == 1));

        // Deleting row 1 removes "second on sim" from the icc store, and the list must come back
        // visible with one row.
        assertTrue(activity.onContextItemSelected(rowItem(list, 1, MENU_DELETE_FROM_SIM)));
        assertTrue(Start.waitFor(() -> list.getVisibility() == View.VISIBLE
                && list.getAdapter().getCount() == 1));
        assertEquals(0, count("content://sms/icc", "body=?", "second on sim"));

        // Options item 0 must open dialog id 1, the delete-all confirmation.
        assertTrue(shadowOf(activity).clickMenuItem(0));
        assertEquals(1, (int) shadowOf(activity).getLastShownDialogId());
        // Robolectric's showDialog asks onCreateDialog(int) only; the platform asks (int, Bundle).
        AlertDialog confirm = (AlertDialog) activity.onCreateDialog(1, null);
        // The dialog must be shown before getButton returns its buttons.
        confirm.show();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirmation, the icc store is empty and the empty-state view is visible instead
        // of the list.
        assertTrue(Start.waitFor(() -> count("content://sms/icc", null, null) == 0
                && activity.findViewById(R.id.empty_message).getVisibility() == View.VISIBLE));
        assertEquals(activity.getString(R.string.sim_empty),
                ((TextView) activity.findViewById(R.id.empty_message)).getText().toString());
        // Delete-all clears only the SIM store: the copy made earlier is still the one inbox row.
        assertEquals(1, count("content://sms/inbox", null, null));
    }

    /**
     * A message the phone sent (SIM status sent, not read/unread) is copied to the sent box, not
     * the inbox, and is listed without a date line.
     */
    @Test
    public void sentSimMessageIsCopiedToTheSentBox() throws Exception {
        ContentValues values = new ContentValues();
        values.put("address", "5551234");
        values.put("body", "sent from sim");
        values.put("date", 1000L);
        // Type 2 is the status the test treats as sent. The row has a date, yet the list is
        // expected to show an empty date line for it.
        values.put("type", 2);
        mContext.getContentResolver().insert(Uri.parse("content://sms/sim"), values);
        ManageSimMessagesActivity activity = Robolectric.buildActivity(
                ManageSimMessagesActivity.class,
                new Intent(mContext, ManageSimMessagesActivity.class)).setup().get();
        final ListView list = activity.findViewById(R.id.messages);
        assertTrue(Start.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("", ((TextView) row.findViewById(R.id.date_view)).getText().toString());

        activity.onContextItemSelected(rowItem(list, 0, MENU_COPY_TO_PHONE_MEMORY));

        // For this status the copy goes to the sent box, and nothing reaches the inbox.
        assertTrue(Start.waitFor(() -> count("content://sms/sent", "body=?", "sent from sim") == 1));
        assertEquals(0, count("content://sms/inbox", null, null));
    }

    private void putOnSim(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", 1);
        mContext.getContentResolver().insert(Uri.parse("content://sms/sim"), values);
    }

    /** The item the platform hands over when a row's context menu entry is chosen. */
    private static RoboMenuItem rowItem(final ListView list, final int position, int id) {
        // getMenuInfo is overridden so the activity can read the row's position and the adapter's
        // id for it, as it would after a real long-press.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position,
                        list.getAdapter().getItemId(position));
            }
        };
    }

    private int count(String uri, String where, String arg) {
        // The selection argument array is built only when an argument is given. The cursor is
        // closed in finally even if getCount throws.
        Cursor c = mContext.getContentResolver().query(Uri.parse(uri), null, where,
                arg == null ? null : new String[] { arg }, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
