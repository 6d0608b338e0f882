/*
 * Fills the private "MsgSettings" preferences from XML resources. checkVersionSettings reloads the
 * version_settings resource on every run and reports whether the version value changed. When it
 * did, or on a BOTA upgrade, or when the default-values flag is unset, loadStaticSettings rewrites
 * the defaults. It loads the base message_settings file first, then the product, carrier and
 * product-plus-carrier overlays in that order, so later files override earlier keys. After a
 * version change, and only if the settings provider already exists, it asks the provider in the
 * background to reload. updateStaticSettings rewrites existing keys, keeping the type of each
 * stored value.
 */
package com.motorola.messaging.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.motorola.messaging.R;
import com.motorola.contracts.messaging.Provider;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class MessageSettingsLoader {

    private Context mContext;

    /**
     * Target of every write here; it must be set by initSettingsLoader before any load or update
     * method runs.
     */
    private SharedPreferences mStaticSharedPreferences;

    public MessageSettingsLoader(Context ctx) {
        mContext = ctx;
        // Subclasses can override initSettingsLoader to choose a different preferences file.
        initSettingsLoader();
    }

    public void loadStaticSettings(boolean onBotaUpgrade) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "loadStaticSettings()");
        }

        // checkVersionSettings is called on every run, so the version_settings values are written
        // even when no defaults are reloaded.
        boolean hasDefault = hasSetDefaultValues();
        boolean sameVersion = checkVersionSettings();

        if(Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "sameVersion= " + sameVersion);
            Logger.debug("MessageSettingsLoader", "hasDefault= " + hasDefault);
            Logger.debug("MessageSettingsLoader", "onBotaUpgrade= " + onBotaUpgrade);
        }

        // Any one of the three conditions triggers a full reload of defaults and overlays.
        if (onBotaUpgrade || !hasDefault || !sameVersion) {
            if (Logger.MSG_DEVELOPMENT) {
                Logger.debug("MessageSettingsLoader", "Loading STATIC SETTINGS DEFAULT VALUES");
            }

            SharedPreferences.Editor editor = mStaticSharedPreferences.edit();
            // First, load default settings
            loadSettingsFromXml(editor, R.xml.message_settings);

            // Next, load overlaid settings
            Integer overlayResourcesId[] = getSortedSettingsOverlayResourceList();
            for (int resourceId : overlayResourcesId) {
                loadSettingsFromXml(editor, resourceId);
            }

            // A generated user agent takes precedence; otherwise one is built from the configured
            // format, and if there is no format the XML value stays.
            if (MessageSettings.shallGenerateUserAgent()) {
                editor.putString("mms_user_agent", MessageSettings.generateUserAgent());
                editor.apply();
            }
            else if (!TextUtils.isEmpty(MessageSettings.getMmsUserAgentFormat())) {
                editor.putString("mms_user_agent"
                        , MessageSettings.generateUserAgentFromFormat());
                editor.apply();
            }

            if (MessageSettings.shallGenerateUaprof()) {
                editor.putString("mms_x_wap_profile_url", MessageSettings.generateUaprof());
                editor.apply();
            }
        }

        // Runs even when nothing was reloaded, but acts only on a version change.
        updateSettingsOnProvider(sameVersion);
    }

    private void updateSettingsOnProvider(boolean sameVersion) {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "updateSettingsOnProvider()");
        }

        boolean settingsProviderCreated = MessageSettings.getMessageSettingsProviderCreated();

        if(Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "settingsProviderCreated= " + settingsProviderCreated);
            Logger.debug("MessageSettingsLoader", "sameVersion= " + sameVersion);
        }

        // Nothing is sent until the provider has been created, since there are no provider
        // settings to refresh before then.
        if (settingsProviderCreated && !sameVersion) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (Logger.MSG_DEVELOPMENT) {
                        Logger.debug("MessageSettingsLoader", "Update all settings on message provider!");
                    }

                    // Builds the provider's settings content URI with the path segment
                    // "load_static_settings" appended.
                    Uri allSettingsUri = Provider.MessageSettingsColumns.CONTENT_URI
                            . buildUpon()
                            . appendPath("load_static_settings").build();
                    mContext.getContentResolver().update(allSettingsUri, null, null, null);
                }
            };
            // The provider update runs off the calling thread through the task manager.
            TaskManager.getInstance().runBackgroundTask(runnable, "update_provider_settings");
        }
    }

    /**
     * Returns zero to three resource ids, in ascending precedence order.
     */
    public Integer[] getSortedSettingsOverlayResourceList() {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "Read overlay for carrier "
                    + CustomerManager.getCustomer() + " for product " + Build.DEVICE);
        }

        List<Integer> overlays = new ArrayList<Integer>();

        // For example, device "foo" with customer "acg5" is looked up as foo_overlay, acg5_overlay
        // and foo_acg5_overlay.
        String productName = Build.DEVICE.toLowerCase();
        int productOverlay = getOverlayResourceId(productName);
        if (productOverlay != 0) {
            if (Logger.MSG_DEVELOPMENT) {
                Logger.debug("MessageSettingsLoader", "Found product overlay for : "
                        + productName);
            }
            overlays.add(Integer.valueOf(productOverlay));
        }

        String carrierName = CustomerManager.getCustomer();
        int carrierOverlay = getOverlayResourceId(carrierName);
        if (carrierOverlay != 0) {
            if (Logger.MSG_DEVELOPMENT) {
                Logger.debug("MessageSettingsLoader", "Found carrier overlay for: "
                        + carrierName);
            }
            overlays.add(Integer.valueOf(carrierOverlay));
        }

        String productCarrier = productName + "_" + carrierName;
        int completeOverlay = getOverlayResourceId(productCarrier);
        if (completeOverlay != 0) {
            if (Logger.MSG_DEVELOPMENT) {
                Logger.debug("MessageSettingsLoader", "Found product and carrier overlay for: "
                        + productCarrier);
            }
            overlays.add(Integer.valueOf(completeOverlay));
        }

        return overlays.toArray(new Integer[overlays.size()]);
    }

    public int getOverlayResourceId(String overlayName) {
        // getIdentifier returns 0 when no xml resource has that name, and callers treat 0 as no
        // overlay.
        return mContext.getResources().getIdentifier(overlayName.toLowerCase() + "_overlay",
                "xml", mContext.getPackageName());
    }

    private void loadSettingsFromXml(SharedPreferences.Editor editor, int xmlResourceId) {

        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "Loading overlays from: "
                    + mContext.getResources().getResourceName(xmlResourceId));
        }

        final String TAG_SETTINGS = "settings";
        final String TAG_SETTING = "setting";
        final String ATTR_NAME = "name";
        final String ATTR_VALUE = "value";
        final String ATTR_TYPE = "type";

        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(xmlResourceId);

            while (parser != null) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String startTag = parser.getName();

                        if (startTag.equals(TAG_SETTING)) {
                            String name = parser.getAttributeValue(null, ATTR_NAME);
                            String value = parser.getAttributeValue(null, ATTR_VALUE);
                            String type = parser.getAttributeValue(null, ATTR_TYPE);

                            // The value may be an empty string but must be present, while name and
                            // type must be non-empty.
                            if (!TextUtils.isEmpty(name) && value != null && !TextUtils.isEmpty(type)) {
                                if (Logger.MSG_DEVELOPMENT) {
                                    Logger.debug("MessageSettingsLoader", "Loading setting " + name + " -> " + value);
                                }
                                insertSharedPreference(editor, type, name, value);
                            }
                            else {
                                Logger.warn("MessageSettingsLoader", "Empty name, value or type at xml file!");
                            }
                        }
                        else if (!startTag.equals(TAG_SETTINGS)) {
                            // Any tag other than "settings" or "setting" aborts the whole load.
                            throw new RuntimeException("Invalid xml file format");
                        }

                        break;
                    }
                }
            }
        }
        catch (IOException ex) {
            throw new RuntimeException("Could not parse XML file");
        }
        catch (XmlPullParserException ex) {
            throw new RuntimeException("Could not parse XML file");
        }
        finally {
            if (parser != null) {
                parser.close();
            }
            // Because this runs in finally, settings put before a failure are still applied.
            if (editor != null) {
                editor.apply();
            }
        }
    }

    /**
     * Returns true only when the version value is unchanged, case-insensitively, after
     * version_settings is re-applied.
     */
    public boolean checkVersionSettings() {
        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "checkVersionSettings");
        }

        boolean result = false;
        String oldVersionSettings = MessageSettings.getVersionSettings();
        SharedPreferences.Editor editor = mStaticSharedPreferences.edit();

        // load version settings file
        loadSettingsFromXml(editor, R.xml.version_settings);

        String newVersionSettings = MessageSettings.getVersionSettings();

        if (Logger.MSG_DEVELOPMENT) {
            Logger.debug("MessageSettingsLoader", "oldVersionSettings: " + oldVersionSettings);
            Logger.debug("MessageSettingsLoader", "newVersionSettings: " + newVersionSettings);
        }

        if (oldVersionSettings.equalsIgnoreCase(newVersionSettings)) {
            result = true;
        }

        return result;
    }

    /**
     * The flag lives in its own preferences file under the same name, and reads false when it was
     * never written.
     */
    public boolean hasSetDefaultValues() {
        final String HAS_SET_DEFAULT_VALUES = "_has_set_default_values";
        SharedPreferences hasSetDefaultValues
            = mContext.getSharedPreferences(HAS_SET_DEFAULT_VALUES, 0);
        return hasSetDefaultValues.getBoolean(HAS_SET_DEFAULT_VALUES, false);
    }

    /**
     * The type match is case-insensitive, so "Integer" and "integer" both select putInt.
     */
    private void insertSharedPreference(SharedPreferences.Editor editor, String type,
            String name, String value) {
        try {
            if (type.equalsIgnoreCase("integer")) {
                // A value such as "12a" throws NumberFormatException, which is logged below and
                // the setting skipped.
                editor.putInt(name, Integer.parseInt(value));
            }
            else if (type.equalsIgnoreCase("boolean")) {
                // parseBoolean never throws: any value other than "true", in any case, stores
                // false.
                editor.putBoolean(name, Boolean.parseBoolean(value));
            }
            else if (type.equalsIgnoreCase("long")) {
                editor.putLong(name, Long.parseLong(value));
            }
            else if (type.equalsIgnoreCase("string")) {
                editor.putString(name, value);
            }
            else {
                // This exception is not caught by the NumberFormatException handler, so it reaches
                // the caller.
                throw new IllegalArgumentException("Unknown shared_preference type \""
                        + type + "\" for property \""
                        + name + "\". Please review settings files and its overlays.");
            }
        }
        catch (NumberFormatException e) {
            Logger.error("MessageSettingsLoader", "Wrong value type at xml file for property " + name);
        }
    }

    protected void initSettingsLoader() {
        mStaticSharedPreferences = mContext.getSharedPreferences("MsgSettings",
                Context.MODE_PRIVATE);
    }

    /**
     * Names not already stored are ignored, so this can change but never add settings.
     */
    public void updateStaticSettings(Map<String, String> settings) {
        SharedPreferences.Editor staticPreferencesEditor = mStaticSharedPreferences.edit();

        for (Map.Entry<String, String> entry : settings.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();

            if (mStaticSharedPreferences.contains(name)) {
                // The stored value's class name ("Integer", "Boolean", ...) serves as the type
                String type = mStaticSharedPreferences.getAll().get(name).getClass().getSimpleName();

                insertSharedPreference(staticPreferencesEditor, type, name, value);
            }
        }

        // One apply commits every change from the map together.
        staticPreferencesEditor.apply();
    }
}
