/*
 * Builds a SmilDocumentImpl from a SMIL stream by letting a SAX parser drive a handler that
 * creates and links DOM elements as start tags arrive, then checks that the root is smil. The
 * handler keeps a stack of open nodes in step with the tags: each start pushes the element it kept
 * or null, and each end pops one, so the top is always the parent of the next element. A null on
 * top drops everything inside a dropped element.
 */
package com.motorola.messaging.dom.smil.parser;

import com.motorola.messaging.dom.smil.SmilDocumentImpl;
import com.motorola.messaging.util.MmsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILMediaElement;
import org.w3c.dom.smil.SMILParElement;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a SMIL text into a SmilDocumentImpl. Character data is ignored. In the body only pars are
 * kept (a media element placed right in the body gets a par of its own), and in a par only media
 * elements; anything else is dropped with what it contains.
 */
public class SmilXmlParser {

    public SmilXmlParser() {
    }

    /**
     * @throws MmsException when the root element is not smil
     */
    public SMILDocument parse(InputStream in) throws IOException, SAXException, MmsException {
        SmilDocumentImpl document = new SmilDocumentImpl();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in,
                    new SmilContentHandler(document));
        } catch (ParserConfigurationException e) {
            // Wrapped so callers handle only the IOException and SAXException they already
            // declare.
            throw new SAXException(e);
        }
        Element root = document.getDocumentElement();
        // The check runs only after the whole stream has been parsed, so a root that is not smil
        // still has its whole tree built first.
        if (root == null || !"smil".equals(root.getTagName())) {
            throw new MmsException("Not a SMIL document");
        }
        return document;
    }

    private static class SmilContentHandler extends DefaultHandler {
        private final SmilDocumentImpl mDocument;
        /**
         * The open elements; null stands for an element that was dropped.
         */
        private final List<Node> mStack = new ArrayList<Node>();

        SmilContentHandler(SmilDocumentImpl document) {
            mDocument = document;
        }

        /**
         * External DTDs are never fetched.
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) {
            // An empty stack means this is the root, which goes under the document itself.
            Node parent = mStack.isEmpty() ? mDocument : mStack.get(mStack.size() - 1);
            if (parent == null) {
                mStack.add(null);
                return;
            }

            Element element = mDocument.createElement(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                element.setAttribute(attributes.getQName(i), attributes.getValue(i));
            }

            // The document has no tag, so "" keeps it out of the body branch.
            String parentTag = (parent instanceof Element) ? ((Element) parent).getTagName() : "";
            if (parentTag.equals("body")) {
                if (element instanceof SMILParElement) {
                    parent.appendChild(element);
                } else if (element instanceof SMILMediaElement) {
                    // The new par is not pushed; the media element is, so its own children are
                    // appended under it by the last branch.
                    Node par = mDocument.createElement("par");
                    parent.appendChild(par);
                    par.appendChild(element);
                } else {
                    element = null;
                }
            } else if (parent instanceof SMILParElement) {
                if (element instanceof SMILMediaElement) {
                    parent.appendChild(element);
                } else {
                    element = null;
                }
            } else if (parent == mDocument && mDocument.getDocumentElement() != null) {
                element = null;
            } else {
                // Everything outside body and par, such as head and its children or a media
                // element's children, is kept as it comes.
                parent.appendChild(element);
            }
            mStack.add(element);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Pops for dropped elements too, since startElement pushed a null for them.
            mStack.remove(mStack.size() - 1);
        }
    }
}
