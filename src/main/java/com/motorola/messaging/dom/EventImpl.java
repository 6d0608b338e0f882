/*
 * Holds the state of one event. initEvent sets the type, bubbling and cancelable flags and marks
 * the event initialized. Package code that dispatches the event sets the target, current target
 * and phase through package-private setters, and reads the stop-propagation and prevent-default
 * flags that listeners set.
 */
package com.motorola.messaging.dom;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM Level 2 event as dispatched by NodeImpl. The dispatcher fills in target, current target
 * and phase.
 */
public class EventImpl implements Event {
    private String mType;
    private boolean mBubbles;
    private boolean mCancelable;
    /**
     * False until initEvent runs, which package code can check through isInitialized.
     */
    private boolean mInitialized;

    private EventTarget mTarget;
    private EventTarget mCurrentTarget;
    /**
     * Zero until the dispatcher sets a phase.
     */
    private short mEventPhase;

    private boolean mStopPropagation;
    private boolean mPreventDefault;

    /**
     * Taken when the object is constructed, so a later initEvent or dispatch does not change it.
     */
    private final long mTimeStamp = System.currentTimeMillis();

    /**
     * May be called again; it overwrites the type and flags but leaves the stop-propagation and
     * prevent-default flags as they were.
     */
    public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg) {
        mType = eventTypeArg;
        mBubbles = canBubbleArg;
        mCancelable = cancelableArg;
        mInitialized = true;
    }

    public String getType() {
        return mType;
    }

    public EventTarget getTarget() {
        return mTarget;
    }

    public EventTarget getCurrentTarget() {
        return mCurrentTarget;
    }

    public short getEventPhase() {
        return mEventPhase;
    }

    public boolean getBubbles() {
        return mBubbles;
    }

    public boolean getCancelable() {
        return mCancelable;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void stopPropagation() {
        // Only sets a flag, which nothing in this class clears; the dispatcher reads it through
        // isPropagationStopped.
        mStopPropagation = true;
    }

    public void preventDefault() {
        // Only a cancelable event can have its default action cancelled.
        if (mCancelable) {
            mPreventDefault = true;
        }
    }

    boolean isInitialized() {
        return mInitialized;
    }

    boolean isPropagationStopped() {
        return mStopPropagation;
    }

    boolean isDefaultPrevented() {
        return mPreventDefault;
    }

    void setTarget(EventTarget target) {
        mTarget = target;
    }

    void setCurrentTarget(EventTarget currentTarget) {
        mCurrentTarget = currentTarget;
    }

    void setEventPhase(short eventPhase) {
        mEventPhase = eventPhase;
    }
}
