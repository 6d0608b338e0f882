/*
 * Builds and caches one process-wide table that maps Unicode code points to GSM 7-bit replacement
 * values, loaded from XML resources. getTableInstance creates the static table on first use and
 * picks the 3GPP or 3GPP2 base resource according to MessageSettings.isGSM(). It then reads an
 * optional overlay resource for the current customer. readTableFromXml writes each valid
 * translation entry straight into the shared table, so overlay entries replace base entries that
 * have the same from value. Later calls return the cached instance without reading any resources.
 */
package com.motorola.messaging.mime;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.SparseIntArray;

import com.motorola.messaging.R;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.CustomerManager;
import com.motorola.messaging.settings.MessageSettings;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Sms7bitSettingsProvider class is a parser class to parse the unicode to
 * GSM7Bit equivalent symbol mapping stored in an xml file.
 */
class Sms7BitSettingsProvider {
    private static final String TAG = "Sms7bitStngsProvdr";

    private static final boolean DEBUG = Logger.MSG_DEBUG_ALL;

    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * Shared cache, where null means not built yet; readTableFromXml fills this field directly, so
     * it must be assigned before parsing starts.
     */
    private static SparseIntArray mTranslationTable = null;

    /**
     * Return a SparseInt Array containing the translation data.
     *
     * @param context
     *            The context used to load the XML resources.
     * @return SparseIntArray containing the translation data.
     */
    public static SparseIntArray getTableInstance(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getTableInstance IN, table="
                    + mTranslationTable);
        }

        // Once built, the table is returned as it is, even if parsing left it empty or only partly
        // filled.
        if (mTranslationTable != null)
            return mTranslationTable;

        // The table may not be loaded yet. So go ahead and construct
        // it from the XML data
        mTranslationTable = new SparseIntArray();
        XmlResourceParser parser;
        if (MessageSettings.isGSM()) {
            parser = context.getResources().getXml(R.xml.messaging_preloaded_7bit_translations_3gpp);
        } else {
            parser = context.getResources().getXml(R.xml.messaging_preloaded_7bit_translations_3gpp2);
        }

        readTableFromXml(context, parser);
        parser.close();

        // read overlay xml
        String customer = CustomerManager.getCustomer();
        // The overlay resource name is the customer name plus a fixed suffix; for example,
        // customer "abc" looks up xml/abc_sms_7bit_translation_table.
        String overlayXml = customer + "_sms_7bit_translation_table";
        int id = context.getResources().getIdentifier(overlayXml, "xml", context.getPackageName());
        // getIdentifier returns 0 when the package has no xml resource with that name, and in that
        // case only the base table is used.
        if (id != 0) {
            Logger.info(TAG, "Read overlay for " + overlayXml);
            parser = context.getResources().getXml(id);
            // Overlay entries go through SparseIntArray.put, so a key already loaded from the base
            // file is overwritten.
            readTableFromXml(context, parser);
            parser.close();
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "getTableInstance OUT, table="
                    + mTranslationTable);
        }

        return mTranslationTable;
    }

    /**
     * Read (unicode -> GSM7Bit) mapping data from XML file
     *
     * @param parser
     *            XML parser
     */
    private static void readTableFromXml(Context context,
            XmlResourceParser parser) {
        try {
            // Advances event by event until END_DOCUMENT; END_TAG, TEXT and other events match no
            // case and are skipped.
            while (parser != null) {
                switch (parser.next()) {
                    case XmlResourceParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("translation")) {
                            // -1 is the fallback when an attribute is absent, so an element
                            // without from or to is logged and not stored.
                            int from = parser.getAttributeUnsignedIntValue(
                                    null, "from", -1);
                            int to = parser
                                    .getAttributeUnsignedIntValue(null, "to", -1);
                            if ((from != -1) && (to != -1)) {
                                if (LOCAL_LOG) {
                                    Logger.debug(
                                            TAG,
                                            "Loading mapping "
                                                    + Integer.toHexString(from)
                                                            .toUpperCase()
                                                    + " -> "
                                                    + Integer.toHexString(to)
                                                            .toUpperCase());
                                }
                                mTranslationTable.put(from, to);
                            } else {
                                Logger.warn(TAG,
                                        "Invalid translation table file format");
                                // The assert only fires when assertions are enabled; otherwise the
                                // loop goes on with the next element.
                                assert false : "Invalid translation table file format";
                            }
                        } else if (!name.equals("unicode_to_gsm_7bit_supported_character")) {
                            Logger.warn(TAG,
                                    "Invalid translation table file format");
                            assert false : "Invalid translation table file format";
                        }
                        break;
                    case XmlResourceParser.END_DOCUMENT:
                        return;
                }
            }
        } catch (IOException e) {
            Logger.warn(TAG, "Could not parse XML file", e);
            assert false : "Could not parse XML file";
        } catch (XmlPullParserException e) {
            Logger.warn(TAG, "Could not parse XML file", e);
            assert false : "Could not parse XML file";
        }
    }
}
