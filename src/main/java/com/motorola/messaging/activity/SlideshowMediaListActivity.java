/*
 * Shows the saveable media from a slideshow message as a list, opens one item on tap, and saves a
 * multi-selected set in the background. onCreate fills mMediaList, either from the SmilModel in
 * the launching intent's extras or from the saved instance state, and MediaListAdapter draws one
 * row per entry. ModeCallback records the checked row ids, which are list positions, and turns
 * them into a SaveMediaTask. The task shows progress only for more than one item. On success it
 * shows a toast and finishes; on failure it shows a numbered dialog built by onCreateDialog and
 * filled by onPrepareDialog from mDialogBundle.
 */
package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.messaging.R;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.SaveMediaCommand;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.util.DialogBuilder;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.view.DropdownButton;

import java.util.ArrayList;
import java.util.List;

public class SlideshowMediaListActivity extends MessagingListActivity {
    private static final String TAG = "SlideshowMediaListAct";
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private ListView mListView;

    /**
     * Single source of data for the adapter, item clicks, the save action and saved state; every
     * list position and checked id indexes straight into it.
     */
    private List<MediaModel> mMediaList;
    private MediaListAdapter mAdapter;
    /**
     * Progress dialog shared by SaveMediaTask and onDestroy; it stays null when the save has only
     * one item or after it is dismissed.
     */
    private ProgressDialog mAsyncTaskTransientDialog;
    /**
     * Reused for every showDialog call so onPrepareDialog can read how many items the failed save
     * covered.
     */
    private Bundle mDialogBundle = new Bundle();

    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private View mActionBarView;
        private DropdownButton mSelectionButton;
        /**
         * Snapshot of checked ids taken on each check change; because getItemId returns the
         * position, each id is an index into mMediaList.
         */
        private long[] mSelectedIds;

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            // Item id 0 is the value onActionItemClicked switches on to start the save.
            MenuItem save = menu.add(0, 0, 0, R.string.menu_save);
            save.setIcon(android.R.drawable.ic_menu_save);

            // The custom view is inflated once and reused, since one callback instance serves
            // every action mode this list starts.
            if (mActionBarView == null) {
                mActionBarView = (ViewGroup)LayoutInflater.from(SlideshowMediaListActivity.this)
                        .inflate(R.layout.dropdown_custom_view, null);
                mSelectionButton = (DropdownButton)mActionBarView.findViewById(R.id.select_button);
                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.select_all_confirmation:
                                // Each setItemChecked call fires onItemCheckedStateChanged, which
                                // refreshes mSelectedIds and the count shown in the title.
                                for (int position = 0; position < mListView.getCount(); position++) {
                                    mListView.setItemChecked(position, true);
                                }
                                break;
                            case R.id.select_none_confirmation:
                                for (int position = 0; position < mListView.getCount(); position++) {
                                    mListView.setItemChecked(position, false);
                                }
                                break;
                            default:
                                break;
                        }
                        return true;
                    }

                };

                mSelectionButton.setupMenu(R.menu.selection_menu, listener);
                mSelectionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hides "select all" when every row is already checked, for example 3 of
                        // 3, so only the options that still change something are offered.
                        if (mListView.getCheckedItemCount() == mListView.getCount()) {
                            mSelectionButton.getPopupMenu().getMenu().findItem(
                                    R.id.select_all_confirmation).setVisible(false);
                        }
                        else {
                            mSelectionButton.getPopupMenu().getMenu().findItem(
                                    R.id.select_all_confirmation).setVisible(true);
                        }
                        mSelectionButton.getPopupMenu().show();
                    }
                });
            }
            mode.setCustomView(mActionBarView);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionBarView.invalidate();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case 0:
                    List<MediaModel> mediaToSave = new ArrayList<MediaModel>();
                    // The cast to int is exact because ids come from getItemId, which returns the
                    // position itself.
                    for (int i = 0; i < mSelectedIds.length; i++) {
                        int mediaPosition = (int)mSelectedIds[i];
                        mediaToSave.add(mMediaList.get(mediaPosition));
                    }

                    // The task gets its own list, so the selection can be cleared right after by
                    // finishing the mode.
                    new SaveMediaTask(mediaToSave).execute();

                    mode.finish();
                    break;
                default:
                    break;
            }

            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            // Count and ids are read fresh from the list on every change rather than adjusted by
            // the single row that changed.
            int selectedMessages = mListView.getCheckedItemCount();
            mSelectedIds = mListView.getCheckedItemIds();

            mSelectionButton.setTitle(getString(R.string.title_selected, selectedMessages));
        }

    }

    private class SaveMediaTask extends AsyncTask<Void, Void, Void> {
        private List<MediaModel> mMediaToSave;
        /**
         * mError keeps the first failing result code; mErrorCount counts failures whose code is
         * neither 2 nor 3.
         */
        private int mError;
        private int mErrorCount;
        /**
         * Written on the UI thread in onPostExecute and read by the dismiss listener to tell a
         * finished save from an early dismiss.
         */
        private boolean mFinished;

        SaveMediaTask(List<MediaModel> mediaList) {
            mMediaToSave = mediaList;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is only shown when more than one item is saved.
            if (mMediaToSave.size() > 1) {
                mAsyncTaskTransientDialog = new ProgressDialog(SlideshowMediaListActivity.this);
                mAsyncTaskTransientDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mAsyncTaskTransientDialog.setMax(mMediaToSave.size());
                mAsyncTaskTransientDialog.setMessage(getString(R.string.media_save_progress));
                mAsyncTaskTransientDialog.setCancelable(false);
                // Any dismiss before the task finishes re-shows the dialog, so progress stays
                // visible until onPostExecute sets mFinished.
                mAsyncTaskTransientDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!mFinished && mAsyncTaskTransientDialog != null) {
                            mAsyncTaskTransientDialog.show();
                        }
                    }
                });
                mAsyncTaskTransientDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The mError == 0 condition stops the loop after the first failed save, so later items
            // are not tried; with five items and the third failing, items four and five are
            // skipped and progress reaches three.
            for (int i = 0; i < mMediaToSave.size() && mError == 0; i++) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "doInBackground - Saving Media");
                }
                SaveMediaCommand.SaveMediaResult result = mMediaToSave.get(i).save(null, false);
                if (!result.isSuccess()) {
                    mError = result.getError();

                    switch (mError) {
                        case 2:
                        case 3:
                            // Storage errors are not counted as item failures.
                            break;
                        default:
                            mErrorCount++;
                            break;
                    }
                }
                if (LOCAL_LOG) {
                    Logger.debug(TAG,
                            "doInBackground - Media Saving completed (either success or failure)");
                }

                // One progress step per attempted item, matching the dialog's maximum of
                // mMediaToSave.size() when every save succeeds.
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            // The dialog is null for single-item saves, so progress is then not shown.
            if (mAsyncTaskTransientDialog != null) {
                mAsyncTaskTransientDialog.incrementProgressBy(1);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set before the dismiss so the dismiss listener does not show the dialog again.
            mFinished = true;
            if (mAsyncTaskTransientDialog != null && mAsyncTaskTransientDialog.isShowing()) {
                mAsyncTaskTransientDialog.dismiss();
                mAsyncTaskTransientDialog = null;
            }

            // if there was an error, check for it here
            if (mError > 0 || mErrorCount > 0) {

                // Skips the dialog when the activity is already closing or was destroyed (as on
                // a rotation), so no dialog is shown on a window that is gone.
                if (!SlideshowMediaListActivity.this.isFinishing()
                        && !SlideshowMediaListActivity.this.isDestroyed()) {
                    // Stores the number of items requested, not the number that failed, for the
                    // plural message in onPrepareDialog.
                    mDialogBundle.putInt("num_of_medias_to_save", mMediaToSave.size());
                    // Result code 2 maps to dialog 1, code 3 to dialog 2, code 4 to dialog 3, and
                    // any other code to the generic dialog 0.
                    switch (mError) {
                        case 2:
                            showDialog(1, mDialogBundle);
                            break;
                        case 3:
                            showDialog(2, mDialogBundle);
                            break;
                        case 4:
                            showDialog(3, mDialogBundle);
                            break;
                        default:
                            showDialog(0, mDialogBundle);
                            break;
                    }
                }
            }
            else {
                // The plural form is chosen by how many items were saved, e.g. one item versus
                // several.
                String toastBody = getResources().getQuantityString(R.plurals.message_saved_toast,
                        mMediaToSave.size());

                Toast.makeText(SlideshowMediaListActivity.this, toastBody, Toast.LENGTH_SHORT)
                        .show();

                // A successful save closes the list; after a failure the activity stays open
                // behind the dialog.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (LOCAL_LOG) {
            Logger.debug(TAG, "onCreate");
        }

        setContentView(R.layout.slideshow_media_list);

        mListView = getListView();

        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        // Multiple-choice modal mode starts the ModeCallback action mode when a row is checked, so
        // selection and the save action go through that callback.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mListView.setMultiChoiceModeListener(new ModeCallback());

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState != null) {
            // retrieve our MediaModels from the savedInstanceState
            savedInstanceState.setClassLoader(MediaModel.class.getClassLoader());
            mMediaList = savedInstanceState.getParcelableArrayList("MEDIA_LIST");
            // Restored models are given the application context again before the adapter uses
            // them.
            for (MediaModel mediaModel : mMediaList) {
                mediaModel.setContext(getApplicationContext());
            }
        }
        else {
            // retrieve the media data from the originating message.
            Intent intent = getIntent();

            // A null result means the extras did not hold a readable slideshow.
            SmilModel smilModel = SmilModel.readStateFromBundle(getApplicationContext(),
                    intent.getExtras());

            if (smilModel == null) {
                // If something goes wrong, just leave this activity.
                finish();
                return;
            }

            mMediaList = new ArrayList<MediaModel>();

            for (SlideModel slide : smilModel.getSlides()) {
                for (MediaModel media : slide.getMediaCollection()) {
                    // Only saveable media are kept, flattened across slides in slide order, so
                    // list positions do not match positions inside a slide.
                    if (media.isSaveable()) {
                        mMediaList.add(media);
                    }
                }
            }

            // If there is no saveable media, just leave this activity.
            if (mMediaList.size() == 0) {
                Logger.error(TAG, "Slideshow has no saveable media.");
                finish();
                return;
            }
        }

        mAdapter = new MediaListAdapter(this);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes mMediaList directly, as the adapter shows it in the same order.
        Intent intent = MessageUtils.getViewMediaIntent(SlideshowMediaListActivity.this, mMediaList
                .get(position));
        startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because mMediaList is always built as an ArrayList or restored by
        // getParcelableArrayList.
        outState.putParcelableArrayList("MEDIA_LIST", (ArrayList<? extends Parcelable>)mMediaList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    /**
     * Caches row view lookups on the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView mediaIcon;
        TextView mediaName;
        TextView mediaSize;
    }

    private class MediaListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public MediaListAdapter(Context context) {
            mInflater = (LayoutInflater)LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return mMediaList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the model; rows are built from mMediaList by
            // position instead.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids let the list report checked ids, which here equal positions, for
            // ModeCallback to use.
            return true;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.slideshow_media_list_item, null);
                holder = new ViewHolder();
                holder.mediaIcon = (ImageView)convertView.findViewById(R.id.media_icon);
                holder.mediaName = (TextView)convertView.findViewById(R.id.media_name);
                holder.mediaSize = (TextView)convertView.findViewById(R.id.media_size);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            MediaModel mediaItem = (MediaModel)mMediaList.get(position);
            holder.mediaName.setText(mediaItem.getSrc());
            // Rounds the byte size up to whole kilobytes: 0 gives 0, 1 and 1024 give 1, 1025 gives
            // 2.
            holder.mediaSize.setText(getString(R.string.raw_file_size_kb,
                    (mediaItem.getSize() + 1023) / 1024));
            setIconResource(holder.mediaIcon, mediaItem);

            return convertView;
        }

        private void setIconResource(ImageView mediaIcon, MediaModel mediaModel) {
            // Type codes 2, 3 and 4 select the audio, image and video thumbnail casts; any other
            // code logs an error and sets no icon.
            switch (mediaModel.getType()) {
                case 2:
                    mediaIcon.setImageBitmap(((AudioModel)mediaModel).getThumbnail());
                    break;
                case 3:
                    mediaIcon.setImageBitmap(((ImageModel)mediaModel).getThumbnail());
                    break;
                case 4:
                    mediaIcon.setImageBitmap(((VideoModel)mediaModel).getThumbnail());
                    break;
                default:
                    Logger.error(TAG, "Media type not recognized.");
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onDestroy()");
        }
        super.onDestroy();
        // Dismisses a progress dialog still showing when the activity is destroyed; clearing the
        // field makes onPostExecute and onProgressUpdate skip it.
        if (mAsyncTaskTransientDialog != null && mAsyncTaskTransientDialog.isShowing()) {
            mAsyncTaskTransientDialog.dismiss();
            mAsyncTaskTransientDialog = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Builds a dialog only when the parent class supplies none for this id.
        Dialog dialog = super.onCreateDialog(id, args);
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Ids 0 to 3 are the ones onPostExecute passes to showDialog.
            switch (id) {
                case 0:
                    DialogBuilder.buildGenericSdCardDialog(builder);
                    break;
                case 1:
                    DialogBuilder.buildMissingSdCardDialog(builder);
                    break;
                case 2:
                    DialogBuilder.buildUnavailableSdCardDialog(builder);
                    break;
                case 3:
                    DialogBuilder.buildNotEnoughMemoryDialog(builder);
                    break;
                default:
                    return null;
            }
            dialog = builder.create();
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every showing, so a dialog created once still gets the count from the latest
        // save; dialog 2 gets no count message and keeps the text its builder set.
        switch (id) {
            case 0:
                ((AlertDialog)dialog).setMessage(getResources().getQuantityString(
                        R.plurals.dialog_failed_to_save_media_details,
                        args.getInt("num_of_medias_to_save")));
                break;
            case 1:
                ((AlertDialog)dialog).setMessage(getResources().getQuantityString(
                        R.plurals.dialog_missing_sd_card_details,
                        args.getInt("num_of_medias_to_save")));
                break;
            case 3:
                ((AlertDialog)dialog).setMessage(getResources().getQuantityString(
                        R.plurals.dialog_not_enough_memory_details,
                        args.getInt("num_of_medias_to_save")));
                break;
            default:
                break;
        }
    };


}
