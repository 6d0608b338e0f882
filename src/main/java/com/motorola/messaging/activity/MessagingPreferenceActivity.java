/*
 * Builds the SMS and MMS settings screen: it loads the preference layout from XML, then removes
 * entries whose features MessageSettings reports as off. It also attaches listeners for vibration,
 * ringtone, language encoding, character encoding, message limit, callback number and search
 * history. initializePreferences holds the whole build sequence; onCreate runs it, and restoring
 * defaults runs it again on a cleared screen so that the preferences added in code are rebuilt
 * instead of duplicated. Between onStart and onStop the activity listens to shared preference
 * changes, which is where callback-number edits are checked and rolled back. Choosing an encoding
 * language removes and rebuilds the encoding-method preference, because the options it lists
 * depend on the language. The static getters let other code read the stored values without this
 * activity.
 */
package com.motorola.messaging.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.contact.ContactUtils;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.provider.Recycler;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.settings.SummaryListPreference;
import com.motorola.messaging.view.NumberPickerDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * With this activity, users can set preferences for MMS and SMS.
 */
public class MessagingPreferenceActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static String TAG = MessagingPreferenceActivity.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * Debug logging happens only when Logger.MSG_DEVELOPMENT is also true, because DEBUG is fixed
     * at true.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    /**
     * Last callback number that passed validation, used to put the field back after an invalid
     * edit. It is static, so every instance of this activity shares it.
     */
    private static String mCallbackNumber = "";

    /**
     * Stays null unless setRequiredPreferences takes its else branch for the callback preferences,
     * so every use must check for null first.
     */
    private EditTextPreference mCallbackEditorPreference = null;

    /**
     * Source and sink of the message-limit value shown in the limit preference and the number
     * picker dialog.
     */
    private Recycler mRecycler;

    private Preference mMsgLimitPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before initializePreferences, because initLimitSummary calls
        // setMsgDisplayLimit, which reads the current limit from mRecycler.
        mRecycler = Recycler.getInstance();

        initializePreferences();

        // Seeds the rollback value from the stored number. When nothing is stored yet, it fills in
        // the device's own number. The shared preference listener is only registered in onStart,
        // so this write skips the validation in onSharedPreferenceChanged.
        if (MessageSettings.getSmsMmsCallbackNumEnable()) {
            String number = getCallbackNumber();
            mCallbackNumber = number;
            if (TextUtils.isEmpty(number)) {
                number = ContactUtils.getOwnMSISDN();
                updateCallbackNumber(number);
                // Refreshes the screen so the editor shows the number that was just filled in.
                onContentChanged();
            }
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The order matters: the XML must be inflated before any findPreference call, the language
     * preference comes before the encoding preference it affects, and feature pruning runs last on
     * the finished tree.
     */
    private void initializePreferences() {
        addPreferencesFromResource(R.xml.message_preference);
        initVibrationPref();
        initRingtonePref();
        initLanguageEncodingPref();
        initEncodingPref();
        initLimitSummary();
        initClearSearchHistoryPref();
        setRequiredPreferences();
    }

    /**
     * Each removal looks a preference up in the general settings category and removes it. A true
     * result from removePreference only controls whether the verbose log lines are written.
     */
    private void setRequiredPreferences() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "setRequiredPreferences");
        }

        PreferenceCategory prefGeneralSettings = (PreferenceCategory)getPreferenceScreen()
                .findPreference("pref_key_general_settings");
        if (prefGeneralSettings != null) {
            if (!MessageSettings.getSmsMmsDeliveryReportEnable()) {
                if (prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_delivery_reports"))) {
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "Removed Delivery reports preference");
                    }
                }
            }

            // With auto retrieval off, the roaming retrieval entry is removed along with it
            // whatever the roaming flag says. With auto retrieval on, the roaming entry stays only
            // when its own flag is enabled.
            if (!MessageSettings.getAutoRetrievalEnabled()) {
                if (prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_mms_auto_retrieval"))) {
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "Removed Auto Retrieve preference");
                    }
                }

                prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_mms_retrieval_during_roaming"));
            } else {
                if (!MessageSettings.getRoamingAutoRetrieveEnabled()) {
                    if (prefGeneralSettings.removePreference(prefGeneralSettings
                            .findPreference("pref_key_mms_retrieval_during_roaming"))) {
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "Removed Roaming Auto Retrieve preference");
                        }
                    }
                }
            }

            if (!MessageSettings.getSmsMmsSignatureEnable()) {
                if (prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_enable_signature"))) {

                    // The signature text entry is only removed after removing the enable-signature
                    // checkbox returned true.
                    if (prefGeneralSettings.removePreference(prefGeneralSettings
                            .findPreference("pref_key_message_signature"))) {
                        if (LOCAL_LOG) {
                            Logger.verbose(TAG, "Removed Signature preference");
                        }
                    }
                }
            }

            // Because of short-circuit evaluation, the else branch runs when the feature is
            // enabled or when either removal returns false. Only in that branch is the callback
            // editor looked up and kept for updateCallbackNumber.
            if (!MessageSettings.getSmsMmsCallbackNumEnable()
                    && prefGeneralSettings.removePreference(prefGeneralSettings
                            .findPreference("pref_key_enable_callback_number"))
                    && prefGeneralSettings.removePreference(prefGeneralSettings
                            .findPreference("pref_key_sms_mms_callback_number"))) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "Removed Callback number preference");
                }
            } else {
                mCallbackEditorPreference = (EditTextPreference)prefGeneralSettings
                        .findPreference("pref_key_sms_mms_callback_number");
            }

            if (MessageSettings.isCDMA()) {
                prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_manage_sim_messages"));
            }

            // The location card toggle is dropped when no location app exists, and also when the
            // card is mandatory, since the user then has nothing to choose.
            if (!MessageSettings.isLocationAppAvailable()
                    || MessageSettings.getIsLocationVCardMandatory()) {
                prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_location_card"));
            }
            if (!MessageSettings.isMmsRestrictionModeEnabled()) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "Removed Restriction Mode preference");
                }
                prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_restriction_mode"));
            }
            // The group type summary is filled in only when the entry stays on screen.
            if (!MessageSettings.getGroupMessageTypeEnabled()) {
                prefGeneralSettings.removePreference(prefGeneralSettings
                        .findPreference("pref_key_message_group_type"));
            } else {
                setMessageGroupTypePrefSummary();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so callback validation and summary refreshes happen
        // only while the activity is started.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    /**
     * Requires mMsgLimitPref to be set first, which initLimitSummary does.
     */
    private void setMsgDisplayLimit() {
        mMsgLimitPref.setSummary(getString(R.string.pref_limit_summary,
                mRecycler.getMessageLimit()));
    }

    private void clearSearchHistory() {
        // The authority string must match the one used when the search queries were saved, or
        // clearHistory clears a different store.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                "com.motorola.messaging.search", 1);
        suggestions.clearHistory();

        // Inform the user that the search history was cleared
        Toast.makeText(this, R.string.message_clear_search_history_completed,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Clearing first drops anything the superclass added, so the menu holds only the restore
        // item whose id 1 is handled in onOptionsItemSelected.
        menu.clear();
        menu.add(0, 1, 0, R.string.menu_restore_default)
                .setIcon(R.drawable.ic_menu_restore_default);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Matches the item id given to menu.add in onCreateOptionsMenu.
            case 1:
                restoreDefaultPreferences();
                break;

            case android.R.id.home:
                // The user clicked on the home icon in the action bar; close this screen.
                finish();
                break;

            default:
                // Returning false for unknown ids lets other menu handlers process the item.
                result = false;
                break;
        }
        return result;
    }

    private void restoreDefaultPreferences() {
        // Resets the stored values to their defaults. The screen is then rebuilt so the widgets
        // show those defaults.
        MessageSettings.loadDefaultPreferences(true);

        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // The callback number is reseeded from the device's own number only when the network type
        // is known. Because the activity is started at this point, the write goes through the
        // validation in onSharedPreferenceChanged.
        if (MessageSettings.getSmsMmsCallbackNumEnable()
                && tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            String number = ContactUtils.getOwnMSISDN();
            updateCallbackNumber(number);
        }

        // Clearing the screen discards the encoding preferences added in code, so
        // initializePreferences can add them again without duplicate keys.
        setPreferenceScreen(null);
        initializePreferences();
    }

    /**
     * Looked up lazily the first time the vibrate option is switched on.
     */
    private Vibrator mVibrator;

    private void initVibrationPref() {
        CheckBoxPreference vibratePref = (CheckBoxPreference) findPreference("pref_key_vibrate");
        if (vibratePref != null) {
            // Gives a 300 ms vibration as a preview when the box becomes checked; unchecking does
            // nothing. Returning true lets the new value be saved.
            vibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object val) {
                    Boolean value = Boolean.parseBoolean(val.toString());
                    if (value) {
                        if (mVibrator == null) {
                            mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        }
                        mVibrator.vibrate(300); // Vibrate for 300 ms
                    }
                    return true;
                }
            });
        }
    }

    private void initClearSearchHistoryPref() {
        Preference pref = findPreference("pref_key_clear_search_history");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is built in onCreateDialog, and its Yes button calls
                // clearSearchHistory.
                showDialog(DIALOG_CLEAR_SEARCH_HISTORY);
                return true;
            }
        });
    }

    /**
     * Ids passed to showDialog; onCreateDialog switches on them.
     */
    private static final int DIALOG_CLEAR_SEARCH_HISTORY = 0;
    private static final int MSG_LIMIT_CHANGE_DIALOG = 1;

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CLEAR_SEARCH_HISTORY:
                builder.setTitle(R.string.message_clear_search_history_dialog_title);
                builder.setMessage(R.string.message_clear_search_history_dialog_message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearSearchHistory();
                    }
                });
                builder.setNegativeButton(R.string.no, null);

                dialog = builder.create();
                break;

            case MSG_LIMIT_CHANGE_DIALOG:
                // The picker starts at the current limit and is bounded by the Recycler's minimum
                // and maximum. The chosen value comes back through mMsgLimitListener.
                dialog = new NumberPickerDialog(this, mMsgLimitListener,
                        mRecycler.getMessageLimit(),
                        mRecycler.getMessageMinLimit(),
                        mRecycler.getMessageMaxLimit());
                break;

            default:
                break;
        }

        return dialog;
    }

    /**
     * Saves the chosen limit through the Recycler, then rereads it for the summary, so the summary
     * shows whatever the Recycler actually stored.
     */
    NumberPickerDialog.OnNumberSetListener mMsgLimitListener = new NumberPickerDialog.OnNumberSetListener() {
        @Override
        public void onNumberSet(int limit) {
            mRecycler.setMessageLimit(MessagingPreferenceActivity.this, limit);
            setMsgDisplayLimit();
        }
    };

    /**
     * The stored value is a decimal index into the display-name array. For example, a stored "1"
     * shows element 1 as the summary. A non-numeric value throws NumberFormatException, and an
     * index past the end throws ArrayIndexOutOfBoundsException.
     */
    private void setMessageGroupTypePrefSummary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String prefsValueString = prefs.getString("pref_key_message_group_type",
                MessageSettings.getMessageGroupTypeDefaultPref());
        String[] messageGroupTypeItemsValues = getResources().getStringArray(
                R.array.pref_mot_message_group_types);
        Preference messageGroupTypePref = findPreference(
                "pref_key_message_group_type");
        messageGroupTypePref.setSummary(messageGroupTypeItemsValues[Integer
                .parseInt(prefsValueString)]);
    }

    private void initRingtonePref() {
        final RingtonePreference ringtonePreference = (RingtonePreference) findPreference("pref_key_ringtone");

        final SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);

        // When no ringtone is stored, the system notification sound URI is used. An empty string
        // stands for silent.
        String savedRingtone = sp.getString("pref_key_ringtone",
                "content://settings/system/notification_sound");

        if (ringtonePreference != null) {

            // A saved URI that no longer resolves is replaced by the default notification sound
            // and written back, so the summary and the stored value stay in step. An empty value
            // is left alone because it means silent.
            if (!isRingToneAvailable(Uri.parse(savedRingtone))
                    && !TextUtils.isEmpty(savedRingtone)) {
                updateRingtoneSummary(ringtonePreference, "content://settings/system/notification_sound");
                sp.edit().putString("pref_key_ringtone",
                        "content://settings/system/notification_sound").apply();
            } else {
                updateRingtoneSummary(ringtonePreference, savedRingtone);
            }

            ringtonePreference
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            updateRingtoneSummary(ringtonePreference, (String) newValue);
                            sp.edit()
                                    .putString("pref_key_ringtone",
                                            (String) newValue)
                                    .apply();
                            // Returning false stops the preference from saving the value itself;
                            // the listener has already written it with apply and updated the
                            // summary.
                            return false;
                        }
                    });
        }
    }

    private void initLimitSummary() {
        mMsgLimitPref = findPreference("pref_key_msg_delete_limit");
        setMsgDisplayLimit();
    }

    /**
     * Each language entry is split on "_": part 1 is the language and an optional part 2 is the
     * country, while part 0 is ignored. An entry needs at least two parts. For example, an entry
     * "a_fr_CA" yields the display name of Locale("fr", "CA"). Entry values are the display names
     * themselves, so the change listener maps a chosen name back to a position with
     * findIndexOfValue.
     */
    private void initLanguageEncodingPref() {

        if (LOCAL_LOG) {
            Logger.debug(TAG, "enter initLanguageEncodingPref");
        }

        if (MessageSettings.getEncodingPreferencesEnabled()) {
            final SummaryListPreference encodingLangPref = new SummaryListPreference(this);
            ArrayList<CharSequence> entryLangValues = new ArrayList<CharSequence>();
            ArrayList<CharSequence> entriesLang = new ArrayList<CharSequence>();
            ArrayList<CharSequence> entryLangSummaries = new ArrayList<CharSequence>();
            ArrayList<String> encodingLanguages = new ArrayList<String>();

            encodingLanguages = MessageSettings.getAvailableEncodingLanguages();
            int entryCount = encodingLanguages.size();

            for (int i = 0; i < entryCount; i++) {

                String[] values = encodingLanguages.get(i).split("_");
                String language = values[1].trim();
                String country = null;
                if (values.length < 3) {

                    // The "default" entry is inserted at position 0. Its value and title are a
                    // fixed label, and its summary names the current device locale, with or
                    // without a country.
                    if (language.equalsIgnoreCase("default")) {

                        String languageFinal = this
                                .getString(R.string.pref_encoding_lang_default_cell_title);
                        language = MessageSettings.getCurrentLanguageLocale();
                        country = MessageSettings.getCurrentCountry();
                        if (country.isEmpty()) {
                            entryLangSummaries.add(0, new Locale(language).getDisplayName());
                        } else {
                            entryLangSummaries.add(0, new Locale(language, country)
                                    .getDisplayName());
                        }
                        entryLangValues.add(0, languageFinal);
                        entriesLang.add(0, languageFinal);

                    } else {

                        String languageFinal = new Locale(language).getDisplayName();
                        // Every branch adds one item to each of the three lists, so entries,
                        // values and summaries stay aligned by position.
                        entryLangSummaries.add("");
                        entryLangValues.add(languageFinal);
                        entriesLang.add(languageFinal);

                    }
                } else {
                    country = values[2].trim();
                    String languageFinal = new Locale(language, country).getDisplayName();
                    entryLangValues.add(languageFinal);
                    entriesLang.add(languageFinal);
                    entryLangSummaries.add("");
                }
            }

            // The stored index sets both the summary and the selected item, so it must be below
            // the number of entries.
            int value = MessageSettings.getLanguageEncodingMethodIndex();

            encodingLangPref.setEntryValues(entryLangValues
                    .toArray(new CharSequence[entryLangValues.size()]));
            encodingLangPref.setEntries(entriesLang
                    .toArray(new CharSequence[entriesLang.size()]));
            encodingLangPref.setEntrySummaries(entryLangSummaries
                    .toArray(new CharSequence[entryLangSummaries.size()]));
            encodingLangPref.setDialogTitle(R.string.pref_encoding_lang_title);
            // The key is what lets the selected value be stored in shared preferences under this
            // name.
            encodingLangPref.setKey("pref_key_language_encoding_method");
            encodingLangPref.setTitle(R.string.pref_encoding_lang_title);

            encodingLangPref.setSummary(encodingLangPref.getEntries()[value]);

            PreferenceCategory prefGeneralSettings = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("pref_key_general_settings");
            prefGeneralSettings.addPreference(encodingLangPref);
            encodingLangPref.setValueIndex(value);

            // The order matters: the index is stored first, because setLanguageEncodingCountry
            // reads it back. Encoding options are reloaded before initEncodingPref reads their
            // visibility flags. The old encoding preference is removed before a new one with the
            // same key is added.
            encodingLangPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String summary = newValue.toString();
                    int index = encodingLangPref.findIndexOfValue(summary);
                    MessageSettings.setLanguageEncodingMethodIndex(index);
                    setLanguageEncodingCountry();
                    encodingLangPref.setSummary(summary);
                    MessageSettings.loadEncodingOptions(true);
                    removeEncodingPref();
                    initEncodingPref();
                    return true;
                }
            });
        }
    }

    /**
     * Removes the encoding-method preference added in code so initEncodingPref can replace it.
     */
    public void removeEncodingPref() {
        PreferenceCategory prefGeneralSettings = (PreferenceCategory) getPreferenceScreen()
                .findPreference("pref_key_general_settings");
        prefGeneralSettings.removePreference(prefGeneralSettings
                .findPreference("pref_key_encoding_method"));
    }

    /**
     * Turns the stored language index into a language and country, using the same "_" layout as
     * initLanguageEncodingPref. For example, an entry "a_de" gives language "de" and country "".
     * The index is used as a position in getAvailableEncodingLanguages().
     */
    public void setLanguageEncodingCountry() {

        if (LOCAL_LOG) {
            Logger.debug(TAG, "Enter setEncodingLangCountry");
        }

        int index = MessageSettings.getLanguageEncodingMethodIndex();
        ArrayList<String> encodingLanguages = new ArrayList<String>();
        encodingLanguages = MessageSettings.getAvailableEncodingLanguages();
        String language = "";
        String country = "";

        String[] values = encodingLanguages.get(index).split("_");
        language = values[1].trim();

        if (values.length > 2) {
            country = values[2].trim();
        }
        MessageSettings.setLanguageEncodingMethod(language);
        MessageSettings.setCountryEncodingMethod(country);

        if (LOCAL_LOG) {
            Logger.debug(TAG, "setEncodingLangCountry Language: " + language);
            Logger.debug(TAG, "setEncodingLangCountry Country: " + country);
        }
    }

    /**
     * Adds the encoding-method list only when encoding preferences are enabled and at least one
     * encoding option is visible. Otherwise it adds nothing.
     */
    private void initEncodingPref() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "enter initEncodingPref ");
        }

        boolean showEncodingOptions = MessageSettings.getEncodingPreferencesEnabled();
        boolean show7BitEncodingOption = MessageSettings.get7BitEncodingOptionVisibility();
        boolean showUCS2Encodingoption = MessageSettings.getUCS2EncodingOptionVisibility();
        boolean showSingleShiftEncodingoption = MessageSettings
                .getSingleShiftEncodingOptionVisibililty();
        boolean showLockingShiftEncodingoption = MessageSettings
                .getLockingShiftEncodingOptionVisibility();

        boolean enableEncodingOption = showEncodingOptions
                && (show7BitEncodingOption || showUCS2Encodingoption
                || showSingleShiftEncodingoption || showLockingShiftEncodingoption);
        if (enableEncodingOption) {
            PreferenceCategory prefGeneralSettings = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("pref_key_general_settings");
            int value = MessageSettings.getEncodingMethod();
            if (LOCAL_LOG) {
                Logger.debug(TAG, "get EncodingType value == " + value);
            }
            final SummaryListPreference encodingPref = new SummaryListPreference(this);
            ArrayList<CharSequence> entryValues = new ArrayList<CharSequence>();
            ArrayList<CharSequence> entries = new ArrayList<CharSequence>();
            ArrayList<CharSequence> entrySummaries = new ArrayList<CharSequence>();

            // Encoding types: 0 = 7 bit, 1 = UCS2, 2 = single shift, 3 = locking shift
            if (show7BitEncodingOption) {

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "mShow7BitOption is true, showing option 7 BIT");
                }
                entryValues.add(Integer.toString(0));
                entries.add(getEncodingString(0));
                entrySummaries.add(getString(R.string.pref_encoding_7_bit_summary));
            }

            if (showLockingShiftEncodingoption) {

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "mShowLockingShiftOption is true, showing option Locking Shift");
                }
                entryValues.add(Integer.toString(3));
                entries.add(getEncodingString(3));
                entrySummaries.add(getString(R.string.pref_encoding_locking_shift_summary));
            }
            if (showSingleShiftEncodingoption) {

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "mShowSingleShiftOption is true, showing option Single Shift");
                }
                entryValues.add(Integer.toString(2));
                entries.add(getEncodingString(2));
                // Which summary the single-shift entry gets depends on whether the locking-shift
                // entry is also shown.
                if (showLockingShiftEncodingoption) {
                    entrySummaries.add(getString(R.string.pref_encoding_single_shift_UNsupported_summary));
                }else{
                entrySummaries.add(getString(R.string.pref_encoding_locking_shift_summary));
            }
            }
            if (showUCS2Encodingoption) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "mShow16BitOption is true, showing option 16 BIT");
                }
                entryValues.add(Integer.toString(1));
                entries.add(getEncodingString(1));
                entrySummaries.add(getString(R.string.pref_encoding_16_bit_summary));
            }

            encodingPref.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
            encodingPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            encodingPref.setEntrySummaries(entrySummaries
                    .toArray(new CharSequence[entrySummaries.size()]));
            encodingPref.setDialogTitle(R.string.pref_encoding_method_title);
            encodingPref.setKey("pref_key_encoding_method");
            encodingPref.setTitle(R.string.pref_encoding_method_title);
            // The summary comes from the stored type code. setValue runs after the preference is
            // added to the category.
            encodingPref.setSummary(getEncodingString(value));
            prefGeneralSettings.addPreference(encodingPref);
            encodingPref.setValue(Integer.toString(value));

            // The chosen value is a type-code string; it is parsed, stored and shown as its label.
            encodingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int value = Integer.parseInt((String) newValue);
                    MessageSettings.setEncodingMethod(value);
                    encodingPref.setSummary(getEncodingString(value));
                    return true;
                }
            });
        } else {

            if (LOCAL_LOG) {
                Logger.debug(TAG, "Option to be hidden");
            }
        }
    }

    /**
     * Maps a type code to its label. Codes other than 0, 2 and 3 fall into the default case with
     * 1, so for example 5 shows the 16-bit label.
     */
    private String getEncodingString(int type) {
        String encodingString;
        switch (type) {
            case 1:
            default:
                encodingString = getString(R.string.pref_encoding_16_bit);
                break;
            case 2:
                encodingString = getString(R.string.pref_encoding_single_shift);
                break;
            case 3:
                encodingString = getString(R.string.pref_encoding_locking_shift);
                break;
            case 0:
                encodingString = getString(R.string.pref_encoding_7_bit);
        }
        return encodingString;
    }

    /**
     * Returns "" when the callback feature is off or no number is stored.
     */
    public String getCallbackNumber() {
        String callbackNumber = "";
        if (MessageSettings.getSmsMmsCallbackNumEnable()) {
            callbackNumber = this.getPreferenceManager().getSharedPreferences().getString(
                    "pref_key_sms_mms_callback_number", "");
        }
        return callbackNumber;
    }

    /**
     * setText on the editor saves the number, which fires onSharedPreferenceChanged while the
     * listener is registered. mCallbackNumber is updated even when the editor is null.
     */
    private void updateCallbackNumber(String newNumber) {
        mCallbackNumber = newNumber;
        if (mCallbackEditorPreference != null) {
            mCallbackEditorPreference.setText(newNumber);
        }
    }

    private void updateRingtoneSummary(final RingtonePreference ringtonePreference,
            final String uriString) {

        // An empty URI means silent, so it is labelled at once without a lookup.
        if (TextUtils.isEmpty(uriString)) {
            ringtonePreference.setSummary(R.string.silent_ringtone);
        } else {

            new TaskManager.SimpleAsyncTask(new Handler(), 0) {
                private String mRingtoneSummary = null;

                @Override
                protected void doInBackground() {
                    // The title lookup runs in doInBackground, and the summary is set in
                    // onPostExecute.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            MessagingPreferenceActivity.this, Uri.parse(uriString));
                    if (ringtone != null) {
                        mRingtoneSummary = ringtone.getTitle(MessagingPreferenceActivity.this);
                    } else {

                        // When the default notification sound has no ringtone, it is labelled
                        // silent. Any other URI that doesn't resolve leaves the summary as it was.
                        if ("content://settings/system/notification_sound".equals(uriString)) {
                            mRingtoneSummary = getResources().getString(
                                    R.string.silent_ringtone);
                        } else {
                            mRingtoneSummary = null;
                        }
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (mRingtoneSummary != null) {
                        ringtonePreference.setSummary(mRingtoneSummary);
                    }
                }

            }.execute("get_and_set_rintone");
        }
    }

    /**
     * Returns false when the restriction mode feature is off, whatever value is stored.
     */
    public static final boolean getMmsRestrictionMode(Context context) {
        boolean enabled = false;
        if (MessageSettings.isMmsRestrictionModeEnabled()) {
            enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "pref_key_restriction_mode",
                    false);
        }
        return enabled;
    }

    public static final boolean getIsLocationVCardEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_location_card",
                false);
    }

    public static final boolean isMessageNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_enable_notifications",
                true);
    }

    public static final boolean isNotificationVibrate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "pref_key_vibrate",
                false);
    }

    /**
     * Returns true only when the group type feature is on and the stored value (or the
     * MessageSettings default when unset) equals the first entry of the values array.
     */
    public static boolean isDefaultMessageGroupType(Context context) {
        boolean defaultGroupMsgType = false;
        if (MessageSettings.getGroupMessageTypeEnabled()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String prefsValueString = prefs.getString(
                    "pref_key_message_group_type",
                    MessageSettings.getMessageGroupTypeDefaultPref());
            String defaultPrefsValue = context.getResources().getStringArray(
                    R.array.pref_mot_message_group_types_values)[0];
            defaultGroupMsgType = prefsValueString.equals(defaultPrefsValue);
        }
        return defaultGroupMsgType;
    }

    /**
     * Returns null for an empty stored value, which means silent. When nothing is stored, it
     * returns the default notification sound URI.
     */
    public static final Uri getNotificationRingtone(Context context) {
        String ringtone = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "pref_key_ringtone",
                "content://settings/system/notification_sound");
        if (TextUtils.isEmpty(ringtone)) {
            return null;
        }
        return Uri.parse(ringtone);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The limit preference has no editor of its own; a click opens the number picker dialog.
        // The click is still passed on to the superclass.
        if (preference == mMsgLimitPref) {
            showDialog(MSG_LIMIT_CHANGE_DIALOG);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Callback numbers are checked only while the callback feature is on. Otherwise, group
        // type changes refresh their summary.
        if (MessageSettings.getSmsMmsCallbackNumEnable()
                && "pref_key_sms_mms_callback_number".equals(key)) {
            String number = getCallbackNumber();
            if (number != null) {
                int nLen = number.length();
                boolean valid = true;

                // A number is accepted only when every character is dialable and it has at most 20
                // characters. "+15551234" passes; "555-1234" fails on the '-'; an empty string
                // passes because the loop never runs.
                for (int i = 0; i < nLen; i++) {
                    /*
                     * check whether the number is valid or not. if given number
                     * is dialable and its length is at most 20 characters then
                     * it will be considered as valid number.
                     */
                    if (!PhoneNumberUtils.isReallyDialable(number.charAt(i)) ||
                            (nLen > 20)) {
                        valid = false;
                        break;
                    }
                }

                if (!valid) {
                    // Toast a warning and change the preference back.
                    updateCallbackNumber(mCallbackNumber);
                    Toast.makeText(this, R.string.pref_callback_number_error_sms,
                            Toast.LENGTH_SHORT).show();
                    onContentChanged();
                } else {
                    // The accepted number becomes the new rollback value.
                    mCallbackNumber = number;
                }
            }
        } else if ("pref_key_message_group_type".equals(key)
                && MessageSettings.getGroupMessageTypeEnabled()) {
            setMessageGroupTypePrefSummary();
        }
    }

    /**
     * A URI counts as available only when a query for its title column returns at least one row. A
     * null cursor or an SQLiteException gives false. The cursor is closed whenever one is
     * returned.
     */
    private boolean isRingToneAvailable(Uri ringtone) {
        boolean mRingToneAvailable = false;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ringtone,
                    new String[] {
                        MediaStore.MediaColumns.TITLE
                    },
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mRingToneAvailable = true;
                }
                cursor.close();
                cursor = null;
            }

        } catch (SQLiteException sqe) {
            // Treat an unreadable ringtone as unavailable.
        }

        return mRingToneAvailable;
    }
}
