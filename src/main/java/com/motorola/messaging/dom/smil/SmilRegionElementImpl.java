/*
 * Reads a region's position, size, z-order and fit from its attributes. Pixel values come from the
 * inherited length parsing. The overridden getAbsoluteWidth and getAbsoluteHeight supply that
 * parsing with the root-layout's size, fetched from the owner document's layout on every call.
 */
package com.motorola.messaging.dom.smil;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRootLayoutElement;

/**
 * The region element. Its id is its "id" attribute; left, top, width and height are pixels, and a
 * percentage is taken of the root-layout's size.
 */
public class SmilRegionElementImpl extends SmilElementLayoutImpl implements SMILRegionElement {

    SmilRegionElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    @Override
    public String getId() {
        return getAttribute("id");
    }

    @Override
    public void setId(String id) throws DOMException {
        setAttribute("id", id);
    }

    public String getFit() {
        String fit = getAttribute("fit");
        // An empty fit attribute reads as "hidden".
        return fit.length() == 0 ? "hidden" : fit;
    }

    public void setFit(String fit) throws DOMException {
        setAttribute("fit", fit);
    }

    /**
     * Any text parseInt rejects, including an empty value, reads as 0: "2.5" gives 0, while "-3"
     * gives -3.
     */
    public int getZIndex() {
        try {
            return Integer.parseInt(getAttribute("z-index"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setZIndex(int zIndex) throws DOMException {
        setAttribute("z-index", Integer.toString(zIndex));
    }

    public int getLeft() {
        return parseAbsoluteLength(getAttribute("left"), true);
    }

    public void setLeft(int left) throws DOMException {
        setAttribute("left", Integer.toString(left));
    }

    /**
     * The false flag marks the vertical axis, so top is measured against the root-layout's height.
     */
    public int getTop() {
        return parseAbsoluteLength(getAttribute("top"), false);
    }

    public void setTop(int top) throws DOMException {
        setAttribute("top", Integer.toString(top));
    }

    /**
     * The root-layout's width, or 0 without one.
     */
    @Override
    protected int getAbsoluteWidth() {
        // Nothing is cached, so later changes to the root-layout take effect on the next read;
        // without a root-layout the reference size is 0.
        SMILRootLayoutElement root = getRootLayout();
        return root == null ? 0 : root.getWidth();
    }

    @Override
    protected int getAbsoluteHeight() {
        SMILRootLayoutElement root = getRootLayout();
        return root == null ? 0 : root.getHeight();
    }

    private SMILRootLayoutElement getRootLayout() {
        // Takes the first root-layout child of the document's layout element, as
        // SmilLayoutElementImpl.getRootLayout returns it.
        return ((SMILDocument) getOwnerDocument()).getLayout().getRootLayout();
    }

    @Override
    public String toString() {
        // Shows the parsed pixel values, so a percentage appears already resolved against the
        // root-layout.
        return "region id=" + getId() + ", left=" + getLeft() + ", top=" + getTop()
                + ", width=" + getWidth() + ", height=" + getHeight();
    }
}
