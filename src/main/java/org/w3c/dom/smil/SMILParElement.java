package org.w3c.dom.smil;

/**
 * SMIL par element: a parallel time container (one slide of a message). Not in the W3C working
 * draft's interface list; the application's own type.
 */
public interface SMILParElement extends ElementParallelTimeContainer, SMILElement {
}
