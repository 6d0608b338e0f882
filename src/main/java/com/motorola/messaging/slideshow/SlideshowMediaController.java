package com.motorola.messaging.slideshow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.messaging.R;

import java.util.Locale;

/**
 * The slideshow's on-screen controls: previous, play/pause, next, the progress of the whole
 * show with its times, the slide counter and, for a saveable message, the media list button.
 * The bar is laid over the bottom of the anchor view and hides itself after a while.
 */
public class SlideshowMediaController extends FrameLayout {

    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getCurrentSlide();
        int getNumOfSlides();
    }

    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private MediaPlayerControl mPlayer;
    private boolean mShowing;

    private ImageButton mPauseButton;
    private ImageButton mNextButton;
    private ImageButton mPrevButton;
    private View mMediaListButton;
    private ProgressBar mProgress;
    private TextView mEndTime;
    private TextView mCurrentTime;
    private TextView mSlideCounter;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    updateProgress();
                    if (mShowing) {
                        sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
                    }
                    break;
            }
        }
    };

    public SlideshowMediaController(Context context, View anchor, MediaPlayerControl player) {
        super(context);
        mPlayer = player;

        LayoutInflater.from(context).inflate(R.layout.slideshow_media_controller, this, true);
        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show();
            }
        });
        mNextButton = (ImageButton) findViewById(R.id.next);
        mPrevButton = (ImageButton) findViewById(R.id.prev);
        mMediaListButton = findViewById(R.id.media_list);
        mProgress = (ProgressBar) findViewById(R.id.mediacontroller_progress);
        mEndTime = (TextView) findViewById(R.id.time);
        mCurrentTime = (TextView) findViewById(R.id.time_current);
        mSlideCounter = (TextView) findViewById(R.id.slideshow_counter);

        setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) anchor.getParent();
        if (parent != null) {
            parent.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));
        }
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        mNextButton.setOnClickListener(next);
        mPrevButton.setOnClickListener(prev);
    }

    /**
     * The media list button shows only for a message whose media can be saved.
     */
    public void setMediaListInfo(boolean saveable, View.OnClickListener listener) {
        mMediaListButton.setOnClickListener(listener);
        mMediaListButton.setVisibility(saveable ? View.VISIBLE : View.GONE);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** Shows the controls and hides them again after the default timeout. */
    public void show() {
        if (!mShowing) {
            mShowing = true;
            setVisibility(View.VISIBLE);
            bringToFront();
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else {
            updateProgress();
        }
        updatePausePlay();
        mHandler.removeMessages(FADE_OUT);
        mHandler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIMEOUT);
    }

    public void hide() {
        mHandler.removeMessages(FADE_OUT);
        mHandler.removeMessages(SHOW_PROGRESS);
        if (mShowing) {
            mShowing = false;
            setVisibility(View.GONE);
        }
    }

    public void toogle() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        if (mPlayer == null) {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    private void updateProgress() {
        if (mPlayer == null) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        mProgress.setMax(1000);
        mProgress.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        mEndTime.setText(formatTime(duration));
        mCurrentTime.setText(formatTime(position));
        mSlideCounter.setText(getContext().getString(R.string.slideshow_counter,
                mPlayer.getCurrentSlide(), mPlayer.getNumOfSlides()));
    }

    private static String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
