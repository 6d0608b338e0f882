/*
 * Works out the device's customer name once and caches it. The name starts from the build's
 * customer id. Four grouped ids are replaced by "ACG" plus a carrier id property, and the code
 * blocks until that property is set. For any other id, a non-empty message-customer property
 * replaces it. The result is then translated through an alias table read from an XML resource and
 * always returned lower-cased. init must run before the first getCustomer call, because reading
 * the alias table needs the stored context. Also sorts an MCC/MNC pair into one of four Customer
 * values.
 */
package com.motorola.messaging.settings;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.messaging.frameworkadapter.motorola.MotoBuild;
import com.motorola.messaging.frameworkadapter.motorola.SystemProperties;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.transaction.TransactionManager;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomerManager {
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * Null until the first getCustomer call, after which it holds the resolved name in its
     * original case and is never recomputed.
     */
    private static String mCustomer;
    /**
     * Kept from the first init call only; getCustomer reads the alias table through it.
     */
    private static Context mContext = null;

    public static void init(Context ctx) {
        if (LOCAL_LOG) {
            Logger.verbose("CustomerManager", "init");
        }

        // Later calls keep the first context and only log.
        if (mContext == null) {
            mContext = ctx;
        }
        else if (LOCAL_LOG) {
            Logger.verbose("CustomerManager", "CustomerManager has already been initialized!");
        }
    }

    private static String getMessageCustomer(){
        return SystemProperties.get("msg.product.customer");
    }

    private static String getACGCarrierId() {
        return SystemProperties.get("persist.ril.carrier.id");
    }

    // Blocks until the ACG carrier id property has been set
    private static String getAcgCustomer() {
        String carrierId = getACGCarrierId();

        // An empty value or "-1" counts as not yet set; the property is re-read, with a one-second
        // sleep after each re-read.
        while (carrierId.isEmpty() || carrierId.equals("-1")) {
            carrierId = getACGCarrierId();
            TransactionManager.sleep("wait ACG carrier id", 1000L);
        }

        return carrierId;
    }

    public static synchronized String getCustomer() {
        if (mCustomer == null) {
            // Upper-casing lets the build id match the grouped names in any case, e.g. "lra"
            // becomes "LRA".
            mCustomer = MotoBuild.CUSTOMERID.toUpperCase();

            if (mCustomer.equals("ACG") || mCustomer.equals("LRA") ||
                    mCustomer.equals("NT")  || mCustomer.equals("CS")) {

                // For example, a carrier id of "5" gives "ACG5".
                mCustomer = "ACG" + getAcgCustomer();
            }
            else {
                String msgCustomer = getMessageCustomer();
                // A non-empty message-customer property is used as read, without upper-casing.
                if (!msgCustomer.isEmpty()) {
                    mCustomer = msgCustomer;
                }
            }

            // Translate, if needed
            HashMap<String, String> customerAliasTable = readTableFromXml(mContext);
            if (customerAliasTable != null) {
                // The key is the name in its current case, so an alias "from" attribute must match
                // it exactly, e.g. "ACG5" rather than "acg5".
                String newCustomer = customerAliasTable.get(mCustomer);
                if (newCustomer != null) {
                    mCustomer = newCustomer;
                }
            }
        }

        // The cache keeps the translated name, so lower-casing is redone on every call.
        return mCustomer.toLowerCase();
    }

    public enum Customer {
        NONE,
        UNKNOWN,
        VERIZON,
        USC
    }

    public static Customer getCustomerFromMccMnc(String mcc, String mnc) {

        // A null or empty code on either side gives NONE, not UNKNOWN.
        if (mcc == null || mnc == null || TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc)) {
            return Customer.NONE;
        }

        // Exact string comparison, so the MNC's leading zeros matter: ("311","480") gives VERIZON,
        // ("311","220") gives USC, and any other pair gives UNKNOWN.
        if ((mcc.equals("310") && mnc.equals("004")) || (mcc.equals("311") && mnc.equals("480"))
                || (mcc.equals("204") && mnc.equals("04"))) {
            return Customer.VERIZON;
        }
        else if ((mcc.equals("311") && mnc.equals("220")) || (mcc.equals("311") && mnc.equals("580"))
                || (mcc.equals("311") && mnc.equals("225"))) {
            return Customer.USC;
        }
        else {
            return Customer.UNKNOWN;
        }
    }

    /**
     * Builds a from-to map from each "alias" element of the customer_alias_table XML resource; the
     * result is empty rather than null when nothing is read.
     */
    private static HashMap<String, String> readTableFromXml(Context context) {
        HashMap<String, String> aliasTable = new HashMap<String, String>();
        final String TAG_CUSTOMERALIASTABLE = "customer_alias_table";
        final String TAG_PHONE = "alias";
        final String ATTR_FROM = "from";
        final String ATTR_TO = "to";

        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(R.xml.customer_alias_table);
            while (parser != null) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (eventType) {
                case XmlPullParser.START_TAG: {
                    String startTag = parser.getName();
                    if (startTag.equals(TAG_PHONE)) {
                        String from = parser.getAttributeValue(null, ATTR_FROM);
                        String to = parser.getAttributeValue(null, ATTR_TO);
                        if (from != null && to != null) {
                            // A repeated "from" value overwrites the earlier entry.
                            aliasTable.put(from, to);
                        }
                        else {
                            Logger.warn("CustomerManager", "Invalid translation table file format");
                            // The assert fires only when assertions are enabled; otherwise the
                            // element is skipped and parsing continues.
                            assert(false) : "Invalid translation table file format";
                        }
                    }
                    else if (!startTag.equals(TAG_CUSTOMERALIASTABLE)) {
                        Logger.warn("CustomerManager", "Invalid translation table file format");
                        assert(false) : "Invalid translation table file format";
                    }

                    break;
                }
                }
            }

        }
        catch (IOException e) {
            // On a read or parse failure, the entries gathered so far are still returned.
            Logger.warn("CustomerManager", "Could not parse XML file", e);
            assert(false) : "Could not parse XML file";
        }
        catch (XmlPullParserException e) {
            Logger.warn("CustomerManager", "Could not parse XML file", e);
            assert(false) : "Could not parse XML file";
        }
        finally {
            if (parser != null) {
                parser.close();
            }
        }

        return aliasTable;
    }
}
