package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Browser;
import android.speech.RecognizerIntent;
import android.widget.AbsListView;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.motorola.messaging.R;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.Start;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.view.LinkedTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeHelpersTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ShadowApplication mPlatform = shadowOf(RuntimeEnvironment.getApplication());

    /** The composer on the thread of an SMS from 5551234, opened as the list opens a thread. */
    private Activity startComposer() {
        // The platform's data partition, with room to spare
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Uri sms = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "see http://example.org/x today", null, System.currentTimeMillis(), true);
        long threadId;
        try (Cursor c = mContext.getContentResolver().query(sms, new String[] {"thread_id"},
                null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                Telephony.Threads.CONTENT_URI, threadId))
                .setClass(mContext, ComposeMessageActivity.class);
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return compose;
    }

    /**
     * Job 20: the smiley dialog inserts the chosen smiley at the cursor; call and add to contacts
     * start the dialer and the contacts app for the recipient; voice input asks the recognizer
     * and appends what it heard; a link in a message opens on a tap, and its menu opens and
     * shares it. (Native graphics: links are found by where the text is laid out.)
     */
    @Test
    public void composeHelpersInsertTextAndStartTheOutsideApps() throws Exception {
        Activity compose = startComposer();
        ShadowActivity screen = shadowOf(compose);
        EditText editor = compose.findViewById(R.id.text_editor);
        editor.requestFocus();
        editor.setText("hi ");
        editor.setSelection(3);

        screen.clickMenuItem(4);
        Dialog smileys = ShadowDialog.getLatestDialog();
        AbsListView list = smileys.findViewById(android.R.id.list);
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("hi :-)", editor.getText().toString());
        assertTrue(!smileys.isShowing());

        screen.clickMenuItem(0);
        final Intent[] call = new Intent[1];
        assertTrue(Start.waitFor(() -> (call[0] = mPlatform.getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:5551234", call[0].getDataString());

        screen.clickMenuItem(3);
        Intent add = mPlatform.getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals("tel:5551234", add.getDataString());

        screen.clickMenuItem(11);
        ShadowActivity.IntentForResult voice = screen.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                voice.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        screen.receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("see you", "sea"))));
        assertEquals("hi :-) see you", editor.getText().toString());

        // The user taps the link in the message, then opens it and shares it from its menu
        ListView thread = compose.findViewById(android.R.id.list);
        assertTrue(Start.waitFor(() -> thread.getChildCount() == 1));
        LinkedTextView body = thread.getChildAt(0).findViewById(R.id.text_view);
        String shown = body.getText().toString();
        Layout layout = body.getLayout();
        int offset = shown.indexOf("example") + 2;
        float x = body.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        float y = body.getTotalPaddingTop()
                + layout.getLineBaseline(layout.getLineForOffset(offset)) - 2;
        while (mPlatform.getNextStartedActivity() != null) {
            // the intents started above
        }
        body.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        body.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Intent tap = mPlatform.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://example.org/x", tap.getDataString());
        ContextMenuBuilder menu = new ContextMenuBuilder(compose);
        body.onCreateContextMenu(menu, body, null);
        menu.performIdentifierAction(R.id.link_open_item, 0);
        Intent open = mPlatform.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.org/x", open.getDataString());
        assertEquals(mContext.getPackageName(),
                open.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        menu.performIdentifierAction(R.id.link_share_item, 0);
        Intent share = mPlatform.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.org/x", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
