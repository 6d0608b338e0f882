/*
 * Exposes a list of Time values through the DOM TimeList interface, keeping the given list itself,
 * so later changes to it show through; item gives null for an out-of-range index instead of
 * throwing.
 */
package com.motorola.messaging.dom.smil;

import org.w3c.dom.smil.Time;
import org.w3c.dom.smil.TimeList;

import java.util.List;

public class TimeListImpl implements TimeList {
    private final List<Time> mTimes;

    TimeListImpl(List<Time> times) {
        mTimes = times;
    }

    public Time item(int index) {
        if (index < 0 || index >= mTimes.size()) {
            return null;
        }
        return mTimes.get(index);
    }

    public int getLength() {
        return mTimes.size();
    }
}
