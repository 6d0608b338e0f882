package org.w3c.dom.smil;

import org.w3c.dom.Document;

/**
 * W3C SMIL DOM: a SMIL document, whose body is played as a sequence. getHead, getBody and
 * getLayout are extensions this application uses to reach the parts of the document.
 */
public interface SMILDocument extends Document, ElementSequentialTimeContainer {
    public SMILElement getHead();

    public SMILElement getBody();

    public SMILLayoutElement getLayout();
}
