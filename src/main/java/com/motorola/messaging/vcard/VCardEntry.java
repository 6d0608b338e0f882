package com.motorola.messaging.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * One contact read from a vCard: its name, phone numbers, web sites and position.
 */
public class VCardEntry extends com.motorola.messaging.frameworkadapter.vcard.VCardEntry {

    public static class PhoneData {
        public final String number;
        public final String type;
        public final boolean isPrimary;

        public PhoneData(String number, String type, boolean isPrimary) {
            this.number = number;
            this.type = type;
            this.isPrimary = isPrimary;
        }

        /**
         * The number.
         */
        @Override
        public String toString() {
            return number;
        }
    }

    public static class WebsiteData {
        private final String mWebsite;

        public WebsiteData(String website) {
            mWebsite = website;
        }

        public String getWebsite() {
            return mWebsite;
        }
    }

    /**
     * The GEO property's coordinates as written.
     */
    public static class GeoData {
        public final String latitude;
        public final String longitude;

        public GeoData(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private String mFormattedName;
    private String mStructuredName;
    private final List<PhoneData> mPhoneList = new ArrayList<PhoneData>();
    private final List<WebsiteData> mWebsiteList = new ArrayList<WebsiteData>();
    private GeoData mGeoData;

    void setFormattedName(String name) {
        mFormattedName = name;
    }

    void setStructuredName(String name) {
        mStructuredName = name;
    }

    void addPhone(PhoneData phone) {
        mPhoneList.add(phone);
    }

    void addWebsite(WebsiteData website) {
        mWebsiteList.add(website);
    }

    void setGeoData(GeoData geoData) {
        mGeoData = geoData;
    }

    /**
     * FN, else the name built from N, else the first phone number; null without any of them.
     */
    @Override
    public String getDisplayName() {
        if (mFormattedName != null && mFormattedName.length() > 0) {
            return mFormattedName;
        }
        if (mStructuredName != null && mStructuredName.length() > 0) {
            return mStructuredName;
        }
        return mPhoneList.isEmpty() ? null : mPhoneList.get(0).number;
    }

    @Override
    public String getGeoLatitude() {
        return mGeoData == null ? null : mGeoData.latitude;
    }

    @Override
    public String getGeoLongitude() {
        return mGeoData == null ? null : mGeoData.longitude;
    }

    public GeoData getGeoData() {
        return mGeoData;
    }

    public List<PhoneData> getPhoneList() {
        return mPhoneList;
    }

    public List<WebsiteData> getWebsiteList() {
        return mWebsiteList;
    }
}
