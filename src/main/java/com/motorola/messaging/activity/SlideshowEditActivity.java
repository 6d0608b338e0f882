/*
 * Lets the user edit an MMS slideshow held in a SmilModel. Slides are shown in a list, and tapping
 * a slide or the add-slide menu item opens a command dialog. Each command either edits the model
 * through a SlideshowEditor or launches a picker, camera or recorder, whose result comes back
 * through onActivityResult and is attached to the slide at the shared cursor mSlidePosition. Done
 * or Back writes the model into the result intent and finishes. Any other finish makes onDestroy
 * save or delete the draft for mMessageId in the background. Dialogs use the managed API:
 * onCreateDialog builds each id once, and onPrepareDialog fills it from mDialogBundle before every
 * show.
 */
package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.messaging.R;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.conversation.ConversationManager;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionException;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.ExceedMessageSizeException;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.ResolutionException;
import com.motorola.messaging.model.RestrictedModeExceedSizeException;
import com.motorola.messaging.model.RestrictedModeException;
import com.motorola.messaging.model.RestrictedModeUnsupportedContentException;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.TextModel;
import com.motorola.messaging.model.UnsupportContentTypeException;
import com.motorola.messaging.model.VideoResizingUtils;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.provider.TempFileProvider;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.slideshow.SlideshowEditor;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;
import com.motorola.messaging.view.SlideListItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of slides comes from ListActivity through MessagingListActivity, so getListView and
 * onListItemClick refer to the list in slideshow_edit_screen.
 */
public class SlideshowEditActivity extends MessagingListActivity {
    /**
     * Every verbose and debug log call in this class is guarded by this flag, so those messages
     * cost nothing when it is false.
     */
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private static final String TAG = "SlideshowEditActvy";
    /**
     * Prefix for warning messages; for example "add " + "video" + " failed" logs "add video
     * failed".
     */
    private static final String PREFIX_ERROR_LOG = "add ";
    /**
     * The keys from here down to DIALOG_EDIT_TEXT_POSITION name values carried in mDialogBundle
     * from the code that calls showDialog to onPrepareDialog.
     */
    private static final String E_DIALOG_MESSAGE = "error_media_type";
    private static final String GEO_TAGGED_IMAGE_URL = "geo_tagged_image_uri";
    private static final String E_DIALOG_VR_ERROR = "video_resize_error";
    private static final String RESIZE_VIDEO_INTENT_BUNDLE = "resize_video_intent";
    private static final String RESIZE_IMAGE_URI = "resize_image_uri";
    private static final String RESIZE_FAILED_REASON = "reason";
    private static final String DIALOG_POSITION = "position";
    private static final String DIALOG_EDIT_TEXT_POSITION = "edit_text_position";
    /**
     * The keys from here on name values written by onSaveInstanceState and read back in onCreate.
     */
    private static final String ADD_NEW_SLIDE_ON_RETURN = "ADD_NEW_SLIDE_ON_RETURN";
    private static final String RESIZED_VIDEO_FILENAME = "resizedVideoFileName";
    private static final String SMIL_SLIDE = "slide_index";
    private static final String STATE = "state";
    private static final String MESSAGE_ID = "MESSAGE_ID";
    /**
     * Compared against MenuItem.getItemId in onOptionsItemSelected, so they must equal the ids of
     * the items inflated from the slide_show_edit menu.
     */
    private static final int MENU_ADD_SLIDE_SELECTION = 2131296415;
    private static final int MENU_PREVIEW_SLIDESHOW = 2131296416;
    /**
     * Command codes carried by ListItem and dispatched by editSlide and addNewSlide(int); they are
     * separate from the dialog ids below, even where the numbers coincide.
     */
    private static final int MENU_MOVE_SLIDE_UP = 0;
    private static final int MENU_MOVE_SLIDE_DOWN = 1;
    private static final int MENU_REMOVE_SLIDE = 2;
    private static final int MENU_CHANGE_TEXT = 3;
    private static final int MENU_ADD_IMAGE = 4;
    private static final int MENU_ADD_PICTURE = 5;
    private static final int MENU_ADD_AUDIO_FILE = 6;
    private static final int MENU_RECORD_AUDIO = 7;
    private static final int MENU_ADD_VIDEO = 8;
    private static final int MENU_RECORD_VIDEO = 9;
    /**
     * Dialog ids for showDialog; the other alert dialogs are shown by literal ids 1 to 6, 9 and
     * 10, and any id above DIALOG_PROGRESS is built as a progress dialog.
     */
    private static final int DIALOG_LOCATION_WARNING = 7;
    private static final int DIALOG_RESIZE_VIDEO = 8;
    private static final int DIALOG_MENU_SHIFT = 11;
    private static final int DIALOG_MENU_TAP = 12;
    private static final int DIALOG_PROGRESS = 100;
    private static final int DIALOG_RESIZE_PICTURE = 101;
    /**
     * Media kinds passed to addMedia and addMediaFromUri; each selects a picker intent, an error
     * title and an attach method.
     */
    private static final int MMS_IMAGE = 1;
    private static final int MMS_AUDIO = 2;
    private static final int MMS_VIDEO = 3;
    /**
     * Request codes for startActivityForResult; onActivityResult handles EDIT_VIDEO_COMPLETE for
     * any result code, and the others only for RESULT_OK.
     */
    private static final int REQUEST_CODE_ATTACH_IMAGE = 0;
    private static final int REQUEST_CODE_TAKE_PICTURE = 1;
    private static final int REQUEST_CODE_ATTACH_SOUND = 2;
    private static final int REQUEST_CODE_RECORD_SOUND = 3;
    private static final int REQUEST_CODE_ATTACH_VIDEO = 4;
    private static final int REQUEST_CODE_TAKE_VIDEO = 5;
    private static final int EDIT_VIDEO_COMPLETE = 6;
    private SmilModel mSmilModel = null;
    private SlideshowEditor mSlideshowEditor = null;
    private EditText mCaptionEditText;
    /**
     * Index of the slide the next edit targets, or -1 for none. It is set when the tap dialog is
     * prepared and by addNewSlide, and reset on list focus loss and after a slide is removed.
     */
    private int mSlidePosition;
    /**
     * Set by addMedia before an external activity is launched, so that the returning media goes on
     * a newly appended slide; it is kept in saved state across recreation and cleared once the
     * media is handled.
     */
    private boolean mAddNewSlideOnReturn = false;
    /**
     * Composer text used to seed the first slide; it is read only on a fresh start, so after
     * recreation it stays null and addNewSlideIfNeeded does nothing.
     */
    private String mComposerText;
    private long mMessageId;
    /**
     * One bundle reused for every dialog, so keys written for an earlier dialog remain in it
     * alongside the current ones.
     */
    private Bundle mDialogBundle = new Bundle();
    /**
     * Holds the selected list position; onSaveInstanceState fills it and onResume uses it to
     * restore the selection.
     */
    private Bundle mState;
    /**
     * Output path of the video resize activity; it is saved in instance state so
     * EDIT_VIDEO_COMPLETE can persist the file even after the activity is recreated.
     */
    private String mResizedVideoFileName;
    private ListView mList;
    private SlideListAdapter mSlideListAdapter;
    /**
     * True when this class finished itself; onDestroy then skips the background draft save.
     */
    private boolean mInternalFinish;

    /**
     * Restores or reads the model, message id and flags, builds the action bar and list, then
     * seeds a first slide from composer text when there is no slide yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onCreate");
        }

        // A recreated activity takes everything from its saved state; a fresh start reads the
        // model and message id from the launching intent's extras.
        if (savedInstanceState != null) {
            mState = savedInstanceState.getBundle(STATE);
            mAddNewSlideOnReturn = savedInstanceState.getBoolean(ADD_NEW_SLIDE_ON_RETURN);
            mResizedVideoFileName = savedInstanceState.getString(RESIZED_VIDEO_FILENAME);
            mMessageId = savedInstanceState.getLong(MESSAGE_ID, 0);
            mSmilModel = SmilModel
                    .readStateFromBundle(getApplicationContext(), savedInstanceState);
        } else {
            Intent it = getIntent();
            mComposerText = it.getCharSequenceExtra("INTENT_EXTRA_COMPOSER_ADD")
                    .toString();
            mMessageId = it.getLongExtra(MESSAGE_ID, 0);
            mSmilModel = SmilModel.readStateFromBundle(getApplicationContext(), it.getExtras());
        }

        // Without a draft id there is nothing to save against, so the activity finishes internally
        // before any view is set up; onResume and onSaveInstanceState check mList for null for
        // this case.
        if (mMessageId == 0) {
            Logger.error(TAG, "No message id when starting SlideshowEditActivity");
            internalFinish();
            return;
        }

        // With no model, a new empty compose-mode model is created; a supplied model registers
        // itself as its own change observer, and onDestroy unregisters all observers.
        if (mSmilModel == null) {
            mSmilModel = SmilModel.createNew(Model.CreationMode.COMPOSE, true);
        } else {
            mSmilModel.registerModelChangedObserver(mSmilModel);
        }

        setContentView(R.layout.slideshow_edit_screen);
        mList = getListView();

        // The action bar shows only the custom view, with home hidden, and holds a Done button on
        // the right that commits the model just as Back does.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customActionBarView = inflater.inflate(
                R.layout.custom_action_bar_done, null);
        final View doneMenuItem = customActionBarView.findViewById(R.id.done);
        doneMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commitSmilModelChanges();
            }
        });

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));

        // Transcript mode is turned off so the list does not scroll by itself when slides are
        // added; setFocusAndSelectionOnList positions it instead.
        mList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        // initSlideList must run first, because addNewSlideIfNeeded uses the editor and adapter it
        // creates. Any failure finishes internally, so no draft save is attempted.
        try {
            initSlideList();
            addNewSlideIfNeeded();
        } catch (final ExceedMessageSizeException e) {
            Logger.warn(TAG, "Failed to initialize the slide-list.", e);
            internalFinish();
        } catch (final MmsException e) {
            Logger.warn(TAG, "Failed to initialize the slide-list.", e);
            internalFinish();
        } catch (java.lang.IllegalArgumentException e) {
            Logger.warn(TAG, "Failed to initialize the slide-list.", e);
            internalFinish();
        }
    }

    /**
     * Sets the flag before finish so that onDestroy, which runs later, can tell this exit from one
     * the system or user caused.
     */
    private void internalFinish() {
        mInternalFinish = true;
        finish();
    }

    /**
     * Finishes without a save on internal exits. Done and Back both go through internalFinish, so
     * this save only covers finishes started elsewhere while the model exists.
     */
    @Override
    protected void onDestroy() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onDestroy()");
        }
        super.onDestroy();
        if (mSmilModel != null) {
            mSmilModel.unregisterAllModelChangedObservers();

            if (!mInternalFinish && isFinishing()) {
                // The draft row URI is the draft content URI with the message id appended; for id
                // 42 the last path segment is 42.
                final Uri messageUri = ContentUris.appendId(
                        Telephony.Mms.Draft.CONTENT_URI.buildUpon(), mMessageId)
                        .build();
                Runnable saveTask = new Runnable() {
                    @Override
                    public void run() {
                        // A model that counts as empty deletes the draft row instead of writing a
                        // blank slideshow into it.
                        if (isSlideshowModelEmpty()) {
                            SqliteManager.delete(SlideshowEditActivity.this,
                                    getContentResolver(), messageUri, null, null);
                        }
                        else {
                            ConversationManager.updateDraftMmsMessage(
                                    null,
                                    mSmilModel,
                                    messageUri);
                        }
                    }
                };

                // The save runs off the UI thread through TaskManager, so it may finish after the
                // activity is gone; it reads mSmilModel when it runs.
                TaskManager.getInstance().runBackgroundTask(saveTask,
                        4, "save_draft_slideshow");
            }
        }
    }

    /**
     * Creates a first slide only when composer text is non-empty and the model has no slides.
     * Because the count was zero, the new slide is index 0, which changeText then fills.
     */
    private void addNewSlideIfNeeded() throws ExceedMessageSizeException {
        if (TextUtils.isEmpty(mComposerText) || mSmilModel.getSlideCount() != 0) {
            return;
        }

        addNewSlide();
        mSlideshowEditor.changeText(0, mComposerText);
        mSlideListAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing the cursor to -1 on focus loss makes the range-checked commands in editSlide do
     * nothing until a slide is tapped again.
     */
    private final View.OnFocusChangeListener mListOnFocusChangeListener =
        new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                mSlidePosition = -1;
            }
        }
    };

    /**
     * The adapter reads slides from the same model the editor changes, so every edit here is
     * followed by notifyDataSetChanged.
     */
    private void initSlideList() throws MmsException {
        mSlideshowEditor = new SlideshowEditor(this, mSmilModel);
        mSlideListAdapter = new SlideListAdapter(this, R.layout.slide_list_item, mSmilModel);
        mList.setAdapter(mSlideListAdapter);
        mList.setOnFocusChangeListener(mListOnFocusChangeListener);

        // A model that counts as empty, such as a single blank slide, is cleared to zero slides so
        // the list starts with no rows.
        if (isSlideshowModelEmpty()) {
            mSlideshowEditor.removeAllSlides();
            mSlideListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Empty means zero slides, or exactly one slide with no image, audio, video or non-empty text.
     * One slide whose text is "" is empty; two blank slides are not.
     */
    private boolean isSlideshowModelEmpty() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "isSlideshowModelEmpty");
        }
        boolean modelEmpty = true;
        if (mSmilModel.getSlideCount() == 0) {
            return modelEmpty;
        }
        if (mSmilModel.getSlideCount() == 1) {
            SlideModel slide = mSmilModel.getSlide(0);
            if (!slide.hasImage() && !slide.hasAudio() && !slide.hasVideo()
                    && !hasText(slide)) {
                return modelEmpty;
            }
        }
        modelEmpty = false;
        return modelEmpty;
    }

    /**
     * A slide counts as having text only if it has a text model whose string is non-empty, so a
     * text model holding "" counts as no text.
     */
    private boolean hasText(SlideModel slide) {
        boolean hasText = false;
        if (slide.hasText() && !TextUtils.isEmpty(slide.getText().getText())) {
            hasText = true;
        }

        return hasText;
    }

    /**
     * Only records the tapped row. onPrepareDialog for DIALOG_MENU_TAP builds the options for that
     * position and moves mSlidePosition to it.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mDialogBundle.putInt(DIALOG_POSITION, position);
        showDialog(DIALOG_MENU_TAP, mDialogBundle);
    }

    /**
     * mState is set only from saved state or by onSaveInstanceState; when no selection was saved
     * the key is missing and the list selects row 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restore the selected item such that it appears in the same position as when the activity
        // was paused
        if (mState != null && mList != null) {
            mList.setSelection(mState.getInt(SMIL_SLIDE, 0));
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mState = new Bundle();
		// getSelectedItemPosition returns a negative value when nothing is selected, and then no
		// position is stored.
		if (mList != null && mList.getSelectedItemPosition() >= 0) {
			mState.putInt(SMIL_SLIDE, mList.getSelectedItemPosition());
		}
		// The flag is written only when true; on restore a missing key reads as false, which gives
		// the same result.
		if (mAddNewSlideOnReturn) {
			outState.putBoolean(ADD_NEW_SLIDE_ON_RETURN, mAddNewSlideOnReturn);
		}
		outState.putString(RESIZED_VIDEO_FILENAME, mResizedVideoFileName);
		outState.putLong(MESSAGE_ID, mMessageId);
		mSmilModel.writeStateToBundle(outState);

		if (LOCAL_LOG) {
			Logger.verbose(TAG, "Saving state: " + mState);
		}
		outState.putBundle(STATE, mState);
	}

    /**
     * An empty model only shows a toast. Otherwise the model is written into a bundle and passed
     * as extras to SlideshowActivity, which plays it without changing this copy.
     */
    private void previewSlideshow() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "previewSlideshow");
        }
        if (isSlideshowModelEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.slide_show_no_slides),
                    Toast.LENGTH_SHORT).show();
        } else {
            Bundle bundle = new Bundle();
            mSmilModel.writeStateToBundle(bundle);

            Intent it = new Intent(this, SlideshowActivity.class);
            it.putExtras(bundle);
            startActivity(it);
        }
    }

    /**
     * Add-slide opens the fixed add-media dialog only when the editor has room for another slide.
     * Every item, known or not, is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD_SLIDE_SELECTION:
                if (canAddSlide()) {
                    showDialog(DIALOG_MENU_SHIFT);
                } else {
                    showCannotAddSlideToast();
                }
                break;
            case MENU_PREVIEW_SLIDESHOW:
                previewSlideshow();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.slide_show_edit, menu);
        return true;
    }

    /**
     * Runs a command chosen in the tap dialog against the slide at mSlidePosition. Image and audio
     * commands attach to that slide; video commands pass true here too, so chosen video goes on a
     * newly appended slide.
     */
    private void editSlide(int command) {
        switch (command) {
            case MENU_ADD_IMAGE:
                addMedia(MMS_IMAGE, true, false);
                break;
            case MENU_ADD_PICTURE:
                addMedia(MMS_IMAGE, false, false);
                break;
            case MENU_ADD_AUDIO_FILE:
                addMedia(MMS_AUDIO, true, false);
                break;
            case MENU_RECORD_AUDIO:
                addMedia(MMS_AUDIO, false, false);
                break;
            case MENU_ADD_VIDEO:
                addMedia(MMS_VIDEO, true, true);
                break;
            case MENU_RECORD_VIDEO:
                addMedia(MMS_VIDEO, false, true);
                break;
            case MENU_REMOVE_SLIDE:
                // The removal guard protects against a cursor left at -1 by focus loss or an
                // earlier removal.
                if (slidePositionWithinListRange()) {
                    removeSlide();
                }
                break;
            case MENU_MOVE_SLIDE_UP:
                // Moving up is allowed for positions 1 through count minus 1, and the cursor
                // follows the slide; with 4 slides, moving position 2 leaves the slide and cursor
                // at 1.
                if ((mSlidePosition > 0) && (mSlidePosition < mSmilModel.getSlideCount())) {
                    mSlideshowEditor.moveSlideUp(mSlidePosition);
                    mSlidePosition--;
                    mSlideListAdapter.notifyDataSetChanged();
                }
                break;
            case MENU_MOVE_SLIDE_DOWN:
                // Moving down is allowed for positions 0 through count minus 2; with 4 slides,
                // position 3 is the last and cannot move down.
                if ((mSlidePosition >= 0) && (mSlidePosition < mSmilModel.getSlideCount() - 1)) {
                    mSlideshowEditor.moveSlideDown(mSlidePosition);
                    mSlidePosition++;
                    mSlideListAdapter.notifyDataSetChanged();
                }
                break;
            case MENU_CHANGE_TEXT:
                // The position travels in the bundle so onPrepareDialog can fill the text dialog
                // for that slide and tag its editor with the index.
                mDialogBundle.putInt(DIALOG_EDIT_TEXT_POSITION, mSlidePosition);
                showDialog(2, mDialogBundle);
                break;
            default:
                break;
        }
    }

    /**
     * Runs a command from the add-slide dialog. Every media type passes true, so the chosen media
     * is attached to a slide appended when the picker or recorder returns.
     */
    private void addNewSlide(int command) {
        switch (command) {
            case MENU_ADD_IMAGE:
                addMedia(MMS_IMAGE, true, true);
                break;
            case MENU_ADD_PICTURE:
                addMedia(MMS_IMAGE, false, true);
                break;
            case MENU_ADD_AUDIO_FILE:
                addMedia(MMS_AUDIO, true, true);
                break;
            case MENU_RECORD_AUDIO:
                addMedia(MMS_AUDIO, false, true);
                break;
            case MENU_ADD_VIDEO:
                addMedia(MMS_VIDEO, true, true);
                break;
            case MENU_RECORD_VIDEO:
                addMedia(MMS_VIDEO, false, true);
                break;
            default:
                break;
        }
    }

    /**
     * The model is sent back to the caller in the result extras with RESULT_OK. internalFinish
     * makes onDestroy skip the draft save.
     */
    private void commitSmilModelChanges() {
        Bundle bundle = new Bundle();
        mSmilModel.writeStateToBundle(bundle);

        Intent resultIntent = new Intent();
        resultIntent.putExtras(bundle);
        setResult(RESULT_OK, resultIntent);
        internalFinish();
    }

    /**
     * Valid cursor positions are 0 through count minus 1; -1 and any index left over from a longer
     * list both fail.
     */
    private boolean slidePositionWithinListRange() {
        return mSlidePosition >= 0 && mSlidePosition < mSmilModel.getSlideCount();
    }

    /**
     * The cursor goes to -1 after removal because the index would now name the following slide or
     * run past the end.
     */
    private void removeSlide() {
        mSlideshowEditor.removeSlide(mSlidePosition);
        mSlidePosition = -1;
        mSlideListAdapter.notifyDataSetChanged();
    }

    /**
     * set focus on a currently selected item
     */
    private void setFocusAndSelectionOnList() {
        if (mSlidePosition != -1) {
            mList.requestFocus();
            mList.setSelected(true);
            mList.setSelection(mSlidePosition);
        }
    }

    /**
     * On success the cursor moves to the new last slide; with 3 slides the new one is index 3. On
     * failure a toast is shown and the cursor is left unchanged.
     */
    private boolean addNewSlide() throws ExceedMessageSizeException {
        if (mSlideshowEditor.addNewSlide()) {
            mSlidePosition = mSmilModel.getSlideCount() - 1;
            return true;
        }

        showCannotAddSlideToast();
        return false;
    }

    private boolean canAddSlide() {
        return mSlideshowEditor.canAddSlide();
    }

    /**
     * Routes each finished picker, camera, recorder or resize result to the matching attach path.
     * mAddNewSlideOnReturn decides whether a new slide is created first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "onActivityResult, requestCode=" + requestCode);
        }

        // EDIT_VIDEO_COMPLETE is handled whatever the result code, because the resize activity
        // reports its outcome in that code.
        if ((resultCode == RESULT_OK) || (requestCode == EDIT_VIDEO_COMPLETE)) {
            // Capacity is checked again on return; if a new slide was requested and none can be
            // added, the result is dropped with a toast.
            if (mAddNewSlideOnReturn && !canAddSlide()) {
                showCannotAddSlideToast();
                return;
            }

            switch (requestCode) {
                // The camera was asked to write into scrap space, so the photo is read from the
                // scrap file path rather than from the returned intent.
                case REQUEST_CODE_TAKE_PICTURE: {
                    File file = new File(TempFileProvider
                            .getScrapPath(getApplicationContext()));
                    Uri uri = Uri.fromFile(file);
                    showLocationWarningDialogOrAddImage(uri);
                    break;
                }
                case REQUEST_CODE_ATTACH_IMAGE: {
                    Uri uri = data.getData();
                    showLocationWarningDialogOrAddImage(uri);
                    break;
                }
                case REQUEST_CODE_TAKE_VIDEO:
                case REQUEST_CODE_ATTACH_VIDEO:
                    addMediaFromUri(MMS_VIDEO, data.getData(), mAddNewSlideOnReturn);
                    break;
                case REQUEST_CODE_ATTACH_SOUND:
                case REQUEST_CODE_RECORD_SOUND:
                    addMediaFromUri(MMS_AUDIO, data.getData(), mAddNewSlideOnReturn);
                    break;
                case EDIT_VIDEO_COMPLETE:
                    // The resize activity reports success with result code 1
                    if (resultCode == 1) {
                        // The resized file named before launch is stored as a part of this draft.
                        // A null URI shows video-resize error dialog 9 with a fixed error code.
                        Uri uri = VideoResizingUtils.persistResizedVideoAsPart(this,
                                mResizedVideoFileName, mMessageId);
                        if (uri != null) {
                            addMediaFromUri(MMS_VIDEO, uri, mAddNewSlideOnReturn);
                        } else {
                            mDialogBundle.putInt(E_DIALOG_VR_ERROR, 18);
                            showDialog(9, mDialogBundle);
                        }
                    } else {
                        // Cancellation and result code 14 close silently; any other failure code
                        // is shown through dialog 9.
                        if (resultCode != RESULT_CANCELED && resultCode != 14) {
                            mDialogBundle.putInt(E_DIALOG_VR_ERROR, resultCode);
                            showDialog(9, mDialogBundle);
                        }
                    }
                    // The flag is cleared on every resize outcome; on success addMediaFromUri has
                    // already cleared it.
                    mAddNewSlideOnReturn = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The warning is shown only when the setting is on and the image carries a valid latitude and
     * longitude. Otherwise, or after Continue in that dialog, the image is attached directly.
     */
    private void showLocationWarningDialogOrAddImage(Uri uri) {
        if (MessageSettings.getMmsShowLocationWarning()
                && MessageUtils.isValidLatLong(this, uri)) {
            mDialogBundle.putParcelable(GEO_TAGGED_IMAGE_URL, uri);
            showDialog(DIALOG_LOCATION_WARNING, mDialogBundle);
        } else {
            addMediaFromUri(MMS_IMAGE, uri, mAddNewSlideOnReturn);
        }
    }

    /**
     * Attaches media from a URI to the cursor slide, first appending a new slide when addSlide is
     * true. Failures show an error dialog and remove the slide if it was left empty.
     */
    private void addMediaFromUri(int mediaType, Uri uri, boolean addSlide) {
        // A null URI returns at once and leaves mAddNewSlideOnReturn as it was.
        if (uri == null) {
            return;
        }

        // The flag is cleared before any work, so a failure below cannot make a later result
        // append a slide.
        mAddNewSlideOnReturn = false;

        // Fallback error title id, used only when the media type matches none of the cases below.
        int errorTitleId = 2131427570;
        String logTxt = "";

        try {
            switch (mediaType) {
                case MMS_IMAGE:
                    logTxt = "picture";
                    errorTitleId = R.string.type_picture;
                    break;
                case MMS_AUDIO:
                    logTxt = "audio";
                    errorTitleId = R.string.type_audio;
                    break;
                case MMS_VIDEO:
                    logTxt = "video";
                    errorTitleId = R.string.type_video;
                    break;
                default:
                    break;
            }

            // addNewSlide points the cursor at the appended slide, so the attach call below
            // targets it.
            if (addSlide) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "addNewSlide() called");
                }
                addNewSlide();
            }

            switch (mediaType) {
                case MMS_IMAGE:
                    addImage(uri);
                    break;
                case MMS_AUDIO:
                    addAudio(uri);
                    break;
                case MMS_VIDEO:
                    addVideo(uri);
                    break;
                default:
                    break;
            }
        } catch (java.lang.IndexOutOfBoundsException e) {
            Logger.error(TAG, "mSlideshowEditor.changeImage() failed", e);
            Logger.error(TAG, "position=" + mSlidePosition + " size=" + mSmilModel.getSlideCount());
            mDialogBundle.putInt(E_DIALOG_MESSAGE, errorTitleId);
            showDialog(3, mDialogBundle);
            removeSlideIfEmpty();
        } catch (MmsException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + logTxt + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, errorTitleId);
            showDialog(3, mDialogBundle);
            removeSlideIfEmpty();
        } catch (UnsupportContentTypeException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + logTxt + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, errorTitleId);
            showDialog(e instanceof RestrictedModeUnsupportedContentException ? 10 : 4,
                    mDialogBundle);
            removeSlideIfEmpty();
        } catch (ExceedMessageSizeException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + logTxt + " failed (size)", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, errorTitleId);
            showDialog(e instanceof RestrictedModeExceedSizeException ? 10 : 5,
                   mDialogBundle);
            removeSlideIfEmpty();
        } catch (ContentRestrictionException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + logTxt + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, errorTitleId);
            showDialog(6, mDialogBundle);
            removeSlideIfEmpty();
        }
    }

    /**
     * Text applied to the cursor slide can leave it blank, in which case the slide is removed. The
     * adapter is notified only when it was not, because the removal already notified it.
     */
    private void changeText(String text) {
        String text_messageType = "text";
        try {
            mSlideshowEditor.changeText(mSlidePosition, text);
            if (!removeSlideIfEmpty()) {
                mSlideListAdapter.notifyDataSetChanged();
            }
        } catch (ExceedMessageSizeException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + text_messageType + " failed", e);
            // A fixed title id is used for the size error on text, as no media type applies here.
            mDialogBundle.putInt(E_DIALOG_MESSAGE, 2131427570);
            showDialog(5, mDialogBundle);
            removeSlideIfEmpty();
        }
    }

    /**
     * Unsupported and restricted content show an error dialog and remove a blank slide. Images too
     * large in dimensions or bytes open resize prompt dialog 1 with the URI and a reason code.
     */
    private void addImage(Uri uri) throws MmsException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "addImage");
        }
        try {
            mSlideshowEditor.changeImage(mSlidePosition, uri);
            mSlideListAdapter.notifyDataSetChanged();
        } catch (UnsupportContentTypeException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + "image" + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_picture);
            showDialog(e instanceof RestrictedModeException ? 10 : 4, mDialogBundle);
            removeSlideIfEmpty();
        } catch (ResolutionException e) {
            Logger.warn(TAG, "Image needs resizing (dimensions)", e);
            mDialogBundle.putParcelable(RESIZE_IMAGE_URI, uri);
            int reason = (e instanceof RestrictedModeException ? -6 : -4);
            mDialogBundle.putInt(RESIZE_FAILED_REASON, reason);
            showDialog(1, mDialogBundle);
        } catch (ExceedMessageSizeException e) {
            Logger.warn(TAG, "Image needs resizing (byte size)", e);
            mDialogBundle.putParcelable(RESIZE_IMAGE_URI, uri);
            int reason = (e instanceof RestrictedModeException ? -6 : -2);
            mDialogBundle.putInt(RESIZE_FAILED_REASON, reason);
			showDialog(1, mDialogBundle);
        } catch (ContentRestrictionException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + "image" + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_picture);
            showDialog(6, mDialogBundle);
            removeSlideIfEmpty();
        }
    }

    /**
     * Attaches video to the cursor slide. Resolution or size problems offer the resize activity
     * through DIALOG_RESIZE_VIDEO, but only when resizing is enabled and an activity can handle
     * the intent.
     */
    private void addVideo(Uri uri) throws MmsException, UnsupportContentTypeException,
            ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "addVideo");
        }
        try {
            mSlideshowEditor.changeVideo(mSlidePosition, uri);
            mSlideListAdapter.notifyDataSetChanged();
        } catch (UnsupportContentTypeException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + "video" + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_video);
            showDialog(e instanceof RestrictedModeUnsupportedContentException ? 10 : 4,
                   mDialogBundle);
            removeSlideIfEmpty();
        }catch (ResolutionException e) {
            // The resize intent carries the slideshow creation mode and the model's current
            // non-text media size, so the resize can aim at the space still free.
            Intent resizeIntent = VideoResizingUtils.getEditVideoIntent(getContentResolver(),
                    uri, Model.CreationMode.SLIDESHOW, mSmilModel.getNonTextMediaSize());
            if (!MessageSettings.getMmsVideoResizeEnabled()
                    || !MessageUtils.isActivityAvailable(getApplicationContext(),
                            resizeIntent)) {
                // With resizing off or no handler installed, a new exception propagates to the
                // caller instead of showing the resize prompt.
                throw new ResolutionException(
                        "video resolution exceeds restriction and resize is disabled");
            }

            Logger.warn(TAG, "Video needs resizing (dimensions)", e);
            mDialogBundle.putParcelable(RESIZE_VIDEO_INTENT_BUNDLE, resizeIntent);
            showDialog(DIALOG_RESIZE_VIDEO, mDialogBundle);
        } catch (ExceedMessageSizeException e) {
            Intent resizeIntent = VideoResizingUtils.getEditVideoIntent(getContentResolver(),
                    uri, Model.CreationMode.SLIDESHOW, mSmilModel.getNonTextMediaSize());
            if (!MessageSettings.getMmsVideoResizeEnabled()
                    || !MessageUtils.isActivityAvailable(getApplicationContext(),
                            resizeIntent)) {
                // This size exception reaches addMediaFromUri, which shows size error dialog 5 and
                // removes the slide if blank.
                throw new ExceedMessageSizeException(
                		"video exceed message size limitation and resize is disabled");
            }

            Logger.warn(TAG, "Video needs resizing (size)", e);
            mDialogBundle.putParcelable(RESIZE_VIDEO_INTENT_BUNDLE, resizeIntent);
            showDialog(DIALOG_RESIZE_VIDEO, mDialogBundle);
        } catch (ContentRestrictionException e) {
            Logger.warn(TAG, PREFIX_ERROR_LOG + "video" + " failed", e);
            mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_video);
            showDialog(6, mDialogBundle);
            removeSlideIfEmpty();
        }
    }

    /**
     * No exception is handled here; every failure goes to addMediaFromUri, which shows the dialog
     * and cleans up the slide.
     */
    private void addAudio(Uri uri) throws MmsException, UnsupportContentTypeException,
            ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "addAudio");
        }
        mSlideshowEditor.changeAudio(mSlidePosition, uri);
        mSlideListAdapter.notifyDataSetChanged();
    }

    /**
     * A slide is blank when it has no image, audio, video or non-empty text. It is removed only if
     * the cursor is in range, and the method returns true only when a slide was removed.
     */
    private boolean removeSlideIfEmpty() {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "removeSlideIfEmpty");
        }
        boolean ret = false;
        if (mSmilModel != null && slidePositionWithinListRange()) {
            SlideModel slide = mSmilModel.getSlide(mSlidePosition);
            if (!slide.hasImage() && !slide.hasAudio() && !slide.hasVideo()
                    && !slide.hasNonEmptyText()) {
                mSlideshowEditor.removeSlide(mSlidePosition);
                mSlidePosition = -1;
                mSlideListAdapter.notifyDataSetChanged();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Launches the external activity for a media type: playRec true picks existing media, false
     * captures or records it. When a new slide is wanted and none fits, a toast is shown and
     * nothing launches.
     */
    private void addMedia(int mediaType, boolean playRec, boolean addNewSlide) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "addMedia");
        }
        if (addNewSlide) {
            if (!canAddSlide()) {
                showCannotAddSlideToast();
                return;
            }
            // The flag is set before launching because the choice is only acted on later, in
            // onActivityResult.
            mAddNewSlideOnReturn = true;
        } else {
            mAddNewSlideOnReturn = false;
        }

        switch (mediaType) {
            case MMS_IMAGE: {
                if (playRec) {
                    Intent intent = MessageUtils.getMediaIntent("image/*");
                    startActivityForResult(intent, REQUEST_CODE_ATTACH_IMAGE);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera is told to write to scrap space, which is the file
                    // REQUEST_CODE_TAKE_PICTURE later reads.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Telephony.Mms.ScrapSpace.CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
                }
                break;
            }

            case MMS_AUDIO: {
                if (playRec) {
                    Intent intent = MessageUtils.getMediaIntent(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_ATTACH_SOUND);
                } else {
                    // The recorder intent is built from the slideshow mode and the current
                    // non-text media size. A null intent shows size error dialog 5 instead of
                    // launching.
                    Intent intent = MessageUtils.getRecordSoundIntent(Model.CreationMode.SLIDESHOW,
                            mSmilModel.getNonTextMediaSize());
                    if (intent == null) {
                        mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_audio);
                        showDialog(5, mDialogBundle);
                    } else {
                        startActivityForResult(intent, REQUEST_CODE_RECORD_SOUND);
                    }
                }
                break;
            }

            case MMS_VIDEO: {
                if (playRec) {
                    Intent intent = MessageUtils.getMediaIntent("video/*");
                    startActivityForResult(intent, REQUEST_CODE_ATTACH_VIDEO);
                } else {
                    Intent intent = MessageUtils.getRecordVideoIntent(Model.CreationMode.SLIDESHOW,
                            mSmilModel.getNonTextMediaSize());
                    if (intent == null) {
                        mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_video);
                        showDialog(5, mDialogBundle);
                    } else {
                        startActivityForResult(intent, REQUEST_CODE_TAKE_VIDEO);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Builds the tap-dialog options for one slide and, as a side effect, moves the cursor to it.
     * An out-of-range position returns an empty list and leaves the cursor as it was.
     */
    private List<ListItem> getOptionsBasedOnPosition(int slidePosition) {
        List<ListItem> items = new ArrayList<ListItem>();
        int count = mList.getCount();

        if (slidePosition < 0 || slidePosition >= count) {
            return items;
        }
        mSlidePosition = slidePosition;
        SlideModel slide = mSmilModel.getSlide(mSlidePosition);

        // A slide with video offers no media items. Image and audio may share a slide, while video
        // is offered only on a slide with neither.
        if (!slide.hasVideo()) {
            if (!slide.hasImage()) {
                items.add(new ListItem(getString(R.string.attach_image), MENU_ADD_IMAGE));
                items.add(new ListItem(getString(R.string.attach_picture), MENU_ADD_PICTURE));
            }
            if (!slide.hasAudio()) {
                items.add(new ListItem(getString(R.string.attach_audio), MENU_ADD_AUDIO_FILE));
                items.add(new ListItem(getString(R.string.attach_sound), MENU_RECORD_AUDIO));
            }

            if (!slide.hasAudio() && !slide.hasImage()) {
                items.add(new ListItem(getString(R.string.attach_video), MENU_ADD_VIDEO));
                items.add(new ListItem(getString(R.string.attach_video_shoot), MENU_RECORD_VIDEO));
            }
        }

        items.add(new ListItem(getString(R.string.edit_slide_add_text), MENU_CHANGE_TEXT));

        if (mSlidePosition > 0) {
            items.add(new ListItem(getString(R.string.move_slide_up), MENU_MOVE_SLIDE_UP));
        }

        // The pre-decrement turns count into the last index, so with 4 slides move-down appears
        // for positions 0 to 2. For example, slide 0 of 3 holding only an image offers the audio
        // pair, text, move down and remove.
        if (mSlidePosition < --count) {
            items.add(new ListItem(getString(R.string.move_slide_down), MENU_MOVE_SLIDE_DOWN));
        }

        items.add(new ListItem(getString(R.string.remove_slide), MENU_REMOVE_SLIDE));

        return items;
    }

    /**
     * One dialog row: the label is returned by toString, which ArrayAdapter shows, and the command
     * code is returned by getCommand.
     */
    public class ListItem {
        private String mItem;
        private int mCommand;

        public ListItem(String item, int command) {
            mItem = item;
            mCommand = command;
        }

        public int getCommand() {
            return mCommand;
        }

        @Override
        public String toString() {
            return mItem;
        }
    }

    private void showCannotAddSlideToast() {
        Toast.makeText(this, R.string.cannot_add_slide_anymore, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Back commits the model and finishes with RESULT_OK, consuming the key; other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			commitSmilModelChanges();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

    /**
     * The superclass gets the first chance; if it returns null, the id decides between a progress
     * dialog and an alert dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = super.onCreateDialog(id, args);
        if (dialog == null) {
            if (isProgressDialog(id)) {
                dialog = onCreateProgressDialog(id, args);
            } else {
                dialog = onCreateAlertDialog(id, args);
            }
        }

        return dialog;
    }

    /**
     * Only ids strictly above 100 count; DIALOG_RESIZE_PICTURE (101) is a progress dialog, while
     * 100 itself would be built as an alert.
     */
    private boolean isProgressDialog(int id) {
        return id > DIALOG_PROGRESS;
    }


    /**
     * Builds each alert dialog once per id; text that varies between shows is set again in
     * onPrepareDialog. An unknown id returns null.
     */
    private Dialog onCreateAlertDialog(final int id, Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = null;
        switch (id) {
            case 1:
                int reason = bundle.getInt(RESIZE_FAILED_REASON);
                MessageUtils.fillBuilderForPictureResizeDialog(builder, reason);
                break;
            case 2:
                // The editor is kept in a field because onPrepareDialog fills it and the OK
                // handler reads it.
                mCaptionEditText = new EditText(this);
                mCaptionEditText.setMaxLines(3);
                MessageUtils.initEditorFromSystemSettings(this, mCaptionEditText);
                builder.setTitle(" ");
                builder.setView(mCaptionEditText);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The slide index comes from the editor's tag set in
                                // onPrepareDialog, not from mSlidePosition, which list focus loss
                                // may have reset to -1.
                                mSlidePosition =  (Integer) mCaptionEditText.getTag();
                                changeText(mCaptionEditText.getText().toString());
                                dismissDialog(2);
                            }
                        });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(2);
                    }
                });
                dialog = builder.create();
                final Dialog finalDialog = dialog;
                // When the editor gains focus the soft keyboard is forced visible in the dialog's
                // window.
                mCaptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            finalDialog.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                break;
            case 3:
                MessageUtils.fillErrorDialogBuilder(this, builder,
                        -1,
                        bundle.getInt(E_DIALOG_MESSAGE));
                break;
            case 4:
                MessageUtils.fillErrorDialogBuilder(this, builder,
                        -3,
                        bundle.getInt(E_DIALOG_MESSAGE));
                break;
            case 5:
                MessageUtils.fillErrorDialogBuilder(this, builder,
                        -2,
                        bundle.getInt(E_DIALOG_MESSAGE));
                break;
            case 6:
                MessageUtils.fillErrorDialogBuilder(this, builder,
                        -4,
                        bundle.getInt(E_DIALOG_MESSAGE));
                break;
            case 7:
                MessageUtils.fillBuilderForLocationWarningDialog(builder, this);
                break;
            case 8:
                MessageUtils.fillBuilderForVideoResizeDialog(builder);
                break;
            case 9:
            	int errorCode = bundle.getInt(E_DIALOG_VR_ERROR);
                MessageUtils.fillBuilderForVideoResizeError(this, builder , errorCode);
                break;
            case 10:
                MessageUtils.fillErrorDialogBuilder(this, builder,
                        -6,
                        bundle.getInt(E_DIALOG_MESSAGE));
                break;
            case 11:
                // Dialogs 11 and 12 get one empty placeholder item so the AlertDialog creates a
                // ListView; onPrepareDialog replaces its adapter and click listener before each
                // show.
                builder.setTitle(R.string.select_menu_cmd);
                builder.setItems(new CharSequence[]{""}, null);
                break;
            case 12:
                builder.setTitle(R.string.select_menu_edit_obj);
                builder.setItems(new CharSequence[]{""}, null);
                break;
            default:
                return dialog;
        }

        if (dialog == null) {
            dialog = builder.create();
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "showDialog, dialog=" + id);
                }
            }
        });
        return dialog;
    }

    /**
     * Only DIALOG_RESIZE_PICTURE gets a message and title and is made non-cancelable; the key
     * listener consumes the first Search press and passes every other key on.
     */
    private Dialog onCreateProgressDialog(final int id, Bundle bundle) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        switch (id) {
            case DIALOG_RESIZE_PICTURE:
                progressDialog.setMessage(getText(R.string.compressing_picture));
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.smsc_mms_title);
                break;
        }
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialoginterface, int i,
                    KeyEvent keyevent) {
                if (i == KeyEvent.KEYCODE_SEARCH && keyevent.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "showDialog, dialog=" + id);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Runs before each show of a managed dialog, with bundle being the mDialogBundle passed to
     * showDialog; it attaches handlers and text for the current item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle bundle) {
        switch (id) {
            case 1:
                // Yes starts a ResizeImageTask on the stored URI; No clears the new-slide flag so
                // a later result will not append a slide.
                Uri uri = bundle.getParcelable(RESIZE_IMAGE_URI);
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.yes),
                        new ResizeImageButtonListener(uri));
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAddNewSlideOnReturn = false;
                                dialog.dismiss();
                            }
                        });
                // The slide created for the rejected image is blank, so it is removed now and the
                // flag set again, letting the resized image arrive on a fresh slide.
                if (removeSlideIfEmpty()) {
                    mAddNewSlideOnReturn = true;
                }
                break;
            case 2:
                int position = bundle.getInt(DIALOG_EDIT_TEXT_POSITION);
                SlideModel slide = mSmilModel.getSlide(position);
                if (slide != null) {
                    // The title uses the 1-based slide number; position 0 shows as 1.
                    dialog.setTitle(getString(2131427383, position + 1));

                    TextModel textModel = slide.getText();
                    String previousText = "";
                    if (textModel != null && !TextUtils.isEmpty(textModel.getText())) {
                        previousText = textModel.getText();
                    }

                    // The editor is prefilled with the slide's current text, the caret is put at
                    // its end, and the index is stored in the tag for the OK handler.
                    mCaptionEditText.setText(previousText);
                    mCaptionEditText.setTag(position);
                    mCaptionEditText.setSelection(previousText.length());
                }
                break;
            case 3:
                ((AlertDialog) dialog).setMessage(
                        MessageUtils.getErrorDialogBody(this,
                        -1,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                break;
            case 4:
                ((AlertDialog) dialog).setTitle(
                        MessageUtils.getErrorDialogTitle(this,
                        -3,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                ((AlertDialog) dialog).setMessage(
                        MessageUtils.getErrorDialogBody(this,
                        -3,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                break;
            case 5:
                ((AlertDialog) dialog).setMessage(
                        MessageUtils.getErrorDialogBody(this,
                        -2,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                break;
            case 6:
                ((AlertDialog) dialog).setMessage(
                        MessageUtils.getErrorDialogBody(this,
                        -4,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                break;
            case DIALOG_LOCATION_WARNING:
                final Uri imageUri = bundle.getParcelable(GEO_TAGGED_IMAGE_URL);
                final CheckBox doNotShowAgainCheckbox = (CheckBox) dialog
                        .findViewById(R.id.checkbox);
                // The checkbox is reset to unchecked on each show; Continue turns the warning
                // setting off only when it is checked, then attaches the image.
                doNotShowAgainCheckbox.setChecked(false);
                doNotShowAgainCheckbox.setText(R.string.do_not_show_location_warning_again);
                doNotShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.continue_anyway), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (doNotShowAgainCheckbox.isChecked()) {
                                    MessageSettings.setMmsShowLocationWarning(false);
                                }
                                addMediaFromUri(MMS_IMAGE, imageUri, mAddNewSlideOnReturn);
                                dialog.dismiss();
                            }
                        });
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                dialog.dismiss();
                            }
                        });
                break;
            case DIALOG_RESIZE_VIDEO:
                // Same pattern as dialog 1: Yes launches the resize activity, No clears the flag,
                // and a blank slide is removed with the flag re-armed for the resized result.
                Intent resizeIntent = bundle.getParcelable(RESIZE_VIDEO_INTENT_BUNDLE);
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE,
                        getString(android.R.string.yes),
                        new ResizeVideoButtonListener(resizeIntent));
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEGATIVE,
                        getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mAddNewSlideOnReturn = false;
                                dialog.dismiss();
                            }
                        });
                if (removeSlideIfEmpty()) {
                    mAddNewSlideOnReturn = true;
                }
                break;
            case 9:
                ((AlertDialog) dialog).setMessage(
                        VideoResizingUtils.getVideoResizeErrorDialogBody(this,
                                                                         bundle.getInt(E_DIALOG_VR_ERROR)));
                break;
            case 10:
                ((AlertDialog) dialog).setTitle(
                        MessageUtils.getErrorDialogTitle(this,
                        -6,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                ((AlertDialog) dialog).setMessage(
                        MessageUtils.getErrorDialogBody(this,
                        -6,
                        bundle.getInt(E_DIALOG_MESSAGE)));
                break;
            // Offers the six fixed add-media choices; a click maps the row to its command and
            // calls addNewSlide(int), which appends a slide after the media returns.
            case DIALOG_MENU_SHIFT: {
                List<ListItem> items = new ArrayList<ListItem>(6);
                items.add(new ListItem(getString(2131427542), MENU_ADD_IMAGE));
                items.add(new ListItem(getString(2131427543), MENU_ADD_PICTURE));
                items.add(new ListItem(getString(2131427546), MENU_ADD_VIDEO));
                items.add(new ListItem(getString(2131427547), MENU_RECORD_VIDEO));
                items.add(new ListItem(getString(2131427544), MENU_ADD_AUDIO_FILE));
                items.add(new ListItem(getString(2131427545), MENU_RECORD_AUDIO));
                final ListAdapter adapter = new ListAdapter(SlideshowEditActivity.this, items);
                ((AlertDialog) dialog).getListView().setAdapter(adapter);
                ((AlertDialog) dialog).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        addNewSlide(adapter.buttonToCommand(position));
                        dialog.dismiss();
                    }
                });
                break;
            }
            // The options are rebuilt on every show from the tapped position; building them also
            // moves mSlidePosition to that slide.
            case DIALOG_MENU_TAP: {
                List<ListItem> items = getOptionsBasedOnPosition(bundle.getInt(DIALOG_POSITION));
                final ListAdapter adapter = new ListAdapter(SlideshowEditActivity.this, items);
                ((AlertDialog) dialog).getListView().setAdapter(adapter);
                ((AlertDialog) dialog).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
                        editSlide(adapter.buttonToCommand(position));
                        dialog.dismiss();
                    }
                });
                break;
            }
        }
    }

    /**
     * Shows ListItem labels in simple rows; buttonToCommand turns a clicked row index into the
     * command code of that item.
     */
    public class ListAdapter extends ArrayAdapter<ListItem> {
        ListAdapter(Context context, List<ListItem> menu) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1, menu);
        }

        public int buttonToCommand(int whichButton) {
            ListItem item = getItem(whichButton);
            return item.getCommand();
        }
    }

    /**
     * Before launching, it records the output path the resize intent carries, so
     * EDIT_VIDEO_COMPLETE knows which file to persist.
     */
    private class ResizeVideoButtonListener implements DialogInterface.OnClickListener {
        private final Intent mResizeVideoIntent;
        public ResizeVideoButtonListener(Intent resizeVideoIntent) {
            mResizeVideoIntent = resizeVideoIntent;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity/ResizeVideoButtonListener", "onClick()");
            }
            mResizedVideoFileName = mResizeVideoIntent.getStringExtra("outputPath");
            startActivityForResult(mResizeVideoIntent, EDIT_VIDEO_COMPLETE);
            dialog.dismiss();
        }
    }

    /**
     * Shows the progress dialog, resizes the image in the background against the slideshow
     * restriction and current non-text media size, then attaches the result or shows an error.
     */
    private class ResizeImageTask extends AsyncTask<Void, Void, Uri> {

        private Uri mImageUri;

        ResizeImageTask(Uri imageUri) {
            mImageUri = imageUri;
        }

        @Override
        protected void onPreExecute() {
            showDialog(DIALOG_RESIZE_PICTURE);
        }

        @Override
        protected Uri doInBackground(Void... params) {
            ContentRestriction cr = ContentRestrictionManager.getContentRestriction(Model.CreationMode.SLIDESHOW);
            return MessageUtils.resizeImage(
                    SlideshowEditActivity.this,
                    mImageUri, mMessageId, cr, mSmilModel.getNonTextMediaSize());
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (LOCAL_LOG) {
                Logger.debug(TAG, "ResizeImageTask - onPostExecute");
            }

            if (uri != null) {
                addMediaFromUri(MMS_IMAGE, uri, mAddNewSlideOnReturn);
            } else {
                // The error dialog is skipped while finishing; the new-slide flag is cleared in
                // either case.
                if (!isFinishing()) {
                    mDialogBundle.putInt(E_DIALOG_MESSAGE, R.string.type_picture);
                    showDialog(5, mDialogBundle);
                }
                mAddNewSlideOnReturn = false;
            }

            // dismissDialog throws IllegalArgumentException when no dialog with that id was ever
            // shown by this activity, for example after recreation, so that case is only logged.
            try {
                dismissDialog(DIALOG_RESIZE_PICTURE);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG,"Not able to dismiss dialog of progress resizing.");
            }
        }
    }

    /**
     * Starts one ResizeImageTask for the stored URI and closes the prompt; progress and the result
     * are handled by the task.
     */
    private class ResizeImageButtonListener implements DialogInterface.OnClickListener {
        private final Uri mImageUri;

        public ResizeImageButtonListener(Uri imageUri) {
            mImageUri = imageUri;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ResizeImageTask resizeTask = new ResizeImageTask(mImageUri);
            resizeTask.execute();
            dialog.dismiss();
        }
    }

    /**
     * Renders each slide as a SlideListItemView with its 1-based number. Every data change also
     * reapplies the cursor selection.
     */
    private class SlideListAdapter extends ArrayAdapter<SlideModel> {
        private final int mResource;
        private final LayoutInflater mInflater;
        /**
         * The adapter's own reference to the model it was built from; it reads each row's slide
         * from this model.
         */
        private final SmilModel mSmilModel;

        public SlideListAdapter(Context context, int resource, SmilModel smilModel) {
            super(context, resource, smilModel.getSlides());
            mResource = resource;
            mInflater = LayoutInflater.from(context);
            mSmilModel = smilModel;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, mResource);
        }

        /**
         * A recycled row is cleaned first so content from the slide it showed before does not
         * remain.
         */
        private View createViewFromResource(int position, View convertView, int resource) {
            SlideListItemView slideItem;
            if (convertView == null) {
                slideItem = (SlideListItemView) mInflater.inflate(resource, null);
            } else {
                slideItem = (SlideListItemView) convertView;
                slideItem.clean();
            }

            TextView tv = (TextView) slideItem.findViewById(R.id.slide_number_text);
            tv.setText(String.format(getString(R.string.slide_number),
                        String.valueOf(position + 1)));

            slideItem.fillFromSlide(mSmilModel.getSlide(position));
            return slideItem;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            setFocusAndSelectionOnList();
        }
    }

}
