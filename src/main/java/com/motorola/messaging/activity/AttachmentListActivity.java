/*
 * Lists the attachments of an MMS message so the user can open each one, and in list mode 1 also
 * mark entries for removal and return the edited model. onCreate builds a SmilModel from saved
 * state, from a file Uri, or from the intent extras, then fills mObjectsList with its attachments
 * plus either the slide list as one slideshow entry or the non-text media of a single simple
 * slide. mPositionStatus holds one removal flag per list index; the adapter hides flagged entries,
 * and convertPosition maps a visible row back to its list index. Pressing Done applies the flags
 * through updateSmil and returns the model's state as the activity result.
 */
package com.motorola.messaging.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.AudioModel;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.VcardModel;
import com.motorola.messaging.model.VideoModel;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AttachmentListActivity  extends MessagingListActivity {

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private static final String TAG = "AttachmentListActivity";

    /**
     * Stays null if no model could be built or restored, in which case onCreate finishes the
     * activity.
     */
    private SmilModel mSmilModel;
    /**
     * Read from the LIST_MODE extra, default 0; value 1 builds a COMPOSE model and shows Done,
     * Cancel and the per-row remove button.
     */
    private int mListMode;
    /**
     * Parallel to mObjectsList by index; true means the user removed that entry, which is only
     * hidden until updateSmil applies it to the model.
     */
    private boolean[] mPositionStatus;
    /**
     * getView and viewMedia handle entries that are either a List, standing for the whole
     * slideshow, or a MediaModel.
     */
    private List<Object> mObjectsList = new ArrayList<Object>();
    private AttachmentListAdapter mAdapter;

    /**
     * Stored as each row's tag so a recycled row reuses its child views without calling
     * findViewById again.
     */
    private static class ViewHolder {
        TextView text;
        ImageView icon;
        ImageButton btn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LOCAL_LOG) {
            Logger.debug(TAG, "onCreate");
        }

        setContentView(2130903042);
        final Context context = getApplicationContext();

        // On restore, mPositionStatus keeps earlier removals, and the model is rebuilt from the
        // keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Reload the editor state from bundle
            mListMode = savedInstanceState.getInt("SAVED_LIST_MODE");
            mPositionStatus = savedInstanceState.getBooleanArray("SAVED_POSITION_STATUS");
            mSmilModel = SmilModel.readStateFromBundle(context, savedInstanceState);
        } else {
            // Initialize the editor
            Intent intent = getIntent();
            Uri fileUri = intent.getData();
            mListMode = intent.getIntExtra("LIST_MODE", 0);

            //Create Smil Model
            Model.CreationMode creationMode = mListMode == 1 ? Model.CreationMode.COMPOSE
                                                : Model.CreationMode.RETRIEVE;
            try {
                if (fileUri != null) {
                    mSmilModel = SmilModel.createNew(context, creationMode, fileUri, false);
                } else {
                    mSmilModel = SmilModel.readStateFromBundle(context, intent.getExtras());

                    // A model passed in the extras may carry the other creation mode; rebuilding
                    // it from its PDU body gives it the mode asked for, so a RETRIEVE model opened
                    // with LIST_MODE 1 becomes a COMPOSE model.
                    if (mSmilModel != null) {
                       if (mSmilModel.getCreationMode() != creationMode) {
                          //If the SmilModel obtained has a different creation mode , create a new SmilModel from the Body
                          mSmilModel = SmilModel.createNew(context, creationMode, mSmilModel.toPduBody(context), false);
                       }
                    }
                }
            } catch (MmsException e) {
                // mSmilModel stays null here, so the check below finishes the activity.
                Logger.warn(TAG, "Could not retrieve model. " + e);
            }
        }

        //Warning for unsupported mediaModels
        MessageUtils.showUnsupportedContentWarning(this, mSmilModel);

        //Stop if no smil model
        if (mSmilModel == null) {
            Logger.error(TAG, "Smil model not ready when starting AttachmentListActivity");
            finish();
        } else {
            if (mListMode == 1) {
                // onDestroy unregisters all model observers, including this one.
                mSmilModel.registerModelChangedObserver(mSmilModel);
            }

            //Get attachment's list and count slides
            mObjectsList.addAll(mSmilModel.getAttachments());
            int slideNum = mSmilModel.getSlides().size();

            //Add slideMediaModel list to objectsList
            if (slideNum > 1 || (slideNum == 1 && !mSmilModel.hasSimpleSlideshow())) {
                mObjectsList.add(mSmilModel.getSlides());
            } else if (slideNum == 1) {
                //Add attachments on slide to the objectsList
                SlideModel slide = (SlideModel) mSmilModel.getSlides().get(0);
                Collection<MediaModel> attachInSlide = slide.getMediaCollection();
                for (MediaModel mediaModel : attachInSlide) {
                    // Skip text media
                    if (mediaModel.getType() != 1) {
                        mObjectsList.add(mediaModel);
                    }
                }
            }

            int size = mObjectsList.size();
            if (size == 0) {
                Logger.error(TAG, "SMIL model has no attachments.");
                finish();
            } else {
                //Create data set for attachments
                if (mPositionStatus == null) {
                    mPositionStatus = new boolean[size];
                }

                //Initialize attachments and buttons components
                initButtons();
                initAttachmentList();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The user has clicked the Icon in the App Bar to exit the editor.
                finish();
                break;
        }

        // Returns true for every item, so items other than home are consumed without any action.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop observing model changes.
        if (mSmilModel != null) {
             mSmilModel.unregisterAllModelChangedObservers();
        }
    }

    private void initAttachmentList() {
        ListView list = getListView();
        list.setOnCreateContextMenuListener(mAttListOnCreateContextMenuListener);
        mAdapter = new AttachmentListAdapter(this);
        setListAdapter(mAdapter);
    }

    /**
     * Outside mode 1 the buttons keep whatever visibility the layout gives them.
     */
    private void initButtons() {
        if (mListMode == 1) {
            Button doneBtn = (Button) findViewById(2131296264);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removals reach the model only here; Cancel or back finishes without setting
                    // a result, leaving the caller's model untouched.
                    updateSmil();

                    Bundle outState = new Bundle();
                    mSmilModel.writeStateToBundle(outState);

                    Intent returnIntent = new Intent();
                    returnIntent.putExtras(outState);

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
            doneBtn.setVisibility(View.VISIBLE);

            Button cancelBtn = (Button) findViewById(2131296265);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            cancelBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("SAVED_LIST_MODE", mListMode);
        outState.putBooleanArray("SAVED_POSITION_STATUS", mPositionStatus);
        // The model writes its own keys into the same bundle that onCreate later reads with
        // readStateFromBundle.
        mSmilModel.writeStateToBundle(outState);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The list position counts only rows still shown, so it is mapped to the mObjectsList
        // index first.
        viewMedia(convertPosition(position));
    }

    private void viewMedia(int position) {
        Object obj = mObjectsList.get(position);
        // The slideshow entry opens SlideshowActivity with the whole model in the extras; a media
        // entry uses the viewing intent MessageUtils builds for it.
        if (obj instanceof List<?>) {
            Bundle outState = new Bundle();
            mSmilModel.writeStateToBundle(outState);

            Intent slideshowIntent = new Intent(this, SlideshowActivity.class);
            slideshowIntent.putExtras(outState);
            startActivity(slideshowIntent);
        } else if (obj instanceof MediaModel) {
            Intent viewMediaIntent = MessageUtils
                    .getViewMediaIntent(this, (MediaModel)obj);
            startActivity(viewMediaIntent);
        }
    }

    private void updateSmil() {
        int size = mObjectsList.size();

        // mObjectsList itself is never changed here, so every flagged index stays valid while each
        // flagged entry is applied to the model.
        for (int i = size - 1; i >= 0; i--) {
            if (mPositionStatus[i]) {
                Object obj = mObjectsList.get(i);

                if (obj instanceof List<?>) {
                    // Removing the slideshow entry drops every slide.
                    mSmilModel.removeAllSlides();
                } else if (obj instanceof MediaModel) {
                    MediaModel mediaModel = (MediaModel) obj;

                    // Types 2, 3 and 4 (audio, image and video, going by the casts in getView) are
                    // treated as media of slide 0, so removing any one keeps only the text on that
                    // slide; types 5 and 6 are removed one by one as attachments.
                    switch (mediaModel.getType()) {
                        case 2:
                        case 3:
                        case 4:
                            mSmilModel.getSlide(0).keepOnlyText();
                            break;
                        case 5:
                        case 6:
                            mSmilModel.removeAttachment(mediaModel);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.position is a visible row index, mapped here to the list index.
        int position = convertPosition(info.position);

        switch (item.getItemId()) {
            case 0:
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "onContextItemSelected - View - item: " + position);
                }
                viewMedia(position);
                break;

            case 1:
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "onContextItemSelected - Remove - item: " + position);
                }
                // Only flags the entry; notifyDataSetChanged lets getCount drop it, and the model
                // changes later in updateSmil.
                mPositionStatus[position] = true;
                mAdapter.notifyDataSetChanged();
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Maps a position among non-removed items to its index in mObjectsList.
    private int convertPosition(int position) {
        // Counts unflagged entries until position + 1 are found; with flags {false, true, false}
        // and position 1, len 0 gives count 1, len 1 is skipped, len 2 gives count 2, so 2 is
        // returned. position must be below getCount or the index runs past the array.
        int len = -1;
        int count = 0;

        do {
            if (!mPositionStatus[++len]) {
                count++;
            }
        } while (count != position + 1);

        return len;
    }

    /**
     * Item id 0 is View and id 1 is Remove, both handled in onContextItemSelected; Remove is added
     * only when mListMode is not 0.
     */
    private final View.OnCreateContextMenuListener mAttListOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(0, 0, 0, 2131427697);

            if (mListMode != 0) {
                menu.add(0, 1, 0, 2131427698);
            }
        }
    };

    private class AttachmentListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public AttachmentListAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // The row count is the number of unflagged entries, so removed entries vanish from the
            // list.
            int count = 0;

            for(boolean status : mPositionStatus) {
                if (!status) {
                    count++;
                }
            }

            return count;
        }

        @Override
        public final Object getItem(final int position) {
            // Returns the row position itself rather than the entry; callers go through
            // convertPosition and mObjectsList.
            return position;
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {

            // Mapped before reading mObjectsList because flagged entries are skipped in the row
            // numbering.
            final int realPosition = convertPosition(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(2130903043, null /* root */);

                viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(2131296257);
                viewHolder.icon = (ImageView) convertView.findViewById(2131296256);
                viewHolder.btn = (ImageButton) convertView.findViewById(2131296266);

                convertView.setTag(viewHolder);

                // Home-as-up is turned on when a row is first inflated; the home click is handled
                // in onOptionsItemSelected.
                ActionBar ab = getActionBar();
                ab.setDisplayHomeAsUpEnabled(true);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Object obj = mObjectsList.get(realPosition);
            if (obj instanceof List<?>) {
                viewHolder.text.setText("Slideshow");
                viewHolder.icon.setImageResource(2130837631);
            } else if (obj instanceof MediaModel) {
                MediaModel mediaModel = (MediaModel) obj;
                viewHolder.text.setText(mediaModel.getSrc());
                // Image, audio and video rows show the model's thumbnail; a type 5 entry picks one
                // of two icons depending on whether getLocation is null.
                switch (mediaModel.getType()) {
                    case 3:
                        viewHolder.icon.setImageBitmap(((ImageModel)mediaModel).getThumbnail());
                        break;
                    case 2:
                        viewHolder.icon.setImageBitmap(((AudioModel)mediaModel).getThumbnail());
                        break;
                    case 4:
                        viewHolder.icon.setImageBitmap(((VideoModel)mediaModel).getThumbnail());
                        break;
                    case 5:
                        if (((VcardModel)mediaModel).getLocation() != null) {
                            viewHolder.icon.setImageResource(2130837629);
                        } else {
                            viewHolder.icon.setImageResource(2130837633);
                        }
                        break;
                    case 6:
                        viewHolder.icon.setImageResource(2130837632);
                        break;
                }
            }

            if (mListMode == 1) {
                viewHolder.btn.setVisibility(View.VISIBLE);
                // A new listener is set on every bind so a recycled row flags the entry it now
                // shows, captured as realPosition.
                viewHolder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mPositionStatus[realPosition] = true;
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                viewHolder.btn.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
