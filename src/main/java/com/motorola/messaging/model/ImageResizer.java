package com.motorola.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.motorola.messaging.frameworkadapter.motorola.ImageProcessor;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Produces a JPEG under given dimension and byte limits from a content uri, carrying selected Exif
 * tags over to the result.
 */
public class ImageResizer {

    private static final String TAG = "ImageResizer";
    private static final boolean DEBUG = true;
    /**
     * Verbose logging happens only when Logger.MSG_DEVELOPMENT is also set.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    private static final String RESIZE_PATH = "/sdcard";
    // Exif attributes carried over from the original image to the resized one.
    private static final String[] mExifStringAttrTags = {
        ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_LATITUDE,
        ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE,
        ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_PROCESSING_METHOD,
        ExifInterface.TAG_GPS_TIMESTAMP,
        ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_MAKE,
        ExifInterface.TAG_MODEL
    };
    private static final String[] mExifIntAttrTags = {
        ExifInterface.TAG_FLASH,
        ExifInterface.TAG_ORIENTATION,
        ExifInterface.TAG_WHITE_BALANCE
    };
    private static final String[] mExifDoubleAttrTags = {
        ExifInterface.TAG_FOCAL_LENGTH
    };

    private static final int IMAGE_COMPRESSION_QUALITY = 85;
    /**
     * Floor for the quality-reduction retry in getResizedImageData.
     */
    private static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 65;
    /**
     * Multiple of the byte budget above which ImageProcessor output is discarded in favour of the
     * legacy resize.
     */
    private static final int SQUEEZE_API_LIMIT = 4;

    private ImageModel.ModelData mModelData;
    private Map<String, String> mExifAttr;

    /**
     * Bytes reserved from the file size limit for reinserted Exif data.
     */
    public static final int EXIF_ATTRIBUTES_SIZE = 500;

    private Context mContext;
    private ContentResolver mContentResolver;
    private Uri mUri;

    /**
     * Creates a resizer for the image at the given uri.
     *
     * @param context
     *            context used to resolve the uri and write the result
     * @param uri
     *            uri of the source image
     */
    public ImageResizer(Context context, Uri uri) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "uri=" + uri);
        }
        // Both arguments are required; the resolver and uri are reused for every later read.
        if (context == null || uri == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mUri = uri;
    }

    /**
     * Attempt to resize the image file until it is under the specified maximum
     * size.
     *
     * @param firstSaveSkip
     *            make a temporary copy of the input file first
     * @param maxHeight
     *            Desired maximum height, maintaining aspect ratio.
     * @param maxWidth
     *            Desired maximum width, maintaining aspect ratio.
     * @param maxFileSize
     *            Desired maximum size in bytes.
     * @return The file that contains the resized image, or null if the
     *         image could not be resized.
     */
    public File getResizedImageFile(boolean firstSaveSkip, int maxWidth, int maxHeight, long maxFileSize)
            throws MmsException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, true, true, "getResizedImageFile: byteLimit= " + maxFileSize);
        }

        File f = null;
        File temp = null;
        try {
            String imageFilePath = MessageUtils.getFilePathFromUri(mContext,mUri);
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "image file path=" + imageFilePath);
            }
            // The copy goes to the cache directory. If copying fails, the original path is used,
            // and the copy is deleted in the finally block on every path.
            if (firstSaveSkip) {
                //
                // Copy the image into a temporary file and let
                // ImageProcessor read it from there.
                //
                try {
                    temp = MessageUtils.copyToFile(mContext, mUri, mContext.getCacheDir().getAbsolutePath(),
                            "TemporaryImage" + "_" + System.currentTimeMillis());
                    imageFilePath = temp.getAbsolutePath();
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "new image file path=" + imageFilePath);
                    }
                } catch (Exception ex) {
                    Logger.error(TAG, "cannot create media copy, exception=", ex);
                }
            }

            // Load the bitmap information from the file
            mModelData = ImageModel.getDataFromUri(mUri, mContext);

            // Extract exif info before resize for later insert
            extractExifInfo();

            ImageProcessor ip = null;
            // Without a file path no ImageProcessor is made, and only the legacy resize runs.
            if (imageFilePath != null) {
                try {
                    // A failure here is not fatal: resizing falls back to
                    // the legacy logic.
                    ip = new ImageProcessor(imageFilePath, null);
                } catch (Exception ex) {
                    Logger.error(TAG, "cannot create ImageProcessor, exception=", ex);
                }
            }

            // The budget is in bytes, not a JPEG quality: 500 bytes are held back for the Exif
            // block added later. For example, a 300000-byte limit leaves 299500 bytes for the
            // image data.
            long compressionQuality = maxFileSize - EXIF_ATTRIBUTES_SIZE;
            byte[] resizedBuffer = resizeImageFile(ip, maxWidth, maxHeight, compressionQuality);

            if (resizedBuffer == null) {
                f = null;
            } else {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "getResizedImageFile: size= " + resizedBuffer.length);
                }
                // The timestamp keeps names distinct across calls.
                String fileName = ("ResizedImage" + "_" + System.currentTimeMillis() + ".jpg");
                f = new File(mContext.getFilesDir(), fileName);

                // Write temporary file
                if (resizedBuffer.length <= compressionQuality) {
                    // openFileOutput writes into getFilesDir under this name, which is the same
                    // file f points to.
                    FileOutputStream fos = mContext.openFileOutput(f.getName(), Context.MODE_PRIVATE);
                    try {
                        fos.write(resizedBuffer);
                    } finally {
                        fos.close();
                    }
                } else {
                  if (LOCAL_LOG) {
                      Logger.verbose(TAG, "squeezing image");
                  }
                  // The budget is narrowed to int for squeezeJPEG.
                  ImageProcessor.squeezeJPEG( resizedBuffer, (int)compressionQuality, f.getAbsolutePath());
                }
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "getResizedImageFile final size= " + f.length());
                }

                // Insert exif
                insertExifAttr(f.getAbsolutePath());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception while manipulating temporary resized image", e);
            // Removes a partly written result after any failure.
            if (f != null && !f.delete()) {
                Logger.error(TAG, "Could not delete resized image file");
            }
            f = null;
        } finally {
            if (temp != null && !temp.delete()) {
                Logger.error(TAG, "Could not delete temp image file.");
            }
        }

        return f;
    }

    /**
     * Resize an image to match the requested size
     * 
     * @param mDecoder
     *            ImageProcessor for the source image, may be null.
     * @param widthLimit
     *            Desired maximum width, maintaining aspect ratio.
     * @param heightLimit
     *            Desired maximum height, maintaining aspect ratio.
     * @param sizeLimit
     *            Desired maximum size in bytes.
     * @return The resized JPEG data, or null if resizing failed.
     */
    private byte[] resizeImageFile(ImageProcessor mDecoder, int widthLimit, int heightLimit, long sizeLimit) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "resizeImageFile" + ", widthLimit=" + widthLimit + ", heightLimit=" + heightLimit
                    + ", sizeLimit=" + sizeLimit + ", original width=" + mModelData.getWidth()
                    + ", original height=" + mModelData.getHeight() + ", aspect ratio="
                    + (double) mModelData.getWidth() / mModelData.getHeight());
        }

        // check for portrait/landscape
        if (((mModelData.getWidth() > mModelData.getHeight()) && (heightLimit > widthLimit))
                || ((mModelData.getHeight() > mModelData.getWidth()) && (widthLimit > heightLimit))) {
            int aux = widthLimit;
            widthLimit = heightLimit;
            heightLimit = aux;
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "resizeImageFile (adjust portrait/landscape mode), widthLimit= " + widthLimit
                        + ", heightLimit= " + heightLimit);
            }
        }

        // Check the size of the destination bitmap.
        // Respect the aspect ratio of the original.
        double factorW = (double) widthLimit / mModelData.getWidth();
        double factorH = (double) heightLimit / mModelData.getHeight();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "resizeImageFile" + ", factorWidth= " + factorW + ", factorHeight= " + factorH);
        }

        double resizeFactor;

        // Never upscales: if both factors are at least 1, the original size is kept.
        if (factorW >= 1 && factorH >= 1) {
            // Use the originals for all the numeric values.
            widthLimit = mModelData.getWidth();
            heightLimit = mModelData.getHeight();
        } else {
            // The smaller factor makes both sides fit. For example, 3000x1000 with limits 640x480
            // gives factors 0.213 and 0.48. Using 0.213 yields 640x213 after truncation.
            if (factorW < factorH) {
                resizeFactor = factorW;
            } else {
                resizeFactor = factorH;
            }
            widthLimit = (int) (mModelData.getWidth() * resizeFactor);
            heightLimit = (int) (mModelData.getHeight() * resizeFactor);
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "resizeImageFile (adjust resolution), widthLimit= " + widthLimit + ", heightLimit= "
                    + heightLimit);
        }

        byte[] resizedImg = null;
        if (mDecoder != null) {
            try {
                // First pass done w/ image quality defined above
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "resize with quality=" + IMAGE_COMPRESSION_QUALITY);
                }
                resizedImg = mDecoder.saveAsBuffer(widthLimit, heightLimit, IMAGE_COMPRESSION_QUALITY);
            } catch (Exception ex) {
                Logger.error(TAG, "cannot resize image using ImageProcessor, exception=", ex);
                resizedImg = null;
            }
        }
        // The legacy path runs when no ImageProcessor exists, when its resize threw, or when its
        // output exceeds four times the budget. With a 100000-byte budget, anything over 400000
        // bytes falls back. Output between the budget and that bound is returned and squeezed by
        // the caller.
        if ((resizedImg == null) || (resizedImg.length > sizeLimit * SQUEEZE_API_LIMIT)) {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "resize using legacy logic, image size= "
                        + ((resizedImg == null) ? "unknown" : resizedImg.length));
            }
            resizedImg = getResizedImageData(widthLimit, heightLimit, sizeLimit);
        }
        return resizedImg;
    }

    // Exif attribute extraction methods
    private void extractExif(String attrTag, String attr) {
        if (attr != null) {
            mExifAttr.put(attrTag, attr);
        }
    }
    private void insertExif(ExifInterface exif, String attrTag, String attr) {
        if (attr != null) {
            exif.setAttribute(attrTag, attr);
        }
    }

     /**
     * Extract exif information prior to image decode
     */
    private void extractExifInfo() {

        String imageFilePath = MessageUtils.getFilePathFromUri(mContext,mUri);
        if (imageFilePath != null) {
            try {
                final ExifInterface exifInfo = new ExifInterface(imageFilePath);
                // The map is created only after the original opens as Exif. If reading fails
                // first, insertExifAttr finds it null and skips insertion.
                mExifAttr = new HashMap<String, String>();
                String attrValue;

                // insert att by att, we don't want to override with null values
                // for GPS string for instance

                // extract string
                for (String strAttrTag : mExifStringAttrTags) {
                    attrValue = exifInfo.getAttribute(strAttrTag);
                    extractExif(strAttrTag, attrValue);
                }
                // extract int
                for (String intAttrTag : mExifIntAttrTags) {
                    // Int and double tags are always stored, with a missing value read as 0. The
                    // resized file therefore gets 0 for any of these tags the original lacked.
                    // String tags are kept only when present.
                    extractExif(intAttrTag, Integer.toString(exifInfo.getAttributeInt(intAttrTag, 0)));
                }
                // extract double
                for (String doubleAttrTag : mExifDoubleAttrTags) {
                    extractExif(doubleAttrTag, Double.toString(exifInfo.getAttributeDouble(doubleAttrTag, 0)));
                }
            } catch (IOException ex) {
                Logger.error(TAG, "cannot read exif attributes", ex);
            }
        }
    }
    /**
     * Inserts exif attributes extracted prior to image decode
     */
    private void insertExifAttr(String imageFilePath) {

        if (mExifAttr != null) {
            try {
                final ExifInterface exif = new ExifInterface(imageFilePath);
                String attr;

                // insert string
                for (String strAttrTag : mExifStringAttrTags) {
                    attr = mExifAttr.get(strAttrTag);
                    insertExif(exif, strAttrTag, attr);
                }
                // insert int
                for (String intAttrTag : mExifIntAttrTags) {
                    insertExif(exif, intAttrTag, mExifAttr.get(intAttrTag));
                }
                // insert double
                for (String doubleAttrTag : mExifDoubleAttrTags) {
                    insertExif(exif, doubleAttrTag, mExifAttr.get(doubleAttrTag));
                }

                // This rewrites the file, so it must run after the JPEG has been written.
                exif.saveAttributes();
                // Emptied so that a later call on the same instance does not reapply these values.
                mExifAttr.clear();
            } catch (IOException ex) {
                Logger.error(TAG, "cannot insert exif information", ex);
            }
        }
    }

    /**
     * Resize the data stream within a given size limit.
     *
     * @param widthLimit
     *            Desired maximum width, maintaining aspect ratio.
     * @param heightLimit
     *            Desired maximum height, maintaining aspect ratio.
     * @param sizeLimit
     *            Desired maximum size in bytes.
     * @return The resulting byte array after resizing, or null if resize was
     *         unsuccessful.
     */
    private byte[] getResizedImageData(int widthLimit, int heightLimit, long sizeLimit) {
        int compressionQuality = IMAGE_COMPRESSION_QUALITY;
        int attempts = 1;
        int oldHeight = heightLimit;
        int oldWidth = widthLimit;
        int width = 0;
        int height = 0;
        byte[] resizedImageInBytes = null;
        ParcelFileDescriptor pfd = null;
        try {
            // One descriptor serves every attempt and is closed in the finally block.
            pfd = mContentResolver.openFileDescriptor(mUri, "r");
            BitmapCache.SamplingOptions decodeOptions = new BitmapCache.SamplingOptions();
            decodeOptions.applyStrictLimits = true;
            decodeOptions.optimizeSpeed = false;

            // Runs at most NUMBER_OF_RESIZE_ATTEMPTS times and stops at the first result that
            // fits.
            do {
                ByteArrayOutputStream tempOutputStream = null;

                try {
                    Bitmap bitmap = BitmapCache.getResampledBitmap(pfd, mModelData.getSrc(), mUri,
                            oldWidth, oldHeight, decodeOptions);
                    // A failed decode ends all attempts at once; the finally block still closes
                    // the descriptor.
                    if (bitmap == null)
                        return null;

                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    tempOutputStream = new ByteArrayOutputStream();

                    // Resize
                    boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, tempOutputStream);

                    //
                    // If the compressed image is too large, reduce the
                    // quality proportionally to the excess of image size
                    // and compress once more
                    //
                    final int tempOutputStreamSize = tempOutputStream.size();
                    if (tempOutputStreamSize > sizeLimit) {
                        // Quality is scaled by the overshoot, with the product taken in long.
                        // Quality 85, limit 100000 and output 120000 give 70, which is at least
                        // 65, so a second compress runs. The reduced quality carries into later
                        // attempts.
                        int reducedQuality = (int) (compressionQuality * sizeLimit / tempOutputStreamSize);
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "getResizedImageData, reducedQuality=" + reducedQuality);
                        }
                        //
                        // Try again w/ lower compression quality
                        //
                        if (reducedQuality >= MINIMUM_IMAGE_COMPRESSION_QUALITY) {
                            compressionQuality = reducedQuality;
                            if (LOCAL_LOG) {
                                Logger.verbose(TAG, "getResizedImageData: compress(2) w/ quality= " + compressionQuality);
                            }
                            tempOutputStream = new ByteArrayOutputStream();
                            success = bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, tempOutputStream);
                        }
                    }
                    bitmap.recycle();

                    // Success?
                    if (tempOutputStream.size() <= sizeLimit && success) {
                        resizedImageInBytes = tempOutputStream.toByteArray();
                    }
                } catch (OutOfMemoryError e) {
                    Logger.warn(TAG, "Out of memory on rescale attempt, stack=" + Logger.getStackTraceString(e));
                }

                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "attempt=" + attempts + " size=" + (tempOutputStream == null ? 0 : tempOutputStream.size())
                            + " quality=" + compressionQuality);
                }

                // Scale down by 30%
                oldHeight = (int) (oldHeight * 0.7);
                oldWidth = (int) (oldWidth * 0.7);
                attempts++;

            } while (resizedImageInBytes == null && attempts <= NUMBER_OF_RESIZE_ATTEMPTS);

            // Store the resized image dimensions
            if (resizedImageInBytes != null) {
                // These are the dimensions of the last decoded bitmap, which is the one that
                // succeeded because the loop exits on success.
                BitmapCache.setResizedImageDimensions(width, height);
            }

        } catch (FileNotFoundException e) {
            Logger.error(TAG, "File not found.", e);
            resizedImageInBytes = null;
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OutOfMemory.", e);
            resizedImageInBytes = null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "Could not close file.");
                }
            }
        }

        return resizedImageInBytes;
    }

    /**
     * Number of attempts to resize the image to be under the size limit.
     */
    private static final int NUMBER_OF_RESIZE_ATTEMPTS = 6;
}
