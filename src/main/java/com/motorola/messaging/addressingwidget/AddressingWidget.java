package com.motorola.messaging.addressingwidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.motorola.messaging.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Programming Interface for Addressing Widget.
 **/

public class AddressingWidget extends LinearLayout {

	/** Mode that only displays address buttons */
	private static final int MODE_READTEXTS = 0;

	/** Mode that displays address buttons along with an editable text box */
	private static final int MODE_COMPOSETEXTS = 1;

	/** A temporary variable which will be used to change the view's layout */
	private static ViewGroup.LayoutParams sMaxHeightParams, sWrapContentParams;

	/**
	 * Border Line View's Layout Params which can be used when adding more views
	 * to the ScrollView and when removing them
	 */
	private static LinearLayout.LayoutParams sBorderMoreLayoutParams,
			sBorderLessLayoutParams;

	/**
	 * Operation mode that indicates whether the widget is used to display
	 * address information (READ) or to compose it (COMPOSE)
	 */
	private int mWidgetMode = -1; // INVALID: Will be set by the App

	/** An Instance of AddressingAutoComplete - An Enhanced AutoComplete control */
	private AddressingAutoComplete mTextView;

	private float mTextSize = 18;

	/** Interface to track the Button clicks */
	private OnButtonClickListener mOnButtonClickListener = null;

	/** Variable to specify what context menu is shown upon long click */
	private OnCreateButtonContextMenuListener mMenuListener = null;

	/**
	 * Listener to track the clicks on the Picker Button. The events on this
	 * listener will be set by the App
	 */
	private OnPickerButtonClickListener mPickerClickListener = null;

	private OnClickListener mTextViewClickListener = null;

	private OnLongClickListener mPickerLongClickListener = null;

	/**
	 * An Adapter that has the Suggestions for activity to be passed on to the
	 * widget
	 * 
	 * @see getCurrentAdapter
	 */
	private CursorAdapter mSuggestionsAdapter = null;

	/**
	 * An Adapter which can be used for specifying the remaining cursor
	 * adapters.
	 * 
	 * @see setAutoCompleteAdapter
	 * @see getCurrentAdapter
	 */
	private CursorAdapter mAutoCompleteAdapter = null;

	/**
	 * The adapter which can be set by the caller to provide information for the
	 * data passed to the buttons on the widgets
	 */
	private ButtonAdapter mButtonAdapter = null;

	/**
	 * An Image button that is used for picking the details Provides a separate
	 * control for picker click events
	 */
	private ImageButton mPickerButton = null; // Created on the Fly

	/** The picker icon resource id. Will be set by the app */
	private int mPickerIcon = -1; // INVALID

	private int mPickerToggleIcon = -1; // INVALID

	/** The view's width which will be set after the view is drawn */
	private int mLayoutWidth = -1; // INVALID: Will be set by the system on draw

	/**
	 * The array of buttons that are getting displayed on the Addressing Widget.
	 */
	private ArrayList<AddressButton> mButtons = new ArrayList<AddressButton>();

	/**
	 * An array of buttons that are added before the widget has been drawn. It
	 * will be cleared by the drawing routine after arranging the buttons in
	 * the addressing widget.
	 */
	private ArrayList<AddressButton> mPopulateButtons = new ArrayList<AddressButton>();

	/**
	 * A variable that indicates whether the view's size changed after it was
	 * first drawn, e.g. on orientation change
	 * */
	private boolean mOrientationSizeChanged = false;

	/*
	 * ++The state maintenance variables for the Addressing Widget View++
	 */

	/** The index of the currently focused button */
	private int mFocusIndex = -1; // INVALID

	private boolean mButtonHasFocus = false; // Will be set when a button gains
												// focus

	private boolean mTextBoxHasFocus = false; // Supported in Compose mode

	/**
	 * This variable tells whether a new button was added from the text box
	 */
	private boolean mAddTextButtonFromTextBox = false;

	/** This is a hint that may be set for the AddressingAutoComplete control */
	private String mTextViewHint = null; // Will be set by the app

	/*****************************************************************************************
	 * The following variables will be used for the Compose Addressing Widget
	 * *
	 ******************************************************************************************/

	/** The scrollview used for both text box and address buttons */
	private AddressingWidgetScrollView mScroller = null;

	/**
	 * A border line that appears below the scroll view. Will be set
	 * dynamically
	 */
	private View mBorder = null;

	/**
	 * A flag to control the AutoComplete popup, to show the suggestions again
	 * once the scroller has been scrolled to its bottom
	 **/
	private boolean mShowSuggestionsFlag = false;

	/* ++The constructor methods++ */

	public AddressingWidget(Context context) {
		super(context);
		init();
	}

	public AddressingWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();

		// Note: The following attributes will be passed from XML
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AddressingWidget);

		// The mode comes from attribute index 0. When XML supplies no attributes, setMode is not
		// called here and the mode stays -1 until the app sets it.
		if (a.getIndexCount() > 0) {
			final int modeSIndex = 0; // Index 0 has attribute "mode"
			final int modeDefault = 0; // Default mode is ReadAW

			final int modeValue = a.getInt(modeSIndex, modeDefault);

			// Set the value for mode once the widget has a parent, which setMode needs; an
			// inflating widget gets its parent only after this constructor returns.
			post(new Runnable() {
				@Override
				public void run() {
					setMode(modeValue);
				}
			});
		}
		a.recycle();
	}

	/**
	 * This method will be overridden to refresh the position of the widgets on
	 * the layout
	 */
	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		int currentWidth = getCurrentWidth();

		// mLayoutWidth stays -1 until the first draw. addButton checks it to decide between laying
		// out now and queuing.
		if (mLayoutWidth == -1) {
			// First draw: remember the layout's width
			mLayoutWidth = currentWidth;

		} else if (mOrientationSizeChanged && currentWidth != mLayoutWidth) {
			// mOrientationSizeChanged is set by onSizeChanged only after the first draw.
			// resetFlags clears it again, so each size change triggers one relayout.
			mLayoutWidth = currentWidth;

			/*
			 * Width change, hence it is required to refresh the buttons on
			 * the view and correct positioning of views
			 */
			resetFlags();

			// Rows are rebuilt for the new width because the row breaks depend on mLayoutWidth.
			resetButtons();

			handleOrientationWidthChanged();
		}

		// Check for any buttons that have been added before the widget was
		// drawn and populate them to the container
		int populateCount = mPopulateButtons.size();

		// Queued buttons are placed only now, after mLayoutWidth is known, because addButtonToRow
		// measures against it.
		if (populateCount > 0) {
			for (int i = 0; i < populateCount; i++) {
				addButton(mPopulateButtons.get(i));

				if (null != mTextView) {
					// This prevents reading both hint and the first address on
					// TalkBack.
					mTextView.setHint(null);
				}
			}
			// Cleared after the loop, so each queued button is placed once.
			mPopulateButtons.clear();

			if (!hasFocus()) {
				makeLastRowGone();
			}
		}
	}

	public void setMode(int mode) throws IllegalStateException {

		// The mode can be set only once
		if (-1 == mWidgetMode) {

			mWidgetMode = mode;

			if (mWidgetMode == MODE_READTEXTS) {
				setBackgroundResource(R.drawable.address_row_background);
				addScrollView();
			} else if (mWidgetMode == MODE_COMPOSETEXTS) {
				setBackgroundColor(Color.TRANSPARENT);
				addScrollView();
				// Must follow addScrollView. The text box row is added as this widget's last
				// child, which getLastChildOffset and addPickerButton rely on.
				addAutoComplete();
			} else {

				// Reset the widget mode
				mWidgetMode = -1;

				throw new IllegalStateException(
						"Operation is not allowed as the MODE is INVALID");
			}

			setFocusListener();
		}
	}

	/**
	 * This method sets the hint value to be shown when there is no address
	 * string typed into the text box.
	 */
	public void setHint(String hint) {
		mTextViewHint = hint;

		// Only show the hint when the text box row is the only row
		if (mTextView != null && mTextViewHint != null && getChildCount() == 1) {
			mTextView.setHint(mTextViewHint);
		}
	}

	/**
	 * This method updates the InputMethod options on the AddressingAutoComplete
	 * Control.
	 */
	public void setImeOptionsForTextView(int imeOptions) {
		if (mWidgetMode == MODE_COMPOSETEXTS) {
			if (mTextView != null) {
				mTextView.setImeOptions(imeOptions);
			}
		}
	}

	/** Sets an Icon to be shown with the Picker Button */
	public void setPickerIcon(int iconResId) {
		if (mWidgetMode == MODE_COMPOSETEXTS) {
			mPickerIcon = iconResId;
			addPickerButton();

			mPickerButton.setImageResource(mPickerIcon);
		}
	}

	/** Sets the value for the local variable mAutoCompleteAdapter */
	public void setAutoCompleteAdapter(CursorAdapter adapter) {
		if (mWidgetMode == MODE_COMPOSETEXTS) {
			mAutoCompleteAdapter = adapter;
		}
	}

	/** A Method used to register the Button Adapter from the App */
	public void setButtonAdapter(ButtonAdapter adapter) {

		mButtonAdapter = adapter;

		mButtonAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

				int prevCount = mButtons.size();

				// Removes every address row but keeps the trailing text box row in compose mode.
				// All rows are then rebuilt from the adapter.
				removeViews(0, getChildCount() - getLastChildOffset());
				// Collapses the scroller first. addButtonToRow switches back to the capped height
				// once a second row is needed.
				setWrapContentLayout();

				// Get the data from the adapter and update the widget

				mButtons.clear();
				mPopulateButtons.clear();

				int count = mButtonAdapter.getCount();
				for (int i = 0; i < count; i++) {
					String label = mButtonAdapter.getButtonLabel(i);
					Bitmap picture = mButtonAdapter.getButtonPicture(i);
					boolean valid = mButtonAdapter.isValid(i);
					Object buttonObject = mButtonAdapter.getItem(i);

					// Before the first draw the width is unknown. These buttons are queued and
					// laid out later in draw().
					addButton(label, valid, picture, buttonObject);
				}

				if (mTextView != null) {
					/*
					 * Clear the hint, but set it back if there are no address
					 * rows. This prevents reading both hint and the first
					 * address on TalkBack.
					 */
					String hint = null;

					if (getChildCount() == 1) {
						hint = mTextViewHint;
					}
					mTextView.setHint(hint);
				}

				/*
				 * Only update the focus once the widget has been drawn
				 */
				if (mWidgetMode == MODE_COMPOSETEXTS
						&& mLayoutWidth != -1) {

					int currentCount = mButtons.size();

					// Make sure that the focus was set correctly on the buttons
					if (mFocusIndex != -1) {

						// Check whether the mFocusIndex refers to the button
						// correctly
						if (mFocusIndex < currentCount) {
							setFocusOnButton(mFocusIndex);
						} else {
							resetFlags();
							setFocusOnTextView();

							mTextView.setLastEnteredText();
						}
					} else if (mTextView != null) {

						if (isKeyboardFullScreen() && mTextView.hasFocus()
								&& isActiveInputView(mTextView) == true) {

							/*
							 * The below condition will check if more than 1
							 * addresses were added, it will show a different
							 * message
							 */
							if (currentCount - prevCount > 1) {
								// More than 1 addresses were added or pasted
								Toast.makeText(getContext(),
										R.string.addresswidget_added_adresses,
										Toast.LENGTH_SHORT).show();

							} else if (currentCount - prevCount == 1) {
								// If only single address is added
								Toast.makeText(getContext(),
										R.string.addresswidget_added_address,
										Toast.LENGTH_SHORT).show();
							}
						}

						if (currentCount == 0) {
							// Addresses are removed from the widget,
							// hence setting focus on Text View
							setFocusOnTextView();

						} else if (!hasFocus()) {
							// A new address was added while the widget has no
							// focus, hence hide the last row
							makeLastRowGone();
						}
					}
				}
			}
		});
	}

	/**
	 * Method to set the Button Click Listener. The Listener will be invoked
	 * when the button is clicked
	 */
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mOnButtonClickListener = listener;
	}

	/** Method to set the Picker Click Listener */
	public void setOnPickerClickListener(OnPickerButtonClickListener listener) {
		mPickerClickListener = listener;

		if (mPickerButton != null) {
			mPickerButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					resetFlags();

					setFocusOnTextView();

					if (mPickerClickListener != null) {
						mPickerClickListener.onPickerButtonClicked();
					}
				}
			});
		}
	}

	public void convertTextToButton() {
		if (mTextView != null) {
			Editable editable = mTextView.getText();

			if (editable != null) {
				String text = editable.toString();

				// Make sure that the new address doesn't get added, if it is
				// zero-length
				final boolean isTextRelevant = !TextUtils.isEmpty(text);
				if (isTextRelevant) {

					// onDraw reads this flag once to clear the old focus highlight and move focus
					// to the last button.
					mAddTextButtonFromTextBox = true;

					List<String> addresses = new ArrayList<String>();

					addresses.add(text);

					mTextView.updateLastEnteredString(text);

					if (mButtonAdapter != null) {
						mButtonAdapter.onTextReady(addresses, -1);
					}
				}
				// The text box is cleared in every case, including when nothing was added.
				editable.clear();
			}
		}
	}

	/**
	 * Returns the adapter currently used by the text box for populating the
	 * suggestions.
	 */
	public CursorAdapter getCurrentAdapter() {
		return (CursorAdapter) mTextView.getAdapter();
	}

	/** A get method for the AutoComplete Adapter */
	public CursorAdapter getAutoCompleteAdapter() {
		return mAutoCompleteAdapter; // Can be null
	}

	/** A get method for the Suggestions Adapter */
	public CursorAdapter getSuggestionsAdapter() {

		// Note: the suggestions adapter can be null
		return mSuggestionsAdapter;
	}

	/** A get method for the Button Adapter */
	public ButtonAdapter getButtonAdapter() {
		return mButtonAdapter; // Can be null
	}

	/** A get method for the OnButtonClickListener */
	public OnButtonClickListener getOnButtonClickListener() {
		return mOnButtonClickListener;
	}

	/** Forgets the text last typed in the text box, so it is not put back. */
	public void clearAWHistory() {
		if (mTextView != null) {
			mTextView.updateLastEnteredString(null);
		}
	}

	/** The picker button, or null before a picker icon is set */
	public View getPickerButtonIcon() {
		return mPickerButton;
	}

	/** True if the last row (the one with the text box) is shown */
	public boolean isLastRowVisible() {
		View view = getChildAt(getChildCount() - 1);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/*
	 * A method to be invoked by the system to dispatch the key events. This
	 * method will be overridden for addressing widget key event handling
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatched = true;

		if (mWidgetMode == MODE_READTEXTS) {
			dispatched = dispatchReadAWKeyEvent(event);
		} else if (mWidgetMode == MODE_COMPOSETEXTS) {
			dispatched = dispatchComposeAWKeyEvent(event);
		} else {
			dispatched = super.dispatchKeyEvent(event);
		}

		return dispatched;
	}

	/**
	 * Exposed for an application to query what text size is being used by this
	 * widget
	 */
	public float getTextSize() {
		return mTextSize;
	}

	public OnCreateButtonContextMenuListener getOnCreateButtonContextMenuListener() {
		return mMenuListener;
	}

	/*
	 * Methods taken over from the Original View Class
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// This is a one-shot flag, consumed on the first draw after a button was created from
		// typed text.
		if (mAddTextButtonFromTextBox) {
			/*
			 * Make sure that the focus background will not be overwritten by
			 * the button gaining focus. Hence, turn off previous focus before
			 * setting a new focused button
			 */
			mAddTextButtonFromTextBox = false;
			AddressButton prevFocusButton = getButtonWithFocusedBackground(); // It can be null

			if (prevFocusButton != null)
				prevFocusButton.setRegularBackgroundState();

			if (mButtonHasFocus) {
				setFocusOnLastButton();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Size changes before the first draw are ignored, because the first draw records the width
		// anyway.
		if (mLayoutWidth != -1) {
			mOrientationSizeChanged = true;
		}
	}

	/*
	 * Switches the picker button between its regular and its toggle icon
	 */
	protected void toggleIcon(boolean dismissDropDown) {
		if (mPickerButton != null) {
			// true shows the toggle icon, but only if one was set. false restores the regular
			// picker icon.
			if (dismissDropDown) {
				if (mPickerToggleIcon != -1) {
					mPickerButton.setImageResource(mPickerToggleIcon);
				}
			} else {
				mPickerButton.setImageResource(mPickerIcon);
			}
		}
	}

	/*
	 * Updates the widget's focus state variables when a child gains focus
	 */
	protected void updateGainFocus(View view) {
		if (mWidgetMode == MODE_READTEXTS) {
			updateReadAWGainFocus(view);
		} else { // MODE_COMPOSETEXTS
			updateComposeAWGainFocus(view);
		}
	}

	/**
	 * Updates the widget's focus state variables when a child loses focus
	 */
	protected void updateLoseFocus(View view) {
		if (mWidgetMode == MODE_READTEXTS) {
			updateReadAWLoseFocus(view);
		} else { // MODE_COMPOSETEXTS
			updateComposeAWLoseFocus(view);
		}
	}

	/**
	 * This method will be invoked by the buttons on the Addressing Widget to set
	 * the focus indication on the button which is being clicked/long pressed
	 */
	protected void setFocusOnButton(AddressButton button) {
		if (null != button) {
			int index = mButtons.indexOf(button);

			if (index != -1) {
				setFocusOnButton(index);
			}
		}
	}

	/**
	 * This method when invoked will be used to set the local variable
	 * mShowSuggestionsFlag to show/hide the auto complete drop down list
	 * 
	 * @param showSuggestionsFlag
	 */
	protected void setShowSuggestionsFlag(boolean showSuggestionsFlag) {
		mShowSuggestionsFlag = showSuggestionsFlag;
	}

	private void setMaxHeightLayout() {
		ensureLayoutParams();
		mScroller.setLayoutParams(sMaxHeightParams);
	}

	private void setWrapContentLayout() {
		ensureLayoutParams();
		mScroller.setLayoutParams(sWrapContentParams);
	}

	private void ensureLayoutParams() {
		// The layout params depend on the type of the parent view
		if (sMaxHeightParams == null || sWrapContentParams == null) {
			// 62dp is the capped height once addresses wrap to a second row. At density 2.0 this
			// is 124px.
			int height = (int) (62 * getResources().getDisplayMetrics().density);
			ViewParent parent = getParent();

			if (parent instanceof LinearLayout) {
				sMaxHeightParams = new LayoutParams(LayoutParams.MATCH_PARENT,
						height);
				sWrapContentParams = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			} else if (parent instanceof RelativeLayout) {
				sMaxHeightParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, height);
				sWrapContentParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else if (parent instanceof FrameLayout) {
				sMaxHeightParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, height);
				sWrapContentParams = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
		}
	}

	/* ++All the private methods used by the public method for implementation */

	/** Sets up the orientation, focus behaviour and minimum height */
	private void init() {

		setOrientation(LinearLayout.VERTICAL);

		setFocusable(true);
		setClickable(true);
		/*
		 * To make sure that the AddressingWidget doesn't shrink to an extent
		 * that picker Button overlaps with something else.
		 */
		setMinimumHeight((int) (30 * getResources().getDisplayMetrics().density));

		setFocusableInTouchMode(true);
	}

	/*
	 * Adds the last row holding the AddressingAutoComplete control
	 */
	private void addAutoComplete() {

		/*
		 * Add a layout first, and then add the AddressingAutoComplete control
		 * into the newly created LinearLayout
		 */
		LinearLayout layout = new AddressRow(getContext());
		mTextView = new AddressingAutoComplete(getContext(), this, 0);
		mTextView.setTextSize(mTextSize);
		mTextView.setOnClickListener(mTextViewClickListener);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1.0f);
		params.gravity = Gravity.CENTER_VERTICAL;

		layout.addView(mTextView, 0, params);
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if (!mTextView.hasFocus()) {
			mTextView.requestFocus();
		}
	}

	private void addPickerButton() {
		if (mPickerButton == null) {

			// In compose mode the last child is always the text box row. The picker goes at index
			// 1, to the right of the text box.
			AddressRow layout = (AddressRow) getChildAt(getChildCount() - 1);

			mPickerButton = new ImageButton(getContext());
			mPickerButton.setBackgroundResource(R.drawable.address_row_background);
			mPickerButton.setFocusable(true);
			// Re-applies a listener registered before the picker existed. setOnPickerClickListener
			// attaches a click handler only when the button is present.
			setOnPickerClickListener(mPickerClickListener);

			// At density 2.0 this is 8px.
			int rightPadding = (int) (4 * getResources().getDisplayMetrics().density);

			// Set some padding so that the Picker Button doesn't merge with the
			// title
			mPickerButton.setPadding(0, 0, rightPadding, 0);

			mPickerButton.setOnLongClickListener(mPickerLongClickListener);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;

			layout.addView(mPickerButton, 1, params);
		}
	}

	/** Reset all the flags that are related to Address Buttons */
	private void resetFlags() {

		// mFocusIndex is kept, so the adapter observer can check it against the new button count.
		mButtonHasFocus = false;
		mOrientationSizeChanged = false;

		if (mWidgetMode == MODE_COMPOSETEXTS) { // Reset text box flags
			mTextBoxHasFocus = false;
			mAddTextButtonFromTextBox = false;
		}
	}

	private void setFocusListener() {
		if (mWidgetMode == MODE_READTEXTS) {
			setReadAWFocusListener();
		} else if (mWidgetMode == MODE_COMPOSETEXTS) {
			setComposeAWFocusListener();
		}
	}

	private void setReadAWFocusListener() {
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) { // Gain Focus
					if (mButtons.size() > 0) {
						setFocusOnButton(mButtons.get(0));
					}
				}
			}
		});
	}

	private void setComposeAWFocusListener() {
		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) { // Gain Focus
					handleGainFocus();
				}
			}
		});
	}

	protected boolean handleGainFocus() {

		boolean updated = false;

		if (!mButtonHasFocus && !mTextBoxHasFocus) {
			/*
			 * If none of the addresses have focus, i.e., button or text view
			 * then make sure that the focus goes to the text view
			 */

			setFocusOnTextView();

			updated = true;
		} // ELSE: Focus switch from one button to text view or vice-versa

		return updated;
	}

	/*
	 * Updates the focus state when a button of the read widget gains focus
	 */
	private void updateReadAWGainFocus(View view) {
		if (view != null && view instanceof AddressButton) {
			updateFocusStateOnButton((AddressButton) view);
		}
	}

	/**
	 * If the focus moves to another child inside the same widget, the flags
	 * are not reset
	 */
	private void updateReadAWLoseFocus(View view) {
		// Focus is changing from one child to other
		View focusedChild = getFocusedChild();

		if (null != focusedChild && focusedChild instanceof AddressRow) {
			AddressRow childLayout = (AddressRow) focusedChild;

			focusedChild = childLayout.getFocusedChild();
		}

		// Flags are reset only when focus has left the widget, or is still on the view that is
		// losing it.
		if (null == focusedChild || (focusedChild == view)) {
			resetFlags();
		}
	}

	/**
	 * Updates the border, the last row's visibility and the focus state when
	 * a child of the compose widget gains focus
	 */
	private void updateComposeAWGainFocus(View view) {

		if (getParent() instanceof ScrollView) {
			if (null != mScroller) {
				// getParent() is the wrapping scroll view once the mode is set. mBorder and
				// mScroller are created together, so mBorder is set whenever mScroller is.
				mBorder.setBackgroundResource(R.drawable.border_line_more_indicator);
				mBorder.setLayoutParams(sBorderLessLayoutParams);
			}
		}

		boolean updated = makeLastRowVisible();

		if (view instanceof AddressingAutoComplete) {
			// The text box focus state is only reset when the last row was hidden and has just
			// been shown again.
			if (updated) {
				// Make sure that the text box gets focus only when the last row
				// was made visible
				setFocusOnTextView();
			}
		} else if (view instanceof AddressButton) {
			updateFocusStateOnButton((AddressButton) view);
		}
	}

	private void updateComposeAWLoseFocus(View view) {

		if (view instanceof AddressingAutoComplete) {
			// The last string has to be converted to a button
			convertTextToButton();
		}

		View focusedChildInWidget = getFocusedChildInWidget();

		// Focus is leaving the widget
		if (null == focusedChildInWidget || (view == focusedChildInWidget)) {

			if (getParent() instanceof ScrollView) {
				if (null != mScroller) {
					mBorder.setBackgroundResource(R.drawable.border_line_less_indicator);
					mBorder.setLayoutParams(sBorderMoreLayoutParams);
				}
			}

			/*
			 * If only the text box row exists, make it invisible, otherwise
			 * hide the last row
			 */
			int childCount = getChildCount();
			if (childCount == 1) {
				// With only the text box row, INVISIBLE keeps its space in the layout, whereas
				// GONE would collapse the widget.
				setLastRowVisibility(getChildAt(childCount - 1),
						View.INVISIBLE);
			} else if (childCount > 1) {

				makeLastRowGone();
			}
		}

		if (view instanceof AddressingAutoComplete) {
			// Cleared last, after the visibility checks above have run with the old state.
			mTextBoxHasFocus = false;
		} else if (view instanceof AddressButton) {
			mButtonHasFocus = false;
		}
	}

	private boolean makeLastRowVisible() {

		boolean updated = false;

		View view = getChildAt(getChildCount() - 1);

		if (view != null && view.getVisibility() != View.VISIBLE) {
			setLastRowVisibility(view, View.VISIBLE);
			updated = true;
		}

		return updated;
	}

	/** Returns true if the visibility of the view changed, else false */
	private boolean makeLastRowGone() {
		boolean updated = false;

		View view = getChildAt(getChildCount() - 1);

		if (view != null && view.getVisibility() != View.GONE) {
			setLastRowVisibility(view, View.GONE); // Last
			updated = true;
		}

		return updated;
	}

	private void setLastRowVisibility(View layout, int visibility) {

		// When making the row visible, the hint is shown only if the text box row is the only row.
		// A row that is already visible is not touched.
		if (mTextViewHint != null && visibility != View.GONE) {
			String textBoxHint = null;
			if (getChildCount() == 1) {
				textBoxHint = mTextViewHint;
			}
			if (mTextView != null) {
				mTextView.setHint(textBoxHint);
			}

			if (layout.getVisibility() != View.VISIBLE) {
				layout.setVisibility(visibility);
			}
		} else {
			layout.setVisibility(visibility);
		}
	}

	/**
	 * Get the Focused child on this widget. It can be the picker button, the
	 * AddressingAutoComplete control or a AddressButton.
	 */
	private View getFocusedChildInWidget() {
		View view = getFocusedChild();

		if (view != null && view instanceof AddressRow) {
			/*
			 * The focus is inside one of the address rows, hence return the
			 * focused child of that row
			 */
			AddressRow child = (AddressRow) view;

			view = child.getFocusedChild();
		}

		return view;
	}

	/**
	 * This method is used by the Addressing Widget to add the button to the
	 * layout
	 * 
	 * @param text -
	 *            The String Label that has to be displayed on the button
	 */
	private void addButton(String text, boolean valid, Bitmap picture,
			Object buttonObject) {
		AddressButton button = new AddressButton(getContext(), this);
		button.setLabelAddress(text, valid); // Sets the Label
		button.setTag(buttonObject);
		button.setContactThumbnail(picture);

		if (mLayoutWidth != -1) {

			addButton(button);

		} else {
			/*
			 * This means that the AddressingWidget layout is not yet drawn on
			 * the activity's UI. Hence, all added buttons will be populated in
			 * a local array, and upon the widget's draw(called by the system)
			 * method, the addresses will be shown on the UI
			 */
			addPopulateButton(button);
		}
	}

	private void addButton(AddressButton button) {
		// Make sure that the button is added only when it was not present
		// already
		int index = mButtons.indexOf(button);

		// indexOf compares with equals, so a button already in the list is not added or placed a
		// second time.
		if (index == -1) {
			// Add the button to the global list
			mButtons.add(button);
			addButtonToRow(button);
		}
	}

	private void addPopulateButton(AddressButton button) {

		// Make sure that this button wasn't added already
		int index = mPopulateButtons.indexOf(button);

		if (index == -1) {
			// Add the button to the local buttons array for population
			mPopulateButtons.add(button);
		}
	}

	private void addButtonToRow(AddressButton addButton) {

		// Make sure that the parent doesn't hold this button. New parent will
		// be assigned only after it is added to the row
		addButton.setParentToNull();

		int count = getChildCount();
		int offset = getLastChildOffset();

		// count equal to offset means there are no address rows yet. In compose mode the single
		// child is the text box row.
		if (count == offset) {

			// No rows are added yet
			addNewRow(addButton);
		} else {

			// Add information to the latest row
			AddressRow prevLayout = (AddressRow) getChildAt(count
					- (offset + 1));

			int childCount = prevLayout.getChildCount();

			int newWidth = prevLayout.getRowWidth() + addButton.getButtonWidth();

			// The available width is the drawn width minus the row's padding. With a width of 480
			// and padding of 8 on each side, 464 is usable. A row at 400 plus an 80-wide button
			// gives 480, which overflows, so a new row is started.
			if (newWidth > mLayoutWidth - prevLayout.getPaddingLeft()
					- prevLayout.getPaddingRight()) {

				addNewRow(addButton);
				// From the second row on, the scroller is capped at the fixed height and the rest
				// scrolls.
				setMaxHeightLayout();

			} else {

				// Add at the end of the row
				prevLayout.addView(addButton, childCount, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
	}

	private void addNewRow(AddressButton addButton) {

		// Add a new row
		AddressRow newLayout = new AddressRow(getContext());
		// Padding is in raw pixels, not dp.
		newLayout.setPadding(8, 0, 8, 0);
		newLayout.addView(addButton, 0, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		// New rows go before the text box row, so the text box always stays the last child.
		addView(newLayout, getChildCount() - getLastChildOffset(),
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void setFocusOnTextView() {

		if (mTextView != null) {
			// Show the hint only when there are no address rows
			if (mTextViewHint != null) {
				String textBoxHint = null;
				if (getChildCount() == 1) {
					textBoxHint = mTextViewHint;
				}
				mTextView.setHint(textBoxHint);
			}

			setTextViewFocusState();

			if (!mTextView.hasFocus()) {
				mTextView.requestFocus();
			}

		}
	}

	private void setFocusOnButton(int index) {

		// There is no bounds check. Callers must pass an index within mButtons.
		setButtonFocusState(index); // Set the focus variables to the required
									// states

		mButtons.get(mFocusIndex).requestFocus();
	}

	private void setFocusOnLastButton() {
		int count = mButtons.size();
		if (count > 0) {
			setFocusOnButton(count - 1);
		}
	}

	private void setTextViewFocusState() {
		mFocusIndex = -1;
		mButtonHasFocus = false;

		if (mWidgetMode == MODE_COMPOSETEXTS) {
			mTextBoxHasFocus = true;
		}
	}

	private void setButtonFocusState(int index) {
		mFocusIndex = index;
		mButtonHasFocus = true;

		if (mWidgetMode == MODE_COMPOSETEXTS) {
			mTextBoxHasFocus = false;
		}
	}

	// Makes sure that the focus state refers to the button that actually has
	// the focus
	private void updateFocusStateOnButton(AddressButton button) {
		if (button != null) {
			int count = mButtons.indexOf(button);

			if (count != -1) {
				setButtonFocusState(count);
			}
		}
	}

	/**
	 * @return Returns the button that has the Focused Background set, It will
	 *         return null when no button has the focused background set
	 */
	private AddressButton getButtonWithFocusedBackground() {
		AddressButton prevFocusButton = null;

		int count = mButtons.size();

		for (int i = 0; i < count; i++) {
			if (mButtons.get(i).hasFocusedBackground()) {
				prevFocusButton = mButtons.get(i);
				break;
			}
		}

		return prevFocusButton;
	}

	// Number of trailing children that are not address rows (the text box row
	// in compose mode)
	private int getLastChildOffset() {
		// In compose mode, the text box row is one trailing child that is not an address row.
		return (mWidgetMode == MODE_READTEXTS ? 0 : 1);
	}

	/** Updates the scroller's height and the focus after a width change */
	private void handleOrientationWidthChanged() {
		// With at most two children, for example one address row plus the text box row, the
		// content fits without the height cap.
		if (getChildCount() <= 2) {
			setWrapContentLayout();
		} else {
			setMaxHeightLayout();
		}

		if (null != mTextView) {
			if (!mTextView.hasText() || !mTextView.hasFocus()) {
				if (hasFocus()) {
					setFocusOnTextView();
				}
			}
		}
	}

	private int getCurrentWidth() {
		// This is 0 or less before layout, so draw() records whatever the width is on the first
		// draw.
		return (getWidth() - getPaddingLeft() - getPaddingRight());
	}

	private void resetButtons() { // Called only while redrawing
		removeViews(0, getChildCount() - getLastChildOffset());

		int count = mButtons.size();

		for (int i = 0; i < count; i++) {

			addButtonToRow(mButtons.get(i));
		}
	}

	private void removeButton(int index) {

		int count = mButtons.size();

		if (index >= 0 && index < count) {

			// Notify the app about the deleted button
			Object tagObject = mButtons.get(index).getTag();
			if (mButtonAdapter != null) {
				mButtonAdapter.onButtonDeleted(tagObject);
			}
		}
	}

	/*
	 * Handles navigation between the buttons and the text box, and deleting
	 * buttons
	 */
	private boolean dispatchComposeAWKeyEvent(KeyEvent event) {
		boolean dispatched = true;

		int keyCode = event.getKeyCode();

		// Key-up events always go to the default handling. Only key-down drives navigation and
		// deletion. Returning true consumes the event.
		if (event.getAction() == KeyEvent.ACTION_UP) {

			dispatched = super.dispatchKeyEvent(event);

		} else {

			// Delete on a focused button asks the adapter to remove that button.
			if (mButtonHasFocus && keyCodeIsDelete(keyCode)) {
				removeButton(mFocusIndex);
			} else {

				int currentCount = mButtons.size();

				if (mButtonHasFocus && keyCodeIsRight(keyCode)) {
					if (mFocusIndex < currentCount - 1) {
						mFocusIndex = mFocusIndex + 1;
						setFocusOnButton(mFocusIndex);
					} else {
						// Right on the last button moves focus on into the text box.
						setFocusOnTextView();
					}
				} else {

					// These keys reach the buttons only when the caret sits at position 0 with no
					// selection and at least one button exists.
					if (mTextView != null && cursorAtBeginning()
							&& mTextView.hasFocus() && currentCount > 0) {

						if (keyCodeIsLeft(keyCode)) {
							setFocusOnButton(currentCount - 1);
							return dispatched;
						}
						if (keyCodeIsDelete(keyCode)) {
							// Only delete the last button if nothing is typed
							// in the text box
							int length = mTextView.getText().length();
							// Delete first moves focus to the last button. It removes the button
							// only when the text box is empty. With text present, the keypress
							// just moves focus.
							setFocusOnButton(currentCount - 1);
							if (length == 0) {
								removeButton(mFocusIndex);
							}
							return dispatched;
						}
					}

					if (mButtonHasFocus && keyCodeIsLeft(keyCode)) {
						// Left on the first button is consumed without moving focus.
						if (mFocusIndex > 0) {
							mFocusIndex = mFocusIndex - 1;
							setFocusOnButton(mFocusIndex);
						}
					} else {

						dispatched = super.dispatchKeyEvent(event);
					}
				}
			}
		}
		return dispatched;
	}

	private boolean dispatchReadAWKeyEvent(KeyEvent event) {
		boolean dispatched = true;

		int keyCode = event.getKeyCode();

		if (event.getAction() == KeyEvent.ACTION_UP) {
			dispatched = super.dispatchKeyEvent(event);
		} else {

			int currentCount = mButtons.size();

			if (mButtonHasFocus && keyCodeIsRight(keyCode)) {
				// In read mode, Right on the last button is consumed and focus stays put.
				if (mFocusIndex < currentCount - 1) {
					mFocusIndex = mFocusIndex + 1;
					setFocusOnButton(mFocusIndex);
				}
			} else if (mButtonHasFocus && keyCodeIsLeft(keyCode)) {
				if (mFocusIndex > 0) {
					mFocusIndex = mFocusIndex - 1;
					setFocusOnButton(mFocusIndex);
				}
			} else {
				dispatched = super.dispatchKeyEvent(event);
			}
		}

		return dispatched;
	}

	private static boolean keyCodeIsLeft(int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
	}

	private static boolean keyCodeIsRight(int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
	}

	private static boolean keyCodeIsDelete(int keyCode) {
		return (keyCode == KeyEvent.KEYCODE_DEL);
	}

	private boolean cursorAtBeginning() {
		boolean status = false;

		if (mTextView != null) {

			int selectionStart = mTextView.getSelectionStart();
			int selectionEnd = mTextView.getSelectionEnd();

			/*
			 * Both need to be at the beginning. If one is at beginning and
			 * the other one is not, a selection is active.
			 */
			if (selectionStart == selectionEnd && selectionEnd == 0) {
				status = true; // The Cursor is at the very beginning
			}
		}

		return status;
	}

	// Display toast only if input is in full screen mode
	private static boolean isKeyboardFullScreen() {
		InputMethodManager imm = InputMethodManager.peekInstance();

		return (imm != null && imm.isFullscreenMode());
	}

	private static boolean isActiveInputView(View view) {
		InputMethodManager imm = InputMethodManager.peekInstance();

		return (imm != null && view != null && imm.isActive(view));
	}

	/**
	 * Wraps this widget into a ScrollView and adds a border line between the
	 * Scroll View and the following views of the parent.
	 */
	private void addScrollView() {

		// Precondition: the widget must already be attached to a parent when the mode is set. This
		// method reparents it: the widget moves into a new scroll view, and that scroll view takes
		// its old index in the parent.
		ViewGroup parent = (ViewGroup) getParent();

		int index = parent.indexOfChild(this);

		if (index != -1) {

			ensureLayoutParams();

			// Create a scrollview
			mScroller = new AddressingWidgetScrollView(getContext());
			mScroller.setFillViewport(true); // Fill the height

			// A view can have only one parent. The widget must leave its old parent before the
			// scroll view can take it.
			parent.removeViewAt(index);
			mScroller.addView(this, 0, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			parent.addView(mScroller, index, sWrapContentParams);

			sBorderMoreLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 15);
			sBorderLessLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 5);
			mBorder = new View(getContext());
			if (mWidgetMode == MODE_COMPOSETEXTS && hasFocus()) {
				mBorder.setBackgroundResource(R.drawable.border_line_more_indicator);
			} else if (mWidgetMode == MODE_COMPOSETEXTS) {
				mBorder.setBackgroundResource(R.drawable.border_line_less_indicator);
			}

			// Some padding, to make sure that the colour fits the view
			mBorder.setPadding(2, 0, 2, 0);

			// The border goes directly after the scroll view. Its heights are raw pixels: 15 for
			// the "more" params and 5 for the "less" params.
			parent.addView(mBorder, index + 1, sBorderLessLayoutParams);
		}
	}

	/*
	 * This class has been added to handle the scrolling of the ComposeAW
	 * ScrollView: AutoComplete suggestions are only displayed when the
	 * ScrollView is scrolled to its bottom, otherwise they are hidden
	 */
	private class AddressingWidgetScrollView extends ScrollView {
		public AddressingWidgetScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			if (mWidgetMode == MODE_COMPOSETEXTS) {
				View view = this.getChildAt(this.getChildCount() - 1); // Last
																		// child
																		// of
																		// the
																		// ScrollView
				int diffY = view
						.getBottom()
						- (this.getHeight() + this.getScrollY());

				boolean mTextViewFlag = (mTextView != null && (mTextView
						.hasFocus()
						&& (mTextView.getText().length() > 0 || (mTextView
								.getText().length() == 0 && getCurrentAdapter() == mSuggestionsAdapter))));
				if (0 == diffY) {
					// The dropdown is reopened at the bottom only if it was closed by scrolling
					// away, as recorded by mShowSuggestionsFlag.
					if ((mTextViewFlag) && (!mTextView.isPopupShowing())
							&& mShowSuggestionsFlag) {
						// Bottom reached, hence show Suggestions
						mTextView.showDropDown();
					}
				} else if ((mTextViewFlag) && (mTextView.isPopupShowing())) {
					/*
					 * Bottom not completely reached, hence hide the
					 * dropdown list
					 */
					mTextView.dismissDropDown();

					// Show dropdown when the bottom is reached again
					mShowSuggestionsFlag = true;
				}
			}

			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	/*
	 * ***************************************************************************
	 * Interfaces for the Programming interface
	 * *************************************************************************
	 */

	public interface OnButtonClickListener {
		void onButtonClick(View button);
	}

	public interface OnCreateButtonContextMenuListener {
		void onCreateButtonContextMenu(ContextMenu menu, Object object,
				ContextMenu.ContextMenuInfo menuInfo);
	}

	/**
	 * Interface definition for a callback to be invoked when the picker
	 * button is clicked
	 */
	public interface OnPickerButtonClickListener {
		void onPickerButtonClicked();
	}
}
