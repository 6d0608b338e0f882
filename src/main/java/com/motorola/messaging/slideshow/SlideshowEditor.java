package com.motorola.messaging.slideshow;

import android.content.Context;
import android.net.Uri;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.ContentRestrictionException;
import com.motorola.messaging.model.ExceedMessageSizeException;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.RestrictedModeExceedSizeException;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.UnsupportContentTypeException;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.util.MmsException;

/**
 * Applies user edits to the slides of one SmilModel; the context is used only when building new
 * media models.
 */
public class SlideshowEditor {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    // The SlideShow which we are editing.
    private final SmilModel mModel;

    // The context this editor is running in.
    private final Context mContext;

    public SlideshowEditor(Context context, SmilModel smilModel) {
        if (LOCAL_LOG) Logger.verbose("SlideshowEditor", true, true, "new SlideshowEditor");
        mContext = context;
        mModel = smilModel;
    }

    /** Adds a new slide at the end of the slide-show.
     *
     * do nothing if slides max is reached, only a warning is logged.
     *
     * @return True if the operation succeeded.
     */
    public boolean addNewSlide() throws ExceedMessageSizeException {
        if (LOCAL_LOG) Logger.verbose("SlideshowEditor", "addNewSlide");
        boolean success = false;
        // only allow adding while the slide limit (20) is not reached
        if (mModel.getSlideCount() < 20) {
            SlideModel slide = new SlideModel();
            try {
                mModel.addSlide(slide);
                success = true;
            } catch (RestrictedModeExceedSizeException e) {
                throw new RestrictedModeExceedSizeException();
            } catch (ExceedMessageSizeException e) {
                throw new ExceedMessageSizeException();
            } catch (ContentRestrictionException e) {
                Logger.error("SlideshowEditor", "Failed to add slide.", e);
            }
        } else {
            // At 20 slides nothing is added and the method returns false without throwing.
            Logger.warn("SlideshowEditor", "The limitation of the number of slides is reached.");
        }

        return success;
    }

    /** Removes the slide at the given position in the slide-show. */
    public void removeSlide(int position) {
        mModel.removeSlide(position);
    }

    /**
     * Always removes index 0 because later slides shift down after each removal; the loop ends
     * only once removeSlide brings the count to 0.
     */
    public void removeAllSlides() {
        while (mModel.getSlideCount() > 0) {
            removeSlide(0);
        }
    }

    /** Changes the text of the slide at the given position in the slide-show. */
    public void changeText(int position, String text) throws ExceedMessageSizeException,
            IllegalStateException {
        if (LOCAL_LOG) Logger.verbose("SlideshowEditor", "changeText, newText=" + text);
        // A null text is ignored; an empty string still creates or updates the text model.
        if (text != null) {
            SlideModel slide = mModel.getSlide(position);
            TextModel textModel = slide.getText();

            if (textModel == null) {
                // Add a new TextModel with the given text.
                textModel = new TextModel(mContext, "text_" + System.currentTimeMillis() + ".txt");
                textModel.setText(text);
                slide.add(textModel);
            } else if (!text.equals(textModel.getText())) {
                textModel.setText(text);
            }
        }
    }

    /** Changes the image of the slide at the given position in the slide-show. */
    public void changeImage(int position, Uri uri) throws MmsException,
           UnsupportContentTypeException, ContentRestrictionException {
        if (LOCAL_LOG) Logger.verbose("SlideshowEditor", "changeImage");
        // A null uri is a no-op here, whereas changeAudio and changeVideo pass their Uri straight
        // to the model constructor.
        if (uri != null) {
            SlideModel slide = mModel.getSlide(position);
            ImageModel imageModel = new ImageModel(mContext,
                                                   Model.CreationMode.SLIDESHOW, uri);
            slide.add(imageModel);
        }
    }

    /** Change the audio of the slide at the given position in the slide-show. */
    public void changeAudio(int position, Uri audioUri)
            throws MmsException, UnsupportContentTypeException,
            ContentRestrictionException {
        if (LOCAL_LOG) Logger.verbose("SlideshowEditor", "changeAudio");

        // The model is built before the slide is looked up, so a constructor failure leaves the
        // slide unchanged.
        AudioModel newAudio = new AudioModel(mContext,
                Model.CreationMode.SLIDESHOW, audioUri);

        SlideModel slide = mModel.getSlide(position);
        slide.add(newAudio);
    }

    /** Change the video of the slide at the given position in the slide-show. */
    public void changeVideo(int position, Uri videoUri)
            throws MmsException, UnsupportContentTypeException,
            ContentRestrictionException {
        if (LOCAL_LOG) Logger.verbose("SlideshowEditor", "changeVideo");

        VideoModel newVideo = new VideoModel(mContext,
                Model.CreationMode.SLIDESHOW, videoUri);

        SlideModel slide = mModel.getSlide(position);
        slide.add(newVideo);
    }
    /** move a slide of the slideshow from its original index to a new index*/
    public void moveSlideUp(int from) {
        // From position 0 the target is -1; range checks are left to moveSlide.
        mModel.moveSlide(from, from - 1);
    }
    /** move a slide of the slideshow from its original index to a new index*/
    public void moveSlideDown(int from) {
        mModel.moveSlide(from, from + 1);
    }

    /**
     * Uses the same 20-slide limit as addNewSlide; keep both in step.
     */
    public boolean canAddSlide() {
        return (mModel.getSlideCount() < 20);
    }
}
