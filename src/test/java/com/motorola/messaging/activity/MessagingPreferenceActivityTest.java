/*
 * Walks the messaging settings screen under Robolectric. click finds a preference in the root
 * adapter and clicks its position in the list, and platformShowsDialog builds and shows the dialog
 * the activity last asked for. find digs a view of a given class out of a hierarchy, and count
 * reads the rows behind a uri. The test checks each change through MessageSettings or the search
 * suggestions provider, then restores the defaults from the options menu.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.motorola.messaging.R;
import com.motorola.messaging.Start;
import com.motorola.messaging.settings.MessageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingPreferenceActivityTest {
    /**
     * This is the suggestions store that the clear-history preference must empty.
     */
    private static final Uri SUGGESTIONS =
            Uri.parse("content://com.motorola.messaging.search/suggestions");

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Job: delivery reports turned on, the message limit picked, the search history cleared,
     * then the defaults restored; each changes what the app stores and reads back.
     */
    @Test
    public void settingsJob() throws Exception {
        // Seeds one recent query so clearing has something to remove. SearchRecentSuggestions
        // writes it off the calling thread, hence the poll that follows.
        new SearchRecentSuggestions(mContext, "com.motorola.messaging.search", 1)
                .saveRecentQuery("pizza", null);
        assertTrue(Start.waitFor(() -> count(SUGGESTIONS) == 1));
        MessagingPreferenceActivity activity = Robolectric.buildActivity(
                MessagingPreferenceActivity.class,
                new Intent(mContext, MessagingPreferenceActivity.class)).setup().get();
        // Delivery reports start off, and the end of the test expects the restored default to be
        // off again.
        assertFalse(MessageSettings.getMmsSmsReportState());

        // Clicking the toggle row changes the stored report state at once, with no dialog.
        click(activity, "pref_key_delivery_reports");
        assertTrue(MessageSettings.getMmsSmsReportState());

        // The limit row opens a number picker preset to 200. Accepting 150 stores it and rewrites
        // the summary.
        Preference limit = click(activity, "pref_key_msg_delete_limit");
        AlertDialog picker = (AlertDialog) platformShowsDialog(activity);
        NumberPicker number = find(picker.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(200, number.getValue());
        number.setValue(150);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by the button's click runs before the stored value is read.
        ShadowLooper.idleMainLooper();
        assertEquals(150, MessageSettings.getConversationMessageLimit());
        assertEquals(activity.getString(R.string.pref_limit_summary, 150), limit.getSummary());

        click(activity, "pref_key_clear_search_history");
        AlertDialog confirm = (AlertDialog) platformShowsDialog(activity);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A confirmed clear empties the suggestions store and toasts completion.
        assertEquals(0, count(SUGGESTIONS));
        assertEquals(activity.getString(R.string.message_clear_search_history_completed),
                ShadowToast.getTextOfLatestToast());

        // Options item 1 restores the defaults: reports off, limit 200, and the summary rewritten
        // to match.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        assertFalse(MessageSettings.getMmsSmsReportState());
        assertEquals(200, MessageSettings.getConversationMessageLimit());
        assertEquals(activity.getString(R.string.pref_limit_summary, 200),
                activity.findPreference("pref_key_msg_delete_limit").getSummary());
    }

    /** Clicks the preference's row in the screen's list, as a touch does. */
    private static Preference click(MessagingPreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        ListView list = activity.findViewById(android.R.id.list);
        // Position i in the root adapter is clicked in the list; a key that matches no item raises
        // AssertionError.
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference pref = (Preference) adapter.getItem(i);
            if (key.equals(pref.getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return pref;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Robolectric's showDialog asks onCreateDialog(int) only; the platform asks (int, Bundle). */
    private static android.app.Dialog platformShowsDialog(MessagingPreferenceActivity activity) {
        android.app.Dialog dialog = activity.onCreateDialog(
                shadowOf(activity).getLastShownDialogId(), null);
        // The dialog must be shown before its buttons can be fetched with getButton.
        dialog.show();
        return dialog;
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Searches depth-first, testing a view before its children, and returns the first match,
        // or null when there is none.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int count(Uri uri) {
        // A null selection counts every row behind the uri.
        Cursor c = mContext.getContentResolver().query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
