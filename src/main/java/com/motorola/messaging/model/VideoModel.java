/*
 * Represents a video attachment: it checks the content type, works out the dimensions, size and
 * duration, and supplies thumbnails. checkContentRestriction checks the type first, then fills
 * mWidth, mHeight, mSize and mDuration from the media database or from MediaMetadataRetriever
 * depending on the URI, and only then checks the resolution against those fields. The default
 * thumbnail is fetched from BitmapCache once and held in a field. Sized thumbnails are fetched
 * again on every call. SMIL playback events are turned into media actions, and listeners are
 * notified of each one.
 */
package com.motorola.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

import org.w3c.dom.events.Event;

/**
 * Model that represents video content.
 */
public class VideoModel extends MediaModel {
    private static final String TAG = "VideoModel";
    private static final boolean DEBUG = false;

    static private final boolean LOCAL_LOG = false;
    // Thumbnail bitmap, lazily constructed as needed
    private Bitmap mCachedDefaultThumbnail = null;

    // Properties of the video, determined by getVideoInfo()
    private int mHeight;
    private int mWidth;

    /**
     * Constructor
     * 
     * @param context
     *            The context
     * @param uri
     *            The Uri of the video
     * @exception MmsException
     *                Thrown if there was a problem accessing the video
     */
    public VideoModel(Context context, Uri uri) throws MmsException, ContentRestrictionException,
            UnsupportContentTypeException {
        super(context, uri);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "VideoModel");
        }
    }

    /**
     * Constructor
     * 
     * @param context
     *            The context
     * @param uri
     *            The Uri of the video
     */
    public VideoModel(Context context, CreationMode mode, Uri uri) throws MmsException,
            ContentRestrictionException {
        // No source name is given here, so the parent receives a null src.
        super(context, mode, uri, null);
    }

    public VideoModel(Context context, CreationMode mode, String contentType, String src, Uri uri)
            throws MmsException, ContentRestrictionException {
        super(context, mode, contentType, src, uri);
    }

    public VideoModel(Context context, String contentType, String src, Uri uri) {
        super(context, contentType, src, uri);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "VideoModel, uri = " + uri);
        }
    }

    public VideoModel(Context context, String contentType, String src, DrmWrapper wrapper)
            throws IOException {
        super(context, contentType, src, wrapper);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "AudioModel - DRM Protected");
        }
    }

    protected VideoModel(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    @Override
    protected void setDefaultRegion() {
        mRegion = RegionModel.getDefaultMediaRegion();
    }

    @Override
    protected String getPathFromCursor(Cursor cursor) {
        // Reads the file path from the MediaStore DATA column; getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor lacks that column.
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
    }

    /**
     * Extract the Width, Height, Duration, and the Size properties for the video
     */
    private void getVideoInfo() {
        Uri uri = getUri();
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();

        // MediaStore content URIs are read from the media database, while file URIs and MMS
        // content URIs go through the retriever. Any other scheme is only logged, so width,
        // height, size and duration keep their earlier values.
        if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)
                && authority.equalsIgnoreCase(MediaStore.AUTHORITY)) {
            extractVideoInfoFromMediaDB(uri);
        } else if (scheme.equalsIgnoreCase(ContentResolver.SCHEME_FILE)
                || (scheme.equalsIgnoreCase(ContentResolver.SCHEME_CONTENT) && MediaModel
                        .isMmsUri(uri))) {
            extractVideoInfoFromMMR(uri);
        } else {
            Logger.warn(TAG, "checkVideoSize(). Bad scheme of the URI: scheme=" + scheme);
        }
    }

    private void extractVideoInfoFromMediaDB(Uri uri) {
        final String[] PROJECTION = new String[] { Video.Media._ID, Video.Media.SIZE,
                Video.Media.RESOLUTION, Video.Media.DURATION };

        Cursor cursor = MediaStore.Video.query(mContext.getContentResolver(), uri, PROJECTION);
        try {
            // Only a single matching row is used; no row, or several rows, leaves every field as
            // it was.
            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {

                    int resolutionIndex = cursor.getColumnIndex(Video.Media.RESOLUTION);
                    int sizeIndex = cursor.getColumnIndex(Video.Media.SIZE);
                    int durIndex = cursor.getColumnIndex(Video.Media.DURATION);

                    String resolution = cursor.getString(resolutionIndex);
                    if (resolution != null) {
                        int len = resolution.length();
                        // Resolution is "WxH", so "640x480" gives width 640 and height 480.
                        // Without an "x" the dimensions stay unchanged.
                        int index = resolution.indexOf("x");
                        if (index != -1) {
                            mWidth = Integer.parseInt(resolution.substring(0, index));
                            mHeight = Integer.parseInt(resolution.substring(index + 1, len));
                        }
                    }
                    if (cursor.getString(sizeIndex) != null) {
                        // The size column is read as text and parsed, for example "1048576" gives
                        // mSize 1048576.
                        mSize = Integer.parseInt(cursor.getString(sizeIndex));
                    }
                    if (cursor.getString(durIndex) != null) {
                        // MediaStore reports duration in milliseconds, so "15000" sets mDuration
                        // to 15000.
                        mDuration = Integer.parseInt(cursor.getString(durIndex));
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Like a retriever failure in extractVideoInfoFromMMR, a value that is not a number
            // (or a size past the int range) is only logged, and the field keeps its value.
            Logger.warn(TAG, "extractVideoInfoFromMediaDB(). Bad number in " + uri + ": " + e);
        } finally {
            // Closing in finally releases the cursor even when a parse throws.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from this method propagate without being
     * declared; failures of the retriever itself are caught below.
     */
    @SneakyThrows
    private void extractVideoInfoFromMMR(Uri uri) {
        // Size comes from the file; dimensions and duration from the retriever.
        String filePath = MessageUtils.getFilePathFromUri(mContext, uri);
        // Without a resolvable path nothing is read, and size, dimensions and duration keep their
        // earlier values.
        if (filePath != null) {
            File videoFile = new File(filePath);
            // Size is the file's byte count narrowed to int; File.length gives 0 when the file
            // does not exist.
            mSize = (int) videoFile.length();

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mContext, uri);

                // Width and height come from a decoded frame rather than from metadata, and the
                // frame is recycled straight away to free its pixels; with no frame they stay
                // unchanged.
                Bitmap bmp = retriever.getFrameAtTime();
                if (bmp != null) {
                    mWidth = bmp.getWidth();
                    mHeight = bmp.getHeight();
                    bmp.recycle();
                }

                String duration = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    // Duration metadata is text in milliseconds; a value that is not a number
                    // throws NumberFormatException, which the catch below logs.
                    mDuration = Integer.parseInt(duration);
                }
            } catch (Exception ex) {
                Logger.error(TAG,
                        "MediaMetadataRetriever failed to get Duration/Width/Height for "
                                + uri.getPath(), ex);
            } finally {
                // Released in finally so the retriever is freed on both success and failure.
                retriever.release();
            }
        }
    }

    @Override
    public void handleEvent(Event evt) {
        String action = evt.getType();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Handling event: " + evt.getType() + " on " + this);
        }
        // Unrecognised event types still append NO_ACTIVE_ACTION and notify listeners.
        MediaModel.MediaAction a = MediaModel.MediaAction.NO_ACTIVE_ACTION;

        if (action.equals("SmilMediaStart")) {
            a = MediaModel.MediaAction.START;
        } else if (action.equals("SmilMediaEnd")) {
            a = MediaModel.MediaAction.STOP;
        } else if (action.equals("SmilMediaPause")) {
            a = MediaModel.MediaAction.PAUSE;
        } else if (action.equals("SmilMediaSeek")) {
            a = MediaModel.MediaAction.SEEK;
            // Only seek events carry a position, and the cast requires the event to be an
            // EventModel, otherwise it throws ClassCastException.
            mSeekTo = ((EventModel) evt).getSeekTo();
        }

        appendAction(a);
        notifyModelChanged(false);
    }

    /**
     * Loads and caches the default thumbnail ahead of use.
     */
    public void preFetchThumbnail() {
        // Fills mCachedDefaultThumbnail so that a later getThumbnail() returns without asking
        // BitmapCache again.
        getThumbnail();
    }

    public Bitmap getThumbnail() {
        // A null result from the cache is not stored, so the next call asks again; once a bitmap
        // is held it is returned as is.
        if (mCachedDefaultThumbnail == null) {
            BitmapCache bitmapCache = BitmapCache.getInstance();
            // Note ; protected content do not have actual Uri
            if (!mustConsumeDrmRights()) {
                mCachedDefaultThumbnail = bitmapCache.get(mContext, getSrc(), getUri(),
                        BitmapCache.TYPE.VIDEO_THUMB, isDrmProtected());
            } else {
                // Content whose DRM rights must be consumed gets the shared protected-video icon
                // rather than a thumbnail built from its source.
                mCachedDefaultThumbnail = bitmapCache.getVideoDrmProtectedIcon(mContext);
            }
        }
        return mCachedDefaultThumbnail;
    }

    /**
     * Get the bitmap for the video thumbnail
     * 
     * @param width
     * @param height
     * @return The thumbnail
     */
    public Bitmap getThumbnail(int width, int height) {

        // Unlike getThumbnail(), each call asks BitmapCache at the requested size and nothing is
        // kept in this model.
        Bitmap bmp = null;
        BitmapCache bitmapCache = BitmapCache.getInstance();
        // Note ; protected content do not have actual Uri
        if (!mustConsumeDrmRights()) {
            bmp = bitmapCache.get(mContext, getSrc(), getUri(), width, height,
                    BitmapCache.TYPE.VIDEO_THUMB, isDrmProtected());
        } else {
            bmp = bitmapCache.getVideoDrmProtectedIcon(mContext);
        }
        return bmp;
    }

    @Override
    protected void checkContentRestriction() throws ContentRestrictionException,
            UnsupportContentTypeException {
        // The order matters: the type is checked first, then getVideoInfo fills mWidth and
        // mHeight, which checkVideoResolution reads. If getVideoInfo learns nothing, the check
        // sees whatever the fields already held.
        ContentRestriction cr = ContentRestrictionManager.getContentRestriction(mCreationMode);
        cr.checkVideoContentType(mContentType);
        getVideoInfo();
        cr.checkVideoResolution(mWidth, mHeight);
    }

    @Override
    protected boolean isPlayable() {
        return true;
    }

    @Override
    public int getType() {
        return 4;
    }

    public static boolean isSupportedType(String type) {
        // Delegates with CreationMode.NONE, so the answer follows that mode's content restriction.
        return isSupportedType(CreationMode.NONE, type);
    }

    public static boolean isSupportedType(CreationMode mode, String type) {
        ContentRestriction cr = ContentRestrictionManager.getContentRestriction(mode);
        try {
            // The check reports rejection by throwing, and that exception is turned into false.
            cr.checkVideoContentType(type);
            return true;
        } catch (UnsupportContentTypeException e) {
            return false;
        }
    }

    @Override
    public boolean isSaveable() {
        // Unprotected video is always saveable; protected video is refused only when
        // isAP20Processor is true and the DRM object is not forwardable.
        boolean isSaveable = true;
        if (isDrmProtected()) {
            if (MessageSettings.isAP20Processor() && !mDrmObjectWrapper.isForwardable()) {
                isSaveable = false;
            }
        }
        return isSaveable;
    }
}
