package com.motorola.messaging.dom.smil;

import org.w3c.dom.smil.ElementTimeContainer;
import org.w3c.dom.smil.SMILElement;

/**
 * Base implementation class for the ElementParallelTimeContainer and
 * ElementSequentialTimeContainer interfaces.
 *
 * TODO Currently it does not provide any functionality.
 */
public abstract class ElementTimeContainerImpl extends ElementTimeImpl
        implements ElementTimeContainer {

    /**
     * Package-private, so only classes in this package can subclass it. The element is passed on
     * to ElementTimeImpl.
     */
    ElementTimeContainerImpl(SMILElement elem) {
        super(elem);
    }
}
