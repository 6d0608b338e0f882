package com.motorola.messaging.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.motorola.messaging.frameworkadapter.content.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MmsContentTypeTest {

    /** Calendar and card parts are recognised in any case the sender writes the type. */
    @Test
    public void calendarAndCardTypesIgnoreCase() {
        assertTrue(MmsContentType.isCalendarType("text/x-vCalendar"));
        assertTrue(MmsContentType.isCalendarType("text/calendar"));
        assertTrue(MmsContentType.isCardType("text/x-vCard"));
        assertTrue(MmsContentType.isCardType("TEXT/VCARD"));
        assertFalse(MmsContentType.isCardType("text/plain"));
        assertFalse(MmsContentType.isCalendarType(null));
    }

    /**
     * ContentRestriction accepts a type outside the supported lists when the platform supports
     * its common type: alias types must map to one it knows.
     */
    @Test
    public void aliasTypesMapToACommonTypeThePlatformSupports() {
        for (String alias : new String[] {"image/jpg", "audio/mp3", "audio/x-mpeg", "audio/x-mid",
                "application/ogg"}) {
            assertTrue(alias, MediaFile.isMimeTypeSupported(MmsContentType.getCommonContentType(alias)));
        }
        assertEquals("audio/mpeg", MmsContentType.getCommonContentType("Audio/MP3"));
        assertEquals("video/mp4", MmsContentType.getCommonContentType("video/mp4"));
    }

    /** A file Uri's type comes from its extension, in any case; no extension gives no type. */
    @Test
    public void typeFromPathUsesTheExtension() {
        assertEquals("text/x-vcard", MmsContentType.getMimeTypeFromPath("/sdcard/My card.VCF"));
        assertEquals("image/jpeg", MmsContentType.getMimeTypeFromPath("photo.jpg"));
        assertNull(MmsContentType.getMimeTypeFromPath("/sdcard/dir.d/noext"));
    }
}
