package com.motorola.messaging.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.ElementTime;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.Time;
import org.w3c.dom.smil.TimeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the timing attributes (begin, end, dur, fill, restart, repeatCount, repeatDur)
 * of the element it wraps. Durations are in seconds. What begin, end, pause, resume and seek do is
 * left to the owning element.
 */
public abstract class ElementTimeImpl implements ElementTime {
    protected final SMILElement mSmilElement;

    ElementTimeImpl(SMILElement element) {
        mSmilElement = element;
    }

    /**
     * The element whose attributes hold the timing.
     */
    SMILElement getElement() {
        return mSmilElement;
    }

    /**
     * Parses a SMIL clock value to seconds: "5", "5s", "500ms", "1.5min", "2h", "0:05.5",
     * "01:00:05". Throws NumberFormatException for anything else.
     */
    static float parseClockValue(String value) {
        value = value.trim();
        if (value.indexOf(':') >= 0) {
            String[] fields = value.split(":");
            if (fields.length > 3) {
                throw new NumberFormatException("Bad clock value: " + value);
            }
            float seconds = 0;
            for (String field : fields) {
                seconds = seconds * 60 + Float.parseFloat(field);
            }
            return seconds;
        }
        if (value.endsWith("ms")) {
            return Float.parseFloat(value.substring(0, value.length() - 2)) / 1000f;
        } else if (value.endsWith("min")) {
            return Float.parseFloat(value.substring(0, value.length() - 3)) * 60f;
        } else if (value.endsWith("h")) {
            return Float.parseFloat(value.substring(0, value.length() - 1)) * 3600f;
        } else if (value.endsWith("s")) {
            return Float.parseFloat(value.substring(0, value.length() - 1));
        }
        return Float.parseFloat(value);
    }

    private List<Time> parseTimeList(String attribute) {
        List<Time> times = new ArrayList<Time>();
        String value = getElement().getAttribute(attribute);
        for (String item : value.split(";")) {
            if (item.trim().length() > 0) {
                try {
                    times.add(new TimeImpl(item));
                } catch (RuntimeException e) {
                    // An unreadable value is skipped.
                }
            }
        }
        return times;
    }

    /**
     * Without a begin attribute the element begins at 0.
     */
    public TimeList getBegin() {
        List<Time> times = parseTimeList("begin");
        if (times.isEmpty()) {
            times.add(new TimeImpl("0"));
        }
        return new TimeListImpl(times);
    }

    public void setBegin(TimeList begin) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setBegin is not supported");
    }

    public TimeList getEnd() {
        return new TimeListImpl(parseTimeList("end"));
    }

    public void setEnd(TimeList end) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setEnd is not supported");
    }

    /**
     * 0 when dur is unset, "indefinite", "media" or unreadable.
     */
    public float getDur() {
        return parseDuration("dur");
    }

    /**
     * Written in whole milliseconds: 8 gives "8000ms".
     */
    public void setDur(float dur) throws DOMException {
        getElement().setAttribute("dur", Integer.toString((int) (dur * 1000)) + "ms");
    }

    private float parseDuration(String attribute) {
        String value = getElement().getAttribute(attribute);
        if (value.length() == 0) {
            return 0;
        }
        try {
            float seconds = parseClockValue(value);
            return seconds > 0 ? seconds : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public short getRestart() {
        String value = getElement().getAttribute("restart");
        if (value.equals("never")) {
            return RESTART_NEVER;
        } else if (value.equals("whenNotActive")) {
            return RESTART_WHEN_NOT_ACTIVE;
        }
        return RESTART_ALWAYS;
    }

    public void setRestart(short restart) throws DOMException {
        String value;
        if (restart == RESTART_NEVER) {
            value = "never";
        } else if (restart == RESTART_WHEN_NOT_ACTIVE) {
            value = "whenNotActive";
        } else if (restart == RESTART_ALWAYS) {
            value = "always";
        } else {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Bad restart: " + restart);
        }
        getElement().setAttribute("restart", value);
    }

    /**
     * fill="auto" (or no fill) freezes only an element without dur, end, repeatCount and
     * repeatDur, as SMIL specifies.
     */
    public short getFill() {
        String value = getElement().getAttribute("fill");
        if (value.equals("freeze")) {
            return FILL_FREEZE;
        } else if (value.equals("remove")) {
            return FILL_REMOVE;
        }
        if (!getElement().hasAttribute("dur") && !getElement().hasAttribute("end")
                && !getElement().hasAttribute("repeatCount")
                && !getElement().hasAttribute("repeatDur")) {
            return FILL_FREEZE;
        }
        return FILL_REMOVE;
    }

    public void setFill(short fill) throws DOMException {
        if (fill == FILL_FREEZE) {
            getElement().setAttribute("fill", "freeze");
        } else if (fill == FILL_REMOVE) {
            getElement().setAttribute("fill", "remove");
        } else {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Bad fill: " + fill);
        }
    }

    public float getRepeatCount() {
        String value = getElement().getAttribute("repeatCount");
        try {
            return value.length() == 0 ? 0 : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setRepeatCount(float repeatCount) throws DOMException {
        getElement().setAttribute("repeatCount", Float.toString(repeatCount));
    }

    public float getRepeatDur() {
        return parseDuration("repeatDur");
    }

    public void setRepeatDur(float repeatDur) throws DOMException {
        getElement().setAttribute("repeatDur",
                Integer.toString((int) (repeatDur * 1000)) + "ms");
    }

    /**
     * The first resolved begin offset in seconds, or 0.
     */
    float getBeginOffset() {
        TimeList begin = getBegin();
        for (int i = 0; i < begin.getLength(); i++) {
            Time time = begin.item(i);
            if (time.getResolved()) {
                return (float) time.getResolvedOffset();
            }
        }
        return 0;
    }

    /**
     * The active duration in seconds from the resolved begin to the first resolved end, else the
     * dur; 0 when neither is known.
     */
    float getActiveDuration() {
        float begin = getBeginOffset();
        TimeList end = getEnd();
        for (int i = 0; i < end.getLength(); i++) {
            Time time = end.item(i);
            if (time.getResolved() && time.getResolvedOffset() > begin) {
                float byEnd = (float) time.getResolvedOffset() - begin;
                float dur = getDur();
                return (dur > 0) ? Math.min(dur, byEnd) : byEnd;
            }
        }
        return getDur();
    }
}
