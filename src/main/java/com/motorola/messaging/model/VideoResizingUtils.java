/*
 * Builds the edit intent that asks Video Editor Lite to shrink a chosen video to the message's
 * remaining size budget, stores a resized video file as an MMS part of a given message, and picks
 * the error text shown when resizing fails. The three static methods share no state beyond the
 * output directory constant, and each can be called on its own.
 */
package com.motorola.messaging.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.motorola.messaging.R;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.util.MessageUtils;
import com.motorola.messaging.util.MmsException;

import java.io.File;

public class VideoResizingUtils {

    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    /**
     * Directory on external storage where every edit intent names a new output file. It is
     * resolved once, when the class is loaded.
     */
    public static final String RESIZED_VIDEO_FILES_DIR =
        Environment.getExternalStorageDirectory().toString() + "/Messaging/resized";

    public static Intent getEditVideoIntent(
            ContentResolver contentResolver, Uri videoUri,
            Model.CreationMode creationMode, int currentNonTextMediaSize) {
        if (LOCAL_LOG) {
            Logger.verbose(VideoResizingUtils.class.getSimpleName(), "getEditVideoIntent");
        }

        ContentRestriction restriction =
            ContentRestrictionManager.getContentRestriction(creationMode);

        // Calculate the media size limit in KB and make sure we don't go below 1KB.
        long maxVideoSizeKb = MessageUtils.getMediaSizeLimit(restriction, currentNonTextMediaSize);
        // Integer division truncates. A limit of 614400 gives 600, and any limit below 1024 gives
        // 0, which the next check raises to 1.
        maxVideoSizeKb /= 1024;
        if (maxVideoSizeKb <= 0)
            maxVideoSizeKb = 1;

        // Settings used by Video Editor Lite to decide the best resolution/bitrate
        // combination for the resized video
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        intent.setData(videoUri);

        // If limitationMode == true it tells Video Editor Lite to resize video automatically.
        intent.putExtra("limitationMode", true);

        // The millisecond timestamp gives each call its own file name unless two calls fall in the
        // same millisecond. The .3gpp extension matches the content type used in
        // persistResizedVideoAsPart.
        String resizedVideoPath =
            RESIZED_VIDEO_FILES_DIR + "/ResizedVideo_" + System.currentTimeMillis() + ".3gpp";
        intent.putExtra("outputPath", resizedVideoPath);

        // Sent as a long extra, so the receiver must read it as a long.
        intent.putExtra("maxSize", maxVideoSizeKb); // KB

        MessageSettings.MmsMaxVideoResolution maxVideoResolution =
            MessageSettings.getMmsMaxVideoResolution();
        // The resolution travels as the enum's ordinal, so reordering or inserting
        // MmsMaxVideoResolution constants changes the value the editor receives.
        intent.putExtra("maxResolution", maxVideoResolution.ordinal());

        // maxDuration == 0 indicates that we don't want to enforce a specific max duration here
        // If we did, we would lose part of the content that the user selected to send, and we need
        // a means to inform the user when that happens.
        int maxVideoDuration = 0; // seconds
        intent.putExtra("maxDuration", maxVideoDuration);

        String videoType = MessageUtils.getTypeFromUri(contentResolver, videoUri);
        intent.setType(videoType);

        if (LOCAL_LOG) {
            Logger.debug(VideoResizingUtils.class.getSimpleName(),
                "Intent to Video Editor Lite with the following parameters:"
                + " VideoUri: " + videoUri
                + ", outputPath: " + resizedVideoPath
                + ", maxSize (KB): " + maxVideoSizeKb
                + ", maxResolution: " + maxVideoResolution
                + ", video mime type: " + videoType);
        }

        return intent;
    }

    /**
     * Returns the persisted part URI, or null when the file name is null or persisting throws
     * MmsException. The exception is logged, not rethrown.
     */
    public static Uri persistResizedVideoAsPart(Context context, String resizedVideoFileName,
            long messageId) {
        if (LOCAL_LOG) {
            Logger.verbose(VideoResizingUtils.class.getSimpleName(),
                    "persistResizedVideoAsPart - resizedVideoFileName: " + resizedVideoFileName
                    + ", messageId: " + messageId);
        }

        Uri persistedResizedVideoUri = null;
        if (null != resizedVideoFileName) {
            try {
                File resizedVideoFile = new File(resizedVideoFileName);
                PduPart part = new PduPart();

                part.setDataUri(Uri.fromFile(resizedVideoFile));
                // The content type is fixed to video/3gpp whatever the file holds.
                part.setContentType("video/3gpp".getBytes());
                String fileName = resizedVideoFile.getName();
                // The same bytes, in the platform default charset, serve as both content location
                // and file name.
                byte[] fileNameBytes = fileName.getBytes();
                part.setContentLocation(fileNameBytes);
                part.setFilename(fileNameBytes);
                int index = fileName.lastIndexOf(".");
                // The content id is the name without its last extension, so
                // "ResizedVideo_123.3gpp" gives "ResizedVideo_123". A name with no dot is used
                // whole.
                part.setContentId(index != -1 ? fileName.substring(0, index).getBytes() :
                    fileNameBytes);

                PduPersister persister = PduPersister.getPduPersister(context);
                // Attaches the part to the message with id messageId and returns the URI of the
                // stored part.
                persistedResizedVideoUri = persister.persistPart(part, messageId);
            } catch (MmsException ex) {
                Logger.error(VideoResizingUtils.class.getSimpleName(),
                        "Exception while persisting resized video file: " + ex);
            }
        }

        return persistedResizedVideoUri;
    }

    /**
     * Uses the error code as an index into videoEditorLiteErrorMessages, so that array needs at
     * least 19 entries.
     */
    public static String getVideoResizeErrorDialogBody(Context context, int errorCode) {
        String[] errorMessages = context.getResources().getStringArray(
                R.array.videoEditorLiteErrorMessages);

        if (LOCAL_LOG) {
            Logger.verbose(VideoResizingUtils.class.getSimpleName(),
                    "getVideoResizeErrorDialogBody - error: " + errorCode);
        }

        switch (errorCode) {
            case 3:
            case 4:
            case 7:
            case 8:
            case 17:
                // error codes with a dedicated message
                break;
            default:
                // any other error falls back to the generic message
                errorCode = 18;
                break;
        }

        return errorMessages[errorCode];
    }

}
