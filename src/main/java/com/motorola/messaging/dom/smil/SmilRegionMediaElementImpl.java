package com.motorola.messaging.dom.smil;

import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;
import org.w3c.dom.smil.SMILRegionElement;
import org.w3c.dom.smil.SMILRegionMediaElement;

/**
 * A media element shown in a region, named by its "region" attribute.
 */
public class SmilRegionMediaElementImpl extends SmilMediaElementImpl
        implements SMILRegionMediaElement {

    SmilRegionMediaElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName);
    }

    /**
     * The layout's region whose id is the "region" attribute; null when there is none.
     */
    public SMILRegionElement getRegion() {
        String regionId = getAttribute("region");
        if (regionId.length() == 0) {
            return null;
        }
        NodeList regions = ((SMILDocument) getOwnerDocument()).getLayout().getRegions();
        for (int i = 0; i < regions.getLength(); i++) {
            SMILRegionElement region = (SMILRegionElement) regions.item(i);
            if (regionId.equals(region.getId())) {
                return region;
            }
        }
        return null;
    }

    public void setRegion(SMILRegionElement region) {
        setAttribute("region", region.getId());
    }
}
