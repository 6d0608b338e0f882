/*
 * Declares the SMIL timing contract of an element: begin and end as TimeList values, a duration,
 * repeat settings, restart and fill modes as short codes, and playback calls to begin, end, pause,
 * resume and seek.
 */
package org.w3c.dom.smil;

import org.w3c.dom.DOMException;

/**
 * W3C SMIL DOM: the timing attributes and methods of an element (times in seconds).
 */
public interface ElementTime {
    public TimeList getBegin();
    public void setBegin(TimeList begin) throws DOMException;

    public TimeList getEnd();
    public void setEnd(TimeList end) throws DOMException;

    public float getDur();
    public void setDur(float dur) throws DOMException;

    /**
     * Values 0 to 2 that getRestart returns and setRestart takes.
     */
    public static final short RESTART_ALWAYS = 0;
    public static final short RESTART_NEVER = 1;
    public static final short RESTART_WHEN_NOT_ACTIVE = 2;

    public short getRestart();
    public void setRestart(short restart) throws DOMException;

    /**
     * The two codes getFill returns and setFill takes.
     */
    public static final short FILL_REMOVE = 0;
    public static final short FILL_FREEZE = 1;

    public short getFill();
    public void setFill(short fill) throws DOMException;

    public float getRepeatCount();
    public void setRepeatCount(float repeatCount) throws DOMException;

    public float getRepeatDur();
    public void setRepeatDur(float repeatDur) throws DOMException;

    public boolean beginElement();
    public boolean endElement();
    public void pauseElement();
    public void resumeElement();
    public void seekElement(float seekTo);
}
