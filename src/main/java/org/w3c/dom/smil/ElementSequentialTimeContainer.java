package org.w3c.dom.smil;

/**
 * W3C SMIL DOM: a container whose children play one after another (seq).
 */
public interface ElementSequentialTimeContainer extends ElementTimeContainer {
}
