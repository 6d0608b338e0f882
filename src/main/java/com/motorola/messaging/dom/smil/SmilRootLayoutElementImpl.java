package com.motorola.messaging.dom.smil;

import org.w3c.dom.smil.SMILRootLayoutElement;

/**
 * The root-layout element: the size of the whole presentation, in pixels.
 */
public class SmilRootLayoutElementImpl extends SmilElementLayoutImpl
        implements SMILRootLayoutElement {

    SmilRootLayoutElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }
}
