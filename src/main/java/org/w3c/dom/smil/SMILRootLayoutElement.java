package org.w3c.dom.smil;

/**
 * W3C SMIL DOM: the root-layout element.
 */
public interface SMILRootLayoutElement extends SMILElement, ElementLayout {
}
