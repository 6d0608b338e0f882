package com.motorola.messaging.dom.smil;

import com.motorola.messaging.dom.NodeListImpl;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.ElementSequentialTimeContainer;
import org.w3c.dom.smil.SMILElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing of a seq: its timed children play one after the other.
 */
public abstract class ElementSequentialTimeContainerImpl extends ElementTimeContainerImpl
        implements ElementSequentialTimeContainer {

    ElementSequentialTimeContainerImpl(SMILElement element) {
        super(element);
    }

    /**
     * The element whose children are the sequence.
     */
    abstract Node getContainer();

    public NodeList getTimeChildren() {
        List<Node> children = new ArrayList<Node>();
        Node container = getContainer();
        if (container != null) {
            for (Node child = container.getFirstChild(); child != null;
                    child = child.getNextSibling()) {
                if (child instanceof SmilParElementImpl) {
                    children.add(child);
                }
            }
        }
        return new NodeListImpl(children);
    }

    /**
     * The child playing at the instant (seconds), if any.
     */
    public NodeList getActiveChildrenAt(float instant) {
        List<Node> active = new ArrayList<Node>();
        NodeList children = getTimeChildren();
        float start = 0;
        for (int i = 0; i < children.getLength(); i++) {
            float duration = ((SmilParElementImpl) children.item(i)).getSlideDuration();
            if (instant >= start && instant < start + duration) {
                active.add(children.item(i));
                break;
            }
            start += duration;
        }
        return new NodeListImpl(active);
    }

    /**
     * The sum of the children's durations when no dur is set.
     */
    @Override
    public float getDur() {
        float dur = super.getDur();
        if (dur == 0) {
            NodeList children = getTimeChildren();
            for (int i = 0; i < children.getLength(); i++) {
                dur += ((SmilParElementImpl) children.item(i)).getSlideDuration();
            }
        }
        return dur;
    }
}
