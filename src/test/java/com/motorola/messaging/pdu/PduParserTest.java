package com.motorola.messaging.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * PDUs written out byte by byte from the OMA MMS encapsulation and WAP-230 parse to the values
 * the transaction code reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PduParserTest {

    /**
     * Integers are octets, Strings are Text-strings (their UTF-8 bytes and End-of-string), byte
     * arrays are written as they are.
     */
    static byte[] bytes(Object... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items) {
            byte[] b;
            if (item instanceof Integer) {
                out.write((Integer) item);
                continue;
            } else if (item instanceof String) {
                b = ((String) item).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                out.write(0);
            } else {
                b = (byte[]) item;
                out.write(b, 0, b.length);
            }
        }
        return out.toByteArray();
    }

    /** A Short-length Value-length and the items it covers. */
    static byte[] withLength(Object... items) {
        byte[] content = bytes(items);
        return bytes(content.length, content);
    }

    /** A multipart entry: header and data lengths (one-octet uintvars here), headers, data. */
    private static byte[] part(byte[] headers, byte[] data) {
        return bytes(headers.length, data.length, headers, data);
    }

    private static byte[] notificationInd(boolean withContentLocation) {
        return bytes(
                0x8C, 0x82,                                        // m-notification-ind
                0x98, "T0001",                                     // X-Mms-Transaction-ID
                0x8D, 0x92,                                        // X-Mms-MMS-Version 1.2
                0x89, withLength(0x80, "+15551234/TYPE=PLMN"),     // From, address present
                0x96, withLength(0xEA, "h\u00e9llo"),              // Subject, charset utf-8
                0x8A, 0x80,                                        // Message-Class personal
                0x8E, 0x02, 0x30, 0x39,                            // Message-Size 12345
                0x88, withLength(0x81, 0x03, 0x01, 0x51, 0x80),    // Expiry, relative 86400 s
                withContentLocation ? bytes(0x83, "http://mmsc.example/m1") : new byte[0]);
    }

    /** Job: a pushed m-notification-ind gives what PushReceiver and the download path read. */
    @Test
    public void parsesNotificationIndication() {
        long before = System.currentTimeMillis() / 1000;
        NotificationInd ind = (NotificationInd) new PduParser(notificationInd(true)).parse();
        long after = System.currentTimeMillis() / 1000;

        assertEquals(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND, ind.getMessageType());
        assertEquals("T0001", new String(ind.getTransactionId()));
        assertEquals("http://mmsc.example/m1", new String(ind.getContentLocation()));
        assertEquals("+15551234", ind.getFrom().getString());
        assertEquals("h\u00e9llo", ind.getSubject().getString());
        assertEquals("personal", new String(ind.getMessageClass()));
        assertEquals(12345L, ind.getMessageSize());
        // The relative expiry becomes absolute seconds.
        assertTrue(ind.getExpiry() >= before + 86400 && ind.getExpiry() <= after + 86400);
    }

    /** Job: a downloaded m-retrieve-conf gives its ids, addresses, date and decoded parts. */
    @Test
    public void parsesRetrieveConfirmationWithParts() {
        byte[] smil = "<smil/>".getBytes();
        byte[] pdu = bytes(
                0x8C, 0x84,                                        // m-retrieve-conf
                0x98, "T0002",
                0x8D, 0x92,
                0x8B, "msg-1",                                     // Message-ID
                0x85, 0x04, 0x5F, 0x00, 0x00, 0x00,                // Date 0x5F000000
                0x89, withLength(0x80, "alice@example.com"),       // From
                0x97, "+15550001/TYPE=PLMN",                       // To
                // Content-Type multipart.related; start=<s>; type=application/smil
                0x84, withLength(0xB3, 0x8A, "<s>", 0x89, "application/smil"),
                0x02,                                              // two parts
                part(bytes("application/smil", 0xC0, 0x22, "<s>"), smil),
                // text/plain; charset=utf-8, Content-Location, base64 transfer encoding
                part(bytes(withLength(0x83, 0x81, 0xEA), 0x8E, "t.txt",
                        "Content-Transfer-Encoding", "base64"), "aGk=".getBytes()));

        RetrieveConf conf = (RetrieveConf) new PduParser(pdu).parse();

        assertEquals("T0002", new String(conf.getTransactionId()));
        assertEquals("msg-1", new String(conf.getMessageId()));
        assertEquals(PduHeaders.RETRIEVE_STATUS_OK, conf.getRetrieveStatus());
        assertEquals(0x5F000000L, conf.getDate());
        assertEquals("alice@example.com", conf.getFrom().getString());
        assertEquals("+15550001", conf.getTo()[0].getString());
        assertNull(conf.getCc());
        PduBody body = conf.getBody();
        assertEquals(2, body.getPartsNum());
        assertArrayEquals(smil, body.getPartByContentId("<s>").getData());
        PduPart text = body.getPartByContentLocation("t.txt");
        assertEquals("text/plain", new String(text.getContentType()));
        assertEquals(CharacterSets.UTF_8, text.getCharset());
        assertArrayEquals("hi".getBytes(), text.getData());
    }

    /** Error path: malformed data or a missing mandatory header gives null, not an exception. */
    @Test
    public void badInputGivesNull() {
        byte[] good = notificationInd(true);
        byte[] truncated = new byte[good.length - 5];
        System.arraycopy(good, 0, truncated, 0, truncated.length);
        assertNull(new PduParser(truncated).parse());
        // No Content-Location, which m-notification-ind requires.
        assertNull(new PduParser(notificationInd(false)).parse());
        // An unassigned message type.
        assertNull(new PduParser(bytes(0x8C, 0xFE, 0x8D, 0x92)).parse());
        assertNull(new PduParser(new byte[0]).parse());
    }
}
