/*
 * Builds PduBody objects from a SMIL part and media parts, with text held inline and images and
 * vCards written to the cache directory. It checks how SmilModel turns them into slides and
 * attachments, rebuilds a body, comes back from a Bundle passed through a Parcel, and enforces the
 * size limit on a slide. receivedModel sets mImageUri and mBody as it builds, and the tests read
 * those fields after calling it.
 */
package com.motorola.messaging.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.motorola.messaging.dom.smil.parser.SmilXmlParser;
import com.motorola.messaging.pdu.CharacterSets;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.vcard.VCardEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SmilModelTest {

    /**
     * Two slides: the first, 6000ms long, holds img1.jpg and t1.txt, and the second, 4000ms long,
     * holds t2.txt. Each src matches a part's content location.
     */
    private static final String SMIL = "<smil><head><layout>"
            + "<root-layout width=\"320\" height=\"480\"/>"
            + "<region id=\"Image\" left=\"0\" top=\"0\" width=\"320\" height=\"240\"/>"
            + "<region id=\"Text\" left=\"0\" top=\"240\" width=\"320\" height=\"240\"/>"
            + "</layout></head><body>"
            + "<par dur=\"6000ms\"><img src=\"img1.jpg\" region=\"Image\"/>"
            + "<text src=\"t1.txt\" region=\"Text\"/></par>"
            + "<par dur=\"4000ms\"><text src=\"t2.txt\" region=\"Text\"/></par>"
            + "</body></smil>";

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Type and location are stored as bytes and the charset as UTF-8. Data and Uri are each set
     * only when given, so a part may carry either one.
     */
    private static PduPart part(String contentType, String location, byte[] data, Uri uri) {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setContentLocation(location.getBytes());
        part.setCharset(CharacterSets.UTF_8);
        if (data != null) {
            part.setData(data);
        }
        if (uri != null) {
            part.setDataUri(uri);
        }
        return part;
    }

    /**
     * Writes the bytes to a file in the cache directory and returns its file Uri.
     */
    private Uri file(String name, byte[] content) throws IOException {
        File file = new File(mContext.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return Uri.fromFile(file);
    }

    private static PduPart find(PduBody body, String location) {
        PduPart part = body.getPartByContentLocation(location);
        // Fails with the missing location named, rather than returning null.
        assertTrue("no part " + location, part != null);
        return part;
    }

    private Uri mImageUri;
    private PduBody mBody;

    /**
     * A received body: a SMIL part with two slides (image and text, then text) and its parts.
     */
    private SmilModel receivedModel() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 8x6 JPEG is encoded so that the image part holds decodable data.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        mImageUri = file("img1.jpg", jpeg.toByteArray());
        mBody = new PduBody();
        mBody.addPart(part("application/smil", "smil.xml", SMIL.getBytes(), null));
        mBody.addPart(part("image/jpeg", "img1.jpg", null, mImageUri));
        mBody.addPart(part("text/plain", "t1.txt", "Hello".getBytes(), null));
        mBody.addPart(part("text/plain", "t2.txt", "World".getBytes(), null));
        return SmilModel.createNew(mContext, Model.CreationMode.RETRIEVE, mBody, true);
    }

    /**
     * Job: a received body becomes slides of media in SMIL order, and the body built back from the
     * model (after the slides were reordered) holds the same parts and a SMIL of the new order.
     */
    @Test
    public void bodyWithTextAndImageBecomesSlidesAndComesBack() throws Exception {
        SmilModel model = receivedModel();
        Uri imageUri = mImageUri;

        assertEquals(2, model.getSlideCount());
        // Every part is referenced by the SMIL, so none is left over as an attachment.
        assertEquals(0, model.getAttachmentsCount());
        SlideModel first = model.getSlide(0);
        assertEquals(imageUri, first.getImage().getUri());
        assertEquals("Image", first.getImage().getRegion().getRegionId());
        assertEquals("Hello", first.getText().getText());
        assertEquals("Text", first.getText().getRegion().getRegionId());
        // The text has no dur of its own and takes its par's 6000ms.
        assertEquals(6000, first.getText().getDuration());
        SlideModel second = model.getSlide(1);
        assertFalse(second.hasImage());
        assertEquals("World", second.getText().getText());
        // Unchanged, the received body is given back as it is.
        assertSame(mBody, model.toPduBody(mContext));

        // Moves the second slide to the front.
        model.moveSlide(1, 0);
        PduBody rebuilt = model.toPduBody(mContext);

        // The SMIL part plus the three media parts, with none lost or duplicated.
        assertEquals(4, rebuilt.getPartsNum());
        assertEquals("application/smil", new String(rebuilt.getPart(0).getContentType()));
        // The image is still carried by its Uri.
        assertEquals(imageUri, find(rebuilt, "img1.jpg").getDataUri());
        assertEquals("image/jpeg", new String(find(rebuilt, "img1.jpg").getContentType()));
        assertArrayEquals("Hello".getBytes(), find(rebuilt, "t1.txt").getData());
        assertArrayEquals("World".getBytes(), find(rebuilt, "t2.txt").getData());

        SMILDocument smil = new SmilXmlParser().parse(
                new ByteArrayInputStream(rebuilt.getPart(0).getData()));
        NodeList pars = smil.getBody().getChildNodes();
        assertEquals(2, pars.getLength());
        // The new order shows in the SMIL: the par with t2.txt now comes first.
        assertEquals("t2.txt", ((SMILMediaElement) pars.item(0).getFirstChild()).getSrc());
        NodeList media = pars.item(1).getChildNodes();
        assertEquals("img1.jpg", ((SMILMediaElement) media.item(0)).getSrc());
        // The region is written back as a plain attribute on the media element.
        assertEquals("Image", ((SMILMediaElement) media.item(0)).getAttribute("region"));
        assertEquals("t1.txt", ((SMILMediaElement) media.item(1)).getSrc());
    }

    /** Job: the slideshow's saved state (a parcel) gives the same slides and media back. */
    @Test
    public void modelSurvivesItsSavedState() throws Exception {
        Bundle bundle = new Bundle();
        receivedModel().writeStateToBundle(bundle);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading, so readBundle starts at the written data.
        parcel.setDataPosition(0);

        SmilModel restored = SmilModel.readStateFromBundle(mContext, parcel.readBundle());

        assertEquals(2, restored.getSlideCount());
        assertEquals("Hello", restored.getSlide(0).getText().getText());
        assertEquals(mImageUri, restored.getSlide(0).getImage().getUri());
        assertEquals("Image", restored.getSlide(0).getImage().getRegion().getRegionId());
        assertEquals("World", restored.getSlide(1).getText().getText());
        parcel.recycle();
    }

    /**
     * length 'x' characters, which are also length bytes in UTF-8.
     */
    private TextModel text(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append('x');
        }
        return new TextModel(mContext, "text/plain", "t.txt",
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Job: media that would take the message past its size limit is refused and the slide keeps
     * what it had; the size of the media it replaces is not counted.
     */
    @Test
    public void slideRefusesMediaPastTheSizeLimit() throws Exception {
        SmilModel model = SmilModel.createNew(Model.CreationMode.NONE, true);
        SlideModel slide = new SlideModel();
        model.addSlide(slide);
        TextModel small = text(4000);
        // 4000 is within the 5000 limit named below.
        assertTrue(slide.add(small));

        try {
            // The 6000 text would replace the 4000 text, and 6000 alone is past 5000, so the add
            // throws.
            slide.add(text(6000));
            fail("a text past the 5000 limit was added");
        } catch (ExceedMessageSizeException expected) {
        }
        assertSame(small, slide.getText());
        // After the refused add, the slide still holds only the first text.
        assertEquals(1, slide.getMediaCollection().size());

        // 4500 replaces the 4000: the total is 4500, within the limit.
        TextModel replacement = text(4500);
        assertTrue(slide.add(replacement));
        assertSame(replacement, slide.getText());
        assertEquals(1, slide.getMediaCollection().size());
        // The model counts only the replacement's 4500, not 4000 + 4500.
        assertEquals(4500, model.getTextSize());
    }

    /** Job: a vCard part becomes an attachment whose card gives the contact's name and number. */
    @Test
    public void vcardAttachmentGivesNameAndNumber() throws Exception {
        String card = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;John;;;\r\n"
                + "TEL;CELL;PREF:+1 555 0100\r\nEND:VCARD\r\n";
        Uri uri = file("john.vcf", card.getBytes(StandardCharsets.UTF_8));
        PduBody body = new PduBody();
        // The type is written in mixed case.
        body.addPart(part("text/x-vCard", "john.vcf", null, uri));

        SmilModel model = SmilModel.createNew(mContext, Model.CreationMode.RETRIEVE, body, true);

        // With no SMIL part there are no slides, and the vCard part becomes an attachment.
        assertEquals(0, model.getSlideCount());
        assertEquals(1, model.getAttachmentsCount());
        MediaModel attachment = model.getAttachment(0);
        assertTrue(attachment instanceof VcardModel);
        VCardEntry entry = VcardUtil.parseVCard(mContext, attachment.getUri());
        // The N field "Smith;John" gives the display name "John Smith".
        assertEquals("John Smith", entry.getDisplayName());
        assertEquals("+1 555 0100", entry.getPhoneList().get(0).toString());
        // The PREF parameter on TEL marks the number as primary.
        assertTrue(entry.getPhoneList().get(0).isPrimary);
        // The attachment has no location, although its part carried "john.vcf".
        assertNull(((VcardModel) attachment).getLocation());
    }
}
