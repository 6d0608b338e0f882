/*
 * Stand-in for the device vendor's image processor (com.motorola.android.image.ImageProcessor),
 * which no package registry serves: only the members the app calls, done with the platform's
 * BitmapFactory and JPEG compression.
 */
package com.motorola.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProcessor {

    /** The lowest JPEG quality that squeezeJPEG tries. */
    private static final int MIN_QUALITY = 10;
    private static final int QUALITY_STEP = 10;

    private final String mPath;
    private final byte[] mData;

    /**
     * An image to process: the encoded bytes in data, or when data is null the image file at
     * path.
     */
    public ImageProcessor(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    /**
     * The image scaled to width x height and encoded as JPEG at quality (0-100).
     *
     * @return the JPEG bytes, or null if the image cannot be decoded
     */
    public byte[] saveAsBuffer(int width, int height, int quality) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // Decode no larger than needed: halve while the result still covers width x height.
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= width
                && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap source = decode(options);
        if (source == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        if (scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return out.toByteArray();
    }

    /**
     * Re-encodes a JPEG at lower and lower quality until it takes at most targetFileSize bytes,
     * and writes the result to outputFile (the smallest one tried if none fits).
     *
     * @return true if the written file fits in targetFileSize
     */
    public static boolean squeezeJPEG(byte[] inJpeg, int targetFileSize, String outputFile) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(inJpeg, 0, inJpeg.length);
        if (bitmap == null) {
            return false;
        }
        byte[] jpeg = null;
        try {
            for (int quality = 100 - QUALITY_STEP; quality >= MIN_QUALITY;
                    quality -= QUALITY_STEP) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                jpeg = out.toByteArray();
                if (jpeg.length <= targetFileSize) {
                    break;
                }
            }
        } finally {
            bitmap.recycle();
        }
        try {
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                fos.write(jpeg);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            return false;
        }
        return jpeg.length <= targetFileSize;
    }

    private Bitmap decode(BitmapFactory.Options options) {
        if (mData != null) {
            return BitmapFactory.decodeByteArray(mData, 0, mData.length, options);
        }
        return BitmapFactory.decodeFile(mPath, options);
    }
}
