/*
 * Round-trips vCards through VCardBuilder and VCardEntryConstructor. The first test builds a 2.1
 * location card property by property, checks the raw text, then parses it back and checks name,
 * position, phone and web site. The second parses three hand-written cards covering a
 * quoted-printable soft line break, a folded 3.0 line and a bare QUOTED-PRINTABLE parameter. parse
 * feeds the text to the constructor as UTF-8 bytes and returns one entry per BEGIN/END block.
 */
package com.motorola.messaging.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VCardEntryConstructorTest {

    private static List<VCardEntry> parse(String text) throws Exception {
        return new VCardEntryConstructor().parse(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Job: the location card the composer builds reads back with its place name, position, number
     * and web site (what "save to favorites" stores).
     */
    @Test
    public void locationCardReadsBack() throws Exception {
        // The assertion below shows these arguments give a VERSION:2.1 card.
        VCardBuilder builder = new VCardBuilder(1, "UTF-8");
        List<ContentValues> list = new ArrayList<ContentValues>();
        // One ContentValues in a one-element list is cleared and refilled before each append, so
        // every append sees only its own values.
        ContentValues values = new ContentValues();
        list.add(values);
        // Latitude and longitude, read back through getGeoData with an exact (zero delta) compare.
        values.put(StructuredPostal.DATA1, 41.89);
        values.put(StructuredPostal.DATA2, -87.62);
        builder.appendGeo(list);
        values.clear();
        // The semicolon must survive into the card and come back whole at the website check.
        values.put(StructuredPostal.DATA1, "http://example.com/a;b");
        builder.appendWebsites(list);
        values.clear();
        values.put(StructuredPostal.DATA1, "+1 312 555 0100");
        // IS_PRIMARY 1 is what makes the parsed phone report isPrimary true.
        values.put(StructuredPostal.IS_PRIMARY, 1);
        builder.appendPhones(list, null);
        values.clear();
        // A comma and a non-ASCII letter, both of which must read back unchanged as the display
        // name.
        values.put(StructuredPostal.DATA1, "Café, Chicago");
        builder.appendNameProperties(list);
        values.clear();
        // Only street and city are set, so the other address fields stay empty: ";;1 Main
        // St;Chicago;;;" with PREF from IS_PRIMARY.
        values.put(StructuredPostal.STREET, "1 Main St");
        values.put(StructuredPostal.CITY, "Chicago");
        values.put(StructuredPostal.IS_PRIMARY, 1);
        builder.appendPostals(list);

        String card = builder.toString();
        assertTrue(card.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertTrue(card.contains("ADR;PREF:;;1 Main St;Chicago;;;\r\n"));
        assertTrue(card.endsWith("END:VCARD\r\n"));

        List<VCardEntry> entries = parse(card);
        assertEquals(1, entries.size());
        VCardEntry entry = entries.get(0);
        assertEquals("Café, Chicago", entry.getDisplayName());
        assertEquals(41.89, Double.valueOf(entry.getGeoData().latitude), 0);
        assertEquals(-87.62, Double.valueOf(entry.getGeoData().longitude), 0);
        assertEquals("+1 312 555 0100", entry.getPhoneList().get(0).toString());
        assertTrue(entry.getPhoneList().get(0).isPrimary);
        assertEquals("http://example.com/a;b", entry.getWebsiteList().get(0).getWebsite());
    }

    /**
     * Quoted-printable values with soft line breaks and folded 3.0 lines are joined and decoded,
     * also where 2.1 gives the encoding as a bare parameter.
     */
    @Test
    public void encodedAndFoldedValuesAreDecoded() throws Exception {
        // Card one splits "J=C3=BCrgen" across "=\r\n", a soft break that must be joined before
        // decoding; card two folds FN, and unfolding drops the CRLF and one leading space of "
        // Lee" to give "Ann Lee"; card three names QUOTED-PRINTABLE with no ENCODING= key.
        List<VCardEntry> entries = parse("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=\r\n"
                + "=C3=BCrgen;;;\r\n"
                + "TEL;HOME:555 0101\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\n  Lee\r\n"
                + "GEO:1.5;2.5\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:2.1\r\nFN;CHARSET=UTF-8;QUOTED-PRINTABLE:J=C3=BCrgen\r\n"
                + "END:VCARD\r\n");

        assertEquals(3, entries.size());
        // N holds "Müller;Jürgen" as family;given, and the display name comes out given name
        // first.
        assertEquals("Jürgen Müller", entries.get(0).getDisplayName());
        // TEL;HOME has no PREF, so the phone is not primary and its type is "HOME".
        assertFalse(entries.get(0).getPhoneList().get(0).isPrimary);
        assertEquals("HOME", entries.get(0).getPhoneList().get(0).type);
        assertEquals("Ann Lee", entries.get(1).getDisplayName());
        // In GEO:1.5;2.5 the second value is the longitude.
        assertEquals("2.5", entries.get(1).getGeoLongitude());
        assertEquals("J\u00fcrgen", entries.get(2).getDisplayName());
    }
}
