package com.motorola.messaging.frameworkadapter.vcard;

/**
 * One contact parsed from a vCard, as the app's models read it. The app's
 * com.motorola.messaging.vcard.VCardEntry, which the vCard parsing builds, extends it.
 */
public abstract class VCardEntry {

    /**
     * @return the contact's name as it is shown.
     */
    public abstract String getDisplayName();

    /**
     * @return the latitude of the card's GEO property as written, or null without one.
     */
    public abstract String getGeoLatitude();

    /**
     * @return the longitude of the card's GEO property as written, or null without one.
     */
    public abstract String getGeoLongitude();
}
