package org.w3c.dom.smil;

import org.w3c.dom.NodeList;

/**
 * W3C SMIL DOM: an element whose children are timed.
 */
public interface ElementTimeContainer extends ElementTime {
    public NodeList getTimeChildren();

    public NodeList getActiveChildrenAt(float instant);
}
