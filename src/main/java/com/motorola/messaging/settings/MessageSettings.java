/*
 * Keeps the messaging app's configuration as static, process-wide state. init stores the context,
 * opens two private SharedPreferences stores (static per-build values filled by the settings
 * loader, and dynamic runtime values), sets up the default preferences, and starts a background
 * probe for optional activities. Most getters read one key from one of these stores with a fixed
 * fallback; others read system properties, the telephony service or the device settings tables.
 * The SMS encoding logic picks a comma-separated row from the static store by language and
 * country, caches its default method and option visibility in static fields, and writes the chosen
 * method to the default preferences. Call init before any method that touches the stores, the
 * context or the telephony manager, because those fields stay null until then.
 */
package com.motorola.messaging.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.motorola.contracts.messaging.Provider;
import com.motorola.messaging.activity.MessagingPreferenceActivity;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.frameworkadapter.motorola.MotoBuild;
import com.motorola.messaging.frameworkadapter.motorola.MotorolaSettings;
import com.motorola.messaging.frameworkadapter.motorola.SystemProperties;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.transaction.NetworkManager;
import com.motorola.messaging.util.MessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the fields below are shared by every caller in the process, and their
 * values depend on init having run.
 */
public class MessageSettings {

    /**
     * Copied from the logger's development flag when the class loads; it gates the verbose and
     * debug logging throughout, and dumpSettings does nothing when it is false.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    /**
     * Public copy of the logger's unit-test flag; getAppVersion embeds it in the version string as
     * "ut=".
     */
    public static final boolean MSG_UNIT_TEST_ENABLED = Logger.MSG_UT;

    // Emulate phone type, used only for debug purpose
    public enum PhoneType { NONE, GSM , CDMA, WORLD_GSM, WORLD_CDMA, LTE };
    /**
     * getMmsMaxVideoWidth and getMmsMaxVideoHeight map QCIF to 176x144, QVGA to 320x240 and VGA to
     * 640x480; ORIGINAL matches no case and leaves Integer.MAX_VALUE, which means no cap.
     */
    public enum MmsMaxVideoResolution { ORIGINAL, QCIF, QVGA, VGA };

    /**
     * Built once by getAppVersion and reused on every later call, so values that getAppVersion
     * reads later (such as the package version) do not change it.
     */
    private static String mAppVersion;
    /**
     * Set in init; isCDMA, isGSM and isSIMCardAbsent dereference it, so calling them before init
     * fails.
     */
    private static TelephonyManager mTelephonyManager;

    /**
     * Visibility flags for the four encoding choices, filled from fields 1 to 4 of the selected
     * encoding row by loadEncodingOptions; while all are false, checkIfSelectedMethodIsValid
     * rejects every method.
     */
    private static boolean mShow7BitOption = false;
    private static boolean mShow16BitOption = false;
    private static boolean mShowSingleShiftOption = false;
    private static boolean mShowLockingShiftOption = false;
    /**
     * Field 0 of the selected encoding row, used as the fallback for getEncodingMethod; it stays 0
     * (GSM 7 bit) until loadEncodingOptions runs.
     */
    private static int mLanguageDefaultOption = 0;

    /**
     * Created in init from a throwaway WebView; generateUserAgent reads its user agent string, so
     * it is null before init.
     */
    private static WebSettings mWebSettings;

    /**
     * When not NONE, this overrides the real answers in isCDMA, isGSM, isWorldPhone and
     * isMMSHIPRIEnabled; it starts at NONE, so those methods use the telephony service and system
     * properties.
     */
    private static PhoneType mEmulatePhone = PhoneType.NONE;

    // Information regarding the LINE segment supported by this build
    private static String LINE = "MSG-STAB-02-JB";

    /**
     * Null until init; getAppVersion checks it so it can still build a string (with "NA" values)
     * before init.
     */
    private static Context mContext = null;
    /**
     * A non-null loader marks init as done; init returns early on later calls, so the first
     * context passed in is the one kept.
     */
    private static MessageSettingsLoader mSettingsLoader;
    /**
     * The app's default SharedPreferences, which hold user-facing choices such as the encoding
     * method, the language and country, delivery reports and the message limit per thread.
     */
    private static SharedPreferences mDefaultPrefs;

    /* Settings that can be stored in Settings Database directly:
     1. static, which do not change after manufacture
     2. dynamic, which can change during time
    */
    private static SharedPreferences mStaticSettings;
    /**
     * Backed by the "MsgDynamicSettings" file; it holds values that change at runtime, such as the
     * email gateway number, the storage-full flag, dialog states and the saved draft text.
     */
    private static SharedPreferences mDynamicSettings;

    /**
     * Null until the first getMemFullThreshold call, after which the secure setting is never read
     * again in this process.
     */
    private static Long mMemFullThreshold = null;
    /**
     * These three flags start false and are set only by the low-priority task started in init; a
     * read before that task finishes sees false.
     */
    private static Boolean mIsLocationAppAvailable = false;
    private static Boolean mIsNamecardSupported = false;
    private static Boolean mIsContactPickerSupported = false;
    /**
     * Null until isNumberFormattingEnabled reads the settings table once and caches the result.
     */
    private static Boolean mNumberFormattingEnabled;

    /**
     * Null until isAP20Processor reads the board platform property once.
     */
    private static Boolean sIsAP20Processor;

    // init() needs to be called to initialize the settings; later calls are ignored
    public static void init(Context context) {
        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "init");
        }

        // The loader is assigned only further down, so a second init call, even with a different
        // context, changes nothing.
        if (mSettingsLoader != null) {
            if (LOCAL_LOG) {
                Logger.verbose("MessageSettings", "MessageSettings has already been initialized!");
            }
            return;
        }

        mContext = context;

        // mContext is assigned just before this line so that getAppVersion can read the package
        // version; because the result is cached, a call made before init would have kept "NA" for
        // good.
        Logger.info("MessageSettings", "MSG-STATUS version=" + getAppVersion());

        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // WebView settings are used for generating the user agent
        mWebSettings = new WebView(mContext).getSettings();

        // A preferences file under the old name in shared_prefs marks a BOTA upgrade; when no such
        // file exists, the normal default-preference path runs.
        boolean onBotaUpgrade = false;
        File oldPrefFile = getOldPreferenceFile();
        if (oldPrefFile.exists()) {
            onBotaUpgrade = true;
        }

        // Must be created before loadSettings, which calls loadStaticSettings on it; its non-null
        // value is also the "already initialized" marker checked above.
        mSettingsLoader = new MessageSettingsLoader(mContext);
        // Opens both stores before either branch below runs, because adjustOldPreferenceFile and
        // loadDefaultPreferences both read mStaticSettings.
        loadSettings(onBotaUpgrade);

        // Migrate the old preference file on a BOTA upgrade, otherwise load the default preferences
        if (onBotaUpgrade) {
            // The migration branch sets mDefaultPrefs itself and skips loadDefaultPreferences, so
            // the user values it renamed into place are not cleared and replaced by defaults.
            adjustOldPreferenceFile(oldPrefFile);
        } else {
            mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // false means defaults are written only if the loader reports that they were never
            // set; loadDefaultPreferences then starts loading the encoding settings.
            loadDefaultPreferences(false);
        }

        // Runs the package manager queries away from the calling thread; isLocationAppAvailable,
        // isNamecardSupported and isContactPickerEnabled report false until it completes.
        Runnable initRunnable = new Runnable() {

            @Override
            public void run() {
                // Check whether LocationApp is existed or not.
                Intent activate = new Intent("com.motorola.contextual.location.ils.IlsShareLocation");
                mIsLocationAppAvailable = MessageUtils.isActivityAvailable(mContext, activate);

                // Check whether contact pick is existed or not.
                activate = new Intent("motorola.intent.action.PICK");
                // The default category and the contact item MIME type restrict the query to
                // pickers that handle a single contact.
                activate.addCategory(Intent.CATEGORY_DEFAULT);
                activate.setType("vnd.android.cursor.item/contact");
                mIsNamecardSupported = MessageUtils.isActivityAvailable(mContext, activate);

                activate = new Intent("motorola.intent.ACTION_MULTIPLE_PICK");
                // setData returns the same intent, so the multiple-pick action is checked together
                // with the phone content URI as its data.
                mIsContactPickerSupported = MessageUtils.isActivityAvailable(mContext,
                        activate.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
            }
        };

        TaskManager.getInstance().runLowPriorityTask(initRunnable, "init_settings");
    }

    /**
     * Returns the path <app data dir>/shared_prefs/<old file name>; the file need not exist, since
     * init only tests exists() and adjustOldPreferenceFile renames it.
     */
    private static File getOldPreferenceFile() {
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        File sharedPrefDir = new File(appInfo.dataDir, "shared_prefs");
        File oldPrefFile = new File(sharedPrefDir, "com.motorola.blur.conversations_preferences.xml");
        return oldPrefFile;
    }

    // Opens the static and dynamic settings and loads the static ones
    private static void loadSettings(boolean onBotaUpgrade) {

        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "loadSettings");
        }

        // Mode 0 is Context.MODE_PRIVATE, so both files are readable only by this app's uid.
        mStaticSettings = mContext.getSharedPreferences("MsgSettings", 0);
        mDynamicSettings = mContext.getSharedPreferences("MsgDynamicSettings", 0);
        // The loader fills the static store; the upgrade flag is passed through so it can treat a
        // BOTA upgrade differently.
        mSettingsLoader.loadStaticSettings(onBotaUpgrade);

        dumpSettings();
    }

    /**
     * Logs every key=value pair of the dynamic store, then of the static store, or notes that a
     * store is empty; it has no effect when LOCAL_LOG is false.
     */
    private static void dumpSettings() {
        if (LOCAL_LOG) {
            Map<String, ?> params = mDynamicSettings.getAll();
            if (params.isEmpty()) {
                Logger.debug("MessageSettings", "Dynamic settings is empty.");
            } else {
                Logger.debug("MessageSettings", "List of dynamic settings");
                for (String key : params.keySet()) {
                    Logger.debug("MessageSettings", "" + key + "= " + params.get(key));
                }
            }

            params = mStaticSettings.getAll();
            if (params.isEmpty()) {
                Logger.debug("MessageSettings", "Static settings is empty.");
            } else {
                Logger.debug("MessageSettings", "List of static settings");
                for (String key : params.keySet()) {
                    Logger.debug("MessageSettings", "" + key + "= " + params.get(key));
                }
            }
        }
    }

    // Loads the encoding options on a background task when shift tables are enabled
    public static void loadEncodingSetting() {
        // The system property telephony.sms.shift_table chooses the path: when true, the
        // language-specific options are loaded on a background task; otherwise the static
        // DefaultEncodingMethod overwrites whatever method the user had chosen.
        if (getEncodingPreferencesEnabled()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // false keeps the stored method for now; the next lines check it against the
                    // options just loaded.
                    loadEncodingOptions(false);

                    // If nothing is stored, this returns the language default that was just
                    // loaded. Example: stored method 2 but the row hides single shift, so 2 fails
                    // the check and the row's default is written instead.
                    int encodingMethod = getEncodingMethod();
                    if (checkIfSelectedMethodIsValid(encodingMethod)) {
                        setEncodingMethod(encodingMethod);
                    } else {
                        setEncodingMethod(mLanguageDefaultOption);
                    }
                }
            };

            TaskManager.getInstance().runBackgroundTask(runnable, "load_encoding_options");
        } else {
            setEncodingMethod(getDefaultEncodingMethod());
        }
    }

    /**
     * Maps methods 0 to 3 to their visibility flag; any other value, for example -1 or 4, falls to
     * default and is reported invalid.
     */
    private static boolean checkIfSelectedMethodIsValid(int encodingMethod) {
        boolean result = false;

        switch (encodingMethod) {
            case 0: // GSM 7 bit
                if (mShow7BitOption) {
                    result = true;
                }
                break;
            case 1: // UCS2
                if (mShow16BitOption) {
                    result = true;
                }
                break;
            case 2: // single shift table
                if (mShowSingleShiftOption) {
                    result = true;
                }
                break;
            case 3: // locking shift table
                if (mShowLockingShiftOption) {
                    result = true;
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Emulation takes priority; otherwise the answer comes from the live telephony phone type, so
     * it can only be true after init.
     */
    public static boolean isCDMA() {
        boolean result = false;
        if (mEmulatePhone != PhoneType.NONE) {
            result = (mEmulatePhone == PhoneType.CDMA || mEmulatePhone == PhoneType.WORLD_CDMA);
        } else {
            result = (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA);
        }
        return result;
    }

    /**
     * Same pattern as isCDMA; for a world phone, the GSM or CDMA half of the emulated type
     * decides.
     */
    public static boolean isGSM() {
        boolean result = false;
        if (mEmulatePhone != PhoneType.NONE) {
            result = (mEmulatePhone == PhoneType.GSM || mEmulatePhone == PhoneType.WORLD_GSM);
        } else {
            result = (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM);
        }
        return result;
    }

    // Checks if phone is world phone or not
    public static boolean isWorldPhone() {
        boolean result = false;
        if (mEmulatePhone != PhoneType.NONE) {
            result = (mEmulatePhone == PhoneType.WORLD_GSM || mEmulatePhone == PhoneType.WORLD_CDMA);
        } else {
            // Only a property that parses as the integer 1 makes this true; an empty, non-numeric
            // or other value gives false. For example "01" gives true and "yes" gives false.
            String value = SystemProperties.get("ro.telephony.gsm-routes-us-smsc");
            if (!TextUtils.isEmpty(value)) {
                try {
                    int valueInt = Integer.parseInt(value);
                    result = (valueInt == 1);
                } catch (NumberFormatException ex) {
                }
            }
        }
        return result;
    }

    public static boolean isMMSHIPRIEnabled() {
        boolean result = false;
        if (mEmulatePhone != PhoneType.NONE) {
            result = (mEmulatePhone == PhoneType.LTE);
        } else {
            // The default false applies when the property is not set.
            result = SystemProperties.getBoolean("ro.mot.phonemode.vzw4gphone", false);
        }
        return result;
    }

    public static boolean isSIMCardAbsent() {
        if (LOCAL_LOG) {
            // This log line calls isGSM and getSimState separately from the checks below, so the
            // values it logs may differ from the ones used.
            Logger.verbose("MessageSettings", "isSIMCardAbsent, isGSM=" + isGSM() + ", SimState=" + mTelephonyManager.getSimState());
        }

        boolean result = false;
        int simState = mTelephonyManager.getSimState();

        // Only GSM phones can report an absent SIM here; on CDMA this returns false even when the
        // SIM state is ABSENT.
        if (isGSM() && simState == TelephonyManager.SIM_STATE_ABSENT) {
            result = true;
        }

        return result;
    }

    /*
     * GSM method of encoding Returns one of the following values: 0 indicates
     * usage of GSM 7 bit, 1 indicates UCS2 usage, 2 indicates
     * GSM_SINGLE_SHIFT and 3 indicates GSM_LOCKING_SHIFT
     */
    public static int getEncodingMethod() {
        // When no method is stored, this returns the cached language default, which is 0 until
        // loadEncodingOptions runs.
        return mDefaultPrefs.getInt("sms_encoding_setting", mLanguageDefaultOption);
    }

    /*
     * GSM method of language EncodingMethod
     */
    public static String getLanguageEncodingMethod() {
        // The literal "default" (compared without regard to case by readers) means "follow the
        // device locale" in getCurrentLanguage and loadEncodingOptions.
        return mDefaultPrefs.getString("sms_language_encoding_setting", "default");
    }

    public static void setLanguageEncodingMethod(String value) {
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // getLanguageEncodingMethod sees the new value immediately.
        mDefaultPrefs.edit().putString("sms_language_encoding_setting", value).apply();
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "setLanguageEncodingMethod in settings value: " + value);
        }
    }

    public static void setCountryEncodingMethod(String value) {
        mDefaultPrefs.edit().putString("sms_country_encoding_setting", value).apply();
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "setCountryEncodingMethod in settings value: " + value);
        }
    }

    public static String getCountryEncodingMethod() {
        // An empty country makes loadEncodingOptions build a language-only key such as
        // "encoding_por".
        return mDefaultPrefs.getString("sms_country_encoding_setting", "");
    }

    public static int getLanguageEncodingMethodIndex() {
        // Stored apart from the language string; this class does not keep the two in step, so
        // callers that change one must update the other.
        return mDefaultPrefs.getInt("sms_language_encoding_index_setting", 0);
    }

    public static void setLanguageEncodingMethodIndex(int value) {
        mDefaultPrefs.edit().putInt("sms_language_encoding_index_setting", value).apply();
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "setLanguageEncodingMethodIndex in settings value == " + value);
        }
    }

    /*
     * GSM method of setting the encoding, see getEncodingMethod() for the possible values
     */
    public static void setEncodingMethod(int value) {
        // Does no range check; an out-of-range value is stored as given, and only
        // loadEncodingSetting later replaces it when it fails checkIfSelectedMethodIsValid.
        mDefaultPrefs.edit().putInt("sms_encoding_setting", value).apply();
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "SetEncodingMethod in settings value == " + value);
        }
    }

    /*
     * CDMA method of encoding
     */
    public static boolean getSmsForce7BitEncoding() {
        //value == 0 corresponds to 7 bit usage
        boolean value = getEncodingMethod() == 0;

        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "SmsForce7BitEncoding=" + value);
        }
        return value;
    }

    /*
     * Returns the sorted list of static setting keys starting with "encoding"
     */
    public static ArrayList<String> getAvailableEncodingLanguages() {
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "Enter getAvailableLanguages");
        }

        // Collects every static key that starts with "encoding", including "encoding_default" and
        // any language or language_country rows.
        ArrayList<String> availableLanguages = new ArrayList<String>();
        Map<String, ?> params = mStaticSettings.getAll();

        for (String key : params.keySet()) {
           if (key.startsWith("encoding")) {
               availableLanguages.add(key);
               if (LOCAL_LOG) {
                   Logger.debug("MessageSettings", "availableLanguage key: " + key);
               }
            }
        }

        // The sort is by string order, so "encoding_default" comes before "encoding_eng_USA"
        // because 'd' sorts before 'e'.
        Collections.sort(availableLanguages);
        return availableLanguages;
    }

    /*
     * Returns if national table is supported
     */
    public static boolean getIfSupportNationalTable() {
        boolean ifSupport = false;
        int encodingMethod = getEncodingMethod();
        if ((encodingMethod == 2) || (encodingMethod == 3)) {
             ifSupport = true;
        }
        if (LOCAL_LOG) {
            if (ifSupport) {
                Logger.debug("MessageSettings", "ifSupportNationalTable == true");
            } else {
                Logger.debug("MessageSettings", "ifSupportNationalTable == false");
            }
        }
        return ifSupport;
    }

    /*
     * Returns if LockingShiftTable is supported
     */
    public static boolean getIfSupportLockingShiftTable() {
        boolean ifSupport = false;
        int encodingMethod = getEncodingMethod();
        if (encodingMethod == 3) {
            ifSupport = true;
        }
        if (LOCAL_LOG) {
            if (ifSupport) {
                Logger.debug("MessageSettings", "getIfSupportLockingShiftTable == true");
            } else {
                Logger.debug("MessageSettings", "getIfSupportLockingShiftTable == false");
            }
        }
        return ifSupport;
    }

    /*
     * Returns Current Language in the format LL (ISO 3 char)
     */
    public static String getCurrentLanguageLocale() {
        // Gives the ISO 639-2 code of the default locale, for example "eng" for English.
        return Locale.getDefault().getISO3Language();
    }

    /*
     * Returns Current Language in the format LL (ISO 3 char) depend on
     * if preference language is default or not.
     */
    public static String getCurrentLanguage() {
        // Reads the preference twice; any case of "default" maps to the locale's three-letter
        // language, and any other stored value is returned as it is.
        if (getLanguageEncodingMethod().equalsIgnoreCase("default")) {
            return Locale.getDefault().getISO3Language();
        }

        return getLanguageEncodingMethod();
    }

    /*
     * Returns Current Country in the format CC (ISO 3 char)
     */
    public static String getCurrentCountry() {
        // Gives the ISO 3166 alpha-3 code of the default locale, for example "USA".
        return Locale.getDefault().getISO3Country();
    }

    public static boolean getMmsEncodingUTF8() {
        return mStaticSettings.getBoolean("MmsEncodingUTF8", false);
    }

    /*
     Based on current country and languageLocale loads:
     * the default encoding method for that language, 
     * and the visibility of each possible encoding option. 
     */
    public static void loadEncodingOptions(boolean resetLangDefault) {
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "Enter loadEncodingOptions");
        }

        String config_name_auto;
        String language = getLanguageEncodingMethod();
        if (language.equalsIgnoreCase("default")) {
            config_name_auto = "encoding_" + getCurrentLanguageLocale() + "_" + getCurrentCountry();
        } else {
            String country = getCountryEncodingMethod();
            if (country.isEmpty()) {
                config_name_auto = "encoding_" + language;
            } else {
                config_name_auto = "encoding_" + language + "_" + country;
            }
        }
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "loadEncodingOptions Name: " + config_name_auto);
        }
        // A missing or empty row falls back to "encoding_default", so that key must exist for an
        // unlisted locale.
        String language_setting = mStaticSettings.getString(config_name_auto, "");
        if (TextUtils.isEmpty(language_setting)) {
            language_setting = mStaticSettings.getString("encoding_default", "");
        }
        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "loadEncodingOptions Value: " + language_setting);
        }
        // Example encoding_eng_usa = "0, true, true, false, false"
        String[] config_settings = language_setting.split(",");

        // The row must have at least five comma-separated fields; field 0 is not trimmed, so it
        // must be a bare integer. parseBoolean returns true only for "true" in any case, so any
        // other text hides that option.
        mLanguageDefaultOption = Integer.parseInt(config_settings[0]);
        mShow7BitOption = Boolean.parseBoolean(config_settings[1].trim());
        mShow16BitOption = Boolean.parseBoolean(config_settings[2].trim());
        mShowSingleShiftOption = Boolean.parseBoolean(config_settings[3].trim());
        mShowLockingShiftOption = Boolean.parseBoolean(config_settings[4].trim());

        // set the encoding method to default if reseting the language and current method it's different
        if (resetLangDefault && (mLanguageDefaultOption != getEncodingMethod())) {
            setEncodingMethod(mLanguageDefaultOption);
        }

        if (LOCAL_LOG) {
            Logger.debug("MessageSettings", "mLanguageDefaultOption: " + mLanguageDefaultOption);
            Logger.debug("MessageSettings", "mShow7BitOption: " + mShow7BitOption);
            Logger.debug("MessageSettings", "mShow16BitOption: " + mShow16BitOption);
            Logger.debug("MessageSettings", "mShowSingleShiftOption: " + mShowSingleShiftOption);
            Logger.debug("MessageSettings", "mShowLockingShiftOption: " + mShowLockingShiftOption);
        }
    }

    /*
     * Returns 7-bit encoding option visibility
     */
    public static boolean get7BitEncodingOptionVisibility() {
        return mShow7BitOption;
    }

    /*
     * Returns 16-bit encoding option visibility
     */
    public static boolean getUCS2EncodingOptionVisibility() {
        return mShow16BitOption;
    }

    /*
     * Returns Single Shift Encoding option visibility
     */
    public static boolean getSingleShiftEncodingOptionVisibililty() {
        return mShowSingleShiftOption;
    }

    /*
     * Returns Locking Shift Encoding option visibility
     */
    public static boolean getLockingShiftEncodingOptionVisibility() {
        return mShowLockingShiftOption;
    }

    /**
     * A system property rather than a stored setting, so it is read fresh on every call.
     */
    public static boolean getEncodingPreferencesEnabled() {
        return SystemProperties.getBoolean("telephony.sms.shift_table", false);
    }

    public static String getMessageGroupTypeDefaultPref() {
        // The static value is used as an index into a string-array resource, so it must lie within
        // that array's bounds.
        String[] groupTypes = mContext.getResources().getStringArray(2131099655);
        int defaultValue = mStaticSettings.getInt("OutgoingMessageTypeDefaultPref", 0);
        return groupTypes[defaultValue];
    }

    public static String getNetworkPrefixToRemove() {
        return mStaticSettings.getString("NetworkPrefixToRemove", "");
    }

    public static boolean getMmsContentDispositionSupport() {
        return mStaticSettings.getBoolean("MmsContentDispositionSupport", true);
    }

    public static int getDefaultEncodingMethod() {
        return mStaticSettings.getInt("DefaultEncodingMethod", 0);
    }

    public static boolean getCopyMessageToSimEnabled() {
        return mStaticSettings.getBoolean("CopyMessageToSimEnabled", false);
    }

    public static boolean getMmsConvertIcalToVcalEnabled() {
        return mStaticSettings.getBoolean("MmsConvertIcalToVcalEnabled", false);
    }

    /**
     * Returns the cached field 0 of the last row loaded, or 0 before any load.
     */
    public static int getDefaultEncodingMethodForLanguage() {
        return mLanguageDefaultOption;
    }

    public static boolean getSmsMmsDeliveryReportEnable() {
        return mStaticSettings.getBoolean("DeliveryReportEnable", true);
    }

    /**
     * The user preference counts only when the static DeliveryReportEnable flag allows it; with
     * the flag false this always returns false.
     */
    public static boolean getMmsSmsReportState() {
        boolean smsMmsDeliveryReportEnable = false;
        if (getSmsMmsDeliveryReportEnable()) {
            smsMmsDeliveryReportEnable = mDefaultPrefs.getBoolean("pref_key_delivery_reports", false);
        }
        return smsMmsDeliveryReportEnable;
    }

    public static int getMmsMaximumMessageSize() {
        // 0 is returned when the static store has no value for this key.
        Integer mmsMaximumMessageSize = mStaticSettings.getInt("mms_maximum_message_size", 0);
        if (Logger.MSG_DEVELOPMENT) {
            Logger.verbose("MessageSettings", "MSG-STATUS Checking flex mms_maximum_message_size. Value = " + mmsMaximumMessageSize);
        }
        return mmsMaximumMessageSize;
    }

    public static int getMmsMaxImageWidth() {
        return mStaticSettings.getInt("mms_max_image_width", 0);
    }

    public static int getMmsMaxImageHeight() {
        return mStaticSettings.getInt("mms_max_image_height", 0);
    }

    public static int getMmsSlideshowMaxImageHeight() {
        return mStaticSettings.getInt("MmsSlideshowMaxImageHeight", 0);
    }

    public static int getMmsSlideshowMaxImageWidth() {
        return mStaticSettings.getInt("MmsSlideshowMaxImageWidth", 0);
    }

    public static int getMmsMinNumOfMediasOnSlideshow() {
        return mStaticSettings.getInt("MmsMinNumOfMediasOnSlideshow", 0);
    }

    public static boolean getMmsVideoResizeEnabled() {
        return mStaticSettings.getBoolean("MmsVideoResizeEnabled", false);
    }

    public static int getRMMmsMaximumMessageSize() {
        return mStaticSettings.getInt("MmsRMMaximumMessageSize", 0);
    }

    public static int getMmsRMMaxImageWidth() {
        return mStaticSettings.getInt("MmsRMMaxImageWidth", 0);
    }

    public static int getMmsRMMaxImageHeight() {
        return mStaticSettings.getInt("MmsRMMaxImageHeight", 0);
    }

    /**
     * valueOf needs the exact, case-sensitive constant name; a missing key gives "", which throws
     * and falls back to QVGA with a warning. A lowercase "vga" also falls back.
     */
    public static MmsMaxVideoResolution getMmsMaxVideoResolution() {
        MmsMaxVideoResolution maxVideoResolution = MmsMaxVideoResolution.QVGA;
        try {
            maxVideoResolution = Enum.valueOf(MmsMaxVideoResolution.class,
                    mStaticSettings.getString("MmsMaxVideoResolution", ""));
        } catch (IllegalArgumentException ex) {
            Logger.warn("MessageSettings", "Failed to parse MmsMaxVideoResolution", ex);
        }

        return maxVideoResolution;
    }

    public static boolean getMmsCommonVideoResolutionsOnlyEnabled() {
        return mStaticSettings.getBoolean("MmsCommonVideoResolutionsOnlyEnabled", false);
    }

    /**
     * Example: a stored "VGA" gives 640, a missing value gives 320 through the QVGA fallback, and
     * "ORIGINAL" gives Integer.MAX_VALUE.
     */
    public static int getMmsMaxVideoWidth() {
        int maxVideoWidth = Integer.MAX_VALUE;
        MmsMaxVideoResolution maxVideoResolution = getMmsMaxVideoResolution();

        switch (maxVideoResolution) {
        case QCIF:
            maxVideoWidth = 176;
            break;

        case QVGA:
            maxVideoWidth = 320;
            break;

        case VGA:
            maxVideoWidth = 640;
            break;
        }

        return maxVideoWidth;
    }

    public static int getMmsMaxVideoHeight() {
        int maxVideoHeight = Integer.MAX_VALUE;
        MmsMaxVideoResolution maxVideoResolution = getMmsMaxVideoResolution();

        switch (maxVideoResolution) {
        case QCIF:
            maxVideoHeight = 144;
            break;

        case QVGA:
            maxVideoHeight = 240;
            break;

        case VGA:
            maxVideoHeight = 480;
            break;
        }

        return maxVideoHeight;
    }

    /**
     * Both the static flag and a non-empty gateway number from getSmsEmailGatewayNumber are needed
     * for true.
     */
    public static boolean isSmsEmailEnabled() {
        boolean isSmsEmailEnabled = mStaticSettings.getBoolean("sms_pref_key_to_email", false);
        boolean isEmailGatewayValid = !TextUtils.isEmpty(getSmsEmailGatewayNumber());
        if (LOCAL_LOG) {
            if (isSmsEmailEnabled && !isEmailGatewayValid) {
                Logger.error("MessageSettings", "SMS Email is ON but Email Gateway is invalid!");
            }
        }

        return isSmsEmailEnabled && isEmailGatewayValid;
    }

    public static String getSmsEmailGatewayNumber() {
        // A runtime value in the dynamic store wins; the static value under the same key is the
        // fallback when the dynamic one is empty or absent.
        String gateway = mDynamicSettings.getString("sms_pref_key_email_gateway_num", "");
        if (TextUtils.isEmpty(gateway)) {
            // Use default values for email gateway numbers
            gateway = mStaticSettings.getString("sms_pref_key_email_gateway_num", "");
        }

        return gateway;
    }

    public static String getEmailGatewayFromSimCard() {
        return SystemProperties.get("gsm.sim.email.gateway");
    }

    public static String getVersionSettings() {
        return mStaticSettings.getString("StaticVersionSettings", "");
    }

    /**
     * Built only on the first call. The customer value is taken from CustomerManager, and when it
     * differs (ignoring case) from the build's customer id constant, that id is appended in
     * parentheses.
     */
    public static String getAppVersion() {
        if (mAppVersion == null) {
            String customerSt = CustomerManager.getCustomer();
            if (!MotoBuild.CUSTOMERID.equalsIgnoreCase(customerSt)) {
                customerSt += " (" + MotoBuild.CUSTOMERID + ")";
            }

            String appVersion = "NA";
            String versionCode = "NA";

            // Without a context, or if the package lookup fails, versionName and versionCode stay
            // "NA".
            if (mContext != null) {
                try {
                    PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    versionCode = String.valueOf(pinfo.versionCode);
                    appVersion = pinfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.verbose("MessageSettings", "Error getting application version!");
                }
            }

            // A long dot-separated tag string, logged by init, that combines the build fields, the
            // build date formatted as MM/dd/yy and the logging flags.
            mAppVersion = ".line=" + LINE + ".customer=" + customerSt + ".device=" + Build.DEVICE +
                    ".model=" + Build.MODEL + ".modelno=" + getModelNo() + ".blur version=" +
                    getBlurVersion() + ".type=" + Build.TYPE + ".build=" + Build.ID + ".release=" +
                    Build.VERSION.RELEASE + ".time=" + DateFormat.format("MM/dd/yy", Build.TIME) +
                    " (versionName=" + appVersion + ") (versionCode=" + versionCode + ") (log=" +
                    Logger.MSG_DEVELOPMENT + ") (ut=" + MSG_UNIT_TEST_ENABLED + ") (config=" + Logger.MSG_UT + ")";
        }

        return mAppVersion;
    }

    public static void setSmsEmailGatewayNumber(final String value) {
        // An empty or null value reverts to the static default number; final is needed so the
        // runnable below can capture it.
        final String final_value = TextUtils.isEmpty(value) ? mStaticSettings.getString("sms_pref_key_email_gateway_num", "") : value;

        // The dynamic store is updated at once, so getSmsEmailGatewayNumber sees the value before
        // the provider update on the background task finishes.
        mDynamicSettings.edit().putString("sms_pref_key_email_gateway_num", final_value).apply();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Provider.updateSettingValue("sms_pref_key_email_gateway_num", final_value, mContext);
            }
        };

        TaskManager.getInstance().runBackgroundTask(runnable, "update_email_gateway_num");
    }

    public static boolean readEmailGatewayFromSimCard() {
        return mStaticSettings.getBoolean("EmailGatewayFromSimCard", false);
    }

    /**
     * True only on a GSM phone that is not a world phone; getSmsEmailSubjectWithSlashEnabled uses
     * the same test.
     */
    public static boolean getDynamic4DigitsEmailGatewayEnabled() {
        return isGSM() && !isWorldPhone();
    }

    public static boolean getSmsEmailSubjectWithSlashEnabled() {
        return isGSM() && !isWorldPhone();
    }

    public static boolean getSmsMmsMaxNumRecipientsEnable() {
        return mStaticSettings.getBoolean("MaxNumRecipientsEnable", false);
    }

    public static int getSmsMmsMaxNumRecipients() {
        // A missing key, 0 or a negative value all give 10 recipients.
        Integer SmsMmsMaxNumRecipients = mStaticSettings.getInt("MaxNumRecipients", 10);
        if (SmsMmsMaxNumRecipients <= 0) {
            SmsMmsMaxNumRecipients = 10;
        }
        return SmsMmsMaxNumRecipients;
    }

    public static boolean getSmsMmsCallbackNumEnable() {
        return mStaticSettings.getBoolean("CallbackNumEnable", false);
    }

    public static boolean getMmsWapRejectEnable() {
        return mStaticSettings.getBoolean("WapRejectEnable", false);
    }

    public static boolean getSmsMmsSignatureEnable() {
        return mStaticSettings.getBoolean("SignatureEnable", false);
    }

    public static boolean getSmsMmsPriorityEnable() {
        return mStaticSettings.getBoolean("PriorityEnable", false);
    }

    public static int getSmsMmsThreshold() {
        return mStaticSettings.getInt("sms_mms_threshold", 0);
    }

    public static boolean getMmsAdjustImageOrientation() {
        return mStaticSettings.getBoolean("MmsAdjustImageOrientation", true);
    }

    public static boolean getMmsDisableRetryAfterServerTimeout() {
        return mStaticSettings.getBoolean("MmsDisableRetryAfterServerTimeout", false);
    }

    public static boolean getMMSNotifyServerError() {
        return mStaticSettings.getBoolean("MmsNotifyServerError", false);
    }

    public static boolean getMmsTransIdEnable() {
        return mStaticSettings.getBoolean("TransIdEnable", false);
    }

    public static boolean getNotifyWapMmscEnable() {
        return mStaticSettings.getBoolean("NotifyWapMmscEnable", false);
    }

    public static boolean getEnableMmsWhenDataDisabled() {
        // The flag is read fresh on every call; only the value 1 means enabled, and a missing
        // setting (default 0) means disabled.
        int value = MotorolaSettings.getInt(mContext.getContentResolver(), MotorolaSettings.ENABLE_MMS_WHEN_DATA_DISABLED, 0);
        return (value == 1);
    }

    public static String getMmsXWapProfileURL() {
        String xWapProfileURL = mStaticSettings.getString("mms_x_wap_profile_url", "");
        return xWapProfileURL;
    }

    /**
     * Produces "MOT-<model>/<full build version> <WebView user agent>"; it needs init to have
     * created mWebSettings.
     */
    public static String generateUserAgent() {
        String webkit = mWebSettings.getUserAgentString();
        String blurVersion = getBlurVersion();
        return String.format("MOT-%s/%s %s", Build.MODEL, blurVersion, webkit);
    }

    public static String generateUserAgentFromFormat() {
        String userAgentFormat = getMmsUserAgentFormat();

        // The lowercase "$modelno" is replaced before "$model" because "$model" is a prefix of it;
        // in the other order "$modelno" would become "<model>no". The same holds for "$MODELNO"
        // and "$MODEL".
        if (userAgentFormat.contains("$modelno")) {
            userAgentFormat = userAgentFormat.replace("$modelno", getModelNo().toLowerCase());
        }
        if (userAgentFormat.contains("$MODELNO")) {
            userAgentFormat = userAgentFormat.replace("$MODELNO", getModelNo());
        }
        if (userAgentFormat.contains("$model")) {
            userAgentFormat = userAgentFormat.replace("$model", Build.MODEL.toLowerCase());
        }
        if (userAgentFormat.contains("$MODEL")) {
            userAgentFormat = userAgentFormat.replace("$MODEL", Build.MODEL);
        }
        if (userAgentFormat.contains("$blurVersion")) {
            userAgentFormat = userAgentFormat.replace("$blurVersion", getBlurVersion());
        }
        if (userAgentFormat.contains("$browser")) {
            // Creates a new WebView on every call instead of using mWebSettings, so this must also
            // run on a thread that may create a WebView.
            String webkit = new WebView(mContext).getSettings().getUserAgentString();
            userAgentFormat = userAgentFormat.replace("$browser", webkit);
        }

        Logger.info("MessageSettings", "Configured user agent=" + userAgentFormat);
        return userAgentFormat;
    }

    public static String generateUaprof() {
        String uaprofFormat = getMmsUaprofFormat();

        // "$browser" is replaced by the hardware uaprof property, not by the WebView user agent as
        // in generateUserAgentFromFormat.
        if (uaprofFormat.contains("$browser")) {
            uaprofFormat = uaprofFormat.replace("$browser", getBrowserUaprof());
        }
        // As in generateUserAgentFromFormat, the longer "$modelno" and "$MODELNO" placeholders are
        // handled before "$model" and "$MODEL" so they are not split.
        if (uaprofFormat.contains("$modelno")) {
            uaprofFormat = uaprofFormat.replace("$modelno", getModelNo().toLowerCase());
        }
        if (uaprofFormat.contains("$MODELNO")) {
            uaprofFormat = uaprofFormat.replace("$MODELNO", getModelNo());
        }
        if (uaprofFormat.contains("$model")) {
            uaprofFormat = uaprofFormat.replace("$model", Build.MODEL.toLowerCase());
        }
        if (uaprofFormat.contains("$MODEL")) {
            uaprofFormat = uaprofFormat.replace("$MODEL", Build.MODEL);
        }

        Logger.info("MessageSettings", "Configured uaprof=" + uaprofFormat);
        return uaprofFormat;
    }

    public static String getBrowserUaprof() {
        return SystemProperties.get("ro.mot.hw.uaprof");
    }

    public static String getModelNo() {
        return SystemProperties.get("ro.mot.product.modelno");
    }

    public static String getMmsCountryCode() {
        return mStaticSettings.getString("mms_country_code", "");
    }

    public static String getProprietaryHttpHeader() {
        return mStaticSettings.getString("ProprietaryHttpHeader", "");
    }

    public static String getMmsUserAgent() {
        return mStaticSettings.getString("mms_user_agent", "");
    }

    public static String getMmsUaprofTagName() {
        return mStaticSettings.getString("UaprofTagName", "");
    }

    public static String getMmsVersion() {
        return mStaticSettings.getString("MmsVersion", "");
    }

    public static boolean getSmsMmsAliasEnabled() {
        return mStaticSettings.getBoolean("SmsMmsEnableAlias", false);
    }

    public static boolean getMmsNonAsciiFileNameSupport() {
        return mStaticSettings.getBoolean("mms_non_ascii_file_name_support", false);
    }

    public static boolean getMmsNumberPlusPrefixEnabled() {
        return mStaticSettings.getBoolean("MmsNumberPlusPrefixEnabled", false);
    }

    public static boolean getMmsSecondaryMmscEnabled() {
        return mStaticSettings.getBoolean("SecondaryMmscSupport", false);
    }

    public static boolean getAutoSmsToMmsConversionEnabled() {
        return mStaticSettings.getBoolean("SmsToMmsAutoConvert", true);
    }

    public static boolean getSmsToMmsConversionEnabled() {
        return mStaticSettings.getBoolean("SmsToMmsConvertEnabled", true);
    }

    public static int getSmsCharsRemainTilCounter() {
        return mStaticSettings.getInt("SmsCharsRemainTilCounter", 0);
    }

    public static boolean getSmsMmsMTMemoryFullEnable() {
        return mStaticSettings.getBoolean("MTMemoryFullEnable", false);
    }

    public static String getMmsDefaultApnName() {
        return mStaticSettings.getString("MmsDefaultApnName", "");
    }

    public static boolean getSmsMmsErrorCodesEnable() {
        return mStaticSettings.getBoolean("ErrorCodesEnable", false);
    }

    public static boolean getSmsMmsMsgDetailsEnable() {
        return mStaticSettings.getBoolean("MsgDetailsEnable", true);
    }

    public static String getMmsOnlineAlbumAddress() {
        return mStaticSettings.getString("mms_online_album", "");
    }

    public static boolean isMmsOnlineAlbumSMSAllowed() {
        return mStaticSettings.getBoolean("MmsOnlineAlbumSMSAllowed", false);
    }

    public static boolean isRestrictionEnabled() {
        return false;
    }

    public static boolean getSmsMmsNetworkTimestamp() {
        return mStaticSettings.getBoolean("sms_mms_show_network_timestamp", false);
    }

    public static long getMemFullThreshold() {
        if (mMemFullThreshold == null) {
            // Defaults to 1048576 bytes (1 MiB) when the secure setting is absent; the first value
            // read is cached, so later changes to the setting are not seen.
            mMemFullThreshold = (long)Settings.Secure.getInt(mContext.getContentResolver(), "sys_storage_full_threshold_bytes", 1048576);
        }

        return mMemFullThreshold;
    }

    public static String getAnonymousRecipientPrompt() {
        int result = 2131427748;
        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "getAnonymousRecipientPrompt, result=" + result);
        }

        // The message text comes from a fixed string resource in the current locale.
        return mContext.getString(result);
    }

    public static int getUTMsgNumber() {
        // Always 0 unless this is a development-logging build, in which case the static
        // UTMsgNumber value is returned.
        int result = 0;
        if (Logger.MSG_DEVELOPMENT) {
            result = mStaticSettings.getInt("UTMsgNumber", 0);
            if (LOCAL_LOG) {
                Logger.verbose("MessageSettings", "getUTMsgNumber, ut=" + result);
            }
        }
        return result;
    }

    public static int getConnectivityWaitTimeout() {
        return mStaticSettings.getInt("ConnectivityWaitTimeout", 45000);
    }

    public static int getInServiceWaitTimeout() {
        return mStaticSettings.getInt("InServiceWaitTimeout", 20000);
    }

    public static boolean getSmsMmsEmotIconInKeypadEnabled() {
        return mStaticSettings.getBoolean("SmsMmsEmotIconInKeypadEnabled", false);
    }

    public static boolean getVZWIPv6Enabled() {
        return mStaticSettings.getBoolean("MmsVZWIPv6Enabled", false);
    }

    public static boolean getMmsSubjectEnable() {
        return mStaticSettings.getBoolean("MmsSubjectEnable", true);
    }

    public static int getMmsSubjectSizeLimit() {
        // Defaults to 40 when the static store has no value.
        return mStaticSettings.getInt("MmsSubjectSizeLimit", 40);
    }

    public static boolean getMmsOnlineAlbumEnabled() {
        // Enabled requires both the static flag and a non-empty album address.
        return mStaticSettings.getBoolean("MmsOnlineAlbumEnabled", false) &&
                !TextUtils.isEmpty(getMmsOnlineAlbumAddress());
    }

    public static boolean getRoamingAutoRetrieveEnabled() {
        return mStaticSettings.getBoolean("RoamingAutoRetrieveEnabled", false);
    }

    public static boolean getAutoRetrievalEnabled() {
        return mStaticSettings.getBoolean("AutoRetrievalEnabled", false);
    }

    public static boolean getSmsEmailConvertToMmsOnMultipleSegmentsEnabled() {
        return mStaticSettings.getBoolean("SmsEmailConvertToMmsOnMultipleSegmentsEnabled", true);
    }

    public static boolean getSmsEmailConvertToMmsOnNon7BitEncodingEnabled() {
        return mStaticSettings.getBoolean("SmsEmailConvertToMmsOnNon7BitEncodingEnabled", true);
    }

    public static String getMmsAcceptHeader() {
        return mStaticSettings.getString("MmsAcceptHeader", "");
    }

    public static boolean getSmsMmsSortByUnreadConversations() {
        return mStaticSettings.getBoolean("SmsMmsSortByUnreadConversations", false);
    }

    public static boolean getMmsShowLocationWarning() {
        return mDynamicSettings.getBoolean("ShowMmsLocationWarning", true);
    }

    public static void setMmsShowLocationWarning(boolean value) {
        mDynamicSettings.edit().putBoolean("ShowMmsLocationWarning", value).apply();
    }

    public static boolean getMessageSettingsProviderCreated() {
        return mDynamicSettings.getBoolean("MessageSettingsProviderCreated", false);
    }

    public static void setMessageSettingsProviderCreated() {
        mDynamicSettings.edit().putBoolean("MessageSettingsProviderCreated", true).apply();
    }

    public static boolean getShowMessageGroupTypeWarningAvailable() {
        return mStaticSettings.getBoolean("ShowMessageGroupTypeWarningAvailable", false);
    }

    public static boolean getShowMessageGroupTypeWarning() {
        // The user's dynamic choice (default true) matters only when the static store makes the
        // warning available.
        return getShowMessageGroupTypeWarningAvailable() && mDynamicSettings.getBoolean("ShowMessageGroupTypeWarning", true);
    }

    public static void setShowMessageGroupTypeWarning(boolean value) {
        mDynamicSettings.edit().putBoolean("ShowMessageGroupTypeWarning", value).apply();
    }

    public static int getMmsMaxVideoRecordingSeconds() {
        return mStaticSettings.getInt("MmsMaxVideoRecordingSeconds", 0);
    }

    public static boolean isStorageFull() {
        return mDynamicSettings.getBoolean("IsStorageFull", false);
    }

    public static void setIsStorageFull(boolean isStorageFull) {
        mDynamicSettings.edit().putBoolean("IsStorageFull", isStorageFull).apply();
    }

    public static int getConversationMessageLimit() {
        // Defaults to 200 messages per thread until setConversationsMessageLimit stores a value.
        return mDefaultPrefs.getInt("MaxMessagesPerThread", 200);
    }

    public static void setConversationsMessageLimit(int numberOfMessages) {
        mDefaultPrefs.edit().putInt("MaxMessagesPerThread", numberOfMessages).apply();
    }

    public static boolean getMmsUseCCForRecipients() {
        return mStaticSettings.getBoolean("MmsUseCCForRecipients", false);
    }

    public static boolean getIsLocationVCardMandatory() {
        return mStaticSettings.getBoolean("IsLocationVCardMandatory", false);
    }

    public static int getMmsMaximumPictureSizeForRetry() {
        int maximumPictureSizeForRetry = mStaticSettings.getInt("MmsMaxPictureSizeForRetry", 0);
        // Values at or below 12100, including the default 0, become 0. Example: 12100 gives 0 and
        // 12101 is kept.
        if (maximumPictureSizeForRetry <= 12100) {
            maximumPictureSizeForRetry = 0;
        }
        return maximumPictureSizeForRetry;
    }

    public static int getRetryTimeout1() {
        return mStaticSettings.getInt("mms_retry_timeout1", 0);
    }

    public static int getRetryTimeout2() {
        return mStaticSettings.getInt("mms_retry_timeout2", 0);
    }

    public static int getRetryTimeout3() {
        return mStaticSettings.getInt("mms_retry_timeout3", 0);
    }

    public static int getRetryTimeout4() {
        return mStaticSettings.getInt("mms_retry_timeout4", 0);
    }

    public static int getMmsNoResponseTimeout() {
        return mStaticSettings.getInt("MmsNoResponseTimeout", 0);
    }

    public static int getMmsNoProgressTimeout() {
        return mStaticSettings.getInt("MmsNoProgressTimeout", 0);
    }

    public static int getMmsConnectionTimeout() {
        return mStaticSettings.getInt("MmsConnectionTimeout", 0);
    }

    public static int getMmsTransferTimeoutForVoiceCall() {
        return mStaticSettings.getInt("MmsTransferTimeoutForVoiceCall", 0);
    }

    public static int getMmsTransmissionTimeout() {
        return mStaticSettings.getInt("MmsTransferTimeout", 0);
    }

    public static int getMmsAbortProgressLimit() {
        // Defaults to 90; values above 100 are clamped, so 150 gives 100.
        int abortProgressLimit = mStaticSettings.getInt("MmsAbortProgressLimit", 90);
        if (abortProgressLimit > 100) {
            abortProgressLimit = 100;
        }
        return abortProgressLimit;
    }

    public static void saveText(String text) {
        mDynamicSettings.edit().putString("TemporaryDraftText", text).apply();
    }

    public static String getSavedText() {
        // A read-and-clear: the stored draft is returned once and replaced with "", so a second
        // call returns "".
        String savedText = mDynamicSettings.getString("TemporaryDraftText", "");
        mDynamicSettings.edit().putString("TemporaryDraftText", "").apply();
        return savedText;
    }

    public static void setNotificationCount(int count) {
        mDynamicSettings.edit().putInt("NotificationCount", count).apply();
    }
    public static boolean isMmsLocationVCardWarningEnabled() {
        return mStaticSettings.getBoolean("LocationVcardWarningEnabled", false);
    }

    public static boolean isMmsVcardLocationWarningAvailable() {
        boolean available  = false;
        // The dialog state defaults to true and the static switch must be on; after that, a
        // mandatory location vCard, or the user's own vCard preference, makes the warning
        // available.
        if (mDynamicSettings.getBoolean("VcardLocationWarningDialogState", true) &&
                isMmsLocationVCardWarningEnabled()) {
            if (getIsLocationVCardMandatory()) {
                available = true;
            } else {
                boolean isLocationVcardEnabled = MessagingPreferenceActivity.getIsLocationVCardEnabled(mContext);
                if (isLocationVcardEnabled) {
                    available = true;
                }
            }
        }
        return available;
    }

    public static void setMmsVcardLocationWarningDialogState(boolean enabled) {
        mDynamicSettings.edit().putBoolean("VcardLocationWarningDialogState", enabled).apply();
    }

    public static boolean getSMSCharacterLimitAvailable() {
        // The UCS2 limit must lie between 1 and 70; a missing key (0) or a value such as 80 makes
        // the limit unavailable.
        int smsUcs2CharLimit = getSMSCharacterLimit(true);
        return (smsUcs2CharLimit >= 1 && smsUcs2CharLimit <= 70);
    }

    public static int getSMSCharacterLimit(boolean inUCS2) {
        // The stored count is in UCS2 characters; for other encodings it is doubled, so 70 becomes
        // 140.
        int limitCharacters = mStaticSettings.getInt("SMSUCS2CharacterLimit", 0);
        if (!inUCS2) {
            limitCharacters *= 2;
        }

        return limitCharacters;
    }

    public static boolean isEmergencyCallbackMode() {
        // parseBoolean gives true only for "true" in any case; an empty or missing property gives
        // false.
        return Boolean.parseBoolean(SystemProperties.get("ril.cdma.inecmmode"));
    }

    public static String getBlurVersion() {
        return SystemProperties.get("ro.build.version.full");
    }

    public static String getCdmaMin() {
        return SystemProperties.get("persist.radio.cdma.min");
    }

    public static boolean isNumberFormattingEnabled() {
        if (mNumberFormattingEnabled == null) {
            int enabledValue = MotorolaSettings.getInt(mContext.getContentResolver(), "hyphenation_feature_enabled", 0);
            // The meaning is inverted: a stored 1 disables number formatting, and any other value,
            // including the default 0, enables it. The result is cached for the process.
            mNumberFormattingEnabled = ( enabledValue != 1) ;
        }

        return  mNumberFormattingEnabled;
    }

    public static boolean isShortCodeDetectionEnabled() {
        return mStaticSettings.getBoolean("ShortCodeDetectionEnabled", false);
    }

    public static boolean isExtraAddressCharactersEnabled() {
        return mStaticSettings.getBoolean("ExtraAddressCharactersEnabled", false);
    }

    public static int getMmsFromFormat() {
        int mmsFromFormat = 0;

        // The static MmsFromFormat is used only when NetworkManager.isRequiredMMSC is true;
        // otherwise the format is 0.
        if (NetworkManager.isRequiredMMSC()) {
            mmsFromFormat = mStaticSettings.getInt("MmsFromFormat", 0);
        }

        return mmsFromFormat;
    }

    public static boolean shallGenerateUserAgent() {
        return mStaticSettings.getBoolean("GenerateUserAgent", false);
    }

    public static boolean shallGenerateUaprof() {
        String uaprofFormat = getMmsUaprofFormat();
        // A format is usable only if it is non-empty and has no "$product" placeholder, which
        // generateUaprof does not replace.
        return (!TextUtils.isEmpty(uaprofFormat) && !uaprofFormat.contains("$product"));
    }

    public static String getMmsUserAgentFormat() {
        return mStaticSettings.getString("MmsUserAgentFormat", "");
    }

    public static String getMmsUaprofFormat() {
        return mStaticSettings.getString("MmsUaprofFormat", "");
    }

    public static boolean isContactPickerEnabled() {
        // Needs the background probe in init to have found a multiple-pick activity as well as the
        // static switch being on.
        return mIsContactPickerSupported && mStaticSettings.getBoolean("ContactPickerEnabled", false);
    }

    public static boolean isMmsRestrictionModeEnabled() {
        return mStaticSettings.getBoolean("MmsRestrictionModeEnabled", false);
    }

    public static boolean vibrateDefaultPref() {
        return mStaticSettings.getBoolean("VibrateDefaultPref", true);
    }

    public static boolean autoRetrievalDefaultPref() {
        return mStaticSettings.getBoolean("AutoRetrievalDefaultPref", true);
    }

    public static boolean autoRetrievalRoamingDefaultPref() {
        return mStaticSettings.getBoolean("RetrievalRoamingDefaultPref", false);
    }

    public static boolean callbackNumDefaultPref() {
        return mStaticSettings.getBoolean("CallbackNumDefaultPref", true);
    }

    /**
     * Either forced by reloadValues or done once, when the loader reports that no defaults were
     * set. It clears every user preference, lets the preference XML resource write its defaults,
     * then overrides five keys with values from the static store. loadEncodingSetting runs in both
     * cases.
     */
    public static void loadDefaultPreferences(boolean reloadValues) {
        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "loadDefaultPreferences");
        }

        if (reloadValues || !mSettingsLoader.hasSetDefaultValues()) {
            SharedPreferences.Editor editor = mDefaultPrefs.edit();
            // The clear is applied before setDefaultValues runs, so the XML defaults land in an
            // empty store rather than beside old values.
            editor.clear().apply();

            // reloadValues is passed as the readAgain argument, so a forced reload also makes the
            // XML defaults be written again.
            PreferenceManager.setDefaultValues(mContext, 2131034197, reloadValues);

            // The same editor is reused after the earlier apply; these puts then override whatever
            // the XML defaults wrote for these keys.
            editor.putBoolean("pref_key_vibrate", vibrateDefaultPref());
            editor.putString("pref_key_message_group_type", getMessageGroupTypeDefaultPref());

            editor.putBoolean("pref_key_mms_auto_retrieval", autoRetrievalDefaultPref());
            editor.putBoolean("pref_key_mms_retrieval_during_roaming", autoRetrievalRoamingDefaultPref());
            editor.putBoolean("pref_key_enable_callback_number", callbackNumDefaultPref());

            editor.apply();
        }

        loadEncodingSetting();
    }

    // Upgrades from old preference file version.
    private static void adjustOldPreferenceFile(File oldPrefFile) {
        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "adjustOldPreferenceFile");
        }

        // The new name is the file that getDefaultSharedPreferences reads (package name plus
        // "_preferences"), so renaming moves the old user values into the default preferences.
        String newPrefName = mContext.getPackageName() + "_preferences.xml";
        File newPrefFile = new File(oldPrefFile.getParent(), newPrefName);
        // A failed rename is only logged; the code goes on with whatever the default preferences
        // file already holds.
        if (!oldPrefFile.renameTo(newPrefFile)) {
            Logger.error("MessageSettings", "Bota upgrade: old preference file could not be renamed to new one!" +
                    " Some user preferences can be lost!");
        }

        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        int defaultGroupType = mStaticSettings.getInt("OutgoingMessageTypeDefaultPref", 0);
        // When the old boolean key is missing, the static default group type decides: type 0 maps
        // to true, and any other type maps to false.
        boolean defaultValue = (defaultGroupType == 0);

        boolean groupValue = mDefaultPrefs.getBoolean("pref_key_msg_groups", defaultValue);

        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "pref_key_msg_groups value read from old preference file: " + groupValue);
        }

        // true maps to array index 0 and false to index 1. Example: static type 1 and no old key
        // give false, then index 1, and that array entry is stored.
        int valueIndex = groupValue ? 0 : 1;

        String[] groupTypes = mContext.getResources().getStringArray(2131099655);
        if (LOCAL_LOG) {
            Logger.verbose("MessageSettings", "pref_key_message_group_type value set on new preference file: " + groupTypes[valueIndex]);
        }

        SharedPreferences.Editor editor = mDefaultPrefs.edit();
        editor.putString("pref_key_message_group_type", groupTypes[valueIndex]);
        editor.apply();

        loadEncodingSetting();
    }

    /**
     * Returns the value's string form, for example "true" for a stored boolean, or null when the
     * key is absent.
     */
    public static String getStaticSettingByName(String key) {
        Map<String, ?> staticSettings = mStaticSettings.getAll();
        Object value = staticSettings.get(key);
        return value != null ? value.toString() : null;
    }

    public static void updateStaticSettings(Map<String, String> settings) {
        // Delegates to the loader created in init, so it requires init to have run.
        mSettingsLoader.updateStaticSettings(settings);
    }

    /*
     * Checks whether the board platform is tegra
     */
    public static boolean isAP20Processor() {
        if (sIsAP20Processor == null) {
            String boardPlatform = SystemProperties.get("ro.board.platform");
            // Compared without regard to case, so "Tegra" also matches; the result is cached after
            // the first call.
            sIsAP20Processor = boardPlatform.equalsIgnoreCase("tegra");
        }
        return sIsAP20Processor;
    }

    public static boolean getMmsMicrocellPictureResizeEnabled() {
        return mStaticSettings.getBoolean("MmsMicrocellPictureResizeEnabled", false);
    }

    public static boolean getOneRRCConnectionEnabled() {
        return mStaticSettings.getBoolean("SmsOneRRCConnection", false);
    }

    public static boolean getGroupMessageTypeEnabled() {
        return mStaticSettings.getBoolean("GroupMessageTypeEnabled", true);
    }

    public static List<String> getMmsMimeTypeBlackList() {
        String blackListStr = mStaticSettings.getString("MmsMimeTypeBlackList", "");
        // Entries are lowercased but not trimmed. Example: "Video/MP4,audio/amr" gives
        // ["video/mp4", "audio/amr"]; an empty setting gives a list with one empty string.
        String[] elements = blackListStr.split(",");
        List<String> blackList = new ArrayList<String>();
        for (String element : elements) {
            blackList.add(element.toLowerCase());
        }

        return blackList;
    }

    /**
     *  Indicates whether sending blank messages is enabled.
     */
    public static boolean isSendBlankSmsEnabled() {
        return mStaticSettings.getBoolean("SendBlankSmsEnabled", false);
    }

    /**
     *  Indicates whether audio files should be played as slide show.
     */
    public static boolean playAudioAsSlideshow() {
        return mStaticSettings.getBoolean("PlayAudioAsSlideshow", false);
    }

    /**
     *  Indicates whether canonical address updates must be forced.
     */
    public static boolean forceCanonicalAddressUpdate() {
        return mStaticSettings.getBoolean("ForceCanonicalAddressUpdate", false);
    }

    public static boolean isLocationAppAvailable() {
        // Filled by the low-priority probe in init; false until that task has run.
        return mIsLocationAppAvailable;
    }

    public static boolean isNamecardSupported() {
        return mIsNamecardSupported;
    }

    public static boolean getVoiceRecognitionEnabled() {
        // A system property read fresh on each call; false when the property is not set.
        return SystemProperties.getBoolean("msg.voice_input", false);
    }
}
