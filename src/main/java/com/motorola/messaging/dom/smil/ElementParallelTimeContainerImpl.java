package com.motorola.messaging.dom.smil;

import com.motorola.messaging.dom.NodeListImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.ElementParallelTimeContainer;
import org.w3c.dom.smil.ElementTime;
import org.w3c.dom.smil.SMILElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of a par: its timed children all run on its own timeline, starting at their begin.
 */
public abstract class ElementParallelTimeContainerImpl extends ElementTimeContainerImpl
        implements ElementParallelTimeContainer {

    ElementParallelTimeContainerImpl(SMILElement element) {
        super(element);
    }

    public String getEndSync() {
        String endSync = getElement().getAttribute("endsync");
        return endSync.length() == 0 ? "last" : endSync;
    }

    public void setEndSync(String endSync) throws DOMException {
        getElement().setAttribute("endsync", endSync);
    }

    /**
     * The latest end, in seconds, of the timed children whose duration is known.
     */
    public float getImplicitDuration() {
        float implicit = 0;
        NodeList children = getTimeChildren();
        for (int i = 0; i < children.getLength(); i++) {
            ElementTimeImpl time = timeOf(children.item(i));
            if (time != null) {
                implicit = Math.max(implicit, time.getBeginOffset() + time.getActiveDuration());
            }
        }
        return implicit;
    }

    public NodeList getTimeChildren() {
        List<Node> children = new ArrayList<Node>();
        for (Node child = getElement().getFirstChild(); child != null;
                child = child.getNextSibling()) {
            if (child instanceof ElementTime) {
                children.add(child);
            }
        }
        return new NodeListImpl(children);
    }

    /**
     * Children whose interval [begin, begin + duration) holds the instant (seconds); a child of
     * unknown duration stays active once begun.
     */
    public NodeList getActiveChildrenAt(float instant) {
        List<Node> active = new ArrayList<Node>();
        NodeList children = getTimeChildren();
        for (int i = 0; i < children.getLength(); i++) {
            ElementTimeImpl time = timeOf(children.item(i));
            if (time == null) {
                continue;
            }
            float begin = time.getBeginOffset();
            float duration = time.getActiveDuration();
            if (instant >= begin && (duration <= 0 || instant < begin + duration)) {
                active.add(children.item(i));
            }
        }
        return new NodeListImpl(active);
    }

    static ElementTimeImpl timeOf(Node node) {
        if (node instanceof SmilMediaElementImpl) {
            return ((SmilMediaElementImpl) node).mElementTime;
        } else if (node instanceof SmilParElementImpl) {
            return ((SmilParElementImpl) node).mParTimeContainer;
        }
        return null;
    }
}
