/*
 * Exercises the MMS slideshow player and its media list against a two-slide MMS written into the
 * provider by PduPersister. storeMms builds the PDU body from a SMIL layout plus image, text and
 * audio parts. It registers the audio's duration with the media-player shadow and keeps the JPEG
 * bytes in a field, so a later step can compare the saved file. The playback test moves the main
 * looper on in 100 ms steps and records each distinct text seen in the slide view. The list tests
 * open SlideshowMediaListActivity from a SmilModel state bundle and save the picture through the
 * list's action mode.
 */
package com.motorola.messaging.activity;

import static com.motorola.messaging.Start.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;

import com.motorola.messaging.R;
import com.motorola.messaging.ShadowPlatformActivity;
import com.motorola.messaging.ShadowPlatformExif;
import com.motorola.messaging.Start;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.pdu.CharacterSets;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.provider.Telephony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPlatformActivity.class, ShadowPlatformExif.class})
public class SlideshowActivityTest {

    // Two 400 ms slides: the first places pic.jpg and t1.txt in the Image and Text regions, the
    // second shows t2.txt and plays tune.amr; each src names the content location given to one of
    // the parts in storeMms.
    private static final String SMIL = "<smil><head><layout>"
            + "<root-layout width=\"320\" height=\"480\"/>"
            + "<region id=\"Image\" left=\"0\" top=\"0\" width=\"320\" height=\"240\"/>"
            + "<region id=\"Text\" left=\"0\" top=\"240\" width=\"320\" height=\"240\"/>"
            + "</layout></head><body>"
            + "<par dur=\"400ms\"><img src=\"pic.jpg\" region=\"Image\"/>"
            + "<text src=\"t1.txt\" region=\"Text\"/></par>"
            + "<par dur=\"400ms\"><text src=\"t2.txt\" region=\"Text\"/>"
            + "<audio src=\"tune.amr\"/></par>"
            + "</body></smil>";

    private final Context mContext = RuntimeEnvironment.getApplication();
    // Set by storeMms, so it holds the picture's bytes only after that has run in the same test.
    private byte[] mJpeg;

    // Every part is given UTF-8 as its charset, the binary ones too; the location is what the SMIL
    // src values refer to.
    private static PduPart part(String contentType, String location, byte[] data) {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setContentLocation(location.getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setData(data);
        return part;
    }

    /** A sent MMS with two slides (picture and text; text and audio). */
    private Uri storeMms() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 by 6 black RGB image encoded as JPEG by ImageIO, so the picture part holds real
        // decodable data.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml", SMIL.getBytes()));
        mJpeg = jpeg.toByteArray();
        body.addPart(part("image/jpeg", "pic.jpg", mJpeg));
        body.addPart(part("text/plain", "t1.txt", "first slide".getBytes()));
        body.addPart(part("text/plain", "t2.txt", "second slide".getBytes()));
        body.addPart(part("audio/amr", "tune.amr", "#!AMR\n".getBytes()));
        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(new String[] {"5551234"}));
        // The PDU date is in seconds, hence the division of the millisecond clock.
        req.setDate(System.currentTimeMillis() / 1000);
        req.setBody(body);
        // Persisting into the Sent box returns the stored message's URI; the audio part's data URI
        // is read back from the body afterwards.
        Uri uri = PduPersister.getPduPersister(mContext).persist(req,
                Telephony.Mms.Sent.CONTENT_URI);
        // The platform's media player knows the audio part as a 200 ms clip
        Uri audio = body.getPartByContentLocation("tune.amr").getDataUri();
        // MediaInfo(200, 0) gives a 200 ms duration with no preparation delay, so the clip ends
        // well within the second slide's 400 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext, audio),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        return uri;
    }

    /** The media list of a stored MMS, as the slideshow's media button opens it. */
    private ActivityController<SlideshowMediaListActivity> openMediaList() throws Exception {
        Bundle bundle = new Bundle();
        // The model is loaded in RETRIEVE mode from the stored message, and its state is written
        // into a bundle that becomes the list activity's intent extras.
        SmilModel.createNew(mContext, Model.CreationMode.RETRIEVE, storeMms(), false)
                .writeStateToBundle(bundle);
        return Robolectric.buildActivity(SlideshowMediaListActivity.class,
                new Intent(mContext, SlideshowMediaListActivity.class).putExtras(bundle)).setup();
    }

    /** Selects the picture's row and taps Save in the action mode that the selection opens. */
    private static void savePicture(ListView media) throws Exception {
        // Checking row 0, the picture, through the list's choice mode starts its action mode; the
        // idle lets that happen before the mode is read.
        media.setItemChecked(0, true);
        ShadowLooper.idleMainLooper();
        // The action mode is read from AbsListView's private mChoiceActionMode field by
        // reflection, and menu id 0 of that mode is then performed.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        ((ActionMode) field.get(media)).getMenu().performIdentifierAction(0, 0);
    }

    /**
     * Job: SlideshowActivity opened on a stored MMS shows the first slide's text, then the
     * second's with its audio, and closes when the show ends.
     */
    @Test
    public void playsBothSlidesToTheEnd() throws Exception {
        Uri mms = storeMms();
        // The VIEW intent carries the stored message's URI as data, with the class set explicitly
        // so Robolectric builds the player.
        Activity show = Robolectric.buildActivity(SlideshowActivity.class,
                new Intent(Intent.ACTION_VIEW, mms).setClass(mContext, SlideshowActivity.class))
                .setup().get();
        // Collects each new non-empty slide text, skipping repeats of the last entry, so a slide
        // held over several steps counts once.
        List<String> seen = new ArrayList<String>();
        // The player times the slides on the main looper's clock, which the host moves on
        for (int step = 0; step < 30 && !show.isFinishing(); step++) {
            // Up to 30 steps of 100 ms give 3 s of looper time, well past the 800 ms the two
            // slides last; the loop stops as soon as the activity is finishing.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The expected values show that texts ends each text it finds in the view tree with "
            // | ".
            String shown = texts(show.findViewById(R.id.slide_view));
            if (!shown.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(shown))) {
                seen.add(shown);
            }
        }
        // The second slide's entry also holds tune.amr, shown beside its text; the picture adds no
        // text to the first slide.
        assertEquals(Arrays.asList("first slide | ", "second slide | tune.amr | "), seen);
        assertTrue(show.isFinishing());
    }

    /**
     * Job: the media list of a stored MMS (as the slideshow's media button opens it) lists the
     * picture and the audio; selecting the picture and saving writes it to Downloads.
     */
    @Test
    public void mediaListSavesThePicture() throws Exception {
        // With storage mounted this save can succeed; the rotation test below unmounts it so its
        // save fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity list = openMediaList().get();
        ListView media = list.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        // Each row view is built straight from the adapter and flattened to its texts; only the
        // picture and the audio get rows, the two text parts do not.
        for (int i = 0; i < media.getAdapter().getCount(); i++) {
            rows.add(texts(media.getAdapter().getView(i, null, media)));
        }
        assertEquals(Arrays.asList("pic.jpg | 1 KB | ", "tune.amr | 1 KB | "), rows);

        savePicture(media);
        // The saved file takes the part's content location, pic.jpg, as its name.
        File saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "pic.jpg");
        // The save runs in the background, so the test waits for the file to have content before
        // comparing it byte for byte with the stored JPEG.
        assertTrue(Start.waitFor(() -> saved.length() > 0));
        assertArrayEquals(mJpeg, Files.readAllBytes(saved.toPath()));
        // A fully successful save closes the list
        assertTrue(list.isFinishing());
    }

    /**
     * A save that fails after the list was recreated (a rotation) while it ran shows no dialog
     * on the list that is gone.
     */
    @Test
    public void saveEndingAfterARotationShowsNothingOnTheOldList() throws Exception {
        // Unmounted storage makes this save fail, so its completion has a failure to report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<SlideshowMediaListActivity> controller = openMediaList();
        // AsyncTask work now queues on a paused executor and is held until runAll, so the
        // recreation below happens while the save is still pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        savePicture(controller.get().findViewById(android.R.id.list));
        // recreate destroys the first list activity and builds a new one, as a rotation does.
        controller.recreate();
        // The held save runs only now and its posted completion is drained; no dialog may have
        // been shown at all.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
