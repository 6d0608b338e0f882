/*
 * Checks SmilXmlParser and SmilXmlSerializer. The main test parses a SMIL text with a doctype, a
 * namespace, percentage and bare region sizes, an escaped src, stray text and non-media children.
 * It serializes that text, parses the result again, and checks what survives. Other tests cover
 * refusing a non-SMIL root with MmsException, getting an empty layout when none is written, and
 * insertBefore leaving the tree as it was when its reference is not a child. parse is the single
 * way bytes are read.
 */
package com.motorola.messaging.dom.smil.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.motorola.messaging.util.MmsException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRegionMediaElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SmilXmlParserTest {

    /**
     * The root layout is 320x480. The Image region is given in percentages and the Text region in
     * bare numbers. The first par also holds stray text and a seq, audio sits directly in the
     * body, and a switch follows.
     */
    private static final String SMIL = "<!DOCTYPE smil PUBLIC \"-//W3C//DTD SMIL 2.0//EN\" "
            + "\"http://www.w3.org/2001/SMIL20/SMIL20.dtd\">"
            + "<smil xmlns=\"http://www.w3.org/2001/SMIL20/Language\"><head><layout>"
            + "<root-layout width=\"320px\" height=\"480px\"/>"
            + "<region id=\"Image\" left=\"0\" top=\"0\" width=\"100%\" height=\"50%\" fit=\"meet\"/>"
            + "<region id=\"Text\" left=\"0\" top=\"240\" width=\"320\" height=\"240\"/>"
            + "</layout></head><body>"
            + "<par dur=\"5000ms\"><img src=\"cid:photo&amp;1.jpg\" region=\"Image\"/>"
            + "<text src=\"text_0.txt\" region=\"Text\"/>\n  some text  <seq/></par>"
            + "<audio src=\"song.amr\" dur=\"3s\"/>"
            + "<switch><par/></switch>"
            + "</body></smil>";

    private static SMILDocument parse(byte[] data) throws Exception {
        return new SmilXmlParser().parse(new ByteArrayInputStream(data));
    }

    /** Job: a received SMIL part parsed and written back keeps layout, regions, pars and media. */
    @Test
    public void parseAndSerializeKeepLayoutRegionsParsAndMedia() throws Exception {
        SMILDocument parsed = parse(SMIL.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(parsed, out);
        // Assertions run on this second parse, so they check what the serializer wrote as well as
        // what the parser read.
        SMILDocument doc = parse(out.toByteArray());

        NodeList regions = doc.getLayout().getRegions();
        assertEquals(2, regions.getLength());
        SMILRegionElement image = (SMILRegionElement) regions.item(0);
        assertEquals("Image", image.getId());
        // Percentages are taken of the root-layout.
        assertEquals(320, image.getWidth());
        // 100% of the 320px root width gives 320, and 50% of its 480px height gives 240.
        assertEquals(240, image.getHeight());
        assertEquals("meet", image.getFit());
        SMILRegionElement text = (SMILRegionElement) regions.item(1);
        assertEquals("Text", text.getId());
        // A bare "240" with no unit is read as 240.
        assertEquals(240, text.getTop());

        // Character data and a non-media child of a par are dropped, media right in the body get a
        // par of their own, and other body children are dropped.
        NodeList pars = doc.getBody().getChildNodes();
        // Two pars remain: the written one and the one wrapped around the audio. The switch is
        // dropped.
        assertEquals(2, pars.getLength());
        SMILParElement first = (SMILParElement) pars.item(0);
        // getDur is in seconds, so "5000ms" reads as 5.
        assertEquals(5f, first.getDur(), 0.001f);
        NodeList media = first.getChildNodes();
        // Only img and text remain; the stray text and the seq are gone.
        assertEquals(2, media.getLength());
        SMILRegionMediaElement img = (SMILRegionMediaElement) media.item(0);
        assertEquals("img", img.getTagName());
        // The &amp; entity reads back as a plain &, so the serializer must have escaped it again
        // for this to hold after the second parse.
        assertEquals("cid:photo&1.jpg", img.getSrc());
        // The region attribute resolves to the region element with that id.
        assertEquals("Image", img.getRegion().getId());
        assertEquals("Text", ((SMILRegionMediaElement) media.item(1)).getRegion().getId());

        // The audio is the first child of the par made for it.
        SMILMediaElement audio = (SMILMediaElement) pars.item(1).getFirstChild();
        assertEquals("audio", audio.getTagName());
        assertEquals("song.amr", audio.getSrc());
        assertEquals(3f, audio.getDur(), 0.001f);
    }

    @Test
    public void documentWithoutSmilRootIsRefused() throws Exception {
        try {
            // Parsing must throw MmsException; the empty catch below is the pass.
            parse("<html><body/></html>".getBytes(StandardCharsets.UTF_8));
            fail("a document that is not SMIL was accepted");
        } catch (MmsException expected) {
        }
    }

    /** A SMIL without a layout still gives one (the model reads its regions unconditionally). */
    @Test
    public void documentWithoutLayoutGivesAnEmptyLayout() throws Exception {
        // No head is written at all, yet getLayout still returns a layout, with no regions.
        SMILDocument doc = parse("<smil><body><par/></body></smil>".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, doc.getLayout().getRegions().getLength());
        assertTrue(doc.getBody().hasChildNodes());
    }

    /** A failed insertBefore leaves the tree as it was, and a node put before itself stays. */
    @Test
    public void insertBeforeKeepsTheTreeWhole() throws Exception {
        SMILDocument doc = parse("<smil><head/><body><par/><par/></body></smil>"
                .getBytes(StandardCharsets.UTF_8));
        Node par = doc.getBody().getFirstChild();
        // A node put before itself is returned and stays where it was.
        assertSame(par, doc.getBody().insertBefore(par, par));
        try {
            // The body is not a child of the head, so this throws. par must not be detached from
            // the body on the way.
            doc.getHead().insertBefore(par, doc.getBody());
            fail("a reference that is not a child was accepted");
        } catch (DOMException expected) {
        }
        assertSame(doc.getBody(), par.getParentNode());
        assertSame(par, doc.getBody().getFirstChild());
        // The body still holds both pars, with par still first.
        assertEquals(2, doc.getBody().getChildNodes().getLength());
    }
}
