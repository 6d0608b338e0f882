/*
 * Decodes, scales, crops and caches bitmaps for message attachments: images and video frames
 * become thumbnails or size-limited full images, while audio and DRM icons come from app
 * resources. get looks in a SoftReference cache keyed by content location, URI and type. On a miss
 * it builds the bitmap through createImageBitmap or createVideoBitmap, both of which finish in
 * adjustBitmap. adjustBitmap crops to the target size, draws overlays and substitutes a
 * placeholder when decoding failed. Image decoding reads bounds first, caching them in a
 * dimensions map that callers can also prefill, and uses them to pick a sample size. Both maps are
 * static and shared by every instance, while resource icons are held per instance and loaded on
 * first use.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.motorola.messaging.R;
import com.motorola.messaging.frameworkadapter.motorola.MotoExifInterface;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
    private static final boolean LOCAL_LOG = false;
    private static final String TAG = "BitmapCache";
    /**
     * Holds bitmaps through soft references so the collector can reclaim them under memory
     * pressure; a cleared or null reference is treated as a miss. Accessed under its own lock in
     * get.
     */
    static Map<String, SoftReference<Bitmap>> mBitmapMap = new HashMap<>();
    /**
     * Image bounds keyed by formatMapKey (content location, '@', URI); filled by decoding or by
     * setDimensions, and read without locking.
     */
    static Map<String, Dimensions> mImageDimensionsMap = new HashMap<>();
    private static BitmapCache mInstance = null;
    private Bitmap mAudioBitmap;
    private Bitmap mAudioDrmProtected;
    private Bitmap mDrmOverlay;
    private Bitmap mFLAudioBitmap;
    private Bitmap mImageDrmProtected;
    private Bitmap mMissingImage;
    private Bitmap mMissingVideo;
    private Bitmap mVideoDrmProtected;
    private Bitmap mVideoOverlay;

    /**
     * Plain width/height pair; a zero in either field is read by getResampledBitmap as an image it
     * cannot decode.
     */
    public static class Dimensions {
        public int height;
        public int width;

        public Dimensions() {
            this.width = 0;
            this.height = 0;
        }

        public Dimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * applyStrictLimits keeps the decoded image within the limits; when false the sample factor is
     * relaxed so the result covers the limits. optimizeSpeed rounds the sample size down to a
     * power of two instead of up to an integer.
     */
    public static class SamplingOptions {
        public boolean applyStrictLimits;
        public boolean optimizeSpeed;
    }

    public enum TYPE {
        AUDIO_THUMB,
        IMAGE,
        IMAGE_THUMB,
        VIDEO_THUMB
    }

    /**
     * Creates the shared instance on the first call and returns it thereafter; its instance fields
     * hold the decoded icons.
     */
    public static BitmapCache getInstance() {
        if (mInstance == null) {
            mInstance = new BitmapCache();
        }
        return mInstance;
    }

    /**
     * Square target whose side is 35% of the display width, e.g. a display 1080 wide gives (int)
     * 378.0 = 378 by 378.
     */
    public Bitmap get(Context context, String mms_content_location, Uri uri, TYPE thumb_type, boolean isDrmProtected) {
        int width = (int) (RegionModel.getDisplayWidth() * 0.35d);
        return get(context, mms_content_location, uri, width, width, thumb_type, isDrmProtected);
    }

    /**
     * Decodes the resource once and keeps it; after an OutOfMemoryError the field stays null, so
     * null is returned and the next call tries again.
     */
    public Bitmap getVideoDrmProtectedIcon(Context context) {
        try {
            if (this.mVideoDrmProtected == null) {
                this.mVideoDrmProtected = BitmapFactory.decodeResource(context.getResources(), R.drawable.drm_red_chip_video);
            }
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OutOfmemoryError when creating video drm bitmap", e);
        }
        return this.mVideoDrmProtected;
    }

    /**
     * Same lazy pattern as the video icon, for the image DRM chip.
     */
    public Bitmap getImageDrmProtectedIcon(Context context) {
        try {
            if (this.mImageDrmProtected == null) {
                this.mImageDrmProtected = BitmapFactory.decodeResource(context.getResources(), R.drawable.drm_red_chip_image);
            }
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OutOfmemoryError when creating image drm bitmap", e);
        }
        return this.mImageDrmProtected;
    }

    /**
     * Same lazy pattern again, for the audio DRM chip.
     */
    public Bitmap getAudioDrmProtectedIcon(Context context) {
        try {
            if (this.mAudioDrmProtected == null) {
                this.mAudioDrmProtected = BitmapFactory.decodeResource(context.getResources(), R.drawable.drm_red_chip_audio);
            }
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OutOfmemoryError when creating audio drm bitmap", e);
        }
        return this.mAudioDrmProtected;
    }

    /**
     * Plain audio icon, decoded once and reused; null if decoding ran out of memory.
     */
    private Bitmap getAudioBitmap(Context context) {
        try {
            if (this.mAudioBitmap == null) {
                this.mAudioBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_details_play_music);
            }
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OutOfmemoryError when creating audio bitmap", e);
        }
        return this.mAudioBitmap;
    }

    /**
     * Forward-locked variant: the same music icon passed through adjustBitmap at its own size as
     * AUDIO_THUMB with DRM set. It becomes an ARGB_8888 copy with the unlocked DRM badge in the
     * bottom-right corner, and adjustBitmap recycles the freshly decoded source.
     */
    private Bitmap getFLAudioBitmap(Context context) {
        try {
            if (this.mFLAudioBitmap == null) {
                Bitmap audioBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_details_play_music);
                this.mFLAudioBitmap = adjustBitmap(context, audioBitmap, null, audioBitmap.getWidth(), audioBitmap.getHeight(), TYPE.AUDIO_THUMB, null, true);
            }
        } catch (OutOfMemoryError e) {
            Logger.error(TAG, "OutOfmemoryError when creating forward lock audio bitmap", e);
        }
        return this.mFLAudioBitmap;
    }

    public Bitmap getAudioBitmap(Context context, boolean isForwardLocked) {
        if (isForwardLocked) {
            return getFLAudioBitmap(context);
        }
        return getAudioBitmap(context);
    }

    /**
     * Looks up the cache first and builds only on a miss. AUDIO_THUMB has no key, so getMapKey
     * throws IllegalArgumentException for it. A failed build still stores a reference; both
     * builders fall back to their placeholder, so the stored bitmap is that placeholder unless it
     * too could not be decoded, and a null result is rebuilt on the next call.
     */
    public Bitmap get(Context context, String mms_content_location, Uri bitmap_uri, int thumb_w, int thumb_h, TYPE thumb_type, boolean isDrmProtected) {
        Bitmap bitmap = null;
        String map_key = getMapKey(mms_content_location, bitmap_uri, thumb_type);
        SoftReference<Bitmap> softRef;
        // The lock covers only the map access; two threads missing the same key can both build the
        // bitmap, and the later put wins.
        synchronized (mBitmapMap) {
            softRef = mBitmapMap.get(map_key);
        }
        if (softRef != null) {
            bitmap = softRef.get();
        }
        if (bitmap == null) {
            switch (thumb_type) {
                case VIDEO_THUMB:
                    bitmap = createVideoBitmap(context, bitmap_uri, thumb_w, thumb_h, isDrmProtected);
                    break;
                case IMAGE:
                case IMAGE_THUMB:
                    bitmap = createImageBitmap(context, mms_content_location, bitmap_uri, thumb_w, thumb_h, thumb_type, isDrmProtected);
                    break;
            }
            synchronized (mBitmapMap) {
                mBitmapMap.put(map_key, new SoftReference<>(bitmap));
            }
        }
        return bitmap;
    }

    /**
     * Full images (IMAGE) are decoded within the limits; thumbnails (IMAGE_THUMB) are decoded to
     * at least the limits so adjustBitmap can center-crop them. The descriptor is closed on every
     * exit path, and any other Throwable is rethrown after closing.
     */
    private Bitmap createImageBitmap(Context context, String mms_content_location, Uri bitmap_uri, int thumb_w, int thumb_h, TYPE thumb_type, boolean isDrmProtected) {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(bitmap_uri, "r");
            SamplingOptions samplingOptions = new SamplingOptions();
            if (thumb_type == TYPE.IMAGE) {
                samplingOptions.applyStrictLimits = true;
            } else {
                samplingOptions.applyStrictLimits = false;
            }
            samplingOptions.optimizeSpeed = false;
            bitmap = getResampledBitmap(parcelFileDescriptor, mms_content_location, bitmap_uri, thumb_w, thumb_h, samplingOptions);
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "Could not close file.");
                }
            }
        } catch (FileNotFoundException e2) {
            Logger.warn(TAG, "FileNotFoundException when creating bitmap for image. " + e2);
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e3) {
                    Logger.warn(TAG, "Could not close file.");
                }
            }
        } catch (OutOfMemoryError e4) {
            Logger.warn(TAG, "OutOfmemoryError when creating bitmap for image. " + e4);
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e5) {
                    Logger.warn(TAG, "Could not close file.");
                }
            }
        } catch (Throwable th) {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e6) {
                    Logger.warn(TAG, "Could not close file.");
                }
            }
            throw th;
        }
        // The placeholder is loaded even when decoding succeeded, so adjustBitmap has a fallback;
        // it is kept and shared by every later call.
        try {
            if (this.mMissingImage == null) {
                this.mMissingImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_thumbnail_picture);
            }
        } catch (OutOfMemoryError e7) {
            Logger.error(TAG, "OutOfmemoryError when creating bitmap", e7);
        }
        bitmap = adjustBitmap(context, bitmap, this.mMissingImage, thumb_w, thumb_h, thumb_type, null, isDrmProtected);
        // Rotation runs after cropping, so a thumbnail is cropped in the file's stored
        // orientation. The shared missing-image placeholder is never rotated, as rotating
        // recycles the bitmap it is given.
        if (MessageSettings.getMmsAdjustImageOrientation() && bitmap != this.mMissingImage) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "Adjusting image orientation for " + bitmap_uri.toString());
            }
            bitmap = adjustBitmapOrientation(context, bitmap, bitmap_uri);
        }
        return bitmap;
    }

    /**
     * Picks the factor from whichever side overshoots its limit more, decodes with that sample
     * size, and rescales if the decoder left the result larger than the limits. Example: 4000x3000
     * into 700x700 gives 3000/700 = 4.29 and 4000/700 = 5.71, so 5.71. Strict mode uses ceil = 6;
     * BitmapFactory rounds inSampleSize down to a power of two, so the decode yields 1000x750,
     * which exceeds the limits and is rescaled to 4000/6 = 666 by 3000/6 = 500.
     */
    public static Bitmap getResampledBitmap(ParcelFileDescriptor parcelFileDescriptor, String mms_content_location, Uri image_uri, int limit_w, int limit_h, SamplingOptions samplingOptions) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose(TAG, "getResampledBitmap, name=" + mms_content_location + ", uri=" + image_uri + ", widthLimit=" + limit_w + ", heightLimit=" + limit_h);
        }
        Dimensions dimensions = getImageDimensions(parcelFileDescriptor, image_uri, mms_content_location);
        Bitmap resampledBitmap;
        // Zero bounds, e.g. from a file whose header could not be read, produce null and so the
        // caller's placeholder.
        if (dimensions.height > 0 && dimensions.width > 0) {
            double resamplingFactor = 0.0d;
            int i;
            if (((double) dimensions.height) / ((double) limit_h) > ((double) dimensions.width) / ((double) limit_w)) {
                resamplingFactor = ((double) dimensions.height) / ((double) limit_h);
            } else {
                resamplingFactor = ((double) dimensions.width) / ((double) limit_w);
            }
            // Relaxed mode, same example: 5.71 gives a height of 525, below 700, so step to 4.71
            // (637, still below), then 3.71 (808 and 1078, both at least the limits). ceil then
            // gives 4 and a 1000x750 result that covers the 700x700 thumbnail.
            if (!samplingOptions.applyStrictLimits) {
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.verbose(TAG, "Relaxing limits old sampleSize= " + resamplingFactor);
                }
                // Lower the factor (at most 5 steps) while the result would fall below the limits
                for (i = 0; i < 5 && resamplingFactor > 1.0d && (((double) dimensions.height) / resamplingFactor < ((double) limit_h) || ((double) dimensions.width) / resamplingFactor < ((double) limit_w)); i++) {
                    resamplingFactor -= 1.0d;
                }
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.verbose(TAG, "Limits relaxed new sampleSize= " + resamplingFactor);
                }
            }
            Options options = new Options();
            if (samplingOptions.optimizeSpeed) {
                // Largest power of two not above the factor, e.g. 5.71 gives 4.
                options.inSampleSize = (int) Math.pow(2.0d, Math.floor(Math.log(resamplingFactor) / Math.log(2.0d)));
            } else {
                options.inSampleSize = (int) Math.ceil(resamplingFactor);
            }
            options.inJustDecodeBounds = false;
            resampledBitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
            // outWidth and outHeight describe the decoded bitmap, so this catches a decoder that
            // sampled less than asked.
            if (options.outWidth > limit_w || options.outHeight > limit_h) {
                // Target is the original size divided by the requested sample size, clamped to at
                // least 1 so a very thin image still gives a valid bitmap.
                int scaledW = dimensions.width / options.inSampleSize;
                if (scaledW == 0) {
                    scaledW = 1;
                }
                int scaledH = dimensions.height / options.inSampleSize;
                if (scaledH == 0) {
                    scaledH = 1;
                }
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.verbose(TAG, "getResampledBitmap: retry scaling using Bitmap.createScaledBitmap: w= " + options.outWidth + ", h= " + options.outHeight + ", samplesize= " + options.inSampleSize + ", scaledW= " + scaledW + ", scaledH= " + scaledH);
                }
                Bitmap newBitmap = Bitmap.createScaledBitmap(resampledBitmap, scaledW, scaledH, false);
                // createScaledBitmap may return its input when the size already matches; recycling
                // it then would destroy the result.
                if (newBitmap != resampledBitmap) {
                    resampledBitmap.recycle();
                }
                resampledBitmap = newBitmap;
            }
        } else {
            resampledBitmap = null;
        }
        return resampledBitmap;
    }

    /**
     * Returns a power of two at least as large as both an area-based and a side-based reduction.
     * Example: 2000x1500 with factors 100 and 100: area gives ceil(sqrt(3000000/10000)) =
     * ceil(17.3) = 18, sides give min(20, 15) = 15, the larger is 18, and ceil(log2 18) = 5 gives
     * 32. Products and quotients use integer arithmetic before the conversion to double.
     */
    static int computeSampleSize(Dimensions dimensions, int downsizeFactor_w, int downsizeFactor_h) {
        int sizeToUse;
        if (downsizeFactor_w > downsizeFactor_h) {
            sizeToUse = downsizeFactor_h;
        } else {
            sizeToUse = downsizeFactor_w;
        }
        int areaBasedReduction = (int) Math.ceil(Math.sqrt((double) ((dimensions.width * dimensions.height) / (downsizeFactor_h * downsizeFactor_w))));
        int imageSizeBasedReduction = (int) Math.min(Math.floor((double) (dimensions.width / sizeToUse)), Math.floor((double) (dimensions.height / sizeToUse)));
        return (int) Math.pow(2.0d, Math.ceil(Math.log((double) (areaBasedReduction > imageSizeBasedReduction ? areaBasedReduction : imageSizeBasedReduction)) / Math.log(2.0d)));
    }

    /**
     * Cached bounds are returned without opening the file. On success the decoded bounds are
     * cached; if the file is missing, a zero Dimensions is returned and nothing is cached, so a
     * later call tries again.
     */
    public Dimensions getImageDimensions(Context context, Uri image_uri, String mms_content_location) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose(TAG, "getImageDimensions(context), uri= " + image_uri + " name= " + mms_content_location);
            dump();
        }
        String map_key = formatMapKey(mms_content_location, image_uri);
        Dimensions dim = mImageDimensionsMap.get(map_key);
        if (dim == null) {
            dim = new Dimensions();
            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor = context.getContentResolver().openFileDescriptor(image_uri, "r");
                dim = decodeImageDimensions(parcelFileDescriptor);
                mImageDimensionsMap.put(map_key, dim);
                if (parcelFileDescriptor == null) {
                    return dim;
                }
                try {
                    parcelFileDescriptor.close();
                    return dim;
                } catch (IOException e) {
                    Logger.warn(TAG, "Could not close file.");
                    return dim;
                }
            } catch (FileNotFoundException e2) {
                Logger.error(TAG, "Could not decode image bounds");
                if (parcelFileDescriptor == null) {
                    return dim;
                }
                try {
                    parcelFileDescriptor.close();
                    return dim;
                } catch (IOException e3) {
                    Logger.warn(TAG, "Could not close file.");
                    return dim;
                }
            } catch (Throwable th) {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e4) {
                        Logger.warn(TAG, "Could not close file.");
                    }
                }
                throw th;
            }
        }
        return dim;
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the header and fill outWidth and outHeight
     * without allocating pixels.
     */
    private static Dimensions decodeImageDimensions(ParcelFileDescriptor parcelFileDescriptor) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose(TAG, "decodeImageDimensions");
        }
        Dimensions dimensions = new Dimensions();
        Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
        dimensions.height = options.outHeight;
        dimensions.width = options.outWidth;
        return dimensions;
    }

    /**
     * Same cache as the Context variant, but it reads from a descriptor the caller opened and
     * still owns; it is not closed here. getResampledBitmap calls this before its full decode.
     */
    public static Dimensions getImageDimensions(ParcelFileDescriptor parcelFileDescriptor, Uri image_uri, String mms_content_location) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose(TAG, "getImageDimensions(pfd), uri=" + image_uri + ", name= " + mms_content_location);
            dump();
        }
        String map_key = formatMapKey(mms_content_location, image_uri);
        Dimensions dim = mImageDimensionsMap.get(map_key);
        if (dim == null) {
            dim = decodeImageDimensions(parcelFileDescriptor);
            mImageDimensionsMap.put(map_key, dim);
        }
        return dim;
    }

    /**
     * Returns missingBitmap when there is no source, and IMAGE sources unchanged. Other types get
     * a new width x height bitmap holding the center of the source: e.g. 600x400 into 300x300
     * gives dx = 150, dy = 50 and source rectangle (150, 50, 450, 350). A source smaller than the
     * target has dx or dy clamped to 0 and is stretched to fill. The source is recycled, so
     * callers must not use it afterwards.
     */
    private Bitmap adjustBitmap(Context context, Bitmap originalBitmap, Bitmap missingBitmap, int width, int height, TYPE thumb_type, Bitmap overlay, boolean isDrmProtected) {
        Bitmap newBitmap;
        if (originalBitmap == null) {
            newBitmap = missingBitmap;
        } else if (thumb_type == TYPE.IMAGE) {
            newBitmap = originalBitmap;
        } else {
            Config bitmapConfig;
            // Audio needs ARGB_8888 to keep the icon's transparency; RGB_565 has no alpha channel
            // but uses half the memory for photo and video frames.
            if (thumb_type == TYPE.AUDIO_THUMB) {
                bitmapConfig = Config.ARGB_8888;
            } else {
                bitmapConfig = Config.RGB_565;
            }
            newBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            Canvas canvas = new Canvas(newBitmap);
            int dx = (originalBitmap.getWidth() - width) / 2;
            if (dx <= 0) {
                dx = 0;
            }
            int dy = (originalBitmap.getHeight() - height) / 2;
            if (dy <= 0) {
                dy = 0;
            }
            canvas.drawBitmap(originalBitmap, new Rect(dx, dy, originalBitmap.getWidth() - dx, originalBitmap.getHeight() - dy), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            // The optional overlay, the video play mark, is drawn centered at its own size.
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, new Rect((canvas.getWidth() / 2) - (overlay.getWidth() / 2), (canvas.getHeight() / 2) - (overlay.getHeight() / 2), (canvas.getWidth() / 2) + (overlay.getWidth() / 2), (canvas.getHeight() / 2) + (overlay.getHeight() / 2)), null);
            }
            // The DRM badge is drawn at its own size in the bottom-right corner; it is decoded
            // once and kept in mDrmOverlay.
            if (isDrmProtected) {
                if (this.mDrmOverlay == null) {
                    this.mDrmOverlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.drm_indicator_icon_unlocked);
                }
                canvas.drawBitmap(this.mDrmOverlay, null, new Rect(canvas.getWidth() - this.mDrmOverlay.getWidth(), canvas.getHeight() - this.mDrmOverlay.getHeight(), canvas.getWidth(), canvas.getHeight()), null);
            }
            originalBitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * Maps the EXIF Orientation value to a rotation: 2, 3 and 4 rotate by 180, 6 by 90 and 8 by
     * 270 degrees. Any other value, including 0 when the file could not be read and the default 1,
     * returns the bitmap unchanged.
     */
    private Bitmap adjustBitmapOrientation(Context context, Bitmap originalBitmap, Uri imageUri) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "Adjusting image orientation for " + imageUri.toString());
        }
        int imageOrientation = getImageOrientation(context, imageUri);
        Bitmap rotatedBitmap = originalBitmap;
        switch (imageOrientation) {
            case 2:
            case 3:
            case 4:
                return createRotatedBitmap(originalBitmap, 180.0f);
            case 6:
                return createRotatedBitmap(originalBitmap, 90.0f);
            case 8:
                return createRotatedBitmap(originalBitmap, 270.0f);
            default:
                if (!LOCAL_LOG) {
                    return rotatedBitmap;
                }
                Logger.debug(TAG, "No rotate needed");
                return rotatedBitmap;
        }
    }

    /**
     * Returns 0 if the descriptor is null or reading fails with IOException, and 1 when the file
     * has no Orientation tag; the descriptor is closed in every case.
     */
    private int getImageOrientation(Context context, Uri imageUri) {
        int orientationInt = 0;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(imageUri, "r");
            if (parcelFileDescriptor != null) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "Retrieve image orientation from uri: " + imageUri.toString());
                }
                orientationInt = new MotoExifInterface(parcelFileDescriptor.getFileDescriptor()).getAttributeInt("Orientation", 1);
            }
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Could not close file.");
                }
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e3) {
                    Logger.error(TAG, "Could not close file.");
                }
            }
        } catch (Throwable th) {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e4) {
                    Logger.error(TAG, "Could not close file.");
                }
            }
            throw th;
        }
        return orientationInt;
    }

    /**
     * Rotates with filtering; createBitmap sizes the result to the rotated bounds, so 90 and 270
     * degrees swap width and height. The source is recycled unless createBitmap returned it, which
     * is why the shared placeholder must not pass through here.
     */
    private Bitmap createRotatedBitmap(Bitmap originalBitmap, float degrees) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "Rotating image in " + degrees + " degrees");
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        Bitmap newBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        if (originalBitmap != newBitmap) {
            originalBitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * getFrameAtTime with no time picks a representative frame; any RuntimeException from the
     * retriever leaves bitmap null, and errors from release are ignored. The frame is then cropped
     * like an image thumbnail, with the play overlay and optional DRM badge.
     */
    private Bitmap createVideoBitmap(Context context, Uri bitmap_uri, int thumb_w, int thumb_h, boolean isDrmProtected) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, bitmap_uri);
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // No frame available; the missing-video bitmap is used instead
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException e2) {
            }
        }
        try {
            if (this.mMissingVideo == null) {
                this.mMissingVideo = BitmapFactory.decodeResource(context.getResources(), R.drawable.missing_thumbnail_video);
            }
            if (this.mVideoOverlay == null) {
                this.mVideoOverlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.videovoverlay);
            }
        } catch (OutOfMemoryError e4) {
            Logger.error(TAG, "OutOfmemoryError when creating bitmap", e4);
        }
        return adjustBitmap(context, bitmap, this.mMissingVideo, thumb_w, thumb_h, TYPE.VIDEO_THUMB, this.mVideoOverlay, isDrmProtected);
    }

    /**
     * Prefixes keep full images, image thumbnails and video thumbnails of the same attachment
     * apart; IMAGE keys share the format of the dimensions map keys but live in a different map.
     */
    private String getMapKey(String mms_content_location, Uri bitmap_uri, TYPE thumb_type) {
        switch (thumb_type) {
            case VIDEO_THUMB:
                return "VIDEO_" + formatMapKey(mms_content_location, bitmap_uri);
            case IMAGE:
                return formatMapKey(mms_content_location, bitmap_uri);
            case IMAGE_THUMB:
                return "IMAGE_" + formatMapKey(mms_content_location, bitmap_uri);
            default:
                throw new IllegalArgumentException("Invalid type!");
        }
    }

    /**
     * A null location or URI is concatenated as the text null, so such keys still work and can
     * match each other.
     */
    private static String formatMapKey(String mms_content_location, Uri bitmap_uri) {
        return mms_content_location + "@" + bitmap_uri;
    }

    /**
     * Logs both maps only when LOCAL_LOG is set; it is called from the dimension lookups during
     * development logging.
     */
    private static void dump() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "Dumping maps.");
            for (String content_location : mImageDimensionsMap.keySet()) {
                Dimensions dimensions = mImageDimensionsMap.get(content_location);
                Logger.debug(TAG, "name=" + content_location + " width=" + dimensions.width + " height=" + dimensions.height);
            }
            for (String content_location2 : mBitmapMap.keySet()) {
                SoftReference<Bitmap> softRef = mBitmapMap.get(content_location2);
                if (softRef == null) {
                    Logger.debug(TAG, "name=" + content_location2 + " softRef=NULL");
                } else {
                    Bitmap bm = softRef.get();
                    Logger.debug(TAG, "name=" + content_location2 + " bitmap= " + bm);
                }
            }
        }
    }

    /**
     * Lets callers that already know an attachment's size fill the cache, so later lookups skip
     * decoding the bounds.
     */
    public static void setDimensions(String mms_content_location, Uri bitmap_uri, int w, int h) {
        mImageDimensionsMap.put(formatMapKey(mms_content_location, bitmap_uri), new Dimensions(w, h));
    }

    /**
     * Stores under one fixed key in the dimensions map, so each call replaces the previous value;
     * getResizedImageDimensions returns null until this has been called.
     */
    public static void setResizedImageDimensions(int w, int h) {
        mImageDimensionsMap.put("temp@resized_uri", new Dimensions(w, h));
    }

    public static Dimensions getResizedImageDimensions() {
        return mImageDimensionsMap.get("temp@resized_uri");
    }
}
