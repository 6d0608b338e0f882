/*
 * Models one media attachment of a message: its source name, content type, uri, optional DRM
 * wrapper, region, duration, size and a queue of pending playback actions. Construction stores the
 * parameters through setParams. In a creation mode other than NONE it then fills in the missing
 * type and name from the uri, runs the subclass content check and assigns a default region.
 * Duration and size are worked out lazily on first read, with -1 meaning not yet known. Subclasses
 * supply the restriction check, default region, playability and the optional path and name hooks.
 */
package com.motorola.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.motorola.messaging.drm.DrmException;
import com.motorola.messaging.drm.DrmUtils;
import com.motorola.messaging.drm.DrmWrapper;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.events.EventListener;

/**
 * Base for concrete media types; it is also a DOM EventListener, so subclasses handle the events
 * themselves.
 */
public abstract class MediaModel extends Model implements EventListener {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    /**
     * Actions queued by appendAction and handed out one at a time, oldest first, by
     * getCurrentAction.
     */
    public enum MediaAction {
        NO_ACTIVE_ACTION,
        START,
        STOP,
        PAUSE,
        SEEK,
    }

    private static final String TAG = "MediaModel";
    /**
     * Not written to the parcel, so a model rebuilt from a Parcel has a null context until
     * setContext is called; getSize, the duration lookups, initializeFromUri and save all use it.
     */
    protected Context mContext;
    protected RegionModel mRegion;

    protected String mSrc;
    protected String mContentType;
    private Uri mUri;
    protected DrmWrapper mDrmObjectWrapper;

    /**
     * -1 means the duration has not been worked out yet; getDuration then computes it on first
     * use.
     */
    protected int mDuration = -1;
    /**
     * -1 means the size has not been worked out yet; getSize then computes it on first use.
     */
    protected int mSize = -1;

    /**
     * FIFO queue of pending actions, kept in order across parceling as enum names.
     */
    private List<MediaAction> mMediaActions = new ArrayList<MediaAction>();
    /**
     * Only read and parcelled here; subclasses assign it.
     */
    protected int mSeekTo;

    /**
     * Mode NONE: the values are stored as given and nothing is read from the uri.
     */
    public MediaModel(Context context, Uri uri, String contentType, String src) {
        super(CreationMode.NONE);
        setParams(context, contentType, src, uri);
    }

    /**
     * Same as the constructor above with the arguments in a different order.
     */
    public MediaModel(Context context, String contentType, String src, Uri uri) {
        this(context, uri, contentType, src);
    }

    /**
     * A model of the content at the uri, picked by the user: its type and name come from the uri.
     */
    public MediaModel(Context context, Uri uri) throws MmsException, ContentRestrictionException {
        this(context, CreationMode.COMPOSE, uri, null);
    }

    public MediaModel(
            Context context,
            CreationMode creationMode,
            String contentType,
            String src,
            Uri uri) throws MmsException, ContentRestrictionException {
        super(creationMode);
        setParams(context, contentType, src, uri);
        // Runs after setParams because initializeFromUri only fills in a type or name that is
        // still empty.
        initializeModel(uri);
    }

    public MediaModel(
            Context context,
            String contentType,
            String src,
            DrmWrapper drmWrapper) throws IOException {
        super(CreationMode.NONE);
        // The DRM data is inserted first so that the model gets a uri for it; the wrapper is kept
        // for content type, size and rights checks.
        Uri uri = DrmUtils.insert(context, drmWrapper);
        setParams(context, contentType, src, uri);
        mDrmObjectWrapper = drmWrapper;
    }

    public MediaModel(
            Context context,
            CreationMode creationMode,
            Uri uri,
            String src) throws MmsException, ContentRestrictionException {
        this(context, creationMode, null, src, uri);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the Model part
     * that super(in) reads.
     */
    protected MediaModel(Parcel in) {
        super(in);

        mDuration = in.readInt();
        mSize = in.readInt();
        mSeekTo = in.readInt();
        mSrc = in.readString();
        mContentType = in.readString();
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mDrmObjectWrapper = in.readParcelable(DrmWrapper.class.getClassLoader());
        mRegion = in.readParcelable(RegionModel.class.getClassLoader());

        List<String> actions = in.createStringArrayList();
        for (String action : actions) {
            // Each stored name is turned back into its enum constant, so a name with no matching
            // constant throws IllegalArgumentException.
            mMediaActions.add(Enum.valueOf(MediaAction.class, action));
        }
    }

    public static final Parcelable.Creator<MediaModel> CREATOR
    = new Parcelable.Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            // Unparceling goes through Model.CREATOR, which builds the model; any result that is
            // not a MediaModel is rejected.
            Model newModel = Model.CREATOR.createFromParcel(in);
            if (!(newModel instanceof MediaModel)) {
                throw new RuntimeException("invalid model");
            } else {
                return (MediaModel) newModel;
            }
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the read order of the Parcel constructor; a field added to one
        // must be added to the other at the same position.
        super.writeToParcel(out, flags);
        out.writeInt(mDuration);
        out.writeInt(mSize);
        out.writeInt(mSeekTo);
        out.writeString(mSrc);
        out.writeString(mContentType);
        out.writeParcelable(mUri, flags);
        out.writeParcelable(mDrmObjectWrapper, flags);
        out.writeParcelable(mRegion, flags);

        List<String> actions = new ArrayList<String>();
        for (MediaAction action : mMediaActions) {
            actions.add(action.name());
        }
        out.writeStringList(actions);
    }

    private void setParams(Context context, String contentType, String src, Uri uri) {
        mContext = context;
        mUri = uri;
        mContentType = contentType;
        // setSrc normalizes the name rather than storing it as given, so even the NONE-mode
        // constructors keep a cleaned name.
        setSrc(src);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "setParams, creationMode="
                    + this.mCreationMode + ", src=" + this.mSrc
                    + ", contentType=" + this.mContentType
                    + ", uri= " + uri);
        }
    }

    /**
     * Does nothing in mode NONE. Otherwise it derives the type and name, lets the subclass reject
     * the content by throwing, then sets a default region, in that order.
     */
    void initializeModel(Uri uri) throws MmsException, ContentRestrictionException {
        if (mCreationMode != CreationMode.NONE) {
            initializeFromUri(uri);
            checkContentRestriction();
            setDefaultRegion();
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public int getDuration() {
        // Lazy lookup: a non-playable model, or one whose lookup throws MmsException, gets a fixed
        // 5000.
        if (mDuration < 0) {
            if (isPlayable()) {
                try {
                    initMediaDuration();
                } catch (MmsException e) {
                    Logger.warn(TAG, e.toString());
                    mDuration = 5000;
                }
            } else {
                mDuration = 5000;
            }
        }
        return mDuration;
    }

    void setDuration(int duration) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "setDuration, duration:" + duration);
        }

        // A negative value falls back to 5000 only for non-playable media. A playable model keeps
        // the negative value, so the next getDuration tries the lookup again.
        if ((duration < 0) && !isPlayable()) {
            mDuration = 5000;
        } else {
            mDuration = duration;
        }
        notifyModelChanged(true);
    }


    public String getContentType() {
        // For DRM content the type comes from the wrapper, not from the stored mContentType.
        return isDrmProtected() ? getDrmObject().getContentType() : mContentType;
    }

    // return the stored content type without the DRM lookup
    public String getRawContentType() {
        return mContentType;
    }

    public static boolean isMmsUri(Uri uri) {
        // True when the uri authority begins with "mms"; initializeFromUri then reads the name and
        // type from the MMS part columns.
        return (uri.getAuthority().startsWith("mms"));
    }

    public Uri getUri() {
        return mUri;
    }

    public Uri getUriWithDrmCheck() throws DrmException {
        // Each call on protected content consumes rights through the wrapper; when that returns
        // false a DrmException is thrown instead of returning the uri.
        if ((mUri != null) && isDrmProtected() && !mDrmObjectWrapper.consumeRights()) {
            throw new DrmException("Insufficient DRM rights.");
        }
        return mUri;
    }

    protected void setUri(Uri uri) {
        mUri = uri;
    }

    /**
     * getSrc
     * @return the decoded value of the source filename
     */
    public String getSrc() {
        return mSrc;
    }

    /**
     * getEncodedSrc
     * @return the encoded value of the source filename.
     */
    public String getEncodedSrc() {
        return StringUtils.getEncodedString(mSrc);
    }

    protected void setSrc(String src) {
        // An empty or null src leaves mSrc unchanged.
        if (!TextUtils.isEmpty(src)) {
            mSrc = StringUtils.getDecodedString(src);
            // Example: "my photo.v2.jpg" becomes "my_photo.v2.jpg", then the dot step below gives
            // "my_photo_v2_.jpg".
            mSrc = mSrc.replace(' ', '_');

            // See if mSrc has more than one dot. If so, then replace all but the last one with
            // underscores to make the filename nicer.
            if (mSrc.indexOf('.') != mSrc.lastIndexOf('.')) {
                mSrc = mSrc.substring(0, mSrc.lastIndexOf('.') + 1).replace('.', '_')
                        + "." + mSrc.substring(mSrc.lastIndexOf('.') + 1);
            }

            // Subclasses can add a prefix here. The base version returns the name unchanged.
            mSrc = ensurePrefix(mSrc);
        }
    }

    protected String ensurePrefix(String src) {
        return src;
    }

    public int getSize() {
        // The size is computed only while mSize is still negative; after that the cached value is
        // returned.
        if (mSize < 0) {
            calculateSize();
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getSize, size=" + mSize);
        }

        return mSize;
    }

    protected void calculateSize() {
        calculateSizeFromUri();
    }

    protected void calculateSizeFromUri() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "calculateSizeFromUri - START, type=" + getType() + ", uri=" + mUri);
        }

        // If we have DRM data, use the cached data in the model here, otherwise
        // try to resolve the Uri.
        if (mDrmObjectWrapper != null) {
            // DRM data is measured from the wrapper's original bytes rather than by opening the
            // uri.
            mSize = mDrmObjectWrapper.getOriginalData().length;
        } else {
            int textSize = 0;
            ContentResolver cr = mContext.getContentResolver();
            InputStream input = null;
            try {
                if ((input = cr.openInputStream(mUri)) != null) {
                    if (input instanceof FileInputStream) {
                        FileInputStream fin = (FileInputStream) input;
                        // A file stream reports its size from its channel without reading. The
                        // long is cast to int.
                        textSize = (int) fin.getChannel().size();
                    } else {
                        // Any other stream is counted one byte at a time until end of stream, so
                        // large content costs a full read.
                        while (-1 != input.read()) {
                            textSize++;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.warn(TAG, "Exception caught while opening or reading stream", e);

                // A missing file or a permission error records size 0. Other exceptions leave the
                // size as it was, apart from the finally step below.
                if (e instanceof FileNotFoundException || e instanceof SecurityException) {
                    mSize = 0;
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Logger.warn(TAG, "IOException caught while closing stream", e);
                    }

                    // Runs only when a stream was opened. The count reached before any read error
                    // is stored, which may be partial.
                    setMediaSize(textSize);

                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "calculateSize - END");
                    }
                }
            }
        }
    }

    protected void setMediaSize(int size) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "setMediaSize, size=" + size);
        }
        mSize = size;
    }

    public boolean isDrmProtected() {
        return (mDrmObjectWrapper != null);
    }

    protected boolean mustConsumeDrmRights() {
        return ((mDrmObjectWrapper != null) && mDrmObjectWrapper.mustConsumeRights());
    }

    /**
     * Requires a uri. Content uris from the MediaStore authority are looked up in the media
     * database first; any other uri goes straight to MediaMetadataRetriever.
     */
    protected void initMediaDuration() throws MmsException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "initMediaDuration");
        }

        if (mUri == null) {
            throw new IllegalArgumentException("Uri may not be null.");
        }

        // Use the duration in media database if possible.
        if ((mUri.getScheme().compareToIgnoreCase(ContentResolver.SCHEME_CONTENT) == 0)
                && (mUri.getAuthority().compareToIgnoreCase(MediaStore.AUTHORITY) == 0)) {
            mDuration = extractFromMediaDB();
            // A 0 from the database is treated as unknown and retried with the retriever.
            if (mDuration == 0) {
                // On the off chance we got a 0 length duration from the DB,
                // use MediaMetadataRetriever instead.
                mDuration = extractFromMediaMetadataRetriever();
            }
        } else {
            mDuration = extractFromMediaMetadataRetriever();
        }
    }

    private int extractFromMediaDB() throws MmsException {
        ContentResolver cr = mContext.getContentResolver();
        String[] projection = {MediaStore.Video.Media.DURATION};
        // Queries the duration column for the model's own uri. A null cursor or an empty result
        // becomes an MmsException, which getDuration turns into 5000.
        Cursor cursor = SqliteManager.query(mContext, cr, mUri, projection, null, null, null);
        if (cursor == null) {
            throw new MmsException("Bad URI: " + mUri);
        }
        try {
            if (!cursor.moveToFirst()) {
                throw new MmsException("Nothing found: " + mUri);
            }
            // Column 0 is the only projected column, the duration.
            int duration = cursor.getInt(0);
            if (Logger.MSG_DEVELOPMENT) Logger.verbose(TAG, "Duration from Media DB: " + duration);
            return duration;
        } finally {
            SqliteManager.closeCursor(cursor);
        }
    }

    private int extractFromMediaMetadataRetriever() throws MmsException {
        // Stays 0 when the metadata has no duration key.
        int duration = 0;

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(mContext, mUri);
            String sduration = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (sduration != null) {
                duration = Integer.parseInt(sduration);
                if (Logger.MSG_DEVELOPMENT) Logger.verbose(TAG, "Duration from MediaMetadataRetriever: " + duration);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "MediaMetadataRetriever failed to get duration for " +
                    mUri.getPath(), ex);
            // Every failure, including a non-numeric duration string, is rethrown as MmsException
            // so callers see one exception type.
            throw new MmsException(ex);
        } finally {
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "Releasing media metadata retriever");
            }
            try {
                // The retriever is released in finally on every path. A failed release is only
                // logged.
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                Logger.warn(TAG, "Failed to release the media metadata retriever", e);
            }
            if (LOCAL_LOG) {
                Logger.verbose(TAG, "Media metadata retriever released");
            }
        }

        return duration;
    }

    public int getSeekTo() {
        return mSeekTo;
    }

    protected void appendAction(MediaAction action) {
        mMediaActions.add(action);
    }

    public MediaAction getCurrentAction() {
        MediaAction action;

        if (mMediaActions.size() == 0) {
            action = MediaAction.NO_ACTIVE_ACTION;
        } else {
            // Removes and returns the oldest action, so each queued action is handed out once.
            action = mMediaActions.remove(0);
        }

        return action;
    }

    /**
     * Default is not playable, which makes getDuration and setDuration use the 5000 fallback.
     */
    protected boolean isPlayable() {
        return false;
    }

    public DrmWrapper getDrmObject() {
        return mDrmObjectWrapper;
    }

    public RegionModel getRegion() {
        return mRegion;
    }

    protected void setRegion(RegionModel region) {
        this.mRegion = region;
    }

    /**
     * Hook for subclasses to check or change a file path before its type is derived. The default
     * returns it unchanged.
     */
    protected String validatePath(String path) {
        return path;
    }

    protected void initializeFromUri(Uri uri) throws MmsException, UnsupportContentTypeException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "initializeFromUri, uri=" + uri
                    + ", mContentType=" + mContentType
                    + ", mSrc=" + mSrc);
        }

        // Only runs when there is a uri and the type or the name is still missing. A model created
        // with both keeps them as given.
        if (uri != null && (TextUtils.isEmpty(mContentType) || TextUtils.isEmpty(mSrc))) {

            String path = null;
            String scheme = uri.getScheme();
            if (scheme.equals("file")) {
                // Take the Uri path and let subclasses validate it.
                path = uri.getPath();
                path = validatePath(path);

                // For file uris the type comes from the path alone.
                mContentType = MmsContentType.getMimeTypeFromPath(path);
            } else if (scheme.equals("content")) {
                ContentResolver cr = mContext.getContentResolver();
                // A null cursor, an empty result or any scheme other than file or content ends in
                // MmsException.
                Cursor c = SqliteManager.query(mContext, cr, uri, null, null, null, null);
                if (c == null) {
                    throw new MmsException("Bad URI: " + uri);
                }
                try {
                    if (c.moveToFirst()) {
                        boolean isMms = isMmsUri(uri);
                        if (isMms) {
                            // MMS parts name the file by the "fn" column, falling back to "_data";
                            // their type is in the "ct" column.
                            path = c.getString(c.getColumnIndexOrThrow("fn"));
                            if (TextUtils.isEmpty(path)) {
                                path = c.getString(c.getColumnIndexOrThrow("_data"));
                            }
                            mContentType = c.getString(c.getColumnIndexOrThrow("ct"));
                        } else {
                            // Other providers give the type through the resolver, and the path
                            // through the subclass hook, which may return null.
                            mContentType = cr.getType(uri);
                            try {
                                path = getPathFromCursor(c);
                            } catch (IllegalArgumentException ia) {
                                // The path is optional; the name is derived from the Uri below
                            }

                        }
                    } else {
                        throw new MmsException("Nothing found: " + uri);
                    }
                } finally {
                    SqliteManager.closeCursor(c);
                }
            } else {
                throw new MmsException("Bad URI: " + uri);
            }

            // With no type from any source the content is rejected as unsupported.
            if (TextUtils.isEmpty(mContentType)) {
                throw new UnsupportContentTypeException("Type of media is unknown.");
            }

            // Remove the charset and any other parameters from the content type.
            if (mContentType.indexOf(";") != -1) {
                // Parameters are stripped, e.g. "text/plain; charset=utf-8" becomes "text/plain".
                mContentType = mContentType.substring(0, mContentType.indexOf(";"));
            }

            // The name is derived only when none was given, from the path or else from the
            // subclass getNameForUri. Here mSrc is set directly, so ensurePrefix is not applied.
            if (null == mSrc) {
                if (TextUtils.isEmpty(path)) {
                    path = getNameForUri(uri);
                }
                mSrc = getNameFromPath(path, mContentType);
            }

            // Reached when neither the path nor the hook gave a name.
            if (TextUtils.isEmpty(mSrc)) {
                throw new MmsException("Media source name is unknown.");
            }

            // A video/mp4 file with a 3GPP file extension is treated as video/3gpp.
            if (mContentType.equals("video/mp4")) {
                int extensionLoc = mSrc.lastIndexOf(".");
                if (extensionLoc != -1) {
                    try {
                        String extension = mSrc.substring(extensionLoc + 1);
                        // A name ending in a dot gives an empty extension and keeps video/mp4.
                        if (!TextUtils.isEmpty(extension)
                                && (extension.equalsIgnoreCase("3gp")
                                        || extension.equalsIgnoreCase("3gpp")
                                        || extension.equalsIgnoreCase("3g2"))) {
                            mContentType = "video/3gpp";
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "Media extension is unknown.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Returning null, or throwing IllegalArgumentException, leaves the name to be taken from
     * getNameForUri.
     */
    protected String getPathFromCursor(Cursor c) {
        // Derived classes will override
        return null;
    }

    protected String getNameForUri(Uri uri) {
        // Derived classes will override
        return null;
    }

    // Clears out the existing actions on the model
    public void clearActions() {
        // Drops queued actions, so getCurrentAction returns NO_ACTIVE_ACTION until new ones are
        // appended.
        mMediaActions.clear();
    }

    protected abstract void checkContentRestriction() throws MmsException, ContentRestrictionException;
    protected abstract void setDefaultRegion();

    /**
     * Saving is handed to SaveMediaCommand with this model and mContext, so a context must be set
     * first.
     */
    public SaveMediaCommand.SaveMediaResult save(String outputFolder, boolean canOverwrite) {
        SaveMediaCommand saveCommand = new SaveMediaCommand(mContext, this, outputFolder,
                canOverwrite);
        return saveCommand.execute();
    }

    public boolean isSaveable() {
        return true;
    }

    public boolean isForwardable() {
        // Unprotected media can always be forwarded. Protected media asks the DRM wrapper.
        return (!isDrmProtected() || mDrmObjectWrapper.isForwardable());
    }

    /**
     * Takes the last path segment and decodes it, adds an extension if it has none, then replaces
     * spaces and all but the last dot with underscores.
     */
    private String getNameFromPath(String path, String mimeType) {
        if (path == null) {
            return null;
        }

        int index = path.lastIndexOf('/');
        String src = path.substring(index + 1);
        src = StringUtils.getDecodedString(src);
        // Example: "/sdcard/My Clip" with "video/mp4" gives "My Clip", which becomes "My Clip.mp4"
        // if the map returns "mp4", and finally "My_Clip.mp4".
        src = fixFileExtension(src, mimeType);
        src = src.replace(' ', '_');

        // Some file names may contain more than one dot. In this case, replace all
        // dots other than the last dot with underscores.
        if (src.indexOf('.') != src.lastIndexOf('.')) {
            src = src.substring(0, src.lastIndexOf('.') + 1).replace('.', '_')
                    + "." + src.substring(src.lastIndexOf('.') + 1);
        }

        return src;
    }

    private final String fixFileExtension(String fileName, String mimetype) {
        if (fileName == null || mimetype == null) {
            Logger.warn(TAG, "fixFileExtension - fileName=" + fileName);
            return fileName;
        }
        // Only a name with no dot at all gets an extension. A name with an unknown type, or with
        // no mapped extension, is left as it is.
        if (fileName.indexOf(".") == -1) {
            // We didn't find an extension in the src.  See if we can get an
            // extension from the mimetype.
            MimeTypeMap mimeTypeDb = MimeTypeMap.getSingleton();
            String ext = mimeTypeDb.getExtensionFromMimeType(mimetype);
            if (!TextUtils.isEmpty(ext)) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG,
                            "fixFileExtension - fileName=" + fileName + "." + ext);
                }
                fileName = fileName + "." + ext;
            }
        }
        return fileName;
    }
}
