package com.motorola.messaging.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.calendarcommon.vcal.VCalUtils;
import com.motorola.messaging.R;
import com.motorola.messaging.activity.VTodoViewActivity;
import com.motorola.messaging.concurrent.TaskManager;
import com.motorola.messaging.dom.smil.SmilHelper;
import com.motorola.messaging.frameworkadapter.motorola.Ils;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.model.BitmapCache;
import com.motorola.messaging.model.ContentRestriction;
import com.motorola.messaging.model.ContentRestrictionManager;
import com.motorola.messaging.model.ImageModel;
import com.motorola.messaging.model.ImageResizer;
import com.motorola.messaging.model.MediaModel;
import com.motorola.messaging.model.Model;
import com.motorola.messaging.model.SlideModel;
import com.motorola.messaging.model.SmilModel;
import com.motorola.messaging.model.VcardModel;
import com.motorola.messaging.model.VcardUtil;
import com.motorola.messaging.model.VideoResizingUtils;
import com.motorola.messaging.pdu.EncodedStringValue;
import com.motorola.messaging.pdu.PduBody;
import com.motorola.messaging.pdu.PduPart;
import com.motorola.messaging.pdu.PduPersister;
import com.motorola.messaging.pdu.SendReq;
import com.motorola.messaging.pdu.util.PduCache;
import com.motorola.messaging.provider.SqliteManager;
import com.motorola.messaging.provider.Telephony;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.vcard.VCardEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageUtils {
    private static final String TAG = "MessageUtils";
    private static final boolean DEBUG = true;
    /**
     * Development logging requires both DEBUG and Logger.MSG_DEVELOPMENT.
     */
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private static String sGeoSuffix = null;

    /**
     * Static helpers only; never instantiated.
     */
    private MessageUtils() {
    }

    /**
     * The projection to use when querying the FDN number and name.
     */
    private static final String[] FDN_PROJECTION = new String[] {
            "name", "number"
    };

    /**
     * Animations are loaded on first use from the first view's context and then shared by every
     * panel this class slides.
     */
    private static Animation sPushInAnimation;
    private static Animation sPushOutAnimation;

    /**
     * Given the message type returns a constant value
     * indicating the type of MMS messages, one of the following: Text, Video,
     * Audio, Image, MultiMedia (includes more than one media) or non-media
     * (i.e. one or more text slides with no other media
     *
     * @param smilModel SMIL file of the MMS message
     * @return Constant value indicating the type of MMS message.
     */
    public static int getMMSMediaType(SmilModel smilModel) {
        // Return rules, checked in this order: null model gives 9. More than one attachment gives
        // 8. A single attachment with several slides, or with a slide holding non-text media,
        // gives 8. A lone attachment of type 5 gives 6 when it has a location and 5 otherwise. A
        // lone attachment of type 6 gives 7. Any other attachment falls through to the slide
        // checks below.
        int type = 8;

        if (smilModel == null) {
            type = 9;
            return type;
        }

        int slideCount = smilModel.getSlideCount();
        int attachmentCount = smilModel.getAttachmentsCount();

        // More than one attachment
        if (attachmentCount > 1) {
            return type;
        }

        // Vcard / Vevent / Vtodo only
        if (attachmentCount == 1) {
            if (slideCount > 1)
                return 8;

            // There could be the case of Text + vCard / vEvent ...
            if (slideCount == 1 && smilModel.getSlide(0).hasNonTextMedia())
                return 8;

            MediaModel model = smilModel.getAttachment(0);

            switch (model.getType()) {
                case 5:
                    String loc = ((VcardModel) model).getLocation();
                    return loc != null ? 6 : 5;

                case 6:
                    return 7;
                default:
                    // Continue with the slide based checks
            }
        }

        // Slide rules: several slides, or one slide that is not a simple slideshow, give 4. A
        // simple single slide is classified by its first match in the order video 2, audio 3,
        // image 1. Otherwise, including zero slides, the result is 0.
        boolean simpleSlideshow = false;
        if (slideCount > 1) {
            type = 4;
        } else if (slideCount == 1) {
            simpleSlideshow = smilModel.hasSimpleSlideshow();
            if (!simpleSlideshow) {
                type = 4;
            } else {
                // This is an exact result
                SlideModel slide = smilModel.getSlide(0);
                if (slide.hasVideo()) {
                    type = 2;
                } else if (slide.hasAudio()) {
                    type = 3;
                } else if (slide.hasImage()) {
                    type = 1;
                } else {
                    type = 0;
                }
            }
        } else {
            type = 0;
        }
        return type;
    }

    /**
     * Formats a long value representing milliseconds into a formatted timestamp
     */
    public static String formatShortTimeStampString(Context context, long when) {
        return DateUtil.getShortDateTime(context, when);
    }

    /**
     * Formats a long value representing milliseconds into a formatted timestamp
     */
    public static String formatLongTimeStampString(Context context, long when) {
        return DateUtil.getLongDateTime(context, when);
    }

    /**
     * Returns an intent that can be used to capture video from the camera.
     *
     * @param creationMode the type of content required MMS / Social Media
     * @param existingSize size of existing content
     */
    public static Intent getRecordVideoIntent(Model.CreationMode creationMode, int existingSize) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "getRecordVideoIntent");
        }

        Intent intent = null;

        ContentRestriction cr = ContentRestrictionManager.getContentRestriction(creationMode);
        // After subtracting the 500-byte overhead, an intent is built only if more than 5000 bytes
        // remain. A budget of 5400 leaves 4900, so null is returned. A negative budget from
        // getMediaSizeLimit also yields null.
        long remainingBytes = MessageUtils.getMediaSizeLimit(cr, existingSize);

        // Subtract a few bytes to allow for overhead.
        remainingBytes -= 500;

        if (remainingBytes > 5000) {
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // A video quality of 0 asks the camera for low quality, which keeps recordings small
            // enough for the byte limit.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, remainingBytes);

            int timeLimitSeconds = MessageSettings.getMmsMaxVideoRecordingSeconds();
            // A duration limit is added only when the setting is positive. Zero or less leaves the
            // recording bounded by size alone.
            if (timeLimitSeconds > 0) {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, timeLimitSeconds);
            }
        }

        return intent;
    }

    /**
     * Returns an intent that can be used to record sound.
     *
     * @param creationMode the type of content required MMS / Social Media
     * @param existingSize size of existing content
     */
    public static Intent getRecordSoundIntent(Model.CreationMode creationMode, int existingSize) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, "getRecordSoundIntent");
        }

        Intent intent = null;

        ContentRestriction cr = ContentRestrictionManager.getContentRestriction(creationMode);
        // Uses the same budget rule as video recording: 500 bytes are reserved, and null is
        // returned unless more than 5000 bytes remain.
        long remainingBytes = MessageUtils.getMediaSizeLimit(cr, existingSize);

        // Subtract a few bytes to allow for overhead.
        remainingBytes -= 500;

        if (remainingBytes > 5000) {
            intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            intent.putExtra(MediaStore.Audio.Media.EXTRA_MAX_BYTES, remainingBytes);
        }

        return intent;
    }

    /**
     * Returns an intent that can be used to select content of the given MIME type.
     *
     * @return Intent with action GET_CONTENT
     */
    public static Intent getMediaIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(type);
        return intent;
    }

    /**
     * Returns an intent that can be used to pick media from the given storage Uri.
     *
     * @return Intent with action PICK
     */
    public static Intent getMediaIntent(Uri mediaStorageUri) {
        Intent intent = new Intent(Intent.ACTION_PICK, mediaStorageUri);

        return intent;
    }

    /**
     * @param imageUri the Uri of the image being attached
     * @param messageId the message ID of the message containing the MMS
     * @param context the application context
     * @return the Uri of the persisted part, or null if writing/resizing fails
     */
    public static Uri resizeImage(Context context, Uri imageUri, long messageId,
            ContentRestriction cr, int existingSize) {
        File resizedImageFile = null;
        try {
            ImageResizer ir = new ImageResizer(context, imageUri);

            // If resizing throws, resizedImageFile stays null and persistResizedImageAsPart
            // returns null, so the method returns null.
            resizedImageFile = ir.getResizedImageFile(false, cr.getMmsMaxImageWidth(),
                    cr.getMmsMaxImageHeight(), MessageUtils.getMediaSizeLimit(cr, existingSize));

            if (LOCAL_LOG) {
                Logger.verbose(TAG, true, true, "resizedImageFile =" + resizedImageFile);
            }
        } catch (MmsException e) {
            Logger.error(TAG, "Unknown error when resizing image.");
        }

        Uri resizedImageUri = persistResizedImageAsPart(context, resizedImageFile, messageId);

        // Dimensions are cached only for a persisted part, keyed by the resized file name and the
        // new part Uri.
        if (resizedImageUri != null) {
            BitmapCache.Dimensions outDimens = BitmapCache.getResizedImageDimensions();
            if (outDimens != null) {
                BitmapCache.setDimensions(resizedImageFile.getName(), resizedImageUri,
                        outDimens.width, outDimens.height);
            }
        }

        // The temporary file is deleted whether or not persisting succeeded. The persisted part
        // does not depend on it after persistPart returns.
        if (resizedImageFile != null && !resizedImageFile.delete()) {
            Logger.error(TAG, "Could not delete resized image file.");
        }

        return resizedImageUri;
    }

    /**
     * @param cr the content restriction to apply
     * @param existingSize size of existing content
     * @return the max remaining legal size
     */
    public static long getMediaSizeLimit(ContentRestriction cr, int existingSize) {
        // The limit is the smaller of the per-media cap and what is left of the message budget.
        // For example, a cap of 300000, a message maximum of 300000 and 20000 existing bytes give
        // min(300000, 280000) = 280000. If existingSize exceeds the message maximum, the result is
        // negative.
        long max = cr.getNonTextMediaSizeLimit();

        long remaining = cr.getMmsMaxMessageSize() - existingSize;

        return Math.min(max, remaining);
    }

    /**
     * Persist resized image as part, and return its Uri
     *
     * @param context the application context
     * @param imageFile the file from which to read image data
     * @param msgId the message to which the image will belong
     * @return NULL in case of failure
     */
    private static Uri persistResizedImageAsPart(Context context, File imageFile, long msgId) {
        Uri resizedImagePartUri = null;

        if (imageFile != null) {
            try {
                Uri imageUri = Uri.fromFile(imageFile);

                if (LOCAL_LOG) {
                    Logger.debug(TAG, "Uri to be persisted as image part: " + imageUri);
                }

                PduPart part = new PduPart();
                // Picture need to be set with dataUri
                part.setDataUri(imageUri);
                // Resized images are always labelled image/jpeg, whatever the source format was.
                byte[] content = "image/jpeg".getBytes();
                part.setContentType(content);
                String name = imageFile.getName();
                // Set Filename as content-location and file name since both are present
                byte[] locationOrName = name.getBytes();
                part.setContentLocation(locationOrName);
                part.setFilename(locationOrName);
                // Set content-id same as name without extension
                final int indexOfDot = name.lastIndexOf(".");
                if (indexOfDot != -1) {
                    byte[] contentId = name.substring(0, indexOfDot).getBytes();
                    part.setContentId(contentId);
                } else {
                    part.setContentId(locationOrName);
                }

                PduPersister pp = PduPersister.getPduPersister(context);
                resizedImagePartUri = pp.persistPart(part, msgId);
            } catch (Exception e) {
                Logger.error(TAG, "Exception while persisting resized image file: " + e);
            }
        }
        return resizedImagePartUri;
    }

    /**
     * Resize the picture of an MMS message and put the resized data back in the pdu
     *
     * @param pictureUri the Uri purged from the pdu cache once the picture is resized
     */
    public static void resizeImage(Context context, Uri pictureUri, SendReq pdu) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, true, true, "resizeImage (pdu) - START");
        }

        File f = null;
        FileInputStream fis = null;
        PduBody body;

        try {
            // Read picture
            body = pdu.getBody();
            PduPart part = SmilHelper.findImage(body);
            if (part != null) {
                if (LOCAL_LOG) {
                    SmilHelper.showPdu("MMS before picture resize", body);
                }

                ImageResizer resizer = new ImageResizer(context, part.getDataUri());

                ContentRestriction cr = ContentRestrictionManager
                        .getContentRestriction(Model.CreationMode.COMPOSE);

                f = resizer.getResizedImageFile(true, cr.getMmsMaxImageWidth(),
                        cr.getMmsMaxImageHeight(), MessageSettings.getMmsMaximumPictureSizeForRetry());
                if (f != null) {
                    fis = new FileInputStream(f);

                    // The whole file is read in one call. The part is modified only if every byte
                    // arrived; a short read leaves the PDU unchanged.
                    int len = (int) fis.getChannel().size();
                    byte[] data = new byte[len];

                    int nCount = fis.read(data);

                    if (nCount == len) {
                        // Set the picture in the part
                        PduCache.getInstance().purge(pictureUri);
                        part.setData(data);
                        // The data Uri is cleared so the part is served from the resized bytes
                        // just set and not from the original file.
                        part.setDataUri(null);
                        SmilHelper.showPdu("MMS with picture resized", body);
                    } else {
                        Logger.warn(TAG, "resizeImage, failure to read all bytes from image file");
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "exception while resizing picture", e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.warn(TAG, "IOException caught while closing stream", e);
                }
            }

            // The temporary resized file is deleted on every path, including failures, after its
            // bytes have been copied into the part.
            if (f != null && !f.delete()) {
                Logger.error(TAG, "Could not delete file.");
            }

            if (LOCAL_LOG) {
                Logger.verbose(TAG, "resizeImage - END");
            }
        }
    }

    /**
     * Checks the size of the picture in the pdu against the maximum picture size for retry.
     * 
     * @param pdu
     * @return true if the Picture needs to be resized
     */
    public static boolean canResize(Context context, SendReq pdu) {
        boolean sizeExceeded = false;
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "canResize - START");
        }

        int pictureSize = 0;

        // Returns false for a null PDU, for no image part, and for an image without a data Uri. If
        // reading the size throws, the size stays 0, which also yields false.
        if (pdu == null) {
            return false;
        }

        try {
            PduBody body = pdu.getBody();
            PduPart part = SmilHelper.findImage(body);
            if (part == null || part.getDataUri() == null) {
                return false;
            }

            ImageModel pictureData = new ImageModel(context, Model.CreationMode.COMPOSE,
                    part.getDataUri());

            if (pictureData == null) {
                return false;
            }

            pictureSize = pictureData.getSize();
        } catch (Exception e) {
            Logger.warn(TAG, "MMS-STATUS - exception while parsing media", e);
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "canResize, size=" + pictureSize);
        }

        // The comparison is strict, so a picture exactly at the retry limit is not resized.
        sizeExceeded = (pictureSize > MessageSettings.getMmsMaximumPictureSizeForRetry());

        return sizeExceeded;
    }

    /**
     * @return the cursor of unread Inbox messages that request a read report
     */
    public static Cursor queryReadReport(Context context, long threadId) {
        final String selection = "m_type = 132 AND read = 0 AND rr = 128";
        // Add the threadId to the selection string if thread id
        // is present
        String unreadOnlyFilterSelection = (threadId == -1) ? selection : selection
                + " AND thread_id" + " = " + threadId;

        final String[] projection = new String[] {"_id", "m_id"};
        return SqliteManager.query(context, context.getContentResolver(), Telephony.Mms.Inbox.CONTENT_URI,
                projection, unreadOnlyFilterSelection, null, null);
    }

    /**
     * Extract the encoded string from cursor and do some error checking.
     */
    public static String extractEncStrFromCursor(Cursor cursor, int columnRawBytes, int columnCharset) {
        String rawBytes = cursor.getString(columnRawBytes);
        int charset = cursor.getInt(columnCharset);

        // A null or empty stored value gives "". A charset of 0 returns the raw string as stored.
        // Any other charset decodes the stored bytes with that charset.
        if (TextUtils.isEmpty(rawBytes)) {
            return "";
        } else if (charset != 0) {
            return new EncodedStringValue(charset, PduPersister.getBytes(rawBytes)).getString();
        } else {
            return rawBytes;
        }
    }

    public static String extractEncStr(Context context, EncodedStringValue value) {
        // A null value maps to "" so callers never receive null.
        if (value != null) {
            return value.getString();
        } else {
            return "";
        }
    }

    public static String getTypeFromUri(ContentResolver resolver, Uri uri) {
        String mime;
        // For "file" Uris the MIME type comes from the file name extension; other schemes ask the
        // ContentResolver.
        if (uri.getScheme().equals("file")) {
            File file = new File(uri.getPath());
            mime = MmsContentType.getMimeTypeFromPath(file.getName());
        } else {
            mime = resolver.getType(uri);
        }
        return mime;
    }

    public static boolean isAnonymousMessage(String address) {
        // A null address is never anonymous. Otherwise the address must equal the configured
        // anonymous prompt exactly.
        if (address == null)
            return false;
        return address.equals(
                MessageSettings.getAnonymousRecipientPrompt());
    }

    /**
     * Starts the given service in the background threads
     *
     * @param context
     * @param serviceIntent
     */
    public static void startService(final Context context, Intent serviceIntent) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "MSG-THREAD START - startService, intent=" + serviceIntent);
        }

        // A null intent is ignored. Otherwise the start call runs on a background task, so this
        // method returns before the service is started.
        if (serviceIntent != null) {
            final Intent intent = serviceIntent;
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    context.startService(intent);

                    if (LOCAL_LOG) {
                        Logger.verbose(TAG, "MSG-THREAD END - startService");
                    }
                }
            };
            TaskManager.getInstance().runBackgroundTask(task, "start_service");
        }
    }

    /**
     * Shows warning toast message when user tries to enter text more than max
     * allowed.
     *
     * @param warning shows warning message as per input type
     */
    public static void showRestrictionWarning(final Context context, final String warning) {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "showRestrictionWarning");
        }

        int warnRes = R.string.max_text_limit;
        // "in" selects the name-length message; any other value selects the text-length message.
        // warning must not be null.
        if (warning.equals("in"))
            warnRes = R.string.max_name_limit;

        Toast.makeText(context, warnRes, Toast.LENGTH_LONG).show();
    }


    /**
     * Returns an intent that can be used to display the specified media.
     */
    public static Intent getViewMediaIntent(Uri uri, String contentType) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the viewing app open content Uris owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setData is used without a type because setDataAndType with a null type would add
        // nothing; with a null contentType the receiver resolves the type from the Uri.
        if (contentType != null) {
            intent.setDataAndType(uri, contentType);
        } else {
            intent.setData(uri);
        }
        return intent;
    }

    public static void addLocationFavorite(final Activity context, final VcardModel model) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Parsing and the insert run on a background task. Both result messages are posted
                // back with runOnUiThread because Toast and AlertDialog need the UI thread.
                VCardEntry entry = VcardUtil.parseVCard(context, model.getUri());
                // If the vCard cannot be parsed, nothing is inserted and the user sees no message.
                if (entry != null) {
                    ContentValues values = new ContentValues();
                    values.put(Ils.NAME, entry.getDisplayName());
                    VCardEntry.GeoData gd = entry.getGeoData();
                    if (gd != null) {
                        values.put(Ils.LAT, Double.valueOf(entry.getGeoData().latitude));
                        values.put(Ils.LON, Double.valueOf(entry.getGeoData().longitude));
                    }
                    List<VCardEntry.PhoneData> phoneList = entry.getPhoneList();
                    // Only the first phone number and the first website are stored. Latitude and
                    // longitude are added only when the entry has geo data.
                    if (phoneList != null && phoneList.size() > 0) {
                        values.put(Ils.PHONE_NUMBER, phoneList.get(0).toString());
                    }

                    List<VCardEntry.WebsiteData> websiteList = entry.getWebsiteList();
                    if (websiteList != null && websiteList.size() > 0) {
                        values.put(Ils.URL, websiteList.get(0).getWebsite());
                    }
                    Uri uri = null;

                    try {
                        // An exception from insert leaves uri null, so it is reported through the
                        // same error dialog as a failed insert.
                        uri = context.getContentResolver().insert(Ils.FAVORITE_CONTENT_URI, values);
                    } catch (Exception e) {
                    }

                    /* the uri is null if the insert failed */
                    if (uri != null) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.saved_to_favorites,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.favorite_addition_error_title);
                                builder.setIcon(android.R.drawable.ic_dialog_alert);
                                builder.setMessage(R.string.favorite_addition_error);
                                builder.setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int i) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        };
        TaskManager.getInstance().runBackgroundTask(task, "save_location_favorites");
    }

    /**
     * Returns an intent that can be used to display the specified media.
     */
    public static Intent getViewMediaIntent(final Context context, MediaModel model) {
        Uri fileUri;
        String contentType;
        Intent intent;

        String locStr = null;
        // Lat/Lon of location
        if (model.getType() == 5) {
            locStr = ((VcardModel) model).getLocation();
        }

        // A shared location opens as a geo query. For example, a location "12.5,-3.1" gives
        // "geo:0,0?q=12.5,-3.1+(<label>)", where the label comes from R.string.shared_location. No
        // content type is set in this case.
        if (locStr != null) {
            // The suffix is built once and reused for the rest of the process.
            if (sGeoSuffix == null) {
                sGeoSuffix = "+(" + context.getString(R.string.shared_location) + ")";
            }
            fileUri = Uri.parse("geo:0,0?q=" + locStr + sGeoSuffix);
            contentType = null;
        } else {
            contentType = model.getContentType();
            fileUri = model.getUri();
        }

        intent = MessageUtils.getViewMediaIntent(fileUri, contentType);

        if (model.getType() == 6) {
            Uri fileUriToBeViewed = intent.getData();
            // Type 6 media needs a Uri to parse; without one, null is returned instead of an
            // intent.
            if (fileUriToBeViewed == null) {
                Logger.verbose(TAG, "No file to be viewed");
                return null;
            }

            boolean isVtodo = false;
            // A parse failure leaves isVtodo false, so the generic view intent is kept.
            try {
                isVtodo = VCalUtils.parseVcal(context, fileUriToBeViewed).isVtodo;
            } catch (FileNotFoundException e) {
                Logger.verbose(TAG, "Failed to open the file " + fileUriToBeViewed.toString());
            } catch (IOException e) {
                Logger.verbose(TAG, "I/O error when reading the file " +
                        fileUriToBeViewed.toString());
            } catch (SecurityException e) {
                Logger.verbose(TAG, "no permisson  " + fileUriToBeViewed.toString());
            }
            if (isVtodo) {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "VTODO type");
                    Logger.verbose(TAG, "fileUri is " + fileUriToBeViewed.toString());
                }
                // The VTODO intent keeps the original flags, including the read grant, along with
                // the data and type. NEW_TASK is set so it can be started from a non-activity
                // context.
                Intent intentViewVtodo = new Intent(context, VTodoViewActivity.class);
                intentViewVtodo.setAction(Intent.ACTION_VIEW);
                intentViewVtodo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentViewVtodo.addFlags(intent.getFlags());
                intentViewVtodo.setDataAndType(intent.getData(), intent.getType());
                intent = intentViewVtodo;
            } else {
                if (LOCAL_LOG) {
                    Logger.verbose(TAG, "VEVENT type");
                }
            }
        }
        return intent;
    }

    /**
     * Add the dialog and ok button.
     *
     * @param dialogBuilder the accumulated error dialog builder
     * @param errorType the type of error which occurred
     * @param mediaTypeStringId the string ID of the media type which has an
     * error
     */
    public static void fillErrorDialogBuilder(Context context, AlertDialog.Builder dialogBuilder,
            int errorType, int mediaTypeStringId) {
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(getErrorDialogTitle(context, errorType, mediaTypeStringId));
        dialogBuilder.setMessage(getErrorDialogBody(context, errorType, mediaTypeStringId));
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
    }

    /**
     * Fill the location warning dialog with its view and ok/no buttons.
     *
     * @param dialogBuilder the accumulated warning dialog builder
     * @param context used to inflate the dialog contents
     */
    public static void fillBuilderForLocationWarningDialog(AlertDialog.Builder dialogBuilder,
            Context context) {
        View autoDownloadMessage = View.inflate(context,
                R.layout.auto_download_confirmation_dialog_layout, null);
        ((TextView) autoDownloadMessage.findViewById(R.id.message_details))
                .setText(R.string.auto_enable_warning_message);
        dialogBuilder.setTitle(context.getString(R.string.auto_download_confirmation_title));
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // The dialog cannot be cancelled, so it closes only through one of its buttons. The null
        // listeners just dismiss it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(autoDownloadMessage);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setNegativeButton(R.string.no, null);
    }

    /**
     * Return the half-baked title for the error dialog.
     */
    public static String getErrorDialogTitle(Context context, int errorType, int mediaTypeStringId) {
        String title = null;
        Resources res = context.getResources();
        String mediaType = res.getString(mediaTypeStringId);

        // An errorType without a case leaves the title null.
        switch (errorType) {
            case -6:
                title = res.getString(2131427446, mediaType);
                break;

            case -4:
                title = res.getString(2131427423, mediaType);
                break;

            case -3:
                title = res.getString(2131427420, mediaType);
                break;

            case -2:
                title = res.getString(2131427422, mediaType);
                break;

            case -1:
                title = res.getString(2131427589, mediaType);
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Return the half-baked body for the error dialog.
     */
    public static String getErrorDialogBody(Context context, int errorType, int mediaTypeStringId) {
        String body = null;
        Resources res = context.getResources();
        String mediaType = res.getString(mediaTypeStringId);

        // Error types -6 and -3 share one body, and -4 and -2 share another. For -4 and -2, one
        // media-type id gets a message without the media name. An unmatched errorType gives a null
        // body.
        switch (errorType) {
            case -6:
                body = res.getString(2131427421, mediaType);
                break;

            case -4:
                if (mediaTypeStringId == 2131427569) {
                    body = res.getString(2131427425);
                } else {
                    body = res.getString(2131427424, mediaType);
                }
                break;

            case -3:
                body = res.getString(2131427421, mediaType);
                break;

            case -2:
                if (mediaTypeStringId == 2131427569) {
                    body = res.getString(2131427425);
                } else {
                    body = res.getString(2131427424, mediaType);
                }
                break;

            case -1:
                body = res.getString(2131427424, mediaType);
                break;
            default:
                break;
        }
        return body;
    }

    public static void fillBuilderForPictureResizeDialog(AlertDialog.Builder dialogBuilder,
            int errorType) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, true, true, "fillBuilderForPictureResizeDialog");
        }

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // Error type -6 uses the same title resource as the -6 case in getErrorDialogTitle.
        if (errorType == -6) {
            dialogBuilder.setTitle(2131427446);
        } else {
            dialogBuilder.setTitle(R.string.mms_picture_title);
        }
        dialogBuilder.setMessage(R.string.mms_picture_message);
        dialogBuilder.setNegativeButton(R.string.no, null);
        dialogBuilder.setPositiveButton(R.string.yes, null);
    }

    public static void fillBuilderForVideoResizeDialog(AlertDialog.Builder dialogBuilder) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, true, true, "fillBuilderForVideoResizeDialog");
        }

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.video_resize_confirm_title);
        dialogBuilder.setMessage(R.string.video_resize_confirm_message);
        dialogBuilder.setPositiveButton(android.R.string.yes, null);
        dialogBuilder.setNegativeButton(android.R.string.no, null);
    }

    public static void fillBuilderForVideoResizeError(Context context,
            AlertDialog.Builder dialogBuilder,
            int errorType) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, true, true, "fillBuilderForVideoResizeError");
        }

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.video_resize_error_title);
        dialogBuilder.setMessage(VideoResizingUtils.getVideoResizeErrorDialogBody(
                context, errorType));
        dialogBuilder.setPositiveButton(R.string.ok, null);
    }

    public static void fillBuilderForActivityNotFound(Context context,
            AlertDialog.Builder dialogBuilder) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, true, true, "fillBuilderForActivityNotFound");
        }

        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.activity_not_found_title);
        dialogBuilder.setMessage(R.string.activity_not_found_message);
        dialogBuilder.setPositiveButton(R.string.ok, null);
    }

    /**
     * Fill the cannot send MMS due to message size exceeded dialog builder for the
     * error dialog.
     * 
     * @param dialogBuilder
     */
    public static void fillBuilderForCannotSendMsgSizeExceededDialog(AlertDialog.Builder dialogBuilder) {
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.failed_to_send_message);
        dialogBuilder.setMessage(R.string.error_sending_message);
        dialogBuilder.setPositiveButton(R.string.ok, null);
    }

    /**
     * Fill the cannot add multiple images as size exceeded dialog builder for the
     * error dialog.
     * 
     * @param dialogBuilder
     */
    public static void fillBuilderForAddMultipleImagesSizeExceeded(AlertDialog.Builder dialogBuilder) {
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.failed_to_send_message);
        dialogBuilder.setMessage(R.string.add_images_size_exceeded);
        dialogBuilder.setPositiveButton(R.string.ok, null);
    }

    /**
     * @param idStr The name of the field we want to query on.
     * @param ids Collection of ids
     * @return Query srting to be used with "IN"
     */
    public static StringBuilder buildMultipleWhereClause(final String idStr, final long[] ids) {
        StringBuilder sb = null;
        // A null or empty id set returns null rather than an empty "IN ()" clause. Callers must
        // handle null.
        if (ids != null && ids.length > 0) {
            sb = new StringBuilder(idStr + " IN (");
            for (long id : ids) {
                sb.append(id);
                sb.append(",");
            }
            // Removes the trailing comma. For example, "_id" with {3, 7} gives "_id IN (3,7)".
            sb.setLength(sb.length() - ",".length());
            sb.append(")");
        }
        return sb;
    }

    /**
     * @param idStr The name of the field we want to query on.
     * @param ids Collection of ids
     * @return Query srting to be used with "IN"
     */
    public static StringBuilder buildMultipleWhereClause(final String idStr,
            final ArrayList<Long> ids) {
        StringBuilder sb = null;
        // Same rules as the array version: null or empty input gives null. The trailing comma is
        // trimmed after the loop.
        if (ids != null && ids.size() > 0) {
            sb = new StringBuilder(idStr + " IN (");
            for (long id : ids) {
                sb.append(id);
                sb.append(",");
            }
            sb.setLength(sb.length() - ",".length());
            sb.append(")");
        }
        return sb;
    }

    /**
     * Checks EXIF of a JPEG image for lat/long data
     *
     * @param context the application context
     * @param uri images file uri
     * @return false if exif lat/long data does not exists
     */
    public static boolean isValidLatLong(final Context context, final Uri uri) {
        boolean containsLatLongData = false;
        String filePath;
        ExifInterface exif = null;

        // Returns false when no file path can be resolved, when EXIF cannot be read, or when no
        // lat/long tag is present.
        if ((filePath = getFilePathFromUri(context, uri)) != null) {
            try {
                exif = new ExifInterface(filePath);
                containsLatLongData = exif.getLatLong(new float[2]);
            } catch (IOException e) {
                Logger.warn(TAG, "Failed to read EXIF for lat/long", e.toString());
            }
        }
        return containsLatLongData;
    }

    /**
     * used to extract a file path from uri
     *
     * @param context the application context
     * @param uri the content resolved uri
     * @return the file path, or null if it could not be found
     */
    public static String getFilePathFromUri(final Context context,
            final Uri uri) {
        String path = null;
        String authority = uri.getAuthority();
        String scheme = uri.getScheme();

        if ( (MediaModel.isMmsUri(uri) || (scheme.equalsIgnoreCase
                (ContentResolver.SCHEME_CONTENT) && authority
                .equalsIgnoreCase("media")))) {

            Cursor cursor = SqliteManager.query(context,
                    context.getContentResolver(), uri, new String[] {
                        MediaStore.Images.ImageColumns.DATA
                    }, null, null, null);

            if (cursor != null) {
                try {
                    // An empty cursor leaves path null. The cursor is closed on every path.
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    }
                    if (LOCAL_LOG) {
                        Logger.verbose(TAG,
                                "Image file path from database: " + path);
                    }
                } finally {
                    SqliteManager.closeCursor(cursor);
                }
            }
        } else {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Adjust the given intent which started the ComposeActivity. Intents sent with "mailto" or
     * "sms" type Uris have their recipients/subject/body extracted and set as extras
     * for further processing.
     *
     * @param intent the intent to start ComposeActivity
     */
    public static void adjustIntent(Intent intent) {
        final Uri uriPassed = intent.getData();
        if (uriPassed == null || (!"mailto".equals(uriPassed.getScheme())) &&
                (!"sms".equals(uriPassed.getScheme()))) {
            return;
        }
        // The data is replaced by extras holding the recipients, subject and body
        intent.setData(null);
        final Uri fooUri = Uri.parse("foo://" + uriPassed.toString());
        ajustAddressesToIntent(intent, fooUri, uriPassed);
        adjustSubjectAndBodyToIntent(intent, fooUri);
    }

    /*Extract the address from given Uri and set all recipients extracted
     * to the intent. Recipients can possibly come from several fields in
     * the URI: to, cc and path segment (everything after the scheme)
     *
     * @param intent The intent passed to start the activity
     * @param fooUri The adjusted Uri with "foo" scheme. This has to be used
     *        to read query parameters since passed Uri is an opaque Uri for
     *        which getQueryParameters() would return empty
     * @param passedUri The Uri set by the sender. Its scheme part is used to
     *        determine how address should be extracted.
     */
    private static void ajustAddressesToIntent(Intent intent, final Uri fooUri,
            final Uri passedUri) {
        String to = null;
        if ("mailto".equals(passedUri.getScheme())) {
            to = extractMailtoAddress(passedUri, passedUri.toString());
        } else {
            to = extractSmsAddress(passedUri);
        }
        final String address = to;
        setAddressesToIntent(intent, fooUri, address);
    }

    /**
     * This method extracts the SMS address(es) from an "sms" URI. This can possibly be a single
     * address, or comma separated list of addresses. Query params in the scheme specific part
     * are stripped. The addresses are returned without any decoding.
     *
     * @param uri The Uri to extract address from
     * @return the address part, separated by commas if more than one address is present
     */
    private static String extractSmsAddress(final Uri uri) {
        String schemeSpecificPart = uri.getSchemeSpecificPart();
        // Only the text before the first "?" is an address. For example, "sms:123,456?body=hi"
        // gives "123,456", and it is returned undecoded.
        int paramStart = schemeSpecificPart.indexOf("?");
        // Strip extra parameters containing body and subject
        if (paramStart != -1) {
            schemeSpecificPart = schemeSpecificPart
                    .substring(0, paramStart);
        }
        return schemeSpecificPart;
    }

    /**
     * This method extracts the mail addresses from given URI for "mailto" schemes.
     * The value may contain a comma separated list of URL encoded addresses, so it is
     * decoded before use with the intent.
     *
     * @param uri The Uri to extract address from
     * @param schemeSpecificPart The string form of the given Uri, including the scheme
     * @return the decoded address(es)
     */
    private static String extractMailtoAddress(final Uri uri, final String schemeSpecificPart) {
        // strip the "mailto:" scheme from Uri
        String addressPart = null;
        // schemeSpecificPart here is the full Uri string including "mailto:", so the "?" index and
        // the scheme length are both offsets into that whole string.
        int paramStart = schemeSpecificPart.indexOf("?");
        int indexSchemeEnd = uri.getScheme().length();
        try {
            if (paramStart == -1) {
                addressPart = URLDecoder.decode(schemeSpecificPart.substring(indexSchemeEnd + 1)
                        .replace("+", "%2B"), "UTF-8");
            } else {
                addressPart = URLDecoder.decode(schemeSpecificPart.substring(indexSchemeEnd + 1,
                        paramStart).replace("+", "%2B"), "UTF-8");
            }

        } catch (final UnsupportedEncodingException e) {
            Logger.error(TAG,
                    "UnsupportedEncodingException while decoding address from mailto intent");
        }
        return addressPart;
    }

    /*
     * set the addresses extracted from the Uri to the intent
     * @param intent The intent handling activity being created
     * @param uri The Uri to extract recipients from: scheme part is ignored
     *        only the "to" and "cc" query parameters are used.
     * @param address The address(es) taken from the scheme specific part
     */
    private static void setAddressesToIntent(Intent intent,
            Uri uri, String address) {
        List<String> toAddresses = uri.getQueryParameters("to");
        List<String> ccAddresses = uri.getQueryParameters("cc");
        String[] toList = null;
        String[] ccList = null;
        // Only the first "to" and the first "cc" parameter are used. Each is split on commas.
        if ((toAddresses.size() > 0) && toAddresses.get(0) != null) {
            toList = toAddresses.get(0). split(",");
        }
        if (ccAddresses.size() > 0) {
            String addrStr = ccAddresses.get(0);
            if (addrStr != null) {
                ccList = ccAddresses.get(0).split(",");
            }
        }

        // Recipients are collected in a fixed order: addresses from the Uri path first, then the
        // first "to" parameter, then the first "cc" parameter. Duplicates are kept.
        String[] addressList = address.split(",");

        List<String> recipients = new ArrayList<String>();
        if (addressList != null && (addressList.length > 0)) {
            recipients.addAll(Arrays.asList(addressList));
        }
        if (toList != null && (toList.length > 0)) {
            recipients.addAll(Arrays.asList(toList));
        }

        if (ccList != null && (ccList.length > 0)) {
            recipients.addAll(Arrays.asList(ccList));
        }
        if (recipients.size() > 0) {
            // The extra separates recipients with ";". For example, path "1,2" plus to "3" gives
            // "1;2;3".
            String rawAddresses = TextUtils.join(";", recipients);
            intent.putExtra("address", rawAddresses);
        }
    }

    /** Adjust the subject and body set in intent extras. They have to be read from
     * query parameters when Uri scheme is "mailto" or "sms"
     *
     * @param intent The intent handling the compose activity
     * @param fooUri The dummy Uri - used for reading subject and body
     */
    private static void adjustSubjectAndBodyToIntent(Intent intent, final Uri fooUri) {
        List<String> subjects = fooUri.getQueryParameters("subject");
        if (subjects.size() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subjects.get(0));
        }
        List<String> body = fooUri.getQueryParameters("body");
        if (body.size() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, body.get(0));
        }
    }

    /**
     * Reads the auto replace, auto caps and auto punctuate system settings in the
     * background and sets a matching key listener on the editor.
     *
     * @param activity The activity from which autotext and autocaps settings are read.
     * @param editor The instance of EditText for which these settings are needed
     *               to be used.
     */
    public static void initEditorFromSystemSettings(final Activity activity,
            final EditText editor) {
        if (activity == null || editor == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = activity.getContentResolver();
                // Missing settings default to 1, so auto replace, auto caps and auto punctuate
                // count as on.
                boolean autoText = (Settings.System.getInt(resolver, Settings.System.TEXT_AUTO_REPLACE, 1) != 0);
                boolean autoCaps = (Settings.System.getInt(resolver, Settings.System.TEXT_AUTO_CAPS, 1) != 0);
                boolean autoPunctuate = (Settings.System.getInt(
                        resolver, Settings.System.TEXT_AUTO_PUNCTUATE, 1) != 0);

                TextKeyListener.Capitalize cap;
                if (autoCaps) {
                    cap = TextKeyListener.Capitalize.SENTENCES;
                } else {
                    cap = TextKeyListener.Capitalize.NONE;
                }

                // Auto punctuate selects the QWERTY listener; otherwise the plain text listener is
                // used. The settings are read on a low-priority background task and the listener
                // is applied on the UI thread.
                final KeyListener keyListener = (autoPunctuate) ?
                        QwertyKeyListener.getInstance(autoText, cap) :
                        TextKeyListener.getInstance(autoText, cap);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        editor.setKeyListener(keyListener);
                    }
                });
            }
        };

        TaskManager.getInstance().runLowPriorityTask(task, "init_editor");
    }

    /**
     * Loads animation required for show/hide bottom panel and set it to it
     *
     * @param view On which panel needs to be show/hide
     * @param show True if need to show the panel else false to hide the panel
     */
    public final static void slideBottomPanel(View view, boolean show) {
        if (view != null) {
            Context context = view.getContext();
            if (sPushInAnimation == null) {
                sPushInAnimation = AnimationUtils.loadAnimation(context,
                        R.anim.activity_transition_pushup_in);
            }
            if (sPushOutAnimation == null) {
                sPushOutAnimation = AnimationUtils.loadAnimation(
                        context, R.anim.activity_transition_pushup_out);
            }

            if (show) {
                if (view.getVisibility() == View.GONE) {
                    // A panel that was GONE is first given an empty layout before it is made
                    // visible and animated in.
                    view.layout(0, 0, 0, 0);
                }
                // A start time of -1 makes the animation start on its first drawn frame and not at
                // a stale earlier time, since the same instance is reused.
                sPushInAnimation.setStartTime(-1);
                view.setAnimation(sPushInAnimation);
                view.setVisibility(View.VISIBLE);
            } else {
                // Before hiding, the panel is placed against the bottom edge of the root view so
                // the push-out animation starts from its resting position.
                int height = view.getRootView().getHeight();
                view.layout(0, height - view.getHeight(), view.getWidth(), height);
                sPushOutAnimation.setStartTime(-1);
                view.setAnimation(sPushOutAnimation);
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether HDMI is on while the video player is the top activity
     *
     * @param context used to query the running tasks and the HDMI status
     * @return true if on else false
     */
    public static boolean isHdmiOn(Context context) {
        boolean hdmiOn = false;

        ActivityManager amm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is fetched. The HDMI provider is queried only when that task's top
        // activity name starts with the video player package; otherwise the result is false.
        List<ActivityManager.RunningTaskInfo> taskInfo = amm.getRunningTasks(1);

        if (taskInfo != null) {
            if (taskInfo.size() > 0 &&
                    taskInfo.get(0).topActivity.flattenToString()
                            .startsWith("com.motorola.videoplayer")) {
                if (LOCAL_LOG) {
                    Logger.debug(TAG, "isHdmiOn : videoplayer is running");
                }

                Uri uri = Uri
                        .parse("content://com.motorola.provider.hdmi_status/hdmi_status");
                Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                        uri, null, "name='hdmi'", null, null);
                if (cursor != null) {
                    try {
                        // The status counts as on only if the first "hdmi" row's value is exactly
                        // "on".
                        if (cursor.moveToFirst() && cursor
                                .getString(cursor.getColumnIndexOrThrow("value")).equals("on")) {
                            hdmiOn = true;
                        }
                    } finally {
                        SqliteManager.closeCursor(cursor);
                    }
                }
            }
            if (LOCAL_LOG) {
                Logger.debug(TAG, "isHdmiOn status : " + hdmiOn);
            }
        }
        return hdmiOn;
    }

    /**
     * @param number The phone number
     * @param context
     *            Used to query in the database
     * @return The name of the FDN, if available.
     */
    public static String getNameFromFdn(String number, Context context) {
        String name = null;
        if (number != null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The FDN list is read only when the SIM is ready; otherwise null is returned. This
            // method owns and closes the cursor.
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                Cursor fdnCursor = getNameCursorFromFdn(context);
                if (fdnCursor != null) {
                    try {
                        name = getNameFromCursor(fdnCursor, number);
                    } finally {
                        SqliteManager.closeCursor(fdnCursor);
                    }
                }
            }
        }
        return name;
    }

    /**
     * Query all the FDN through Uri - "content://icc/fdn"
     *
     * @param context
     *            Used to query in the database
     * @return cursor
     */
    public static Cursor getNameCursorFromFdn(Context context) {
        Cursor fdnCursor = null;
        try {
            fdnCursor = SqliteManager.query(context, context.getContentResolver(),
                    Uri.parse("content://icc/fdn"), FDN_PROJECTION, null, null, null);
        } catch (RuntimeException ex) {
            // A query failure is logged and returned as null, which getNameFromFdn treats as no
            // match.
            Logger.error(TAG, "Error in getNameCursorFromFdn", ex);
        }
        return fdnCursor;
    }

    /**
     * @param fdnCursor
     *            Cursor on Uri "content://icc/fdn"
     * @param number
     *            Iterate the fdnCursor, find the Corresponding Name if exist
     * @return the name, or null if none matches
     */
    public static String getNameFromCursor(Cursor fdnCursor, String number) {
        String name = null;
        // Column 0 is the name and column 1 the number, following the order in FDN_PROJECTION. The
        // first entry that PhoneNumberUtils.compare matches wins. The caller keeps ownership of
        // the cursor, and its position is left wherever the loop stopped.
        if (fdnCursor.getCount() != 0) {
            fdnCursor.moveToFirst();
            while (!fdnCursor.isAfterLast()) {
                if (PhoneNumberUtils.compare(number, fdnCursor.getString(1))) {
                    name = fdnCursor.getString(0);
                    break;
                }
                fdnCursor.moveToNext();
            }
        }
        return name;
    }

    /**
     * Check whether the handler for the intent is available
     *
     * @param context
     * @param intent
     * @return true if intent handler available else false
     */
    public static boolean isActivityAvailable(final Context context, final Intent intent) {
        List<ResolveInfo> handlers = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return handlers.size() > 0;
    }

    /**
     * Gets the encoded mms sender number.
     *
     * @param context Application Context
     * @param mmsUri Uri for Mms message
     * @return MMS From string or null
     */
    public static String getMmsFrom(Context context, Uri mmsUri) {
        String mmsId = mmsUri.getLastPathSegment();
        final String[] projection = new String[] {
                "address", "charset"
        };
        // Address type "from"
        final String selection = "type=137";
        // Address rows live under the message's own path, built as <mms uri>/<id>/addr from the
        // last segment of mmsUri.
        final Uri uri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(mmsId).appendPath("addr").build();
        Cursor cursor = SqliteManager.query(context, context.getContentResolver(),
                uri, projection, selection, null, null);
        String mmsFrom = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Reading only one address (expeted only one) column ADDRESS
                    final String mmsFromRaw = cursor.getString(0);
                    // An empty stored address gives null. Otherwise the address is decoded with
                    // the charset stored alongside it.
                    if (!TextUtils.isEmpty(mmsFromRaw)) {
                        // Reading charset (column 1: CHARSET)
                        mmsFrom = new EncodedStringValue(cursor.getInt(1),
                                PduPersister.getBytes(mmsFromRaw)).getString();
                    }
                }
            } finally {
                SqliteManager.closeCursor(cursor);
            }
        }
        return mmsFrom;
    }

    public static File copyToFile(final Context context, final Uri uri, String storagePath,
            final String fileName) throws FileNotFoundException, IOException,
            IllegalArgumentException {
        InputStream source = null;
        File file = null;
        try {
            file = new File(storagePath, fileName);
            source = context.getContentResolver().openInputStream(uri);
            // Sanity check it is of type FileInputStream
            if (!(source instanceof FileInputStream)) {
                throw new IllegalArgumentException("error reading file");
            }
            StreamUtils.copyToFile(source, file);
        } finally {
            if (source != null) {
                source.close();
            }
        }

        return file;
    }

    /**
     * Verifies whether a given URI exists in the SMS/MMS table
     * Can be used to verify if a message still exists, based on
     * imperfect data received from a source other than the Telephony
     * Provider
     *
     * @param context   Current context
     * @param uri       URI for perssited sms/mms
     * @return          true if the message exists in the table; false otherwise
     */
    public static boolean isValidSmsUri(final Context context, final Uri uri) {
        boolean isValid = false;
        Cursor c = null;
        ContentResolver cr = null;

        if (uri != null) {
            cr = context.getContentResolver();
            c = SqliteManager.query(context, cr, uri, null, null, null, null);

            if (c != null) {
                // The Uri is valid only if the query returns exactly one row. No rows, several
                // rows, a null cursor or a null Uri all give false and log a warning.
                if (c.getCount() == 1) {
                    isValid = true;
                }
                SqliteManager.closeCursor(c);
            }
        }

        if (!isValid) {
            Logger.warn(TAG, "invalid uri=" + uri);
        }
        return isValid;
    }

    /**
     * Show toast to notifying to user if any of unsupported contents removed
     *
     * @param context context of the activity
     * @param smilModel refrerence to the smil model
     */
    public static void showUnsupportedContentWarning( final Activity context, SmilModel smilModel) {
        if (LOCAL_LOG) {
            Logger.debug(TAG, true, true, "showUnsupportedContentWarning");
        }

        // At most one notice is shown, in priority order: restricted content, then oversized
        // content. Unsupported removals are only logged. The toasts go through runOnUiThread so
        // this can be called from any thread.
        if (smilModel != null && smilModel.isRestrictedContentRemoved()) {
            context.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   Toast.makeText(context, R.string.unsupported_types_removed, Toast.LENGTH_LONG).show();
               }
            });
        } else if (smilModel != null && smilModel.isOversizedContentRemoved()) {
            context.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     Toast.makeText(context, R.string.oversized_content_removed, Toast.LENGTH_LONG).show();
                 }
            });
        } else if(smilModel != null && smilModel.isUnsupportedContentRemoved()) {
            Logger.warn(TAG, "unsupported content was removed");
        }
    }
}
