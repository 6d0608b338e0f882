/*
 * Sends one MMS end to end through ComposeMessageActivity: it opens on SENDTO with a subject, gets
 * a picture through the Attach button, the chooser and a gallery result the test supplies, takes
 * typed text, and is sent. The MMSC stub mMmsc is the one the rule is built from, and the test
 * reads back the SendReq posted to it. sentBox queries the stored MMS rows so the send can be
 * followed into the sent box.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.motorola.messaging.MmsPlatform;
import com.motorola.messaging.R;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.ShadowPlatformExif;
import com.motorola.messaging.Start;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduHeaders;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.stubs.MmscServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformActivity.class, ShadowPlatformExif.class})
public class ComposeSendMmsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MmscServer mMmsc = new MmscServer();
    // The rule built from mMmsc wraps each test, so the posts read below are the ones that server
    // received.
    @Rule
    public final TestRule mMmscRule = MmsPlatform.mmsc(mMmsc);

    @Before
    public void setUp() throws Exception {
        // Registers 100000 blocks for the data partition, 50000 of them free and available, so
        // storage queries report room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /**
     * Job: a message to 5551234 with subject "s", a picture and the text "hello" is sent: the
     * picture is picked through the action bar's Attach button and the chooser's Picture row; the
     * SendReq goes from the outbox to the MMSC, and its confirmation moves it to sent.
     */
    @Test
    public void sendsTheComposedMmsToTheMmsc() throws Exception {
        MmsPlatform platform = new MmsPlatform(true);
        File file = new File(mContext.getCacheDir(), "beach.jpg");
        // A blank 16 by 12 JPEG in the cache directory, later returned as the picked picture.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The subject extra is expected back as the SendReq subject "s".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"))
                .putExtra(Intent.EXTRA_SUBJECT, "s")
                .setClass(mContext, ComposeMessageActivity.class);
        Activity composer = Robolectric.buildActivity(ComposeMessageActivity.class, intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        ArrayList<View> attach = new ArrayList<View>();
        // The Attach button is found by its content description, and exactly one view must match.
        composer.getWindow().getDecorView().findViewsWithText(attach,
                mContext.getString(R.string.menu_attach), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, attach.size());
        attach.get(0).performClick();
        Start.clickDialogRow(mContext.getString(R.string.attach_image));
        ShadowActivity.IntentForResult gallery = shadowOf(composer)
                .getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // The result carries the file's URI as the picked picture.
        shadowOf(composer).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        EditText editor = composer.findViewById(R.id.text_editor);
        WorkingMessage message = ReflectionHelpers.getField(composer, "mWorkingMessage");
        // Attaching completes later, so the platform is driven until the working message has the
        // MMS attachment; the text is set only after that.
        assertTrue(platform.runUntil(() -> message.hasMMSAttachment()));
        editor.setText("hello");

        composer.findViewById(R.id.send_button).performClick();
        // Waits for three things together: one SendReq posted to the MMSC, the single stored MMS
        // in msg_box 2, the sent box, and a TRANSACTION_COMPLETED_ACTION broadcast.
        assertTrue(platform.runUntil(() -> mMmsc.getPosts(
                PduHeaders.MESSAGE_TYPE_SEND_REQ).size() == 1 && sentBox() == 2
                && MmsPlatform.lastBroadcast(
                        "android.intent.action.TRANSACTION_COMPLETED_ACTION") != null));
        SendReq sent = (SendReq) mMmsc.getPosts(PduHeaders.MESSAGE_TYPE_SEND_REQ).get(0).pdu;
        assertEquals("s", sent.getSubject().getString());
        assertEquals("5551234", sent.getTo()[0].getString());
        PduBody body = sent.getBody();
        StringBuilder types = new StringBuilder();
        // Content types are joined with spaces so the assertion message lists them all; both the
        // picture part and the text part must be present.
        for (int i = 0; i < body.getPartsNum(); i++) {
            types.append(new String(body.getPart(i).getContentType())).append(' ');
        }
        assertTrue(types.toString(), types.indexOf("image/jpeg") >= 0
                && types.indexOf("text/plain") >= 0);
    }

    /** The box of the one MMS stored, or -1. */
    private int sentBox() {
        try (Cursor c = mContext.getContentResolver().query(Uri.parse("content://mms"),
                new String[] { "msg_box" }, null, null, null)) {
            // Returns -1 unless exactly one row exists, so a missing or duplicated MMS never
            // matches box 2.
            return c.getCount() == 1 && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
