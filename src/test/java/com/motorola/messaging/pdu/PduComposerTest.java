/*
 * Builds outgoing MMS PDUs with PduComposer and checks them two ways: it searches the raw bytes
 * for expected encodings with contains, and it feeds them to PduParser to read back headers and
 * parts. The send request test covers recipient address formatting, a non-ASCII subject, relative
 * expiry, a sender left for the MMSC to insert, and a body part whose data exists only as a file
 * Uri. The notify response is compared octet for octet. The read report is checked for the
 * insert-address token, and a request without recipients must give null.
 */
package com.motorola.messaging.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PduComposerTest {
    /**
     * Robolectric's application Context, handed to every PduComposer built in these tests.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Naive substring search: each start i from 0 to data.length - pattern.length is tried, and
     * the inner loop jumps to the next start on the first mismatch. An empty pattern matches at 0,
     * and a pattern longer than data skips the loop and gives false. For example, {a,b} in {x,a,b}
     * fails at i=0 and matches at i=1.
     */
    private static boolean contains(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Job: SendTransaction posts what PduComposer makes of a SendReq; the MMSC must read back
     * its headers and parts, including a part whose data is only a Uri.
     */
    @Test
    public void sendRequestParsesBackWithHeadersAndParts() throws Exception {
        // A 300-byte file whose bytes run 0..255 and then 0..43 after the byte cast, so a
        // truncated or reordered read of it fails the final comparison.
        File image = File.createTempFile("image", ".jpg");
        byte[] imageData = new byte[300];
        for (int i = 0; i < imageData.length; i++) {
            imageData[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(imageData);
        }

        SendReq req = new SendReq();
        req.setTo(EncodedStringValue.encodeStrings(
                new String[] {"+1 555-0100", "bob@example.com"}));
        // The subject has non-ASCII letters, so it must come back through a charset-aware encoding
        // to compare equal.
        req.setSubject(new EncodedStringValue("Gr\u00fc\u00dfe"));
        req.setMessageClass("personal".getBytes());
        req.setPriority(PduHeaders.PRIORITY_HIGH);
        // Expiry is set as a relative 604800 seconds; the parser turns it into an absolute time,
        // which is checked against now + 604800 below.
        req.setExpiry(604800);
        req.setDeliveryReport(PduHeaders.VALUE_YES);
        req.setDate(1700000000L);
        PduBody body = new PduBody();
        PduPart smil = new PduPart();
        smil.setContentId("smil".getBytes());
        smil.setContentLocation("smil.xml".getBytes());
        smil.setContentType("application/smil".getBytes());
        smil.setData("<smil/>".getBytes());
        body.addPart(smil);
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setContentLocation("text_0.txt".getBytes());
        text.setCharset(CharacterSets.UTF_8);
        text.setData("hello".getBytes());
        body.addPart(text);
        PduPart picture = new PduPart();
        picture.setContentType("image/jpeg".getBytes());
        picture.setContentLocation("a.jpg".getBytes());
        // This part has no byte data, only a file Uri, so the composer has to read the file itself
        // to put its bytes into the PDU.
        picture.setDataUri(Uri.fromFile(image));
        body.addPart(picture);
        req.setBody(body);

        byte[] pdu = new PduComposer(mContext, req).make();
        // The file is deleted right after make, so the later match of the picture's data proves
        // its bytes were already copied into the PDU.
        image.delete();

        // Phone numbers go out typed and without separators; e-mail addresses as they are.
        assertTrue(contains(pdu, "+15550100/TYPE=PLMN\0".getBytes()));
        assertTrue(contains(pdu, "bob@example.com\0".getBytes()));
        // now is taken after make, and the expiry check allows 2 seconds of difference between the
        // composer's clock reading and this one.
        long now = System.currentTimeMillis() / 1000;
        SendReq parsed = (SendReq) new PduParser(pdu).parse();
        // The parsed transaction id must equal whatever id the request itself carries.
        assertArrayEquals(req.getTransactionId(), parsed.getTransactionId());
        assertEquals("+15550100", parsed.getTo()[0].getString());
        assertEquals("bob@example.com", parsed.getTo()[1].getString());
        assertEquals("Gr\u00fc\u00dfe", parsed.getSubject().getString());
        // No From was set, so the composed PDU carries the insert-address token for the MMSC to
        // fill in.
        assertEquals(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR, parsed.getFrom().getString());
        assertEquals(1700000000L, parsed.getDate());
        assertEquals(PduHeaders.PRIORITY_HIGH, parsed.getPriority());
        PduHeaders headers = parsed.getPduHeaders();
        assertEquals("personal", new String(headers.getTextString(PduHeaders.MESSAGE_CLASS)));
        assertEquals(PduHeaders.VALUE_YES, headers.getOctet(PduHeaders.DELIVERY_REPORT));
        assertTrue(Math.abs(headers.getLongInteger(PduHeaders.EXPIRY) - (now + 604800)) <= 2);
        // The message-level content type is multipart.related, not one of the parts' own types.
        assertEquals("application/vnd.wap.multipart.related",
                new String(headers.getTextString(PduHeaders.CONTENT_TYPE)));

        PduBody parsedBody = parsed.getBody();
        assertEquals(3, parsedBody.getPartsNum());
        // The content id was set as "smil" but is looked up as "<smil>", the angle-bracketed form
        // it comes back in.
        assertArrayEquals("<smil/>".getBytes(), parsedBody.getPartByContentId("<smil>").getData());
        PduPart parsedText = parsedBody.getPartByContentLocation("text_0.txt");
        assertEquals(CharacterSets.UTF_8, parsedText.getCharset());
        assertArrayEquals("hello".getBytes(), parsedText.getData());
        // The picture is found by position: index 2 matches the order in which addPart was called.
        PduPart parsedPicture = parsedBody.getPart(2);
        assertEquals("image/jpeg", new String(parsedPicture.getContentType()));
        assertArrayEquals(imageData, parsedPicture.getData());
    }

    /** Job: the m-notifyresp-ind NotificationTransaction posts, octet for octet. */
    @Test
    public void notifyResponseIsEncodedPerTheStandard() throws Exception {
        NotifyRespInd ind = new NotifyRespInd(PduHeaders.CURRENT_MMS_VERSION, "T1".getBytes(),
                PduHeaders.STATUS_DEFERRED);
        // The expected octets follow the constructor's fields in order: the message-type header,
        // transaction id "T1" with its End-of-string 0, the MMS version, then the status header
        // and its value.
        assertArrayEquals(new byte[] {(byte) 0x8C, (byte) 0x83, (byte) 0x98, 'T', '1', 0,
                (byte) 0x8D, (byte) 0x92, (byte) 0x95, (byte) 0x83},
                new PduComposer(mContext, ind).make());
    }

    /** Job: a read report from "insert-address-token" asks the MMSC to insert the sender. */
    @Test
    public void readReportSendsTheInsertAddressToken() throws Exception {
        ReadRecInd ind = new ReadRecInd(new EncodedStringValue("insert-address-token".getBytes()),
                "msg-1".getBytes(), PduHeaders.CURRENT_MMS_VERSION, PduHeaders.READ_STATUS_READ,
                new EncodedStringValue[] {new EncodedStringValue("+15550001")});
        ind.setDate(1700000000L);

        byte[] pdu = new PduComposer(mContext, ind).make();

        // 0x89 is the From header, 0x01 a one-octet value length, and 0x81 the insert-address
        // token sent in place of an address.
        assertTrue(contains(pdu, new byte[] {(byte) 0x89, 0x01, (byte) 0x81}));
        GenericPdu parsed = new PduParser(pdu).parse();
        assertEquals(PduHeaders.MESSAGE_TYPE_READ_REC_IND, parsed.getMessageType());
        assertEquals(PduHeaders.READ_STATUS_READ,
                parsed.getPduHeaders().getOctet(PduHeaders.READ_STATUS));
    }

    /** Error path: a send request without recipients cannot be made. */
    @Test
    public void sendRequestWithoutRecipientsGivesNull() {
        SendReq req = new SendReq();
        req.setBody(new PduBody());
        // With an empty body and no recipient, make returns null instead of a PDU or an exception.
        assertNull(new PduComposer(mContext, req).make());
    }
}
