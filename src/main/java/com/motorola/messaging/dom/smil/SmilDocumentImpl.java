package com.motorola.messaging.dom.smil;

import com.motorola.messaging.dom.DocumentImpl;
import com.motorola.messaging.dom.NodeImpl;
import com.motorola.messaging.model.EventModel;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILElement;
import org.w3c.dom.smil.SMILLayoutElement;
import org.w3c.dom.smil.TimeList;

/**
 * A SMIL document: smil, with head (holding layout) and body (holding the pars). Ending it
 * dispatches "SimlDocumentEnd" on it.
 */
public class SmilDocumentImpl extends DocumentImpl implements SMILDocument, DocumentEvent {
    /**
     * Spelled as the listeners spell it.
     */
    public static final String SMIL_DOCUMENT_END_EVENT = "SimlDocumentEnd";

    private final ElementSequentialTimeContainerImpl mSeqTimeContainer;

    public SmilDocumentImpl() {
        // The timing of the document is that of its body.
        mSeqTimeContainer = new ElementSequentialTimeContainerImpl(null) {
            SMILElement getElement() {
                return getBody();
            }

            Node getContainer() {
                return getBody();
            }

            public boolean beginElement() {
                return true;
            }

            public boolean endElement() {
                dispatchSmilEvent(SmilDocumentImpl.this, SMIL_DOCUMENT_END_EVENT, 0);
                return true;
            }

            public void pauseElement() {
            }

            public void resumeElement() {
            }

            public void seekElement(float seekTo) {
            }
        };
    }

    /**
     * Element creation by tag name, in lower case: every tag gets its own class, and tags without
     * one a plain SmilElementImpl.
     */
    @Override
    public Element createElement(String tagName) throws DOMException {
        tagName = tagName.toLowerCase();
        if (tagName.equals("par")) {
            return new SmilParElementImpl(this, tagName);
        } else if (tagName.equals("text") || tagName.equals("img") || tagName.equals("video")
                || tagName.equals("ref")) {
            return new SmilRegionMediaElementImpl(this, tagName);
        } else if (tagName.equals("audio")) {
            return new SmilMediaElementImpl(this, tagName);
        } else if (tagName.equals("layout")) {
            return new SmilLayoutElementImpl(this, tagName);
        } else if (tagName.equals("root-layout")) {
            return new SmilRootLayoutElementImpl(this, tagName);
        } else if (tagName.equals("region")) {
            return new SmilRegionElementImpl(this, tagName);
        }
        return new SmilElementImpl(this, tagName);
    }

    /**
     * The head, created (before the body) when the document has none.
     */
    public SMILElement getHead() {
        Element smil = getSmilElement();
        SMILElement head = (SMILElement) findChild(smil, "head");
        if (head == null) {
            head = (SMILElement) createElement("head");
            smil.insertBefore(head, smil.getFirstChild());
        }
        return head;
    }

    /**
     * The body, created when the document has none.
     */
    public SMILElement getBody() {
        Element smil = getSmilElement();
        SMILElement body = (SMILElement) findChild(smil, "body");
        if (body == null) {
            body = (SMILElement) createElement("body");
            smil.appendChild(body);
        }
        return body;
    }

    /**
     * The layout of the head, created when the document has none; never null.
     */
    public SMILLayoutElement getLayout() {
        SMILElement head = getHead();
        SMILLayoutElement layout = (SMILLayoutElement) findChild(head, "layout");
        if (layout == null) {
            layout = (SMILLayoutElement) createElement("layout");
            head.appendChild(layout);
        }
        return layout;
    }

    private Element getSmilElement() {
        Element smil = getDocumentElement();
        if (smil == null) {
            smil = createElement("smil");
            appendChild(smil);
        }
        return smil;
    }

    private static Node findChild(Node parent, String tagName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals(tagName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Accepts the DOM Level 2 module name "Events" (or "Event"); the event is an EventModel.
     */
    public Event createEvent(String eventType) throws DOMException {
        if ("Events".equals(eventType) || "Event".equals(eventType)) {
            return new EventModel();
        }
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Unsupported event type: "
                + eventType);
    }

    /**
     * Dispatches a non-bubbling, non-cancelable event of the type on the target.
     */
    void dispatchSmilEvent(NodeImpl target, String type, int seekTo) {
        EventModel event = (EventModel) createEvent("Events");
        event.initEvent(type, false, false, seekTo);
        target.dispatchEvent(event);
    }

    public NodeList getTimeChildren() {
        return mSeqTimeContainer.getTimeChildren();
    }

    public NodeList getActiveChildrenAt(float instant) {
        return mSeqTimeContainer.getActiveChildrenAt(instant);
    }

    public TimeList getBegin() {
        return mSeqTimeContainer.getBegin();
    }

    public void setBegin(TimeList begin) throws DOMException {
        mSeqTimeContainer.setBegin(begin);
    }

    public TimeList getEnd() {
        return mSeqTimeContainer.getEnd();
    }

    public void setEnd(TimeList end) throws DOMException {
        mSeqTimeContainer.setEnd(end);
    }

    public float getDur() {
        return mSeqTimeContainer.getDur();
    }

    public void setDur(float dur) throws DOMException {
        mSeqTimeContainer.setDur(dur);
    }

    public short getRestart() {
        return mSeqTimeContainer.getRestart();
    }

    public void setRestart(short restart) throws DOMException {
        mSeqTimeContainer.setRestart(restart);
    }

    public short getFill() {
        return mSeqTimeContainer.getFill();
    }

    public void setFill(short fill) throws DOMException {
        mSeqTimeContainer.setFill(fill);
    }

    public float getRepeatCount() {
        return mSeqTimeContainer.getRepeatCount();
    }

    public void setRepeatCount(float repeatCount) throws DOMException {
        mSeqTimeContainer.setRepeatCount(repeatCount);
    }

    public float getRepeatDur() {
        return mSeqTimeContainer.getRepeatDur();
    }

    public void setRepeatDur(float repeatDur) throws DOMException {
        mSeqTimeContainer.setRepeatDur(repeatDur);
    }

    public boolean beginElement() {
        return mSeqTimeContainer.beginElement();
    }

    public boolean endElement() {
        return mSeqTimeContainer.endElement();
    }

    public void pauseElement() {
        mSeqTimeContainer.pauseElement();
    }

    public void resumeElement() {
        mSeqTimeContainer.resumeElement();
    }

    public void seekElement(float seekTo) {
        mSeqTimeContainer.seekElement(seekTo);
    }
}
