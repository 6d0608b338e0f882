/*
 * Works out a lowercase brand string for the messaging app and caches it. A context saved once by
 * init is needed later, because getBrand reads the brand alias table through it. getBrand starts
 * from the device build brand. For carrier-family devices it replaces that with "ACG" plus a
 * carrier id polled from system properties; otherwise it uses a messaging brand property when that
 * is set. It then maps the result through the alias table, computing it once under the class lock
 * and keeping it in a static field.
 */
package com.motorola.messaging.settings;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Build;

import com.motorola.messaging.R;
import com.motorola.messaging.frameworkadapter.motorola.SystemProperties;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.transaction.TransactionManager;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BrandManager {
    private static final String TAG = "BrandManager";
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;
    private static final boolean DUMP = false;

    private static final String XML_TRANSLATION_TAG = "alias";
    private static final String XML_FROM_TAG = "from";
    private static final String XML_TO_TAG = "to";
    private static final String XML_START_TAG = "brand_alias_table";
    private static final int BRAND_XML_TRANSLATION = R.xml.brand_alias_table;

    public static final String INVALID_CARRIER_ID = "-1";

    /**
     * Set only by the first init call, and later contexts are ignored, so getBrand must not run
     * before init.
     */
    private static Context mContext = null;
    private static String mBrand = null;

    public static void init(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "init");
        }

        if (mContext == null) {
            mContext = context;
        } else if (LOCAL_LOG) {
            Logger.verbose(TAG, "BrandManager has already been initialized!");
        }
    }

    private static String getMessageBrand() {
        return SystemProperties.get("msg.product.brand");
    }

    private static String getACGCarrierId() {
        return SystemProperties.get("persist.ril.carrier.id");
    }

    private static String getAcgBrand() {
        String brand = getACGCarrierId();
        // Polls until the carrier id is neither empty nor "-1", reading it again and then waiting
        // one second each round; a valid value read inside the loop still costs one more sleep
        // before the check ends the loop.
        while (brand.isEmpty() || brand.equals(INVALID_CARRIER_ID)) {
            brand = getACGCarrierId();
            TransactionManager.sleep("wait ACG carrier id", 1000);
        }
        return brand;
    }

    public static synchronized String getBrand() {
        // The cached value keeps its case, and only the returned copy is lowercased.
        if(mBrand == null) {
            // ACG-family brands are identified by their carrier id
            mBrand = Build.BRAND.toUpperCase();
            if (mBrand.equals("ACG") || mBrand.equals("LRA") || mBrand.equals("NT") || mBrand.equals("CS")) {
                // For example, build brand "lra" becomes "LRA", and carrier id "5" then gives
                // "ACG5".
                mBrand = "ACG" + getAcgBrand();
            } else {
                String messageBrand = getMessageBrand();
                // The message brand property replaces the build brand exactly as read, without
                // being uppercased.
                if (!messageBrand.isEmpty()) {
                    mBrand = messageBrand;
                }
            }

            HashMap<String, String> translationTable = readTableFromXml(mContext);
            if (translationTable != null) {
                // The lookup is case-sensitive, so the alias table's from values must match the
                // brand in its stored case, such as "ACG5".
                String translation = translationTable.get(mBrand);
                if (translation != null) {
                    mBrand = translation;
                }
            }
        }

        return mBrand.toLowerCase();
    }

    private static HashMap<String, String> readTableFromXml(Context context) {
        HashMap<String, String> translationTable = new HashMap<String, String>();
        XmlResourceParser xmlParser = null;
        try {
            xmlParser = context.getResources().getXml(BRAND_XML_TRANSLATION);
            while (xmlParser != null) {
                // Only alias tags add entries; the root table tag is skipped, any other tag is
                // logged, and a repeated from value overwrites the earlier one.
                int eventType = xmlParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (eventType == XmlPullParser.START_TAG) {
                    String tag = xmlParser.getName();
                    if (tag.equals(XML_TRANSLATION_TAG)) {
                        String from = xmlParser.getAttributeValue(null, XML_FROM_TAG);
                        String to = xmlParser.getAttributeValue(null, XML_TO_TAG);
                        if ((from == null) || (to == null)) {
                            Logger.warn(TAG, "Invalid translation table file format");
                            assert (false) : "Invalid translation table file format";
                        } else {
                            translationTable.put(from, to);
                        }
                    } else if (!tag.equals(XML_START_TAG)) {
                        Logger.warn(TAG, "Invalid translation table file format");
                        assert (false) : "Invalid translation table file format";
                    }
                }
            }
        } catch (IOException e) {
            // On a read or parse error the entries collected so far are still returned, and the
            // parser is closed in the finally block.
            Logger.warn(TAG, "Could not parse XML file", e);
            assert (false) : "Could not parse XML file";
        } catch (XmlPullParserException e) {
            Logger.warn(TAG, "Could not parse XML file", e);
            assert (false) : "Could not parse XML file";
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
        return translationTable;
    }
}
