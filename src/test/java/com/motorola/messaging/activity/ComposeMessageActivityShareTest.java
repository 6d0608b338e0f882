/*
 * Opens ComposeMessageActivity with ACTION_SEND and ACTION_SEND_MULTIPLE intents, built as another
 * app would share text or images, and checks what its working message then holds. Each test goes
 * through open, which aims the intent at the composer and runs its full setup; picture writes a
 * small JPEG to the cache directory and hands back its file URI; workingMessage reads the
 * activity's private working message by reflection.
 */
package com.motorola.messaging.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.ShadowPlatformExif;
import com.motorola.messaging.Start;
import com.motorola.messaging.composer.WorkingMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Job: what other apps share opens the composer holding it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformActivity.class, ShadowPlatformExif.class})
public class ComposeMessageActivityShareTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The platform reports free storage on the data partition.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @Test
    public void sharedTextOpensTheComposerHoldingIt() throws Exception {
        ComposeMessageActivity composer = open(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));

        // The view under this numeric id must hold the EXTRA_TEXT as typed text, and plain text
        // alone must add no MMS attachment.
        assertEquals("look at this",
                ((EditText) composer.findViewById(2131296289)).getText().toString());
        assertFalse(workingMessage(composer).hasMMSAttachment());
    }

    @Test
    public void sharedImageOpensTheComposerHoldingIt() throws Exception {
        ComposeMessageActivity composer = open(new Intent(Intent.ACTION_SEND)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture("beach.jpg")));

        // The attachment may be added after setup returns, so the test waits for it rather than
        // checking once.
        assertTrue(Start.waitFor(() -> workingMessage(composer).hasMMSAttachment()));
    }

    @Test
    public void sharedImagesOpenTheComposerHoldingThem() throws Exception {
        ArrayList<Uri> pictures = new ArrayList<Uri>();
        pictures.add(picture("one.jpg"));
        pictures.add(picture("two.jpg"));
        ComposeMessageActivity composer = open(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, pictures));

        // Two shared images must become a two-slide SMIL model; the null check keeps an early poll
        // from failing before the model exists.
        assertTrue(Start.waitFor(() -> workingMessage(composer).getSmilModel() != null
                && workingMessage(composer).getSmilModel().getSlideCount() == 2));
    }

    /** A JPEG in the app's cache, as a gallery hands one on. */
    private Uri picture(String name) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        // A blank 16 by 12 RGB image, which ImageIO encodes into the file as a JPEG.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return Uri.fromFile(file);
    }

    private ComposeMessageActivity open(Intent share) {
        share.setClass(mContext, ComposeMessageActivity.class);
        // setup runs create, start and resume, so the composer has read the share intent by the
        // time this returns.
        return Robolectric.buildActivity(ComposeMessageActivity.class, share).setup().get();
    }

    private static WorkingMessage workingMessage(ComposeMessageActivity activity) {
        // Reads the private field mWorkingMessage; if the field is renamed this breaks at run
        // time, not at compile time.
        return ReflectionHelpers.getField(activity, "mWorkingMessage");
    }

}
