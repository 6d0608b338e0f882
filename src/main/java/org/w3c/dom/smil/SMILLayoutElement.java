package org.w3c.dom.smil;

import org.w3c.dom.NodeList;

/**
 * W3C SMIL DOM: the layout element. getRootLayout and getRegions are extensions this application
 * uses to reach the layout's children.
 */
public interface SMILLayoutElement extends SMILElement {
    public String getType();

    public boolean getResolved();

    public SMILRootLayoutElement getRootLayout();

    public NodeList getRegions();
}
