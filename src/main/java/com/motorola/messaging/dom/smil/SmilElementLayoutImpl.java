/*
 * Maps the layout properties that root-layout and region elements share onto attributes. Title and
 * background-color are read and written as plain strings. Width and height are stored as text and
 * read back as integer pixels through the inherited parseAbsoluteLength.
 */
package com.motorola.messaging.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.ElementLayout;

/**
 * What the root-layout and region elements share: title, background colour, and width and height
 * in pixels.
 */
abstract class SmilElementLayoutImpl extends SmilElementImpl implements ElementLayout {

    SmilElementLayoutImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    public String getTitle() {
        return getAttribute("title");
    }

    public void setTitle(String title) throws DOMException {
        setAttribute("title", title);
    }

    public String getBackgroundColor() {
        return getAttribute("background-color");
    }

    public void setBackgroundColor(String backgroundColor) throws DOMException {
        setAttribute("background-color", backgroundColor);
    }

    public int getHeight() {
        // The false flag marks the vertical axis; getWidth passes true for the horizontal one.
        return parseAbsoluteLength(getAttribute("height"), false);
    }

    public void setHeight(int height) throws DOMException {
        // Writes a bare decimal, so an earlier "50%" is replaced by the pixel count, for example
        // "50".
        setAttribute("height", Integer.toString(height));
    }

    public int getWidth() {
        return parseAbsoluteLength(getAttribute("width"), true);
    }

    public void setWidth(int width) throws DOMException {
        setAttribute("width", Integer.toString(width));
    }
}
