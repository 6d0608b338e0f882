/*
 * Parses one SMIL begin or end value once, in the constructor, and keeps its type, offset, event
 * or marker in fields that the Time getters and setters then read and overwrite directly. The
 * setters change a single field and leave mTimeType as it is, so getResolved keeps answering from
 * the parse. Only a plain offset counts as resolved.
 */
package com.motorola.messaging.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.smil.Time;

/**
 * One begin or end value. Offsets ("2s", "-1.5s", "500ms", "0:01.5") are resolved; "indefinite",
 * sync-base ("id.begin+1s"), event ("id.click"), wallclock and media-marker values are kept with
 * their type and stay unresolved.
 */
public class TimeImpl implements Time {
    /**
     * Set by every branch of the constructor; getResolved compares it with SMIL_TIME_OFFSET.
     */
    private short mTimeType;
    private double mOffset;
    private Element mBaseElement;
    private boolean mBaseBegin;
    private String mEvent;
    private String mMarker;

    TimeImpl(String value) {
        value = value.trim();
        if (value.equals("indefinite")) {
            mTimeType = SMIL_TIME_INDEFINITE;
        } else if (value.startsWith("wallclock(")) {
            mTimeType = SMIL_TIME_WALLCLOCK;
        } else if (value.contains(".marker(")) {
            mTimeType = SMIL_TIME_MEDIA_MARKER;
            mMarker = value.substring(value.indexOf(".marker(") + ".marker(".length(),
                    value.lastIndexOf(')'));
        } else {
            // "base.event+offset", or a plain offset.
            String base = value;
            // The last sign wins, so in "a-b.click+2s" the '+' is the one chosen.
            int sign = Math.max(value.lastIndexOf('+'), value.lastIndexOf('-'));
            // A sign inside the element id (before the first '.') is not an offset sign.
            if (sign >= 0 && (sign == 0 || sign > value.indexOf('.'))) {
                mOffset = ElementTimeImpl.parseClockValue(value.substring(sign + 1));
                if (value.charAt(sign) == '-') {
                    mOffset = -mOffset;
                }
                base = value.substring(0, sign).trim();
            } else if (isClockValue(value)) {
                mOffset = ElementTimeImpl.parseClockValue(value);
                base = "";
            }
            if (base.length() == 0) {
                mTimeType = SMIL_TIME_OFFSET;
            } else {
                // The text after the last '.' names the event; without a '.', as in "id", the
                // whole base is taken, giving an event-based time named "id".
                String event = base.substring(base.lastIndexOf('.') + 1);
                if (event.equals("begin") || event.equals("end")) {
                    mTimeType = SMIL_TIME_SYNC_BASED;
                    mBaseBegin = event.equals("begin");
                } else {
                    mTimeType = SMIL_TIME_EVENT_BASED;
                    mEvent = event;
                }
            }
        }
    }

    private static boolean isClockValue(String value) {
        return value.length() > 0 && (Character.isDigit(value.charAt(0))
                || value.charAt(0) == '.');
    }

    public boolean getResolved() {
        return mTimeType == SMIL_TIME_OFFSET;
    }

    /**
     * Seconds; meaningful only when getResolved() is true.
     */
    public double getResolvedOffset() {
        return mOffset;
    }

    public short getTimeType() {
        return mTimeType;
    }

    public double getOffset() {
        return mOffset;
    }

    public void setOffset(double offset) throws DOMException {
        mOffset = offset;
    }

    public Element getBaseElement() {
        return mBaseElement;
    }

    public void setBaseElement(Element baseElement) throws DOMException {
        mBaseElement = baseElement;
    }

    public boolean getBaseBegin() {
        return mBaseBegin;
    }

    public void setBaseBegin(boolean baseBegin) throws DOMException {
        mBaseBegin = baseBegin;
    }

    public String getEvent() {
        return mEvent;
    }

    public void setEvent(String event) throws DOMException {
        mEvent = event;
    }

    public String getMarker() {
        return mMarker;
    }

    public void setMarker(String marker) throws DOMException {
        mMarker = marker;
    }
}
