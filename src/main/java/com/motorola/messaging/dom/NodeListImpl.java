package com.motorola.messaging.dom;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.List;

/**
 * A node list over a java.util.List. The list given to the constructor is not copied, so a child
 * list is live.
 */
public class NodeListImpl implements NodeList {
    private final List<? extends Node> mNodes;

    public NodeListImpl(List<? extends Node> nodes) {
        mNodes = nodes;
    }

    public Node item(int index) {
        if (index < 0 || index >= mNodes.size()) {
            return null;
        }
        return mNodes.get(index);
    }

    public int getLength() {
        return mNodes.size();
    }
}
