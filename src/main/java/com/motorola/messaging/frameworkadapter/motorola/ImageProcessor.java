/*
 * Wraps a framework image processor built from a content type and raw image bytes, exposing its
 * buffer-saving call and a static JPEG helper that writes to an output file.
 */
package com.motorola.messaging.frameworkadapter.motorola;

public class ImageProcessor {
    private com.motorola.android.image.ImageProcessor mImageProcessor;

    public ImageProcessor(String contentType, byte[] data) {
        mImageProcessor = new com.motorola.android.image.ImageProcessor(contentType, data);
    }

    public static boolean squeezeJPEG(byte[] inJpeg, int targetFileSize, String outputFile) {
        return com.motorola.android.image.ImageProcessor.squeezeJPEG(inJpeg, targetFileSize, outputFile);
    }

    public byte[] saveAsBuffer(int width, int height, int quality) {
        // Returns null instead of calling through when no wrapped processor is held.
        return (mImageProcessor != null ? mImageProcessor.saveAsBuffer(width, height, quality) : null);
    }

}
