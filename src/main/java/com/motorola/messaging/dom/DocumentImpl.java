/*
 * An abstract document node whose subclasses choose the element class for each tag through
 * createElement. appendChild allows at most one element child, and getDocumentElement finds it by
 * scanning the children. createAttribute gives an AttrImpl owned by this document. Tag-name
 * searches use ElementImpl.collectElements and return a snapshot list. Other node creation,
 * namespace and import methods throw NOT_SUPPORTED_ERR. The remaining getters return null or fixed
 * values, and some setters do nothing.
 */
package com.motorola.messaging.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * A document holding one document element. Subclasses decide which element class a tag gets.
 * Only elements and attributes can be created.
 */
public abstract class DocumentImpl extends NodeImpl implements org.w3c.dom.Document {

    public DocumentImpl() {
        // A document has no owner document, so null is passed up.
        super(null);
    }

    public abstract Element createElement(String tagName) throws DOMException;

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    /**
     * A document holds a single element: appending another one is refused.
     */
    @Override
    public Node appendChild(Node newChild) throws DOMException {
        // Suppose the document holds element A. Appending element B throws HIERARCHY_REQUEST_ERR,
        // appending A again is passed on to the superclass, and non-element nodes are not checked
        // here.
        if (newChild instanceof Element && getDocumentElement() != null
                && getDocumentElement() != newChild) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                    "The document already has a document element");
        }
        return super.appendChild(newChild);
    }

    public Element getDocumentElement() {
        // A linear scan that returns the first element child, or null when there is none.
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    public Attr createAttribute(String name) throws DOMException {
        return new AttrImpl(this, name);
    }

    public NodeList getElementsByTagName(String tagname) {
        List<Node> result = new ArrayList<Node>();
        // The search starts at this document's children, so the document element itself is
        // included when its tag matches.
        ElementImpl.collectElements(this, tagname, result);
        // The list is built now, so later changes to the tree are not reflected in it.
        return new NodeListImpl(result);
    }

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return null;
    }

    public DocumentFragment createDocumentFragment() {
        throw notSupported();
    }

    public Text createTextNode(String data) {
        throw notSupported();
    }

    public Comment createComment(String data) {
        throw notSupported();
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        throw notSupported();
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
            throws DOMException {
        throw notSupported();
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        throw notSupported();
    }

    public Node importNode(Node importedNode, boolean deep) throws DOMException {
        throw notSupported();
    }

    public Element createElementNS(String namespaceURI, String qualifiedName)
            throws DOMException {
        throw notSupported();
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        throw notSupported();
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        throw notSupported();
    }

    public Element getElementById(String elementId) {
        return null;
    }

    public String getInputEncoding() {
        return null;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
        throw notSupported();
    }

    /**
     * Fixed at "1.0"; setXmlVersion throws, so it never changes.
     */
    public String getXmlVersion() {
        return "1.0";
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        throw notSupported();
    }

    public boolean getStrictErrorChecking() {
        return true;
    }

    /**
     * Ignored, so getStrictErrorChecking stays true.
     */
    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    public String getDocumentURI() {
        return null;
    }

    /**
     * Ignored, so getDocumentURI stays null.
     */
    public void setDocumentURI(String documentURI) {
    }

    public Node adoptNode(Node source) throws DOMException {
        throw notSupported();
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName)
            throws DOMException {
        throw notSupported();
    }

    /**
     * It returns the exception instead of throwing it, so callers write "throw notSupported()" and
     * the compiler sees each method end in a throw.
     */
    private static DOMException notSupported() {
        return new DOMException(DOMException.NOT_SUPPORTED_ERR, "Not supported");
    }
}
