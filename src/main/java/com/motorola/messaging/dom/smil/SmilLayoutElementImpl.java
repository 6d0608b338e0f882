package com.motorola.messaging.dom.smil;

import com.motorola.messaging.dom.NodeListImpl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRootLayoutElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout element: a root-layout and the regions.
 */
public class SmilLayoutElementImpl extends SmilElementImpl implements SMILLayoutElement {

    SmilLayoutElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    /**
     * Without a type attribute the layout is SMIL basic layout.
     */
    public String getType() {
        String type = getAttribute("type");
        return type.length() == 0 ? "text/smil-basic-layout" : type;
    }

    /**
     * Only SMIL basic layout is understood.
     */
    public boolean getResolved() {
        return getType().equalsIgnoreCase("text/smil-basic-layout");
    }

    /**
     * The first root-layout child, or null.
     */
    public SMILRootLayoutElement getRootLayout() {
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof SMILRootLayoutElement) {
                return (SMILRootLayoutElement) child;
            }
        }
        return null;
    }

    /**
     * The region children, in document order.
     */
    public NodeList getRegions() {
        List<Node> regions = new ArrayList<Node>();
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof SMILRegionElement) {
                regions.add(child);
            }
        }
        return new NodeListImpl(regions);
    }
}
