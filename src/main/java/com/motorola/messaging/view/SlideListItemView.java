/*
 * Shows one slide of a slide list as a compact row: a one-line text preview, an image or video
 * thumbnail, and a sound icon. onFinishInflate caches the child views. fillFromSlide walks the
 * slide's media and fills the matching view by media type code. clean hides both icons and empties
 * the text. fillFromSlide only ever turns views visible, so a reused row needs clean before it is
 * refilled, or icons from the previous slide stay shown.
 */
package com.motorola.messaging.view;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.messaging.R;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.VideoModel;

public class SlideListItemView extends LinearLayout {
    private TextView mTextPreview;
    private ImageView mSlideImageVideo;
    private ImageView mSlideSoundIcon;

    public SlideListItemView(Context context) {
        super(context);
    }

    public SlideListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clean() {
        mSlideImageVideo.setVisibility(View.GONE);
        mSlideSoundIcon.setVisibility(View.GONE);
        mTextPreview.setText("");
    }

    @Override
    protected void onFinishInflate() {
         mTextPreview = (TextView) findViewById(R.id.text_preview);
         // Carriage returns in the slide text are hidden in the preview rather than drawn.
         mTextPreview.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
         mSlideImageVideo = (ImageView) findViewById(R.id.slide_image_video);
         mSlideSoundIcon = (ImageView) findViewById(R.id.slide_sound_icon);
    }

    public void fillFromSlide(SlideModel slideModel) {
        // Media are handled in collection order, so a later item of the same kind replaces an
        // earlier one. Two text items leave only the second text shown.
        for (MediaModel mediaModel : slideModel.getMediaCollection()) {
            switch (mediaModel.getType()) {
            case 1: // text
                TextModel textModel = (TextModel) mediaModel;
                mTextPreview.setText(textModel.getText());
                break;
            // Image and video share one ImageView, so a slide holding both shows whichever comes
            // later in its collection.
            case 3: // image
                ImageModel imageModel = (ImageModel) mediaModel;
                mSlideImageVideo.setImageBitmap(imageModel.getThumbnail());
                mSlideImageVideo.setVisibility(View.VISIBLE);
                break;
            case 4: // video
                VideoModel videoModel = (VideoModel) mediaModel;
                mSlideImageVideo.setImageBitmap(videoModel.getThumbnail());
                mSlideImageVideo.setVisibility(View.VISIBLE);
                break;
            case 2: // audio
                AudioModel audioModel = (AudioModel) mediaModel;
                mSlideSoundIcon.setImageBitmap(audioModel.getThumbnail());
                mSlideSoundIcon.setVisibility(View.VISIBLE);
                break;
            // Unknown type codes are skipped and leave every view unchanged.
            default:
                break;
            }
        }
    }
}
