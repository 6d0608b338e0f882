/*
 * Keeps a SlideView in step with a SmilModel by registering as its change observer when
 * constructed. Each callback is posted to a Handler, so drawing runs on the thread that built the
 * presenter. A slide whose action is START is drawn in full: the view is reset and every media
 * item is pushed to it. A change to one media item updates only that item, dispatching on its type
 * to content setters and playback commands. disable() stops the callbacks and clears the view, and
 * enable() restores them.
 */
package com.motorola.messaging.slideshow;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.motorola.messaging.R;
import com.motorola.messaging.drm.DrmException;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.IModelChangedObserver;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.MediaModel.MediaAction;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.view.SlideView;

public class SlideshowPresenter implements IModelChangedObserver {
    private static final boolean DEBUG = Logger.MSG_DEBUG_ALL;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    protected SmilModel mSmilModel;
    protected SlideView mView;
    protected int mLocation;
    protected final Context mContext;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter, so
     * every posted Runnable below runs on that thread.
     */
    protected final Handler mHandler = new Handler();

    public SlideshowPresenter(Context context, SlideView view,
            SmilModel smilModel) throws MmsException {
        mContext = context;
        mView = view;
        mSmilModel = smilModel;

        // Actions already recorded on the model are cleared before this presenter registers for
        // its change callbacks.
        mSmilModel.clearActions();
        enable();
        mLocation = 0;
        int slideNumber = mSmilModel.getSlideCount();
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "SlideshowPresenter, slideNumber=" + slideNumber);
        // An empty slideshow is rejected here, after the observer has already been registered by
        // enable().
        if (slideNumber == 0) {
            throw new MmsException("Cannot play empty slide");
        }
    }

    /**
     * Show a slide.
     */
    protected void presentSlide(SlideView view, SlideModel slide) {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "presentSlide");
        // The view is reset and re-initialised for this slide, then each item is presented with
        // dataChanged true, so its content is loaded and not just its playback action applied.
        view.reset();

        view.initViews(slide);

        try {
            for (MediaModel media : slide.getMediaCollection()) {
                presentMedia(view, media, true);
            }
        } catch (DrmException e) {
            Logger.warn("SlideshowPresenter", "presentSlide: Insufficient DRM rights.");
            Toast.makeText(mContext,
                    mContext.getString(R.string.Insufficient_drm_rights),
                    Toast.LENGTH_SHORT).show();
        }
    }

    protected void presentMedia(SlideView view, MediaModel media, boolean dataChanged)
            throws DrmException {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "presentMedia");

        // Type codes follow the inline labels; any other value matches no case and the item is
        // skipped without notice.
        switch (media.getType()) {

            case 1: // text
                presentText(view, (TextModel)media, dataChanged);
                break;

            case 2: // audio
                presentAudio(view, (AudioModel)media, dataChanged);
                break;

            case 3: // image
                presentImage(view, (ImageModel)media, dataChanged);
                break;

            case 4: // video
                presentVideo(view, (VideoModel)media, dataChanged);
                break;

        }
    }

    protected void presentAudio(SlideView view, AudioModel audio, boolean dataChanged)
            throws DrmException {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "presentAudio, audio=" + audio
                                                + ", dataChanged=" + dataChanged);
        // Content is reloaded only when the data changed, but the playback action below is applied
        // on every call; a PAUSE notification with dataChanged false just pauses the current
        // audio.
        if (dataChanged) {
            view.setAudio(audio.getUriWithDrmCheck(), audio.getSrc());
        }

        // Actions other than the four tested leave playback untouched.
        MediaAction action = audio.getCurrentAction();
        if (action == MediaAction.START) {
            view.startAudio();
        } else if (action == MediaAction.PAUSE) {
            view.pauseAudio();
        } else if (action == MediaAction.STOP) {
            view.stopAudio();
        } else if (action == MediaAction.SEEK) {
            view.seekAudio(audio.getSeekTo());
        }
    }

    protected void presentText(SlideView view, TextModel text, boolean dataChanged) {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "presentText, dataChanged=" + dataChanged);
        // Text has no playback state, so with dataChanged false this call does nothing.
        if (dataChanged) {
            view.setText(text.getSrc(), text.getText());
        }
    }

    protected void presentImage(SlideView view, ImageModel image, boolean dataChanged)
            throws DrmException {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "presentImage");
        if (dataChanged) {
            view.setImage(image);
        }
    }

    protected void presentVideo(SlideView view, VideoModel video, boolean dataChanged)
            throws DrmException {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "presentVideo, dataChanged" + dataChanged);
        if (dataChanged) {
            view.setVideo(video);
        }

        // Same action handling as audio, sent to the video controls of the view.
        MediaAction action = video.getCurrentAction();
        if (action == MediaAction.START) {
            view.startVideo();
        } else if (action == MediaAction.PAUSE) {
            view.pauseVideo();
        } else if (action == MediaAction.STOP) {
            view.stopVideo();
        } else if (action == MediaAction.SEEK) {
            view.seekVideo(video.getSeekTo());
        }
    }

    public void setView(SlideView view) {
        mView = view;
    }

    public SmilModel getModel() {
        return mSmilModel;
    }

    public void enable() {
        mSmilModel.registerModelChangedObserver(this);
    }

    /**
     * Unregisters first so no further callbacks are queued, then clears the current view.
     */
    public void disable() {
        mSmilModel.unregisterModelChangedObserver(this);
        mView.reset();
    }

    /**
     * Slide changes are acted on only when the slide's current action is START; all other slide
     * actions are ignored. Media changes are always forwarded together with their dataChanged
     * flag.
     */
    public void onModelChanged(final Model model, final boolean dataChanged) {
        if (LOCAL_LOG) Logger.verbose("SlideshowPresenter", "onModelChanged");
        // The media branch uses the view captured at callback time, while the slide branch reads
        // mView only when its Runnable runs and skips drawing if it is null by then.
        final SlideView view = mView;
        if (model instanceof SlideModel) {
            SlideModel slideModel = (SlideModel)model;
            SlideModel.SlideAction action = slideModel.getCurrentAction();
            if (action == SlideModel.SlideAction.START) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if (mView != null) {
                            presentSlide(mView, (SlideModel)model);
                        }
                    }
                });
            }
        } else if (model instanceof MediaModel) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        presentMedia(view, (MediaModel)model, dataChanged);
                    } catch (DrmException e) {
                        Logger.warn("SlideshowPresenter", "onModelChanged: Insufficient DRM rights.");
                        // Same DRM handling as presentSlide, for a single media item.
                        Toast.makeText(mContext,
                                mContext.getString(R.string.Insufficient_drm_rights),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
