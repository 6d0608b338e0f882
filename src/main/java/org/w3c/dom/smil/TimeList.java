package org.w3c.dom.smil;

/**
 * W3C SMIL DOM: an ordered list of Time values.
 */
public interface TimeList {
    public Time item(int index);

    public int getLength();
}
