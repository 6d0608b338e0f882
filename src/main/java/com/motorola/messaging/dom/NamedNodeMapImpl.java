/*
 * Stores attribute nodes in a list kept in insertion order and finds them by node name with a
 * linear scan. setNamedItem replaces a same-named node in its place or appends a new one.
 * removeNamedItem throws when the name is absent. item takes a position and returns null outside
 * the range. The namespace variants throw NOT_SUPPORTED_ERR.
 */
package com.motorola.messaging.dom;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Attribute map of an element, in insertion order. Namespaces are not supported.
 */
public class NamedNodeMapImpl implements NamedNodeMap {
    private final List<Node> mNodes = new ArrayList<Node>();

    public Node getNamedItem(String name) {
        int index = indexOf(name);
        return index < 0 ? null : mNodes.get(index);
    }

    /**
     * Returns the node it replaces, or null.
     */
    public Node setNamedItem(Node arg) throws DOMException {
        int index = indexOf(arg.getNodeName());
        if (index < 0) {
            mNodes.add(arg);
            return null;
        }
        // Replacement keeps the position. For example, [a, b, c] with a new b becomes [a, b', c]
        // and returns the old b.
        return mNodes.set(index, arg);
    }

    public Node removeNamedItem(String name) throws DOMException {
        int index = indexOf(name);
        if (index < 0) {
            // A missing name throws rather than returning null, which is why
            // ElementImpl.removeAttribute looks the name up first.
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No item named " + name);
        }
        // Removal shifts later nodes down by one, so their item indexes change.
        return mNodes.remove(index);
    }

    public Node item(int index) {
        // An index outside 0 to length minus one gives null rather than an exception.
        if (index < 0 || index >= mNodes.size()) {
            return null;
        }
        return mNodes.get(index);
    }

    public int getLength() {
        return mNodes.size();
    }

    public Node getNamedItemNS(String namespaceURI, String localName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Namespaces are not supported");
    }

    public Node setNamedItemNS(Node arg) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Namespaces are not supported");
    }

    public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Namespaces are not supported");
    }

    private int indexOf(String name) {
        for (int i = 0; i < mNodes.size(); i++) {
            // Names are compared with equals, so matching is exact and case-sensitive, and each
            // lookup costs time linear in the number of attributes.
            if (mNodes.get(i).getNodeName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
