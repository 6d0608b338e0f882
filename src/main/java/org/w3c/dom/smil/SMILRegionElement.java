package org.w3c.dom.smil;

import org.w3c.dom.DOMException;

/**
 * W3C SMIL DOM: the region element. Left and top are in pixels as ints, an extension this
 * application uses.
 */
public interface SMILRegionElement extends SMILElement, ElementLayout {
    public String getFit();
    public void setFit(String fit) throws DOMException;

    public int getZIndex();
    public void setZIndex(int zIndex) throws DOMException;

    public int getLeft();
    public void setLeft(int left) throws DOMException;

    public int getTop();
    public void setTop(int top) throws DOMException;
}
