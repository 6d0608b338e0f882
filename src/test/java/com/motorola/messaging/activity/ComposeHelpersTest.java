/*
 * Drives the composer, opened on the thread of a stored SMS, through its helper menu items and the
 * link handling of a message bubble, and checks the text each helper writes and the intent each
 * one starts. startComposer stores one inbox message whose body holds a phone number, an e-mail
 * address and a web link, then opens its thread by id. touchLink turns a word of the laid-out body
 * into a touch point, and fromLinkMenu builds a long press from two such touches and picks a row
 * of the menu it brings up. Every intent check reads the application's queue of started
 * activities, so the order of clicks and reads matters.
 */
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
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.widget.AbsListView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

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
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformActivity.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeHelpersTest {

    /**
     * Application context used to store the message, query it and resolve string resources.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the same application; getNextStartedActivity takes the oldest intent from its
     * queue of started activities, so each read consumes one.
     */
    private final ShadowApplication mPlatform = shadowOf(RuntimeEnvironment.getApplication());

    /** The composer on the thread of an SMS from 5551234, opened as the list opens a thread. */
    private Activity startComposer() {
        // The platform's data partition, with room to spare
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // The body holds the three kinds of link the link checks later touch: a phone number, an
        // e-mail address and an http URL.
        Uri sms = Telephony.Sms.Inbox.addMessage(mContext, mContext.getContentResolver(),
                "5551234", "Call 5550188 or mail ann@example.org, see http://example.org/x", null, System.currentTimeMillis(), true);
        long threadId;
        // The new row's thread_id is what the thread URI below needs; try-with-resources closes
        // the cursor before the activity starts.
        try (Cursor c = mContext.getContentResolver().query(sms, new String[] {"thread_id"},
                null, null, null)) {
            c.moveToFirst();
            threadId = c.getLong(0);
        }
        // ACTION_VIEW on the thread URI, with the composer class set explicitly so no intent
        // resolution is needed.
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                Telephony.Threads.CONTENT_URI, threadId))
                .setClass(mContext, ComposeMessageActivity.class);
        Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class, intent)
                .setup().get();
        // Runs work that setup posted to the main looper before the test touches the views.
        ShadowLooper.idleMainLooper();
        return compose;
    }

    /**
     * Job: the smiley dialog inserts the chosen smiley at the cursor; call and add to contacts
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
        // The cursor sits after "hi " at offset 3, where the smiley must land.
        editor.setSelection(3);

        // clickMenuItem takes a menu item id; the asserts after each click show which action it
        // ran.
        screen.clickMenuItem(4);
        Dialog smileys = ShadowDialog.getLatestDialog();
        AbsListView list = smileys.findViewById(android.R.id.list);
        // Clicking row 1 of the smiley list inserts ":-)" at offset 3, giving "hi :-)", and the
        // dialog must then be closed.
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("hi :-)", editor.getText().toString());
        assertTrue(!smileys.isShowing());

        screen.clickMenuItem(0);
        final Intent[] call = new Intent[1];
        // The call intent may be started after the click returns, so the test waits for it; the
        // one-element array carries it out of the lambda, which can only capture effectively final
        // variables.
        assertTrue(Start.waitFor(() -> (call[0] = mPlatform.getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:5551234", call[0].getDataString());

        screen.clickMenuItem(3);
        // Read without waiting, unlike the call intent above.
        Intent add = mPlatform.getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals("tel:5551234", add.getDataString());

        screen.clickMenuItem(11);
        ShadowActivity.IntentForResult voice = screen.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                voice.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Two recognizer candidates come back; only the first, "see you", is appended after a
        // space, so "hi :-)" becomes "hi :-) see you".
        screen.receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("see you", "sea"))));
        assertEquals("hi :-) see you", editor.getText().toString());

        // The user taps the link in the message, then long-presses each link and picks the
        // actions of the menu the window shows
        ListView thread = compose.findViewById(android.R.id.list);
        // The thread holds the one stored message, so the list must show exactly one row before
        // its body view is taken.
        assertTrue(Start.waitFor(() -> thread.getChildCount() == 1));
        LinkedTextView body = thread.getChildAt(0).findViewById(R.id.text_view);
        // Drains the queue of started activities so the next read returns only the intent of the
        // link tap.
        while (mPlatform.getNextStartedActivity() != null) {
            // the intents started above
        }
        // A down then an up on the URL counts as a tap and opens it with ACTION_VIEW.
        touchLink(body, "http:", MotionEvent.ACTION_DOWN);
        touchLink(body, "http:", MotionEvent.ACTION_UP);
        Intent tap = mPlatform.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("http://example.org/x", tap.getDataString());

        // Each menu action on the phone number, the e-mail address and the URL is checked by the
        // intent it starts and its data or extras.
        Intent dial = fromLinkMenu(body, "5550188", R.string.menu_call);
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:5550188", dial.getDataString());
        Intent text = fromLinkMenu(body, "5550188", R.string.menu_send_text_message);
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("smsto:5550188", text.getDataString());
        Intent contact = fromLinkMenu(body, "5550188", R.string.menu_add_to_contacts);
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
        assertEquals("5550188", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Intent mail = fromLinkMenu(body, "ann@", R.string.menu_send_email);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:ann@example.org", mail.getDataString());
        Intent mailContact = fromLinkMenu(body, "ann@", R.string.menu_add_to_contacts);
        assertEquals("ann@example.org",
                mailContact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        Intent open = fromLinkMenu(body, "http:", R.string.menu_open_link);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.org/x", open.getDataString());
        // The open-link intent names this package as the browser's application id.
        assertEquals(mContext.getPackageName(),
                open.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        Intent share = fromLinkMenu(body, "http:", R.string.menu_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.org/x", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A touch on the text of the message where the word is laid out. */
    private static void touchLink(LinkedTextView body, String word, int action) {
        Layout layout = body.getLayout();
        // Two characters into the word puts the touch inside the link rather than on its edge; if
        // the view shows the stored body, "http:" starts at 42, so the touch falls at offset 44.
        int offset = body.getText().toString().indexOf(word) + 2;
        // The horizontal position of that character plus the view's left padding gives x in view
        // coordinates.
        float x = body.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // Two pixels above the baseline of that character's line keeps y inside the glyphs of that
        // line.
        float y = body.getTotalPaddingTop()
                + layout.getLineBaseline(layout.getLineForOffset(offset)) - 2;
        // Down and event times of 0 and no meta state; the event goes straight to the view's
        // onTouchEvent rather than through dispatch.
        body.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Long-presses the link at the word, picks the item with this title from the menu the window
     * shows, and answers the activity that it started.
     */
    private Intent fromLinkMenu(LinkedTextView body, String word, int title) {
        touchLink(body, word, MotionEvent.ACTION_DOWN);
        // Advancing the main looper by the long-press timeout lets the pending long press fire
        // while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        touchLink(body, word, MotionEvent.ACTION_UP);
        // Picks the menu row whose text is the given string resource.
        Start.clickDialogRow(mContext.getString(title));
        // Null when the picked row started nothing.
        return mPlatform.getNextStartedActivity();
    }
}
