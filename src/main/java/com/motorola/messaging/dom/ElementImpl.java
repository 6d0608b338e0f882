/*
 * An element node with a fixed tag name and attributes held in a NamedNodeMapImpl. The attribute
 * methods keep each AttrImpl's owner element in step with the map: it is set on insertion and
 * cleared when the attribute is replaced or removed. The static collectElements does a
 * depth-first, parent-first walk and is shared with DocumentImpl for tag-name searches. Namespace
 * and ID-attribute methods throw NOT_SUPPORTED_ERR.
 */
package com.motorola.messaging.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * An element: a tag name, attributes and child nodes. Namespace and ID-attribute methods are not
 * supported.
 */
public class ElementImpl extends NodeImpl implements Element {
    private final String mTagName;
    /**
     * The map is keyed by node name, and an AttrImpl's node name is its attribute name, so lookups
     * by attribute name work.
     */
    private final NamedNodeMapImpl mAttributes = new NamedNodeMapImpl();

    protected ElementImpl(DocumentImpl owner, String tagName) {
        super(owner);
        mTagName = tagName;
    }

    public String getTagName() {
        return mTagName;
    }

    public String getNodeName() {
        return mTagName;
    }

    public short getNodeType() {
        return Node.ELEMENT_NODE;
    }

    @Override
    public NamedNodeMap getAttributes() {
        return mAttributes;
    }

    @Override
    public boolean hasAttributes() {
        return mAttributes.getLength() > 0;
    }

    /**
     * An absent attribute gives the empty string, as the DOM specifies.
     */
    public String getAttribute(String name) {
        Attr attr = getAttributeNode(name);
        // A present attribute whose value was never set returns null here, not the empty string.
        return attr == null ? "" : attr.getValue();
    }

    public void setAttribute(String name, String value) throws DOMException {
        Attr attr = getAttributeNode(name);
        if (attr == null) {
            // The new attribute comes from the owner document, so it passes the same-document
            // check in setAttributeNode.
            attr = getOwnerDocument().createAttribute(name);
            setAttributeNode(attr);
        }
        attr.setValue(value);
    }

    public void removeAttribute(String name) throws DOMException {
        // Checked first because removeNamedItem throws NOT_FOUND_ERR for a missing name; removing
        // an absent attribute is therefore a no-op.
        if (mAttributes.getNamedItem(name) != null) {
            AttrImpl attr = (AttrImpl) mAttributes.removeNamedItem(name);
            attr.setOwnerElement(null);
        }
    }

    public Attr getAttributeNode(String name) {
        return (Attr) mAttributes.getNamedItem(name);
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        // Only AttrImpl instances from this element's own document are accepted; anything else
        // gets WRONG_DOCUMENT_ERR.
        if (!(newAttr instanceof AttrImpl) || newAttr.getOwnerDocument() != getOwnerDocument()) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Attribute of another document");
        }
        // An attribute owned by another element is refused, but one already on this element may be
        // set again.
        if (newAttr.getOwnerElement() != null && newAttr.getOwnerElement() != this) {
            throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, "Attribute in use");
        }
        ((AttrImpl) newAttr).setOwnerElement(this);
        AttrImpl old = (AttrImpl) mAttributes.setNamedItem(newAttr);
        // Take element E with attribute a1 named "x". Setting a2, also named "x", returns a1 and
        // clears a1's owner so it can be attached elsewhere.
        if (old != null && old != newAttr) {
            old.setOwnerElement(null);
        }
        // Setting an attribute that is already in place returns null, as if nothing was replaced.
        return old == newAttr ? null : old;
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        // The check is by identity, so a different attribute with the same name counts as not
        // found.
        if (mAttributes.getNamedItem(oldAttr.getName()) != oldAttr) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not an attribute of this element");
        }
        mAttributes.removeNamedItem(oldAttr.getName());
        ((AttrImpl) oldAttr).setOwnerElement(null);
        return oldAttr;
    }

    public boolean hasAttribute(String name) {
        return mAttributes.getNamedItem(name) != null;
    }

    /**
     * Descendant elements with the tag name ("*" for all), in document order; not live.
     */
    public NodeList getElementsByTagName(String name) {
        List<Node> result = new ArrayList<Node>();
        collectElements(this, name, result);
        return new NodeListImpl(result);
    }

    static void collectElements(Node parent, String name, List<Node> result) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                // "*" matches every element; any other name must equal the node name exactly, case
                // included.
                if ("*".equals(name) || child.getNodeName().equals(name)) {
                    result.add(child);
                }
                // Recursion follows each matching or non-matching element, so results come
                // parent-first in document order. For <a><b><c/></b><c/></a> searched for "c" from
                // a, the result is the c inside b, then the second c. Children of non-element
                // nodes are not searched.
                collectElements(child, name, result);
            }
        }
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw notSupported();
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
            throws DOMException {
        throw notSupported();
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw notSupported();
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        throw notSupported();
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        throw notSupported();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
            throws DOMException {
        throw notSupported();
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        throw notSupported();
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) throws DOMException {
        throw notSupported();
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
            throws DOMException {
        throw notSupported();
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
        throw notSupported();
    }

    private static DOMException notSupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported");
    }
}
