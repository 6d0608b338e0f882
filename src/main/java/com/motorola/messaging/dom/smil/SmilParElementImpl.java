/*
 * Represents one slide (a par) as a parallel time container whose begin and end become slide
 * events dispatched through the owner document. The container is an anonymous
 * ElementParallelTimeContainerImpl subclass held in mParTimeContainer, and each timing and
 * container method of the element forwards to it. SmilPlayer calls getSlideDuration to place each
 * slide on its timeline, then calls beginElement and endElement on the par. Pause, resume and seek
 * do nothing here, because the player pauses, resumes and seeks the slide's media itself.
 */
package com.motorola.messaging.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILParElement;
import org.w3c.dom.smil.TimeList;

/**
 * A par element: one slide. Beginning it dispatches "SmilSlideStart" on it, ending it
 * "SmilSlideEnd".
 */
public class SmilParElementImpl extends SmilElementImpl implements SMILParElement {
    public static final String SMIL_SLIDE_START_EVENT = "SmilSlideStart";
    public static final String SMIL_SLIDE_END_EVENT = "SmilSlideEnd";

    /**
     * Length of a slide that gives no duration at all, in seconds.
     */
    static final float DEFAULT_SLIDE_DURATION = 5;

    /**
     * Built once in the constructor; every delegating method below relies on it.
     */
    final ElementParallelTimeContainerImpl mParTimeContainer;

    SmilParElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
        mParTimeContainer = new ElementParallelTimeContainerImpl(this) {
            // SmilParElementImpl.this is passed because inside the anonymous class plain this
            // would be the container rather than the element listeners receive.
            public boolean beginElement() {
                ((SmilDocumentImpl) getOwnerDocument()).dispatchSmilEvent(
                        SmilParElementImpl.this, SMIL_SLIDE_START_EVENT, 0);
                // Reports success unconditionally, as endElement does.
                return true;
            }

            public boolean endElement() {
                ((SmilDocumentImpl) getOwnerDocument()).dispatchSmilEvent(
                        SmilParElementImpl.this, SMIL_SLIDE_END_EVENT, 0);
                return true;
            }

            public void pauseElement() {
                // The media of the slide pause, the slide itself has nothing to do.
            }

            // Resume and seek are no-ops as well; SmilPlayer resumes and seeks each active media
            // element directly.
            public void resumeElement() {
            }

            public void seekElement(float seekTo) {
            }
        };
    }

    /**
     * How long the slide plays, in seconds: its own duration (dur, or begin to end), else the
     * latest end of its media, else DEFAULT_SLIDE_DURATION.
     */
    float getSlideDuration() {
        // A non-positive active duration falls through to the implicit one. For example, active 0
        // and implicit 3.5 gives 3.5, and both 0 gives 5.
        float duration = mParTimeContainer.getActiveDuration();
        if (duration <= 0) {
            duration = mParTimeContainer.getImplicitDuration();
        }
        // The comparison is also false for NaN, so the result is always positive and each slide
        // moves the player's timeline forward.
        return duration > 0 ? duration : DEFAULT_SLIDE_DURATION;
    }

    /**
     * The timing and container properties delegate to mParTimeContainer, the object whose
     * durations getSlideDuration reads.
     */
    public String getEndSync() {
        return mParTimeContainer.getEndSync();
    }

    public void setEndSync(String endSync) throws DOMException {
        mParTimeContainer.setEndSync(endSync);
    }

    public float getImplicitDuration() {
        return mParTimeContainer.getImplicitDuration();
    }

    public NodeList getTimeChildren() {
        return mParTimeContainer.getTimeChildren();
    }

    public NodeList getActiveChildrenAt(float instant) {
        return mParTimeContainer.getActiveChildrenAt(instant);
    }

    public TimeList getBegin() {
        return mParTimeContainer.getBegin();
    }

    public void setBegin(TimeList begin) throws DOMException {
        mParTimeContainer.setBegin(begin);
    }

    public TimeList getEnd() {
        return mParTimeContainer.getEnd();
    }

    public void setEnd(TimeList end) throws DOMException {
        mParTimeContainer.setEnd(end);
    }

    public float getDur() {
        return mParTimeContainer.getDur();
    }

    public void setDur(float dur) throws DOMException {
        mParTimeContainer.setDur(dur);
    }

    public short getRestart() {
        return mParTimeContainer.getRestart();
    }

    public void setRestart(short restart) throws DOMException {
        mParTimeContainer.setRestart(restart);
    }

    public short getFill() {
        return mParTimeContainer.getFill();
    }

    public void setFill(short fill) throws DOMException {
        mParTimeContainer.setFill(fill);
    }

    public float getRepeatCount() {
        return mParTimeContainer.getRepeatCount();
    }

    public void setRepeatCount(float repeatCount) throws DOMException {
        mParTimeContainer.setRepeatCount(repeatCount);
    }

    public float getRepeatDur() {
        return mParTimeContainer.getRepeatDur();
    }

    public void setRepeatDur(float repeatDur) throws DOMException {
        mParTimeContainer.setRepeatDur(repeatDur);
    }

    /**
     * These reach the overrides in the constructor, so calling them dispatches slide events or
     * does nothing.
     */
    public boolean beginElement() {
        return mParTimeContainer.beginElement();
    }

    public boolean endElement() {
        return mParTimeContainer.endElement();
    }

    public void pauseElement() {
        mParTimeContainer.pauseElement();
    }

    public void resumeElement() {
        mParTimeContainer.resumeElement();
    }

    public void seekElement(float seekTo) {
        mParTimeContainer.seekElement(seekTo);
    }
}
