package org.w3c.dom.smil;

/**
 * W3C SMIL DOM: an element placed in a region.
 */
public interface SMILRegionInterface {
    public SMILRegionElement getRegion();
    public void setRegion(SMILRegionElement region);
}
