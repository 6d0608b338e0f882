package com.motorola.messaging.dom.smil;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.motorola.messaging.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.ElementTime;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;

/**
 * Plays a SMIL document as a slideshow on the main thread's clock: the pars of the body one after
 * the other, each with its media. Beginning and ending the elements dispatches their events:
 * "SmilSlideStart" before the slide's "SmilMediaStart"s, its "SmilMediaEnd"s before its
 * "SmilSlideEnd", and "SimlDocumentEnd" on the document after the last slide.
 */
public class SmilPlayer implements Runnable {
    private static final String TAG = "SmilPlayer";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private static final String STATE_POSITION = "position";
    private static final String STATE_PAUSED = "paused";

    private enum State {
        NONE, INITIALIZED, PLAYING, PAUSED, STOPPED, END
    }

    private static final int BEGIN_SLIDE = 0;
    private static final int BEGIN_MEDIA = 1;
    private static final int END_MEDIA = 2;
    private static final int END_SLIDE = 3;
    private static final int END_DOCUMENT = 4;

    /**
     * One step of the timeline, at a time in milliseconds from the start of the document.
     */
    private static class Action {
        final int mTime;
        final int mType;
        final ElementTime mElement;
        final int mSlide;
        /**
         * For media, when it begins; a restore seeks it by the time it has already played.
         */
        final int mBeginTime;

        Action(int time, int type, ElementTime element, int slide, int beginTime) {
            mTime = time;
            mType = type;
            mElement = element;
            mSlide = slide;
            mBeginTime = beginTime;
        }
    }

    private static SmilPlayer sPlayer;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SMILDocument mDocument;
    private final List<Action> mActions = new ArrayList<Action>();
    /**
     * Start time (ms) and first action of each slide.
     */
    private final List<Integer> mSlideStarts = new ArrayList<Integer>();
    private final List<Integer> mSlideActions = new ArrayList<Integer>();
    private int mDuration;

    private State mState = State.NONE;
    private int mNextAction;
    private int mCurrentSlide = -1;
    private ElementTime mActiveSlide;
    private final List<Action> mActiveMedia = new ArrayList<Action>();

    /**
     * While playing, the position is the clock's uptime minus mClockBase; otherwise mPosition.
     */
    private long mClockBase;
    private int mPosition;

    private SmilPlayer() {
    }

    public static synchronized SmilPlayer getPlayer() {
        if (sPlayer == null) {
            sPlayer = new SmilPlayer();
        }
        return sPlayer;
    }

    /**
     * Lays out the timeline of the document, ending whatever was playing before.
     */
    public void init(SMILDocument document) {
        reset();
        mDocument = document;
        mActions.clear();
        mSlideStarts.clear();
        mSlideActions.clear();

        int start = 0;
        NodeList pars = document.getBody().getChildNodes();
        for (int i = 0; i < pars.getLength(); i++) {
            Node node = pars.item(i);
            if (!(node instanceof SmilParElementImpl)) {
                continue;
            }
            SmilParElementImpl par = (SmilParElementImpl) node;
            int slide = mSlideStarts.size();
            int end = start + (int) (par.getSlideDuration() * 1000);
            mSlideStarts.add(start);
            mSlideActions.add(mActions.size());
            mActions.add(new Action(start, BEGIN_SLIDE, par, slide, start));

            List<Action> mediaEnds = new ArrayList<Action>();
            for (Node child = par.getFirstChild(); child != null;
                    child = child.getNextSibling()) {
                if (!(child instanceof SmilMediaElementImpl)) {
                    continue;
                }
                ElementTimeImpl time = ((SmilMediaElementImpl) child).mElementTime;
                int begin = start + (int) (time.getBeginOffset() * 1000);
                if (begin < start || begin >= end) {
                    continue;
                }
                int mediaEnd = end;
                int duration = (int) (time.getActiveDuration() * 1000);
                if (duration > 0 && time.getFill() != ElementTime.FILL_FREEZE) {
                    mediaEnd = Math.min(begin + duration, end);
                }
                mActions.add(new Action(begin, BEGIN_MEDIA, (ElementTime) child, slide, begin));
                mediaEnds.add(new Action(mediaEnd, END_MEDIA, (ElementTime) child, slide, begin));
            }
            mActions.addAll(mediaEnds);
            mActions.add(new Action(end, END_SLIDE, par, slide, start));
            start = end;
        }
        mActions.add(new Action(start, END_DOCUMENT, null, -1, start));
        mDuration = start;

        // Stable: at equal times the order above holds (slide start before its media, media ends
        // before the slide end, a slide's end before the next slide's start).
        java.util.Collections.sort(mActions, new java.util.Comparator<Action>() {
            @Override
            public int compare(Action a, Action b) {
                return a.mTime - b.mTime;
            }
        });
        mSlideActions.clear();
        for (int i = 0; i < mActions.size(); i++) {
            if (mActions.get(i).mType == BEGIN_SLIDE) {
                mSlideActions.add(i);
            }
        }

        mState = State.INITIALIZED;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "init, slides=" + mSlideStarts.size() + ", duration=" + mDuration);
        }
    }

    /**
     * Plays from the start, or from the position and state that getCurrentState saved.
     */
    public void playOrRestore(Bundle state) {
        if (state == null) {
            playFrom(0, false);
        } else {
            playFrom(state.getInt(STATE_POSITION, 0), state.getBoolean(STATE_PAUSED, false));
        }
    }

    /**
     * Plays from the start, or resumes a paused show.
     */
    public void start() {
        if (mState == State.PAUSED) {
            mState = State.PLAYING;
            mClockBase = SystemClock.uptimeMillis() - mPosition;
            for (Action media : mActiveMedia) {
                media.mElement.resumeElement();
            }
            mHandler.post(this);
        } else if (mState == State.INITIALIZED || mState == State.STOPPED
                || mState == State.END) {
            playFrom(0, false);
        }
    }

    public void pause() {
        if (mState != State.PLAYING) {
            return;
        }
        mPosition = getCurrentPosition();
        mHandler.removeCallbacks(this);
        mState = State.PAUSED;
        for (Action media : mActiveMedia) {
            media.mElement.pauseElement();
        }
    }

    /**
     * Ends the media and the slide that are playing.
     */
    public void stop() {
        if (mState == State.PLAYING || mState == State.PAUSED) {
            mPosition = getCurrentPosition();
            endActive();
            mState = State.STOPPED;
        }
        mHandler.removeCallbacks(this);
    }

    /**
     * Plays the next slide from its start; nothing on the last slide.
     */
    public void next() {
        if (mCurrentSlide + 1 < mSlideStarts.size() && mState != State.NONE) {
            playFrom(mSlideStarts.get(mCurrentSlide + 1), false);
        }
    }

    /**
     * Plays the previous slide (the first slide again when on the first) from its start.
     */
    public void prev() {
        if (!mSlideStarts.isEmpty() && mState != State.NONE) {
            playFrom(mSlideStarts.get(Math.max(mCurrentSlide - 1, 0)), false);
        }
    }

    public boolean isPausedState() {
        return mState == State.PAUSED;
    }

    public boolean isPlayingState() {
        return mState == State.PLAYING;
    }

    /**
     * The position and whether the show is paused, for playOrRestore.
     */
    public Bundle getCurrentState() {
        Bundle state = new Bundle();
        state.putInt(STATE_POSITION, getCurrentPosition());
        state.putBoolean(STATE_PAUSED, mState == State.PAUSED);
        return state;
    }

    /**
     * Milliseconds from the start of the document.
     */
    public int getCurrentPosition() {
        if (mState == State.PLAYING) {
            return (int) Math.min(SystemClock.uptimeMillis() - mClockBase, mDuration);
        }
        return mPosition;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * The number of the slide playing, from 1; 0 before the first.
     */
    public int getCurrentSlide() {
        return mCurrentSlide + 1;
    }

    public int getNumOfSlides() {
        return mSlideStarts.size();
    }

    /**
     * Runs every action that is due, then waits for the next one.
     */
    @Override
    public void run() {
        if (mState != State.PLAYING) {
            return;
        }
        int position = getCurrentPosition();
        while (mNextAction < mActions.size() && mActions.get(mNextAction).mTime <= position) {
            perform(mActions.get(mNextAction++));
            if (mState != State.PLAYING) {
                return;
            }
        }
        if (mNextAction < mActions.size()) {
            mHandler.postDelayed(this, mActions.get(mNextAction).mTime - position);
        }
    }

    private void perform(Action action) {
        switch (action.mType) {
            case BEGIN_SLIDE:
                mCurrentSlide = action.mSlide;
                mActiveSlide = action.mElement;
                action.mElement.beginElement();
                break;
            case BEGIN_MEDIA:
                mActiveMedia.add(action);
                action.mElement.beginElement();
                break;
            case END_MEDIA:
                for (int i = 0; i < mActiveMedia.size(); i++) {
                    if (mActiveMedia.get(i).mElement == action.mElement) {
                        mActiveMedia.remove(i);
                        action.mElement.endElement();
                        break;
                    }
                }
                break;
            case END_SLIDE:
                if (mActiveSlide == action.mElement) {
                    mActiveSlide = null;
                    action.mElement.endElement();
                }
                break;
            case END_DOCUMENT:
                mPosition = mDuration;
                mState = State.END;
                mDocument.endElement();
                break;
        }
    }

    /**
     * Ends what plays, then plays from the position (ms): the slide holding it begins, and media
     * that began before it are sought to where they would be.
     */
    private void playFrom(int position, boolean paused) {
        if (mState == State.NONE) {
            return;
        }
        mHandler.removeCallbacks(this);
        endActive();
        position = Math.max(0, Math.min(position, mDuration));

        mNextAction = mActions.size() - 1;
        for (int i = mSlideStarts.size() - 1; i >= 0; i--) {
            if (mSlideStarts.get(i) <= position) {
                mNextAction = mSlideActions.get(i);
                break;
            }
        }

        mState = State.PLAYING;
        mClockBase = SystemClock.uptimeMillis() - position;
        while (mNextAction < mActions.size() && mActions.get(mNextAction).mTime <= position
                && mActions.get(mNextAction).mType != END_DOCUMENT) {
            perform(mActions.get(mNextAction++));
        }
        for (Action media : mActiveMedia) {
            if (position > media.mBeginTime) {
                media.mElement.seekElement(position - media.mBeginTime);
            }
        }
        if (paused) {
            pause();
            mPosition = position;
        } else {
            run();
        }
    }

    /**
     * Ends the active media, then the active slide.
     */
    private void endActive() {
        while (!mActiveMedia.isEmpty()) {
            mActiveMedia.remove(mActiveMedia.size() - 1).mElement.endElement();
        }
        if (mActiveSlide != null) {
            ElementTime slide = mActiveSlide;
            mActiveSlide = null;
            slide.endElement();
        }
    }

    private void reset() {
        mHandler.removeCallbacks(this);
        if (mState == State.PLAYING || mState == State.PAUSED) {
            endActive();
        }
        mActiveMedia.clear();
        mActiveSlide = null;
        mCurrentSlide = -1;
        mNextAction = 0;
        mPosition = 0;
        mState = State.NONE;
    }
}
