/*
 * Walks the slideshow editor from the composer through to the saved draft MMS. A SENDTO intent
 * with an sms_body opens the composer. A menu item and the attachment dialog then start the editor
 * for a result, and the editor is built from that recorded intent. Picture slides come from a
 * faked gallery result and removal goes through a row's dialog. Done's result is handed back to
 * the composer by hand. Pausing and stopping the composer saves the draft, which the test reads
 * back from the MMS part and message tables.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.ListView;

import com.motorola.messaging.R;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.ShadowPlatformExif;
import com.motorola.messaging.Start;
import com.motorola.messaging.adapter.AttachmentTypeSelectorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformActivity.class, ShadowPlatformExif.class})
public class SlideshowEditActivityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Clicks the row of the latest dialog's list whose command (by the adapter) is given. */
    private static void pick(int command) {
        // Idles first so that a dialog posted by the previous action has been shown before it is
        // fetched.
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The two dialogs this helper serves use different adapters, each mapping a row
            // position to a command, so rows are found by command rather than by position.
            Object adapter = list.getAdapter();
            int rowCommand = adapter instanceof AttachmentTypeSelectorAdapter
                    ? ((AttachmentTypeSelectorAdapter) adapter).buttonToCommand(i)
                    : ((SlideshowEditActivity.ListAdapter) adapter).buttonToCommand(i);
            if (rowCommand == command) {
                // The click goes through the list's item-click listener with no view, so the
                // position alone picks the row.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A command that no row carries fails the test instead of doing nothing.
        throw new AssertionError("no row for command " + command);
    }

    /** The gallery's answer: a picked JPEG. */
    private Intent pickedPicture() throws Exception {
        // A 16 by 12 JPEG in the app's cache directory, returned as a file URI in the intent data,
        // the form a picker's result carries.
        File file = new File(mContext.getCacheDir(), "beach.jpg");
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return new Intent().setData(Uri.fromFile(file));
    }

    /**
     * Job: from the composer holding "hello", the slideshow editor opens with that text as the
     * first slide; two picture slides are added and one removed; Done hands the two slides back
     * to the composer, and leaving it saves them as the draft MMS (text slide, then picture).
     */
    @Test
    public void editsASlideshowFromTheComposer() throws Exception {
        // Reports 100000 blocks, 50000 free and 50000 available on the data directory, so a
        // free-space check there finds room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Intent open = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"))
                .putExtra("sms_body", "hello").setClass(mContext, ComposeMessageActivity.class);
        ActivityController<ComposeMessageActivity> composeController = Robolectric.buildActivity(
                ComposeMessageActivity.class, open).setup();
        Activity compose = composeController.get();
        ShadowActivity composer = shadowOf(compose);
        // clickMenuItem takes the item id; pick then selects by command in the dialog that opens.
        composer.clickMenuItem(2);
        pick(6);
        // A one-element array lets the polling lambda keep the intent it finds, since a lambda can
        // only read effectively final locals.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(Start.waitFor(() -> (started[0] = composer.getNextStartedActivityForResult()) != null));
        assertEquals(SlideshowEditActivity.class.getName(),
                started[0].intent.getComponent().getClassName());

        ActivityController<SlideshowEditActivity> controller = Robolectric.buildActivity(
                SlideshowEditActivity.class, started[0].intent).setup();
        SlideshowEditActivity editor = controller.get();
        ShadowActivity edit = shadowOf(editor);
        ListView slides = editor.getListView();
        // The composer's text "hello" arrives as the single starting slide.
        assertEquals(1, slides.getCount());

        // Each pass adds a slide, picks the command that starts a picker, and answers that request
        // with the JPEG; the idle lets the editor take the picture before the next pass.
        for (int i = 0; i < 2; i++) {
            edit.clickMenuItem(R.id.add_slide);
            pick(4);
            ShadowActivity.IntentForResult gallery = edit.getNextStartedActivityForResult();
            assertNotNull(gallery);
            edit.receiveResult(gallery.intent, Activity.RESULT_OK, pickedPicture());
            ShadowLooper.idleMainLooper();
        }
        // One text slide plus the two picture slides.
        assertEquals(3, slides.getCount());

        // Tapping the third row (index 2) opens a dialog whose picked command removes that slide,
        // taking the count from 3 to 2.
        slides.performItemClick(null, 2, 2);
        pick(2);
        assertEquals(2, slides.getCount());

        // Done sits in the action bar's custom view, not in the options menu.
        editor.getActionBar().getCustomView().findViewById(R.id.done).performClick();
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are passed to the composer by hand as the answer to
        // the original request.
        composer.receiveResult(started[0].intent, edit.getResultCode(), edit.getResultIntent());
        ShadowLooper.idleMainLooper();
        // The user leaves the composer: the draft MMS is saved with the slides
        composeController.pause().stop();
        // The draft's id is read from the editor's start intent under MESSAGE_ID; 0 is only the
        // default if it is missing.
        long draftId = started[0].intent.getLongExtra("MESSAGE_ID", 0);
        Uri parts = Uri.parse("content://mms/" + draftId + "/part");
        final List<String> stored = new ArrayList<String>();
        assertTrue(Start.waitFor(() -> {
            stored.clear();
            try (Cursor c = mContext.getContentResolver().query(parts, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    // Pictures are listed by their content location and other parts by their text,
                    // giving strings such as "image/jpeg beach.jpg".
                    String type = c.getString(c.getColumnIndex("ct"));
                    String text = c.getString(c.getColumnIndex("text"));
                    stored.add(type + " " + (type.equals("image/jpeg")
                            ? c.getString(c.getColumnIndex("cl")) : text));
                }
            }
            // The save rewrites the parts in the background: wait for the two-slide SMIL
            return stored.size() == 3 && stored.get(0).split("<par ").length - 1 == 2;
        }));
        // The first part is the SMIL; its text element coming before its img element shows the
        // text slide plays first, and the message argument prints the SMIL on failure.
        assertTrue(stored.get(0), stored.get(0).indexOf("<text ") < stored.get(0).indexOf("<img "));
        assertEquals("text/plain hello", stored.get(1));
        assertEquals("image/jpeg beach.jpg", stored.get(2));
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms/" + draftId),
                new String[] {"msg_box"}, null, null, null)) {
            // msg_box is read from the message row itself, not from its parts.
            assertTrue(c.moveToFirst());
            assertEquals(3, c.getInt(0)); // the drafts folder
        }
    }
}
