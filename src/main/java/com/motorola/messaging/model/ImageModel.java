/*
 * Models an image MMS part. MediaModel loads its source and size, BitmapCache supplies its pixel
 * dimensions, and both are checked against the ContentRestriction for the part's creation mode.
 * The dimensions are parceled after the superclass state. Bitmaps and thumbnails come from
 * BitmapCache, and the thumbnail is kept in the model after its first load. getDataFromUri and
 * ModelData let callers read a URI's source, dimensions and size without keeping a model.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore.Images;

import com.motorola.messaging.drm.DrmException;
import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.TempFileProvider;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;

import org.w3c.dom.events.Event;

/**
 * Model for MMS message part that is an image.
 */
public final class ImageModel extends MediaModel {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /** width of the image. */
    private int mWidth;

    /** height of the image. */
    private int mHeight;

    /**
     * Holds the thumbnail after the first getThumbnail call; while it is still null, the next call
     * loads it again.
     */
    private Bitmap mCachedDefaultThumbnail;

    public ImageModel(Context context, Model.CreationMode creationMode, Uri uri)
            throws MmsException, ContentRestrictionException {

        super(context, creationMode, uri, null);

        if (LOCAL_LOG) {
            Logger.verbose("ImageModel", "ImageModel, uri=" + uri);
        }

    }

    public ImageModel(Context context, Model.CreationMode creationMode, String contentType,
                      String src, Uri uri) throws MmsException,
            ContentRestrictionException {

        super(context, creationMode, contentType, src, uri);

        if (LOCAL_LOG) {
            Logger.verbose("ImageModel",
                    "ImageModel, src= " + src + ", contentType= " + contentType + ", uri= " + uri);
        }
    }

    public ImageModel(Context context, String contentType, String src, DrmWrapper drmObject)
            throws IOException, ContentRestrictionException {
        super(context, contentType, src, drmObject);
        if (LOCAL_LOG) {
            Logger.verbose("ImageModel", "ImageModel - DRM Protected");
        }
    }

    @Override
    public int getType() {
        return 3;
    }

    protected ImageModel(Parcel in) {
        super(in);
        // Java evaluates arguments left to right, so width is read before height, matching the
        // order in which writeToParcel writes them.
        setDim(in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
    }

    public static ModelData getDataFromUri(Uri uri, Context context) throws MmsException,
            ContentRestrictionException {

        if (LOCAL_LOG) {
            Logger.verbose("ImageModel", "getDataFromUri, uri=" + uri);
        }

        // This temporary model uses NONE mode and has no content type or source, so those values
        // come only from initializeFromUri.
        ImageModel model = new ImageModel(context, Model.CreationMode.NONE, null, null, uri);
        try {
            model.initializeFromUri(uri);
        } catch (UnsupportContentTypeException e) {
            Logger.error("ImageModel", "Failed to initialize from URI", e);
            // The type error is logged and replaced by a bare MmsException, so callers only need
            // to handle MmsException and ContentRestrictionException.
            throw new MmsException();
        }
        return new ModelData(model.getSrc(), model.mWidth, model.mHeight, model.getSize());
    }

    @Override
    protected void setDefaultRegion() {
        mRegion = RegionModel.getDefaultMediaRegion();
    }

    @Override
    protected void initializeFromUri(Uri uri) throws MmsException, UnsupportContentTypeException {
        super.initializeFromUri(uri);
        final BitmapCache bitmapCache = BitmapCache.getInstance();
        // The dimensions are looked up after the superclass step, using mSrc as that step left it.
        final BitmapCache.Dimensions dimen = bitmapCache.getImageDimensions(mContext, uri, mSrc);
        setDim(dimen.width, dimen.height);
    }

    /**
     * Until setDim runs, width and height stay 0, and checkImageResolution rejects 0 as an invalid
     * resolution.
     */
    void setDim(final int width, final int height) {
        if (LOCAL_LOG) {
            Logger.verbose("ImageModel", "setDim, width=" + width + ", height=" + height);
        }
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected String validatePath(final String path) {
        // Only the shared scrap path is replaced, by a new name of the form Image_<current
        // millis>.jpg; any other path is kept as given.
        return path.equals(TempFileProvider.getScrapPath(mContext)) ? "Image_"
                + System.currentTimeMillis() + ".jpg" : path;

    }

    @Override
    protected String getPathFromCursor(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(Images.Media.DATA));
    }

    @Override
    public void handleEvent(final Event evt) {
        // Any DOM event is passed on as a model change.
        notifyModelChanged(false);
    }

    @Override
    protected void checkContentRestriction() throws ContentRestrictionException {

        if (LOCAL_LOG) {
            Logger.verbose("ImageModel", true, true, "checkContentRestriction");
        }

        ContentRestriction restriction = ContentRestrictionManager
                .getContentRestriction(mCreationMode);

        restriction.checkImageContentType(mContentType);

        // Retrieved messages skip the size and resolution checks. The size check runs first, so an
        // image that is both oversized and too large in pixels fails with
        // ExceedMessageSizeException.
        if (mCreationMode != Model.CreationMode.RETRIEVE) {
            restriction.checkNonTextMediaSize(getSize());
            restriction.checkImageResolution(mWidth, mHeight);
        }
    }

    public Bitmap getBitmap() throws DrmException {
        final BitmapCache bitmapCache = BitmapCache.getInstance();
        // The bitmap is bounded by the display size from RegionModel, and the URI comes from
        // getUriWithDrmCheck, which can throw DrmException.
        return bitmapCache.get(mContext, getSrc(), getUriWithDrmCheck(),
                RegionModel.getDisplayWidth(), RegionModel.getDisplayHeight(),
                BitmapCache.TYPE.IMAGE, isDrmProtected());
    }

    /**
     * Loads and caches the thumbnail for the subsequent use of
     * {@link ImageModel#getThumbnail() getThumbnail}.
     */
    public void preFetchThumbnail() {
        getThumbnail();
    }

    public Bitmap getThumbnail() {
        if (mCachedDefaultThumbnail == null) {
            final BitmapCache bitmapCache = BitmapCache.getInstance();
            // When DRM rights would have to be consumed, a DRM-protected icon is cached in place
            // of the image thumbnail.
            if (!mustConsumeDrmRights()) {
                mCachedDefaultThumbnail = bitmapCache.get(mContext, getSrc(), getUri(),
                        BitmapCache.TYPE.IMAGE_THUMB, isDrmProtected());
            } else {
                mCachedDefaultThumbnail = bitmapCache.getImageDrmProtectedIcon(mContext);
            }
        }
        return mCachedDefaultThumbnail;
    }

    @Override
    public boolean isSaveable() {
        boolean isSaveable = true;
        // Only DRM-protected content with combined delivery is reported as unsaveable.
        if (isDrmProtected() && mDrmObjectWrapper.isCombinedDeliveryContent()) {
            isSaveable = false;
        }
        return isSaveable;
    }

    /**
     * Check if image content type is supported
     * 
     * @param type
     * @return true for support, false for not supported
     */
    public static boolean isSupportedType(Model.CreationMode creationMode, String type) {

        if (LOCAL_LOG) {
            Logger.verbose("ImageModel", "isSupportedType");
        }

        ContentRestriction cr = ContentRestrictionManager.getContentRestriction(creationMode);

        // An unsupported type becomes false, but a null mode still throws IllegalArgumentException
        // from ContentRestrictionManager.
        try {
            cr.checkImageContentType(type);
            return true;
        } catch (UnsupportContentTypeException e) {
            return false;
        }
    }

    /**
     * Read-only snapshot of an image's source, dimensions and size; the private constructor means
     * only ImageModel creates one.
     */
    public static class ModelData {
        private String mSrc;
        private int mWidth;
        private int mHeight;
        private int mSize;

        private ModelData(String src, int width, int height, int size) {
            mSrc = src;
            mWidth = width;
            mHeight = height;
            mSize = size;
        }

        public String getSrc() {
            return mSrc;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getSize() {
            return mSize;
        }
    }
}
