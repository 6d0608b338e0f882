package com.motorola.messaging.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;

import org.w3c.dom.events.Event;

/**
 * This class model a MMS audio object.
 *
 */
public final class AudioModel extends MediaModel {
    private static final String TAG = "AudioModel";

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * Filled on the first getThumbnail() call and kept for the life of this object.
     */
    private Bitmap mCachedDefaultThumbnail;

    public AudioModel(Context context, final CreationMode cmode, final Uri uri)
            throws MmsException, ContentRestrictionException {
        super(context, cmode, uri, null);
        mCachedDefaultThumbnail = null;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "AudioModel");
        }
    }

    public AudioModel(Context context, final CreationMode cmode,
            String contentType, String src, Uri uri) throws MmsException,
            ContentRestrictionException {
        super(context, cmode, contentType, src, uri);
        mCachedDefaultThumbnail = null;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "AudioModel, src=" + src);
        }
    }

    public AudioModel(Context context, String contentType, String src,
            DrmWrapper drmObjectWrapper) throws IOException,
            ContentRestrictionException {
        super(context, contentType, src, drmObjectWrapper);
        mCachedDefaultThumbnail = null;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "AudioModel - DRM Protected");
        }
    }

    protected AudioModel(Parcel p) {
        super(p);
        mCachedDefaultThumbnail = null;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
    }

    @Override
    protected void setDefaultRegion() {
        // do nothing
    }

    @Override
    public String toString() {
        return "AudioModel (src=" + getSrc() + ")";
    }

    /**
     * Returns the Absolute Path of the passed Cursor which points to a valid
     * MMSPart entry in the MMS DB. The passed cursor must be on valid row in the
     * MMSPart DB when sent to this function.
     *
     * @param c
     *            - Cursor passed for retrieving the Path
     * @return - The Absolute path of the _data column from the MMS DB
     */
    @Override
    protected String getPathFromCursor(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("_data"));
    }

    @Override
    public void handleEvent(Event evt) {
        // Event types other than the four below still append NO_ACTIVE_ACTION and notify
        // listeners.
        String evtType = evt.getType();

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Handling event: " + evtType + " on "
                    + this);
        }

        MediaAction a = MediaAction.NO_ACTIVE_ACTION;

        if (evtType.equals("SmilMediaStart")) {
            a = MediaAction.START;
        } else if (evtType.equals("SmilMediaEnd")) {
            a = MediaAction.STOP;
        } else if (evtType.equals("SmilMediaPause")) {
            a = MediaAction.PAUSE;
        } else if (evtType.equals("SmilMediaSeek")) {
            a = MediaAction.SEEK;
            // The cast requires seek events to be EventModel instances; mSeekTo is updated only
            // for seek events and keeps its last value otherwise.
            mSeekTo = ((EventModel) evt).getSeekTo();
        }
        appendAction(a);
        // Listeners are notified after the action is queued, so they see the new action when they
        // react.
        notifyModelChanged(false);
    }

    @Override
    protected void checkContentRestriction()
            throws ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkContentRestriction");
        }
        ContentRestriction cr = ContentRestrictionManager
                .getContentRestriction(mCreationMode);
        cr.checkAudioContentType(mContentType);
        // Retrieved messages skip the size limit and are checked only for content type, so an
        // oversized incoming part is still accepted.
        if (mCreationMode != CreationMode.RETRIEVE) {
            cr.checkNonTextMediaSize(getSize());
        }
    }

    @Override
    protected boolean isPlayable() {
        return true;
    }

    /**
     * Returns the cached default audio thumbnail, loading it on first use.
     */
    public Bitmap getThumbnail() {
        // Once loaded, the bitmap is not reloaded, so later changes to the DRM state do not change
        // the returned icon.
        if (mCachedDefaultThumbnail == null) {
            BitmapCache cache = BitmapCache.getInstance();
            // When DRM rights must be consumed, the dedicated protected icon is shown instead of
            // the normal audio bitmap.
            if (!mustConsumeDrmRights()) {
                mCachedDefaultThumbnail = cache.getAudioBitmap(mContext,
                        isDrmProtected());
            } else {
                mCachedDefaultThumbnail = cache
                        .getAudioDrmProtectedIcon(mContext);
            }
        }

        return mCachedDefaultThumbnail;
    }

    /**
     * Return if this audio type is supported in the given creation mode
     */
    public static boolean isSupportedType(Model.CreationMode cmode, String type) {
        boolean ret = true;
        ContentRestriction cr = ContentRestrictionManager
                .getContentRestriction(cmode);
        // Only UnsupportContentTypeException is turned into false; any other exception from the
        // check reaches the caller.
        try {
            cr.checkAudioContentType(type);
        } catch (UnsupportContentTypeException e) {
            ret = false;
        }

        if (!ret) {
            Logger.warn(TAG, "Not supported audio type=" + type);
        }
        return ret;
    }

    /**
     * return if this audio object can be saved
     * 
     * @return true if the object can be saved <br>
     *         false otherwise
     */
    @Override
    public boolean isSaveable() {
        boolean isSaveable = true;
        // Saving is refused only when all three hold: DRM protection, that processor setting, and
        // combined-delivery content.
        if (isDrmProtected() && MessageSettings.isAP20Processor()
                && mDrmObjectWrapper.isCombinedDeliveryContent()) {
            isSaveable = false;
        }
        return isSaveable;
    }
}
