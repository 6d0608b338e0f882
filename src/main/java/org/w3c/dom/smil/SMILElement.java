package org.w3c.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * W3C SMIL DOM: the base of every SMIL element.
 */
public interface SMILElement extends Element {
    public String getId();
    public void setId(String id) throws DOMException;
}
