/*
 * An attribute node with a name fixed at construction and a mutable string value. getNodeValue and
 * getTextContent return that value, and setNodeValue goes through setValue. The owner element is
 * set only by package code, since ElementImpl keeps it in step as attributes are added and
 * removed. getParentNode returns null, so the owner element is the attribute's only link to the
 * tree.
 */
package com.motorola.messaging.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An attribute: a name and a string value, owned by at most one element.
 */
public class AttrImpl extends NodeImpl implements Attr {
    private final String mName;
    /**
     * Null until setValue runs, so an attribute made by createAttribute and never given a value
     * reads as null.
     */
    private String mValue;
    private Element mOwnerElement;

    protected AttrImpl(DocumentImpl owner, String name) {
        super(owner);
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean getSpecified() {
        // Always true, whatever the value.
        return true;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) throws DOMException {
        mValue = value;
    }

    public Element getOwnerElement() {
        return mOwnerElement;
    }

    /**
     * Package-private, so only code in this package can attach an attribute to an element or
     * detach it.
     */
    void setOwnerElement(Element ownerElement) {
        mOwnerElement = ownerElement;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public boolean isId() {
        return false;
    }

    public String getNodeName() {
        return mName;
    }

    @Override
    public String getNodeValue() throws DOMException {
        return mValue;
    }

    @Override
    public void setNodeValue(String nodeValue) throws DOMException {
        setValue(nodeValue);
    }

    public short getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }

    @Override
    public Node getParentNode() {
        // Attributes are not children of their element.
        return null;
    }

    @Override
    public String getTextContent() throws DOMException {
        return mValue;
    }
}
