package com.motorola.messaging.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.motorola.messaging.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * One slide (a SMIL par): at most one text, one image, one audio and one video, where a video
 * excludes an image and an audio. It follows the slide events of its par and passes its
 * observers on to its media.
 */
public class SlideModel extends Model implements EventListener {
    private static final String TAG = "SlideModel";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * Duration in milliseconds of a slide without media.
     */
    private static final int DEFAULT_SLIDE_DURATION = 5000;

    public enum SlideAction {
        NO_ACTIVE_ACTION,
        START,
        STOP
    }

    private final List<MediaModel> mMedia = new ArrayList<MediaModel>();
    private TextModel mText;
    private ImageModel mImage;
    private AudioModel mAudio;
    private VideoModel mVideo;

    private SmilModel mParent;
    private SlideAction mCurrentAction = SlideAction.NO_ACTIVE_ACTION;

    public SlideModel() {
        super(CreationMode.COMPOSE);
    }

    /**
     * A slide built from received media. A medium that conflicts with one before it is left out;
     * outside RETRIEVE the text and non-text sizes must pass the mode's limits.
     */
    public SlideModel(CreationMode mode, List<MediaModel> media)
            throws ContentRestrictionException {
        super(mode);
        for (MediaModel m : media) {
            if (getReplacedMedia(m).isEmpty()) {
                put(m);
            } else {
                Logger.warn(TAG, "Conflicting media left out of the slide: " + m);
            }
        }
        if (mode != CreationMode.RETRIEVE) {
            ContentRestriction cr = ContentRestrictionManager.getContentRestriction(mode);
            cr.checkTextSize(getTextSize());
            cr.checkNonTextMediaSize(getNonTextMediaSize());
        }
    }

    protected SlideModel(Parcel in) {
        super(in);
        List<MediaModel> media = in.createTypedArrayList(MediaModel.CREATOR);
        for (MediaModel m : media) {
            put(m);
        }
        mCurrentAction = SlideAction.valueOf(in.readString());
    }

    public static final Parcelable.Creator<SlideModel> CREATOR =
            new Parcelable.Creator<SlideModel>() {
        @Override
        public SlideModel createFromParcel(Parcel in) {
            Model model = Model.CREATOR.createFromParcel(in);
            if (!(model instanceof SlideModel)) {
                throw new RuntimeException("invalid model");
            }
            return (SlideModel) model;
        }

        @Override
        public SlideModel[] newArray(int size) {
            return new SlideModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(mMedia);
        dest.writeString(mCurrentAction.name());
    }

    @Override
    public int getType() {
        return 9;
    }

    private static boolean isText(MediaModel media) {
        return media instanceof TextModel;
    }

    /**
     * The media that adding this one would take out: the one of the same kind, and for a video
     * the image and the audio, for an image or an audio the video.
     */
    private List<MediaModel> getReplacedMedia(MediaModel media) {
        List<MediaModel> replaced = new ArrayList<MediaModel>();
        if (isText(media)) {
            addIfPresent(replaced, mText);
        } else if (media instanceof ImageModel) {
            addIfPresent(replaced, mImage);
            addIfPresent(replaced, mVideo);
        } else if (media instanceof AudioModel) {
            addIfPresent(replaced, mAudio);
            addIfPresent(replaced, mVideo);
        } else if (media instanceof VideoModel) {
            addIfPresent(replaced, mVideo);
            addIfPresent(replaced, mImage);
            addIfPresent(replaced, mAudio);
        }
        return replaced;
    }

    private static void addIfPresent(List<MediaModel> list, MediaModel media) {
        if (media != null) {
            list.add(media);
        }
    }

    private void put(MediaModel media) {
        if (isText(media)) {
            mText = (TextModel) media;
        } else if (media instanceof ImageModel) {
            mImage = (ImageModel) media;
        } else if (media instanceof AudioModel) {
            mAudio = (AudioModel) media;
        } else if (media instanceof VideoModel) {
            mVideo = (VideoModel) media;
        }
        mMedia.add(media);
    }

    private void take(MediaModel media) {
        if (media == mText) {
            mText = null;
        } else if (media == mImage) {
            mImage = null;
        } else if (media == mAudio) {
            mAudio = null;
        } else if (media == mVideo) {
            mVideo = null;
        }
        mMedia.remove(media);
        for (IModelChangedObserver observer : mModelChangedObservers) {
            media.unregisterModelChangedObserver(observer);
        }
    }

    /**
     * Puts the media in the slide, in place of the media it replaces (see getReplacedMedia). The
     * message must stay within its size limits with the new media counted and the replaced ones
     * not; otherwise the slide is left as it was.
     */
    public boolean add(MediaModel media) throws ExceedMessageSizeException {
        if (media == null || mMedia.contains(media)) {
            return false;
        }
        List<MediaModel> replaced = getReplacedMedia(media);
        if (mParent != null) {
            // The parent counts type 1 against the text limit and every other type against the
            // non-text limit; the replaced media are taken off the same total.
            int delta = media.getSize();
            for (MediaModel old : replaced) {
                if ((old.getType() == 1) == (media.getType() == 1)) {
                    delta -= old.getSize();
                }
            }
            try {
                mParent.validateSize(media.getType(), delta);
            } catch (ExceedMessageSizeException e) {
                throw e;
            } catch (ContentRestrictionException e) {
                throw new ExceedMessageSizeException(e.getMessage());
            }
        }

        for (MediaModel old : replaced) {
            take(old);
        }
        put(media);
        for (IModelChangedObserver observer : mModelChangedObservers) {
            media.registerModelChangedObserver(observer);
        }
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "add " + media + ", replaced " + replaced);
        }
        notifyModelChanged(true);
        return true;
    }

    /**
     * Drops the image, audio and video.
     */
    public void keepOnlyText() {
        MediaModel[] others = {mImage, mAudio, mVideo};
        boolean changed = false;
        for (MediaModel media : others) {
            if (media != null) {
                take(media);
                changed = true;
            }
        }
        if (changed) {
            notifyModelChanged(true);
        }
    }

    public List<MediaModel> getMediaCollection() {
        return mMedia;
    }

    public boolean isEmpty() {
        return mMedia.isEmpty();
    }

    public boolean hasText() {
        return mText != null;
    }

    public boolean hasNonEmptyText() {
        return mText != null && !TextUtils.isEmpty(mText.getText());
    }

    public boolean hasImage() {
        return mImage != null;
    }

    public boolean hasAudio() {
        return mAudio != null;
    }

    public boolean hasVideo() {
        return mVideo != null;
    }

    public boolean hasNonTextMedia() {
        return hasImage() || hasAudio() || hasVideo();
    }

    public TextModel getText() {
        return mText;
    }

    public ImageModel getImage() {
        return mImage;
    }

    public AudioModel getAudio() {
        return mAudio;
    }

    public VideoModel getVideo() {
        return mVideo;
    }

    /**
     * The longest duration of the media, in milliseconds; DEFAULT_SLIDE_DURATION without media.
     */
    public int getDuration() {
        int duration = 0;
        for (MediaModel media : mMedia) {
            duration = Math.max(duration, media.getDuration());
        }
        return duration > 0 ? duration : DEFAULT_SLIDE_DURATION;
    }

    public int getTextSize() {
        return mText == null ? 0 : mText.getSize();
    }

    /**
     * The size of the media other than the text.
     */
    public int getSize() {
        int size = 0;
        for (MediaModel media : mMedia) {
            if (media != mText) {
                size += media.getSize();
            }
        }
        return size;
    }

    public int getNonTextMediaSize() {
        return getSize();
    }

    public void setParent(SmilModel parent) {
        mParent = parent;
    }

    public void setContext(Context context) {
        for (MediaModel media : mMedia) {
            media.setContext(context);
        }
    }

    public SlideAction getCurrentAction() {
        return mCurrentAction;
    }

    /**
     * "SmilSlideStart" and "SmilSlideEnd" from the slide's par start and stop it.
     */
    @Override
    public void handleEvent(Event evt) {
        String type = evt.getType();
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "Handling event: " + type + " on " + this);
        }
        if (type.equals("SmilSlideStart")) {
            mCurrentAction = SlideAction.START;
        } else if (type.equals("SmilSlideEnd")) {
            mCurrentAction = SlideAction.STOP;
        } else {
            mCurrentAction = SlideAction.NO_ACTIVE_ACTION;
        }
        notifyModelChanged(false);
    }

    public void clearActions() {
        mCurrentAction = SlideAction.NO_ACTIVE_ACTION;
        for (MediaModel media : mMedia) {
            media.clearActions();
        }
    }

    public List<SaveMediaCommand.SaveMediaResult> saveAllMedia() {
        List<SaveMediaCommand.SaveMediaResult> results =
                new ArrayList<SaveMediaCommand.SaveMediaResult>();
        for (MediaModel media : mMedia) {
            if (media.isSaveable()) {
                results.add(media.save(null, false));
            }
        }
        return results;
    }

    public boolean isSaveable() {
        for (MediaModel media : mMedia) {
            if (media.isSaveable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isForwardable() {
        for (MediaModel media : mMedia) {
            if (!media.isForwardable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void registerModelChangedObserverInDescendants(IModelChangedObserver observer) {
        for (MediaModel media : mMedia) {
            media.registerModelChangedObserver(observer);
        }
    }

    @Override
    protected void unregisterModelChangedObserverInDescendants(IModelChangedObserver observer) {
        for (MediaModel media : mMedia) {
            media.unregisterModelChangedObserver(observer);
        }
    }

    @Override
    protected void unregisterAllModelChangedObserversInDescendants() {
        for (MediaModel media : mMedia) {
            media.unregisterAllModelChangedObservers();
        }
    }
}
