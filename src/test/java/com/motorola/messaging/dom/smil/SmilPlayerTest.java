/*
 * Drives SmilPlayer through parsed SMIL documents on Robolectric's main looper. Simulated time is
 * advanced with ShadowLooper.idleMainLooper. Every event heard is logged as "type id", with the
 * seek position added for seeks. load parses the text and attaches the recorder to every element
 * under the body for each type in EVENTS, and to the document for its end event. The player from
 * getPlayer is init'ed with a document before playOrRestore. The tests compare the logged order
 * and the slide and position queries at chosen times.
 */
package com.motorola.messaging.dom.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.motorola.messaging.dom.smil.parser.SmilXmlParser;
import com.motorola.messaging.model.EventModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmilPlayerTest {

    /**
     * Types heard on body elements; the document end event is added separately in load.
     */
    private static final String[] EVENTS = {"SmilSlideStart", "SmilSlideEnd", "SmilMediaStart",
            "SmilMediaEnd", "SmilMediaPause", "SmilMediaSeek"};

    private final List<String> mEvents = new ArrayList<String>();

    private final EventListener mRecorder = new EventListener() {
        @Override
        public void handleEvent(Event evt) {
            // The current target is the node the listener was added to. Elements are logged by
            // their id attribute, and the document as "doc".
            Node target = (Node) evt.getCurrentTarget();
            String name = target instanceof Element ? ((Element) target).getAttribute("id")
                    : "doc";
            // Seek events are cast to EventModel to read the position they seek to.
            String seek = evt.getType().equals("SmilMediaSeek")
                    ? " " + ((EventModel) evt).getSeekTo() : "";
            mEvents.add(evt.getType() + " " + name + seek);
        }
    };

    private SMILDocument load(String smil) throws Exception {
        SMILDocument doc = new SmilXmlParser().parse(
                new ByteArrayInputStream(smil.getBytes(StandardCharsets.UTF_8)));
        // Only the body's descendants and the document itself are listened to; head elements and
        // the body element are not.
        listen(doc.getBody());
        ((EventTarget) doc).addEventListener("SimlDocumentEnd", mRecorder, false);
        return doc;
    }

    private void listen(Node node) {
        // Depth-first over every descendant, so media inside a par are heard as well as the par.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            for (String type : EVENTS) {
                ((EventTarget) child).addEventListener(type, mRecorder, false);
            }
            listen(child);
        }
    }

    /** Job: a two-slide show plays each slide for its duration and then ends the document. */
    @Test
    public void playsTwoSlidesToTheEndWithEventsInOrder() throws Exception {
        // p1 lasts 4s, holding an image with no dur and a 1s text. p2 has no dur and holds a
        // 2500ms audio, so the total is 4000 + 2500 = 6500.
        SMILDocument doc = load("<smil><body>"
                + "<par id=\"p1\" dur=\"4s\"><img id=\"i1\" src=\"a.jpg\"/>"
                + "<text id=\"t1\" src=\"a.txt\" dur=\"1s\"/></par>"
                + "<par id=\"p2\"><audio id=\"a2\" src=\"b.amr\" dur=\"2500ms\"/></par>"
                + "</body></smil>");
        SmilPlayer player = SmilPlayer.getPlayer();
        player.init(doc);
        assertEquals(2, player.getNumOfSlides());
        assertEquals(6500, player.getDuration());

        // A null state starts from the beginning. The first slide's start events are logged before
        // the call returns.
        player.playOrRestore(null);
        assertEquals(Arrays.asList("SmilSlideStart p1", "SmilMediaStart i1",
                "SmilMediaStart t1"), mEvents);
        // Slides count from 1.
        assertEquals(1, player.getCurrentSlide());

        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("SmilMediaEnd t1", mEvents.get(mEvents.size() - 1));

        // 1000 + 3000 = 4000ms reaches p1's dur, so the second slide is current.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(2, player.getCurrentSlide());
        // 2500ms more ends the audio, then p2 and then the document.
        ShadowLooper.idleMainLooper(2500,
                java.util.concurrent.TimeUnit.MILLISECONDS);

        // Each media end comes before its slide's end. The image, having no dur of its own, ends
        // with p1 at 4s.
        assertEquals(Arrays.asList("SmilSlideStart p1", "SmilMediaStart i1",
                "SmilMediaStart t1", "SmilMediaEnd t1", "SmilMediaEnd i1", "SmilSlideEnd p1",
                "SmilSlideStart p2", "SmilMediaStart a2", "SmilMediaEnd a2", "SmilSlideEnd p2",
                "SimlDocumentEnd doc"), mEvents);
        assertFalse(player.isPlayingState());
    }

    /** Pausing stops the clock; a saved state restores the slide and seeks its media. */
    @Test
    public void pauseHoldsThePositionAndRestoreSeeksTheMedia() throws Exception {
        SMILDocument doc = load("<smil><body>"
                + "<par id=\"p1\" dur=\"2s\"><img id=\"i1\" src=\"a.jpg\"/></par>"
                + "<par id=\"p2\" dur=\"4s\"><audio id=\"a2\" src=\"b.amr\"/></par>"
                + "</body></smil>");
        SmilPlayer player = SmilPlayer.getPlayer();
        player.init(doc);
        player.playOrRestore(null);
        // 3000ms is 1000ms into p2, which starts at 2000ms.
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        player.pause();
        ShadowLooper.idleMainLooper(10000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The 10000ms idled while paused did not move the position.
        assertEquals(3000, player.getCurrentPosition());
        assertEquals("SmilMediaPause a2", mEvents.get(mEvents.size() - 1));

        android.os.Bundle state = player.getCurrentState();
        // Re-init with the same document before restoring; the log is then cleared so only restore
        // events remain.
        player.init(doc);
        mEvents.clear();
        player.playOrRestore(state);
        assertEquals(Arrays.asList("SmilSlideStart p2", "SmilMediaStart a2",
                "SmilMediaSeek a2 1000", "SmilMediaPause a2"), mEvents);
        assertEquals(2, player.getCurrentSlide());
    }
}
