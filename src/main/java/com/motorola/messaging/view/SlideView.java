package com.motorola.messaging.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.motorola.messaging.R;
import com.motorola.messaging.drm.DrmException;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.RegionModel;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.VideoModel;

import java.io.IOException;

/**
 * Shows one slide of a slideshow: its image or video and its text, one above the other in the
 * order of their regions, and plays its audio with the name of the sound shown. The handler set
 * by the slideshow is told when the show should pause (what 100: a media could not be played)
 * and when its controls should show (what 101: the video has ended).
 */
public class SlideView extends LinearLayout {
    private static final String TAG = "SlideView";

    private static final int EV_HIDE_CONTROLLER = 100;
    private static final int EV_SHOW_CONTROLLER = 101;

    private Handler mHandler;

    private final ImageView mImageView;
    private final VideoView mVideoView;
    private final ScrollView mScrollText;
    private final TextView mTextView;
    private final View mAudioInfoView;

    private MediaPlayer mAudioPlayer;
    private boolean mAudioPrepared;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mVideoView = new VideoView(context);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sendToHandler(EV_SHOW_CONTROLLER);
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.warn(TAG, "Video error " + what + "/" + extra);
                sendToHandler(EV_HIDE_CONTROLLER);
                return true;
            }
        });
        LayoutParams videoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1);
        videoParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mVideoView, videoParams);

        mScrollText = new ScrollView(context);
        mTextView = new TextView(context);
        mScrollText.addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        addView(mScrollText, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        mAudioInfoView = LayoutInflater.from(context).inflate(R.layout.playing_audio_info, this,
                false);
        addView(mAudioInfoView);

        hideAll();
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    private void sendToHandler(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    private void hideAll() {
        mImageView.setVisibility(GONE);
        mVideoView.setVisibility(GONE);
        mScrollText.setVisibility(GONE);
        mAudioInfoView.setVisibility(GONE);
    }

    /** Stops the playing media and empties the view. */
    public void reset() {
        releaseAudio();
        mVideoView.stopPlayback();
        mImageView.setImageBitmap(null);
        mTextView.setText(null);
        hideAll();
    }

    /**
     * Shows the parts the slide has. The text goes above the image or video when its region
     * starts higher.
     */
    public void initViews(SlideModel slide) {
        mImageView.setVisibility(slide.hasImage() ? VISIBLE : GONE);
        mVideoView.setVisibility(slide.hasVideo() ? VISIBLE : GONE);
        mScrollText.setVisibility(slide.hasText() ? VISIBLE : GONE);
        mAudioInfoView.setVisibility(slide.hasAudio() ? VISIBLE : GONE);

        MediaModel visual = slide.hasImage() ? slide.getImage() : slide.getVideo();
        boolean textFirst = slide.hasText() && visual != null
                && top(slide.getText()) < top(visual);
        removeView(mScrollText);
        addView(mScrollText, textFirst ? 0 : indexOfChild(mVideoView) + 1);
    }

    private static int top(MediaModel media) {
        RegionModel region = media.getRegion();
        return region == null ? 0 : region.getTop();
    }

    public void setText(String name, String text) {
        mTextView.setText(text);
        mScrollText.setVisibility(VISIBLE);
    }

    public void setImage(ImageModel image) throws DrmException {
        mImageView.setImageBitmap(image.getBitmap());
        mImageView.setVisibility(VISIBLE);
    }

    public void setVideo(VideoModel video) throws DrmException {
        mVideoView.setVideoURI(video.getUriWithDrmCheck());
        mVideoView.setVisibility(VISIBLE);
    }

    public void startVideo() {
        mVideoView.start();
    }

    public void pauseVideo() {
        mVideoView.pause();
    }

    /** Stopped video goes back to its start, so it can be played again. */
    public void stopVideo() {
        mVideoView.pause();
        mVideoView.seekTo(0);
    }

    public void seekVideo(int ms) {
        mVideoView.seekTo(ms);
    }

    public void setAudio(Uri audio, String name) {
        releaseAudio();
        ((TextView) mAudioInfoView.findViewById(R.id.name)).setText(name);
        mAudioInfoView.setVisibility(VISIBLE);

        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.warn(TAG, "Audio error " + what + "/" + extra);
                releaseAudio();
                sendToHandler(EV_HIDE_CONTROLLER);
                return true;
            }
        });
        try {
            mAudioPlayer.setDataSource(getContext(), audio);
            mAudioPlayer.prepare();
            mAudioPrepared = true;
        } catch (IOException | IllegalStateException | IllegalArgumentException
                | SecurityException e) {
            Logger.warn(TAG, "Cannot play " + audio + ": " + e);
            releaseAudio();
            sendToHandler(EV_HIDE_CONTROLLER);
        }
    }

    public void startAudio() {
        if (mAudioPrepared) {
            mAudioPlayer.start();
        }
    }

    public void pauseAudio() {
        if (mAudioPrepared && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
    }

    /** Stopped audio goes back to its start, so it can be played again. */
    public void stopAudio() {
        if (mAudioPrepared) {
            pauseAudio();
            mAudioPlayer.seekTo(0);
        }
    }

    public void seekAudio(int ms) {
        if (mAudioPrepared) {
            mAudioPlayer.seekTo(ms);
        }
    }

    private void releaseAudio() {
        mAudioPrepared = false;
        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }
}
