/*
 * Builds multipart DRM messages by hand and checks what DrmWrapper makes of them. It covers the
 * inner content type and data, the forwarding and combined-delivery flags, and how rights
 * consumption goes. DrmUtils is also checked storing the decoded data in a file and removing it on
 * cleanup.
 */
package com.motorola.messaging.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DrmWrapperTest {

    /**
     * Opens with a boundary line and closes each part with the next boundary. For two parts this
     * gives "--b0undary\r\n" p1 "\r\n--b0undary\r\n" p2 "\r\n--b0undary--\r\n". ISO-8859-1 maps
     * each char to one byte.
     */
    private static byte[] message(String... parts) {
        StringBuilder sb = new StringBuilder("--b0undary\r\n");
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]).append(i == parts.length - 1 ? "\r\n--b0undary--\r\n"
                    : "\r\n--b0undary\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Job: a forward-locked part shows its inner media, which is stored for rendering and removed
     * by the cleanup, and may not be forwarded.
     */
    @Test
    public void forwardLockMessageGivesItsMediaAndIsNotForwardable() throws Exception {
        // One base64 part; the bytes it must decode to are asserted below.
        byte[] data = message("Content-Type: image/gif\r\nContent-Transfer-Encoding: base64\r\n"
                + "\r\nR0lGODlh");
        DrmWrapper drm = new DrmWrapper("application/vnd.oma.drm.message", null, data);

        assertEquals("image/gif", drm.getContentType());
        assertArrayEquals("GIF89a".getBytes(StandardCharsets.US_ASCII), drm.getDecryptedData());
        assertFalse(drm.isForwardable());
        assertFalse(drm.isCombinedDeliveryContent());
        assertTrue(drm.consumeRights());
        // Consuming succeeds twice here, so this message's rights are not used up by rendering.
        assertTrue(drm.consumeRights());

        Context context = RuntimeEnvironment.getApplication();
        // Writes the decoded data to a file and returns its Uri, whose path the test reads back.
        Uri uri = DrmUtils.insert(context, drm);
        File file = new File(uri.getPath());
        assertArrayEquals(drm.getDecryptedData(), Files.readAllBytes(file.toPath()));
        DrmUtils.cleanupStorage(context);
        assertFalse(file.exists());
    }

    /** Job: combined-delivery rights with a count are used up one rendering at a time. */
    @Test
    public void combinedDeliveryCountIsConsumed() throws Exception {
        // A rights part allowing one display, then a binary AMR part.
        byte[] data = message("Content-Type: application/vnd.oma.drm.rights+xml\r\n\r\n"
                + "<o-ex:rights><o-ex:agreement><o-ex:permission><o-dd:display>"
                + "<o-ex:constraint><o-dd:count>1</o-dd:count></o-ex:constraint>"
                + "</o-dd:display></o-ex:permission></o-ex:agreement></o-ex:rights>",
                "Content-Type: audio/amr\r\nContent-Transfer-Encoding: binary\r\n\r\n#!AMR");
        DrmWrapper drm = new DrmWrapper("application/vnd.oma.drm.message", null, data);

        // The reported type is the media part's, not the rights part's.
        assertEquals("audio/amr", drm.getContentType());
        assertArrayEquals("#!AMR".getBytes(StandardCharsets.US_ASCII), drm.getDecryptedData());
        assertTrue(drm.isCombinedDeliveryContent());
        assertTrue(drm.mustConsumeRights());
        assertTrue(drm.consumeRights());
        // The count of 1 allows the first consumption and refuses the second.
        assertFalse(drm.consumeRights());
    }
}
