package com.motorola.messaging;

import android.media.ExifInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The host's part for EXIF reading from a file descriptor: for a seekable descriptor the platform's
 * ExifInterface works on a copy made with Os.dup, which Robolectric leaves unimplemented (it gives
 * null, and the constructor fails). This shadow has it take the platform's own path for a
 * descriptor that can't seek (a stream on the descriptor itself); the EXIF parsing is the
 * platform's. Use with @Config(shadows = ShadowPlatformExif.class).
 */
@Implements(ExifInterface.class)
public class ShadowPlatformExif {

    @Implementation
    protected static boolean isSeekableFD(FileDescriptor fd) {
        return false;
    }
}
