package org.w3c.dom.smil;

/**
 * W3C SMIL DOM: a media element shown in a region.
 */
public interface SMILRegionMediaElement extends SMILMediaElement, SMILRegionInterface {
}
