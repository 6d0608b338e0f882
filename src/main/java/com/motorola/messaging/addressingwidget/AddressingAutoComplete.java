package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.motorola.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class is an auto complete box for the addressing widget
 * 
 */
public class AddressingAutoComplete extends AutoCompleteTextView {

    private AddressingWidget mAddressingParent = null;

    private boolean mSuggestionsListShown = false;

    private boolean mSuggestionsFilter = false;

    private String mLastEnteredString = null;

    /**
     * True while this class appends text itself, so the text watcher leaves that text alone.
     */
    private boolean mManualSetText = false;

    /**
     * Null in normal mode. When non-null, Enter and completions go to the edit dialog instead of
     * making buttons.
     */
    private EditAddress mEditAddress = null;

    /**
     * Set by the paste menu item and cleared once the text watcher has split the pasted text.
     */
    private boolean mCopyPasted = false;

    /**
     * Constructor used to inflate this class with the default backGround
     * 
     * @param context
     * @param attrs
     */
    public AddressingAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Default constructor
     * 
     * @param context
     * @param parent
     * @param backGroundId
     */
    public AddressingAutoComplete(Context context, AddressingWidget parent, int backGroundId) {
        super(context);
        init(parent, backGroundId);
    }

    /**
     * Handles the key events
     * 
     * @see android.view.View.onKeyDown(android.view.View)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Catch enter event
        if ((keyCode == KeyEvent.KEYCODE_ENTER)
                && (((AutoCompleteTextView) this).getListSelection() == AdapterView.INVALID_POSITION)) {
            if (StringUtils.textIsNotEmpty(getText())) {
                returnTextToButtonAdapter(getText(), false);
            }
            // Enter is consumed here even when the box is empty.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Shows the dropdown and toggles the icon depending on the suggestions
     * 
     * @see android.widget.AutoCompleteTextView#showDropDown
     */
    @Override
    public void showDropDown() {

        super.showDropDown();
        if (mSuggestionsFilter && mAddressingParent.getSuggestionsAdapter() != null) {

            mSuggestionsListShown = true;
            // Toggle the icon if suggestions are shown
            mAddressingParent.toggleIcon(true);
        } else {
            mAddressingParent.toggleIcon(false);
        }
    }

    /**
     * Hides the dropdown and resets the suggestions state
     * 
     * @see android.widget.AutoCompleteTextView#dismissDropDown
     */
    @Override
    public void dismissDropDown() {
        // The icon is reset only when no address is being edited.
        if (mEditAddress == null) {
            mAddressingParent.toggleIcon(false);
        }
        super.dismissDropDown();
        mSuggestionsListShown = false;
        mSuggestionsFilter = false;
        mAddressingParent.setShowSuggestionsFlag(false);
    }

    /**
     * @see android.widget.AutoCompleteTextView#enoughToFilter
     */
    @Override
    public boolean enoughToFilter() {
        // Always filter when no address is being edited and a suggestions
        // adapter is available.
        if ((mEditAddress == null) && (mAddressingParent.getSuggestionsAdapter() != null)) {

            // With a suggestions adapter and no edit in progress, filtering runs even on empty
            // text. Otherwise the threshold of 1 set in init() applies.
            return true;
        } else {
            return super.enoughToFilter();
        }
    }

    /**
     * Appends the last text entered, if existing, to the current address being
     * edited
     */
    public void setLastEnteredText() {
        if (mLastEnteredString != null) {
            // The flag brackets the append, so the watcher does not treat restored text as new
            // input. The stored string is used only once.
            mManualSetText = true;
            append(mLastEnteredString);
            mLastEnteredString = null;
            mManualSetText = false;
        }
    }

    /**
     * Store the current last entered address in mLastEnteredString
     * 
     * @param s incoming string
     */
    public void updateLastEnteredString(String s) {
        mLastEnteredString = s;
    }

    /**
     * Check if the text is null or empty
     * 
     * @return true if there is some text
     */
    public boolean hasText() {
        Editable textObj = getText();
        if (textObj != null) {
            String text = textObj.toString();
            if (!TextUtils.isEmpty(text)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void performCompletion() {
        // A position of -1 tells the completion code to use the current list selection.
        performCompletion(null, -1, -1);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            mCopyPasted = true;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Picking a row does not write its text into the box. performCompletion() reports the choice
     * instead.
     */
    @Override
    protected void replaceText(CharSequence text) {
        // Keep the typed text, only drop the composing state
        clearComposingText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mEditAddress != null) {
            if (w != oldw) {
                // Calls super directly so that a resize during an edit skips this class's icon and
                // flag resets.
                super.dismissDropDown();
            }
        }
    }

    /**
     * Do the auto-completion
     * 
     * @param selectedView The selected item
     * @param position The item index
     * @param id The item id
     */
    private void performCompletion(View selectedView, int position, long id) {
        // Nothing happens when the popup is closed or no row is selected.
        if (isPopupShowing()) {
            if (position < 0) {
                position = getListSelection();
            }

            if (position >= 0) {
                Object selectedItem = getAdapter().getItem(position);
                String address = convertSelectionToString(selectedItem).toString();
                if (mEditAddress != null) {
                    mEditAddress.handlePerformCompletion(address, position);
                } else {
                    List<String> annotations = new ArrayList<String>();
                    annotations.add(address);
                    // reset the current text
                    if (mSuggestionsListShown) {
                        mLastEnteredString = null;
                    } else {
                        mLastEnteredString = getText().toString();
                        getText().clear();
                    }
                    // let user know any text ready
                    if (mAddressingParent.getButtonAdapter() != null) {
                        mAddressingParent.getButtonAdapter().onTextReady(annotations, position);
                    }
                    // hide the dropdown
                    dismissDropDown();
                }
            }
        }
    }

    private void init(AddressingWidget parent, int backGroundId) {
        // Set the background custom for address widget
        setBackgroundResource(backGroundId);
        mAddressingParent = parent;
        // One typed character is enough to start filtering when enoughToFilter() defers to super.
        setThreshold(1);
        setForceIgnoreOutsideTouch(true);
        setOnFocusChangeListener(new View.OnFocusChangeListener() {

            /**
             * handle focus change
             * */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus to the edit dialog is not reported to the parent.
                    if (mEditAddress == null) {
                        handleLoseFocus();
                    }
                } else {
                    handleGainFocus();
                }
            }
        });
        addTextChangedListener(new MyTextWatcher());
        setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setDropDownVerticalOffset((int) (1 * getResources().getDisplayMetrics().density));
        // super is called so that row taps go through performCompletion() with their real
        // position.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * Calls performCompletion for on click completion
             * */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                performCompletion(view, position, id);
            }
        });
        // The drop-down is anchored to the whole widget, so the widget needs a view id.
        setDropDownAnchor(mAddressingParent.getId());
        // With no Enter action, the Enter key reaches onKeyDown() as a key event.
        setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Handle focus change to false
     */
    private void handleLoseFocus() {
        mAddressingParent.updateLoseFocus(this);
    }

    /**
     * handle focus change to true
     */
    private void handleGainFocus() {
        if (mEditAddress == null) {
            mAddressingParent.updateGainFocus(this);
        }
        int end = StrictMath.max(getText().length(), 0);
        setSelection(end, end);

        // Show soft input
        showSoftInput(InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Passes the text input to addressingButton for creation of button
     * 
     * @param editable input to creating button
     * @param clickUsed true if the input was ended by a delimiter, which is
     *            then stripped
     */
    private void returnTextToButtonAdapter(Editable editable, boolean clickUsed) {
        if (editable != null) {
            // doing a trim to make sure we don't create an address with an
            // empty address
            String mailAddress = editable.toString().trim();
            if (mEditAddress != null) {
                mEditAddress.handleEnterKeyPress(mailAddress);
            } else {
                if (clickUsed) {
                    // regex to remove all ending "," or ";"
                    mailAddress = mailAddress.replaceAll("[,;]+$", "");
                }

                // store last entered addresses
                mLastEnteredString = mailAddress;

                // send the string back to button adapter for processing
                List<String> annotations = new ArrayList<String>();
                annotations.add(mailAddress);
                // Clearing fires the watcher again with empty text. That text is not acted on
                // because it has length 0, so this does not loop.
                editable.clear();
                if (mAddressingParent.getButtonAdapter() != null) {
                    mAddressingParent.getButtonAdapter().onTextReady(annotations, -1);
                }
            }
        }
    }

    /**
     * @param flags Provides additional operating flags.
     */
    private void showSoftInput(int flags) {
        // There may be no input method manager, in which case nothing is shown.
        InputMethodManager imm = InputMethodManager.peekInstance();
        if (imm != null) {
            imm.showSoftInput(this, flags);
        }
    }

    /**
     * Checks if a CharSequence has only delimiters
     * 
     * @param inputText
     * @return true if input text has only delimiters
     */
    private boolean hasOnlyDelimiters(CharSequence inputText) {
        // Empty input counts as only delimiters.
        int length = inputText.length();
        char ch;
        for (int i = 0; i < length; i++) {
            ch = inputText.charAt(i);
            if (!((ch == ',') || (ch == ';') || (ch == ' '))) {
                return false;
            }
        }
        return true;
    }

    private class MyTextWatcher implements TextWatcher {

        public MyTextWatcher() {
        }

        /**
         * @see android.text.TextWatcher#afterTextChanged
         */
        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * @see android.text.TextWatcher#beforeTextChanged
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Turns pasted or delimited text into addresses
         * 
         * @see android.text.TextWatcher#onTextChanged
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Any edit drops the suggestion state set by earlier filtering.
            mSuggestionsListShown = false;
            mSuggestionsFilter = false;

            if (mEditAddress == null) {
                setAdapter(mAddressingParent.getAutoCompleteAdapter());
                // Only a paste of more than one character is split. Text this class appends itself
                // is excluded.
                if (mCopyPasted && (count > 1) && !mManualSetText) {
                    // s is the whole box, not just the pasted part, so earlier typed text joins
                    // the split.
                    String cpString = s.toString().trim();
                    boolean convertLastAddressToButton = s.toString().replaceAll("[ \\t]+$", "")
                            .endsWith("\n");
                    int length = cpString.length();
                    if (length > 0) {
                        // A trailing delimiter means the last token is complete and becomes a
                        // button too.
                        if ((cpString.charAt(length - 1) == ',')
                                || (cpString.charAt(length - 1) == ';')
                                || (cpString.charAt(length - 1) == '\n')) {
                            convertLastAddressToButton = true;
                        }
                    }
                    StringTokenizer tokens = new StringTokenizer(cpString, ",;\n");
                    int tokenLength = tokens.countTokens();
                    List<String> annotations = new ArrayList<String>();
                    // If there are no tokens, as with ";;", this stays empty and the box ends up
                    // empty.
                    String trailingString = "";
                    for (int i = 0; i < tokenLength; i++) {
                        if (i != (tokenLength - 1)) {
                            trailingString = tokens.nextToken();
                            if (!TextUtils.isEmpty(trailingString)) {
                                annotations.add(trailingString);
                            }
                        } else {
                            trailingString = tokens.nextToken();
                            if (convertLastAddressToButton && !TextUtils.isEmpty(trailingString)) {
                                annotations.add(trailingString);
                            }
                        }
                    }
                    if (mAddressingParent.getButtonAdapter() != null) {
                        mAddressingParent.getButtonAdapter().onTextReady(annotations, -1);
                    }
                    // The box is cleared and the unfinished last token is appended back under the
                    // flag, so it is not split a second time.
                    getText().clear();
                    int cursorPosition = start + count;
                    if (!convertLastAddressToButton) {
                        mManualSetText = true;
                        append(trailingString);
                        mManualSetText = false;
                        // The old cursor position is restored only when nothing became a button
                        // and the new text is long enough to hold it.
                        if ((annotations.size() == 0) && (getText().length() >= cursorPosition)) {
                            setSelection(cursorPosition);
                        }
                    }
                    mLastEnteredString = null;
                    mCopyPasted = false;
                } else if (!mManualSetText) {
                    int length = s.length();
                    if (!hasOnlyDelimiters(s) && (length > 0)
                            && ((s.charAt(length - 1) == ',') || (s.charAt(length - 1) == ';'))) {
                        returnTextToButtonAdapter(getText(), true);
                    }
                }
            }
        }

    }
}
