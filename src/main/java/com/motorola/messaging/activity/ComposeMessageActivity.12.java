package com.motorola.messaging.activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.motorola.messaging.composer.WorkingMessage;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.frameworkadapter.motorola.SmsMessageExtension;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.VideoResizingUtils;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;

/**
 * SMS and MMS message editor.
 */
public class ComposeMessageActivity extends MessagingListActivity implements View.OnClickListener,
        WorkingMessage.MessageStatusListener {

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    private TextView mTextCounter;
    private ContentResolver mContentResolver;
    private WorkingMessage mWorkingMessage; // The message currently being composed.
    private String mResizedVideoFileName;
    private String mLargestEmailRecipient;

    /**
     * One bundle is reused for every dialog. Each caller overwrites only its own keys, so keys
     * from earlier dialogs stay in it.
     */
    private Bundle mDialogBundle = new Bundle();

    private final ComposerHandler mComposerHandler = new ComposerHandler();

    private class AddMediaCallback {

        protected int mMediaType;

        public AddMediaCallback(int mediaType) {
            mMediaType = mediaType;
        }

        public int getMediaType() {
            return mMediaType;
        }

        public void onPreExecute() {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "AddMediaCallback - " +
                        "onPreExecute() - media type = " + mMediaType);
            }
        }

        public void onPostExecute(int result) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "AddMediaCallback - " +
                        "onPostExecute() - media type = " + mMediaType);
            }
            updateUIForAddingMedia(false);
            showErrorDialogIfNeeded(result, getResourceFromMediaType());
        }

        // Maps the media type to the string resource naming it in error dialogs.
        private int getResourceFromMediaType() {
            int resource;
            switch(mMediaType) {
            case 1:
                resource = 2131427568;
                break;
            case 2:
                resource = 2131427569;
                break;
            case 3:
                resource = 2131427567;
                break;
            case 5:
                resource = 2131427699;
                break;
            case 6:
                resource = 2131427701;
                break;
            case 7:
                resource = 2131427700;
                break;
            // Type 4 and any unlisted type throw. A subclass with another type must handle every
            // result itself before calling super.onPostExecute.
            default:
                throw new RuntimeException("Unknown media type");
            }

            return resource;
        }
    }

    private class AddImageCallback extends AddMediaCallback {

        private Uri mImageUri;
        private boolean mAppendImage;

        public AddImageCallback(Uri imageUri, boolean appendImage) {
            super(1);
            mImageUri = imageUri;
            mAppendImage = appendImage;
        }

        @Override
        public void onPostExecute(int result) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "onPostExecute(), result=" + result);
            }
            // Results -4, -6 and -2 offer a resize dialog instead of the error dialog. The UI is
            // reset even when the activity is finishing and no dialog is shown.
            switch (result) {
                case -4:
                case -6:
                case -2:
                    if (LOCAL_LOG) {
                        Logger.verbose("ComposeMsgActivity", "AddImageCallback - onPostExecute(): " +
                                "resize image " + mImageUri);
                    }
                    if (!isFinishing()) {
                        mDialogBundle.putParcelable("resize_image_uri", mImageUri);
                        mDialogBundle.putBoolean("resize_append", mAppendImage);
                        mDialogBundle.putInt("reason", result);
                        showDialog(4, mDialogBundle);
                    }
                    updateUIForAddingMedia(false);
                    break;
                default:
                    super.onPostExecute(result);
                    break;
            }
        }

    }

    private class AddVideoCallback extends AddMediaCallback {

        private Uri mVideoUri;

        public AddVideoCallback(Uri videoUri) {
            super(2);
            mVideoUri = videoUri;
        }

        @Override
        public void onPostExecute(int result) {
            if (LOCAL_LOG) {
                Logger.verbose("ComposeMsgActivity", "onPostExecute(), result=" + result);
            }

            // The resize intent is built before the result is checked, so it is created even when
            // no resize is offered.
            Intent resizeVideoIntent = VideoResizingUtils.getEditVideoIntent(mContentResolver,
                    mVideoUri, Model.CreationMode.COMPOSE,
                    mWorkingMessage.getCurrentNonTextSmilSize());

            // Resize is offered only if the setting is on, an activity handles the intent, and the
            // result is -4 or -2. Unlike images, -6 goes to the error dialog.
            if (MessageSettings.getMmsVideoResizeEnabled() &&
                    MessageUtils.isActivityAvailable(getApplicationContext(),
                            resizeVideoIntent) &&
                    (result == -4 ||
                        result == -2)) {
                if (LOCAL_LOG) {
                    Logger.verbose("ComposeMsgActivity", "AddVideoCallback - onPostExecute(): " +
                            "resize video " + mVideoUri);
                }
                if (!isFinishing()) {
                    mDialogBundle.putParcelable("resize_video_intent", resizeVideoIntent);
                    showDialog(8, mDialogBundle);
                }
                updateUIForAddingMedia(false);
            } else {
                super.onPostExecute(result);
            }
        }

    }

    private class CounterUpdateManager {

        private final int[] EMPTY_PARAMS = new int[4];

        private int []mTextParams = EMPTY_PARAMS;
        private int mCounterVisibility;
        private String mMmsCounter;
        private String mCounterText = "";

        private String getMmsCounterString() {
            if (mMmsCounter == null) {
                mMmsCounter = getString(2131427591);
            }
            return mMmsCounter;
        }

        public void updateText(CharSequence text, int start, int before, int count, boolean dispatch) {
            String tempText = addEmailToText(text);

            if (mWorkingMessage.requiresMms()) {
                // True only when the edit inserted more characters than it removed. Converting
                // back to SMS for length is tried only on deletions or replacements of equal
                // length, or when MMS is needed only for the SMS email recipient.
                boolean textAdded = (before < count);
                if (MessageSettings.getSmsToMmsConversionEnabled() &&
                        ((mWorkingMessage.requiresMMSForLength() && !textAdded) || mWorkingMessage.requiresMMSOnlyForSMSEmail())) {
                    updateTextLength(tempText, dispatch);
                }

                // updateTextLength may have converted the message back to SMS, so requiresMms is
                // checked again before the MMS counter is shown.
                if (mWorkingMessage.requiresMms()) { // still is mms
                    updateCounter(getMmsCounterString(), View.VISIBLE);
                    mTextParams = EMPTY_PARAMS;
                    return;
                }
            }

            // Length calculation is skipped for short text when there is no character limit and no
            // email recipient. For example, if the setting returns 10, text under 60 characters
            // hides the counter.
            if (!MessageSettings.getSMSCharacterLimitAvailable()
                    && (tempText.length() < ((70
                            - MessageSettings.getSmsCharsRemainTilCounter())))
                    && mLargestEmailRecipient == null) {
                mTextParams = EMPTY_PARAMS;
                updateCounter(null, View.GONE);
            } else {
                updateTextLength(tempText, dispatch);
                if (mWorkingMessage.requiresMms()) { // transformed to mms
                    updateCounter(getMmsCounterString(), View.VISIBLE);
                }
                else if (mTextParams[1] > 0  && MessageSettings.getSMSCharacterLimitAvailable())  {
                    updateCounter(mTextParams[1] + " / " +
                            MessageSettings.getSMSCharacterLimit(mTextParams[3] != 1), View.VISIBLE);
                } else {
                    // The "remaining / segments" counter shows once the text spans more than one
                    // segment, or once remaining units reach the threshold from the settings.
                    if (mTextParams[0] > 1 || mTextParams[2] <= MessageSettings.getSmsCharsRemainTilCounter()) {
                        updateCounter(mTextParams[2] + " / " + mTextParams[0], View.VISIBLE);
                    } else {
                        updateCounter(null, View.GONE);
                    }
                }
            }
        }

        private String addEmailToText(CharSequence text) {
            String tempText = text.toString();
            if (mLargestEmailRecipient != null) {
                tempText = mLargestEmailRecipient + " " + text;
            }
            return tempText;
        }

        private void updateTextLength(CharSequence text, boolean dispatch) {
            int [] prevParams = mTextParams;
            mTextParams = SmsMessageExtension.calculateLength(text,
                    MessageSettings.getSmsForce7BitEncoding(),
                    MessageSettings.getIfSupportNationalTable(),
                    MessageSettings.getIfSupportLockingShiftTable(),
                    MessageSettings.getCurrentLanguage());

            // After a reset to EMPTY_PARAMS every field is zero, so the next calculation compares
            // against zeros and re-notifies the working message whenever a field is nonzero.
            if (prevParams[3] != mTextParams[3]) {
                mWorkingMessage.setHasNon7BitEncoding(mTextParams[3] != 1, dispatch);
            }
            if (prevParams[0] != mTextParams[0]) {
                mWorkingMessage.setSegmentCount(mTextParams[0]);
            }
            mWorkingMessage.setCharacterCount(mTextParams[1]);
        }

        private void updateCounter(String counterMainText, int visibility) {
            boolean needUpdate = false;

            // A GONE update leaves mCounterText as it was. Only the visibility changes, so the old
            // text shows again when the counter reappears.
            if (visibility != View.GONE && !TextUtils.equals(mCounterText, counterMainText)) {
                mCounterText = counterMainText;
                needUpdate = true;
            }

            if (mCounterVisibility != visibility) {
                mCounterVisibility = visibility;
                needUpdate = true;
            }

            // Updates are coalesced. At most one message 100 is pending, and it runs 50 ms later
            // with whatever text and visibility were set last.
            if (needUpdate && !mCounterHandler.hasMessages(100)) {
                mCounterHandler.sendEmptyMessageDelayed(100, 50L);
            }
        }

        /**
         * Handler() binds to the looper of the thread that constructs CounterUpdateManager, and
         * handleMessage touches mTextCounter there.
         */
        private Handler mCounterHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 100:
                    mTextCounter.setText(mCounterText);
                    mTextCounter.setVisibility(mCounterVisibility);
                    break;
                }
            }
        };


        public int getEncodeType() {
            return mTextParams[3];
        }
        public int getUnitsRemaining() {
            return mTextParams[2];
        }
    }

    private class ResizeImageButtonListener implements DialogInterface.OnClickListener {
        private final Uri mImageUri;
        private final boolean mAppend;

        public ResizeImageButtonListener(Uri uri, boolean append) {
            mImageUri = uri;
            mAppend = append;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity/ResizeImageButtonListener", "onClick ()");
            }
            // The adding-media UI is shown before the background resize starts. ResizeImageTask
            // resets it only on failure.
            updateUIForAddingMedia(true);
            new ResizeImageTask(mImageUri, mAppend).execute("resize_image");
            dialog.dismiss();
        }
    }

    private class ResizeVideoButtonListener implements DialogInterface.OnClickListener {
        private final Intent mResizeVideoIntent;

        public ResizeVideoButtonListener(Intent resizeVideoIntent) {
            mResizeVideoIntent = resizeVideoIntent;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity/ResizeVideoButtonListener", "onClick ()");
            }
            // The output path is stored before the editor is launched for request 23.
            mResizedVideoFileName = mResizeVideoIntent.getStringExtra("outputPath");
            startActivityForResult(mResizeVideoIntent, 23);
            dialog.dismiss();
        }
    }

    private class ResizeImageTask extends TaskManager.SimpleAsyncTask {
        private Uri mImageUri;
        private Uri mResizedUri;
        private boolean mAppend;

        ResizeImageTask(Uri imageUri, boolean append) {
            super(mComposerHandler, 3);
            mImageUri = imageUri;
            mAppend = append;
        }

        @Override
        protected void doInBackground() {
            // The message is saved as MMS first because resizeImage needs its id, which is parsed
            // from the returned URI.
            Uri uri = mWorkingMessage.saveAsMms();
            ContentRestriction cr = ContentRestrictionManager.getContentRestriction(Model.CreationMode.COMPOSE);
            mResizedUri = MessageUtils.resizeImage(ComposeMessageActivity.this, mImageUri,
                    ContentUris.parseId(uri), cr, mWorkingMessage.getCurrentNonTextSmilSize());
            if (mResizedUri != null) {
                // On success the resized image is added from the background thread, and
                // onPostExecute does nothing further.
                addImage(mResizedUri, mAppend);
            }
        }

        @Override
        protected void onPostExecute() {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "ResizeImageTask - onPostExecute");
            }
            // On failure the forced MMS state is dropped, the UI is reset and the error dialog is
            // shown with result -2.
            if (mResizedUri == null) {
                mWorkingMessage.removeMmsForcedState();
                updateUIForAddingMedia(false);
                showErrorDialogIfNeeded(-2, 2131427568);
            }
        }
    }

    private class VerifyLocationTask extends AsyncTask<Void, Void, Boolean> {

        private Uri mImageUri;

        VerifyLocationTask(Uri imageUri) {
            mImageUri = imageUri;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Boolean.valueOf never returns null here, so the unboxing in onPostExecute cannot
            // fail on a null.
            return Boolean.valueOf(MessageUtils.isValidLatLong(ComposeMessageActivity.this, mImageUri));
        }

        @Override
        protected void onPostExecute(Boolean isValid) {
            if (LOCAL_LOG) {
                Logger.debug("ComposeMsgActivity", "VerifyLocationTask - onPostExecute");
            }
            // A geotagged image asks for confirmation through dialog 27 and is never appended.
            // Otherwise it is added directly.
            if (isValid.booleanValue()) {
                if (!isFinishing()) {
                    mDialogBundle.putParcelable("geo_tagged_image_uri", mImageUri);
                    mDialogBundle.putBoolean("append", false);
                    showDialog(27, mDialogBundle);
                }
            } else {
                addImage(mImageUri, false);
            }
        }
    }

    private class ProtectMessagesTask extends AsyncTask<Void, Void, Void> {

        private StringBuilder mSmsWhereClause;
        private StringBuilder mMmsWhereClause;
        private boolean mDoProtect;
        private int mCount;
        private ContentValues mValues = new ContentValues(1);

        /**
         * Both arrays must be non-null because their lengths are read. mCount is the total number
         * of SMS and MMS ids.
         */
        public ProtectMessagesTask(final long[] smsToModify, final long[] mmsToModify, final boolean doProtect) {
            mDoProtect = doProtect;
            mSmsWhereClause = MessageUtils.buildMultipleWhereClause("_id", smsToModify);
            mCount += smsToModify.length;
            mMmsWhereClause = MessageUtils.buildMultipleWhereClause("_id", mmsToModify);
            mCount += mmsToModify.length;
            mValues.put("locked", mDoProtect ? 1 : 0);
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears only for more than one message. onPostExecute dismisses
            // it under the same condition.
            if (mCount > 1) {
                mDialogBundle.putInt("protect_count", mCount);
                mDialogBundle.putBoolean("do_protect", mDoProtect);
                showDialog(101, mDialogBundle);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Either where clause may be null, and that table is then left untouched.
            if (mSmsWhereClause != null) {
                SqliteManager.update(ComposeMessageActivity.this, getContentResolver(),
                        Telephony.Sms.CONTENT_URI, mValues, mSmsWhereClause.toString(), null);
            }

            if (mMmsWhereClause != null) {
                SqliteManager.update(ComposeMessageActivity.this, getContentResolver(),
                        Telephony.Mms.CONTENT_URI, mValues, mMmsWhereClause.toString(), null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mCount > 1 && !isFinishing()) {
                dismissDialog(101);
            }

            int textRes = mDoProtect ? 2131492869 : 2131492870;

            // mCount picks the plural form and also fills the number in the text.
            String message = getResources().getQuantityString(textRes, mCount, mCount);
            Toast.makeText(ComposeMessageActivity.this, message, Toast.LENGTH_SHORT).show();
        }
    }

}
