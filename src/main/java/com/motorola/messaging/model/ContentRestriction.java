package com.motorola.messaging.model;

import android.text.TextUtils;

import com.motorola.messaging.frameworkadapter.content.MediaFile;
import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.mime.MmsContentType;
import com.motorola.messaging.settings.MessageSettings;

import java.util.List;

/**
 * ContentRestriction is to define interfaces and behaviors for restrict content
 * of a MMS message when edit / receive or send it. So that any restricted
 * operations will result in an exception.
 */
public abstract class ContentRestriction {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;

    /**
     * Get the max message size of MMS message
     * 
     * @return Needed to override as MMS config is different by mode
     */
    public abstract long getMmsMaxMessageSize();

    /**
     * Get the max image width of MMS message
     * 
     * @return Needed to override as MMS config is different by mode
     */
    public abstract int getMmsMaxImageWidth();

    /**
     * Get the max image height of MMS message
     * 
     * @return Needed to override as MMS config is different by mode
     */
    public abstract int getMmsMaxImageHeight();

    /**
     * Get text size limit
     * 
     * @return Text size limit
     */
    public long getTextSizeLimit() {
        // Same fixed limit in every mode unless a subclass overrides it.
        return 5000L;
    }

    /**
     * Subtracted from the configured message size in
     * CarrierContentRestriction.getMmsMaxMessageSize.
     */
    public long getHeaderSizeLimit() {
        return 12100L;
    }

    protected void contentRestrictionException(String msg) throws ContentRestrictionException {
        Logger.warn("ContentRestriction", "ContentRestrictionException", msg);
        throw new ContentRestrictionException(msg);
    }

    /**
     * Called when an image exceeds its resolution limit; CarrierContentRestriction logs and throws
     * ResolutionException.
     */
    protected abstract void resolutionException(String msg) throws ResolutionException;

    protected void exceedMessageSizeException(String msg) throws ExceedMessageSizeException {
        Logger.warn("ContentRestriction", "ExceedMessageSizeException", msg);
        throw new ExceedMessageSizeException(msg);
    }

    /**
     * Check content type used by added image parts of MMS message
     * 
     * @return Throw UnsupportContentTypeException if type of image is not
     *         supported
     */
    public void checkImageContentType(String contentType) throws UnsupportContentTypeException {

        // The category check runs first, so a non-image type is rejected before the black list or
        // supported list is consulted.
        if (!MmsContentType.isImageType(contentType)) {
            throw new UnsupportContentTypeException("Content type is not an image : " + contentType);
        }

        validateContentType(contentType, MmsContentType.getImageTypes());
    }

    /**
     * Check content type used by added audio parts of MMS message
     * 
     * @return Throw UnsupportContentTypeException if type of audio is not
     *         supported
     */
    public void checkAudioContentType(String contentType) throws UnsupportContentTypeException {

        if (!MmsContentType.isAudioType(contentType)) {
            throw new UnsupportContentTypeException("Content type is not an audio : " + contentType);
        }
        validateContentType(contentType, MmsContentType.getAudioTypes());
    }

    /**
     * Check content type used by added video parts of MMS message
     * 
     * @return Throw UnsupportContentTypeException if type of video is not
     *         supported
     */
    public void checkVideoContentType(String contentType) throws UnsupportContentTypeException {

        if (!MmsContentType.isVideoType(contentType)) {
            throw new UnsupportContentTypeException("Content type is not a video : " + contentType);
        }

        validateContentType(contentType, MmsContentType.getVideoTypes());
    }

    /**
     * Check content type used by added calendar parts of MMS message
     * 
     * @return Throw UnsupportContentTypeException if type is not a calendar
     */
    public void checkCalendarContentType(String contentType) throws UnsupportContentTypeException {

        // Calendar, card and text types are checked by category only; the black list and
        // supported-type lists are not consulted for them.
        if (!MmsContentType.isCalendarType(contentType)) {
            throw new UnsupportContentTypeException("Content type is not a calendar : "
                    + contentType);
        }
    }

    /**
     * Check content type used by added card parts of MMS message
     * 
     * @return Throw UnsupportContentTypeException if type is not a card
     */
    public void checkCardContentType(String contentType) throws UnsupportContentTypeException {

        if (!MmsContentType.isCardType(contentType)) {
            throw new UnsupportContentTypeException("Content type is not a card : " + contentType);
        }
    }

    /**
     * Check content type used by added text parts of MMS message
     * 
     * @return Throw UnsupportContentTypeException if type of text is not
     *         supported
     */
    public void checkTextContentType(String contentType) throws UnsupportContentTypeException {

        if (!MmsContentType.isTextType(contentType)) {
            throw new UnsupportContentTypeException("Content type is not a text : " + contentType);
        }
    }

    /**
     * Check if text size exceeds the limit after adding the text
     * 
     * @param size Text size to be added
     * @return Throw ContentRestrictionException if text size check failed
     */
    public void checkTextSize(int size) throws ContentRestrictionException {

        validateSize(size, getTextSizeLimit(), "TEXT");
    }

    /**
     * Check image resolution against default limitation or configured limitation
     * for MMS.
     * 
     * @param width image width
     * @param height image height
     * @return Throw ContentRestrictionException if image resolution exceeds
     *         limit or is invalid
     */
    public void checkImageResolution(int width, int height) throws ContentRestrictionException {

        int widthLimit = getMmsMaxImageWidth();
        int heightLimit = getMmsMaxImageHeight();
        if (LOCAL_LOG) {
            Logger.verbose("ContentRestriction",
                    "checkImageResolution, widthLimit=" + widthLimit + ", heightLimit=" + heightLimit
                            + ", width=" + width + ", height=" + height);
        }
        // In common, width means how many horizontal pixels, while height means
        // how many vertical
        // pixels. In addition, we stand with the virtual eye in front of the
        // screen of a phone.
        // In this landscape mode, the width is greater than the height
        // (2048x1020 as an example);
        // while in portrait mode, the height is greater than the width
        // (960x1280 as an example)
        // So if width > height, we try heightLimit be greater than widthLimit;
        // else, we try
        // heightLimit be less than or equal to widthLimit.
        if ((width > height && heightLimit > widthLimit)
                || (height > width && widthLimit > heightLimit)) {
            // Example: limits 640x480 with a 480x640 portrait image swap to 480x640, so the image
            // passes. Square images never trigger a swap.
            int temp = heightLimit;
            heightLimit = widthLimit;
            widthLimit = temp;
            if (LOCAL_LOG) {
                Logger.verbose("ContentRestriction",
                        "checkResolution (adjust portrait/landscape mode), widthLimit= " + widthLimit
                                + ", heightLimit= " + heightLimit);
            }
        }
        // Limits are tested before validity, so a non-positive dimension paired with an oversized
        // one reports a resolution failure, not an invalid one.
        if (width > widthLimit || height > heightLimit) {
            Logger.warn("ContentRestriction", "image resolution exceeds restriction");
            resolutionException("image resolution exceeds restriction");
        } else if (width <= 0 || height <= 0) {
            Logger.warn("ContentRestriction", "Invalid image resolution");
            contentRestrictionException("Invalid image resolution");
        }
    }

    /**
     * Check video resolution against default limitation or configured limitation
     * for MMS.
     * 
     * @param width video width
     * @param height video height
     * @return Throw ResolutionException if video resolution exceeds limit
     */
    public void checkVideoResolution(int width, int height) throws ContentRestrictionException {

        // Video limits come straight from settings and, unlike image limits, do not vary with
        // creation mode.
        int widthLimit = MessageSettings.getMmsMaxVideoWidth();
        int heightLimit = MessageSettings.getMmsMaxVideoHeight();
        if (LOCAL_LOG) {
            Logger.verbose("ContentRestriction",
                    "checkVideoResolution, widthLimit=" + widthLimit + ", heightLimit=" + heightLimit
                            + ", width=" + width + ", height=" + height);
        }
        // In common, width means how many horizontal pixels, while height means
        // how many vertical
        // pixels. In addition, we stand with the virtual eye in front of the
        // screen of a phone.
        // In this landscape mode, the width is greater than the height
        // (2048x1020 as an example);
        // while in portrait mode, the height is greater than the width
        // (960x1280 as an example)
        // So if width > height, we try heightLimit be greater than widthLimit;
        // else, we try
        // heightLimit be less than or equal to widthLimit.
        if ((width > height && heightLimit > widthLimit)
                || (height > width && widthLimit > heightLimit)) {
            int temp = heightLimit;
            heightLimit = widthLimit;
            widthLimit = temp;
            if (LOCAL_LOG) {
                Logger.verbose("ContentRestriction",
                        "checkResolution (adjust portrait/landscape mode), widthLimit= " + widthLimit
                                + ", heightLimit= " + heightLimit);
            }
        }
        // As for images, the limit test comes first, so an oversized dimension wins over a
        // non-positive one.
        if (width > widthLimit || height > heightLimit) {
            Logger.warn("ContentRestriction", "video resolution exceeds restriction");
            throw new ResolutionException("video resolution exceeds restriction");
        }
        if (width <= 0 || height <= 0) {
            Logger.warn("ContentRestriction", "Invalid video resolution");
            throw new ContentRestrictionException("Invalid video resolution");
        }
        // if enabled, only the common resolutions up to the configured maximum
        // are accepted
        if (MessageSettings.getMmsCommonVideoResolutionsOnlyEnabled()) {
            // VGA falls through to QVGA, and both QVGA and QCIF end at the 176x144 test: VGA
            // accepts 640x480, 320x240 or 176x144, QVGA accepts 320x240 or 176x144, QCIF only
            // 176x144.
            switch (MessageSettings.getMmsMaxVideoResolution()) {
                case VGA:
                    if (width == 640 && height == 480) {
                        return;
                    }
                    // falls through
                case QVGA:
                    if (width == 320 && height == 240) {
                        return;
                    }
                    break;
                case QCIF:
                    break;
                // Any other configured maximum skips the common-resolution check; only the limit
                // test above applies.
                default:
                    return;
            }
            if (width != 176 || height != 144) {
                throw new ContentRestrictionException("Invalid video resolution");
            }
        }
    }

    /**
     * Check media size against the limit for non-text media type object add
     * operation.
     * 
     * @param size Media size to be added
     * @return Throw ContentRestrictionException if size check failed
     */
    public abstract void checkNonTextMediaSize(int size) throws ContentRestrictionException;

    /**
     * The limit that checkNonTextMediaSize compares against.
     */
    public abstract long getNonTextMediaSizeLimit();

    /**
     * Check content type against the mime type black list and the supported
     * types
     */
    private void validateContentType(String contentType, List<String> supportedTypes)
            throws UnsupportContentTypeException {

        if (LOCAL_LOG) {
            Logger.verbose("ContentRestriction", "validateContentType - contentType=" + contentType);
        }
        // Null and empty are both rejected here, before toLowerCase could be called on null.
        if (TextUtils.isEmpty(contentType)) {
            throw new UnsupportContentTypeException("Null or empty content type");
        }

        // Lookups below use the lowercased bare type, e.g. "Image/JPEG; name=a.jpg" becomes
        // "image/jpeg".
        contentType = contentType.toLowerCase();

        // cut the parameters, remain specific media type
        if (contentType.indexOf(";") != -1) {
            contentType = contentType.substring(0, contentType.indexOf(";"));
        }

        // check mime type black list
        List<String> mimeTypeBlackList = MessageSettings.getMmsMimeTypeBlackList();

        // The black list wins even over a type that is in supportedTypes.
        if (mimeTypeBlackList.contains(contentType)) {
            throw new UnsupportContentTypeException("Content type " + contentType
                    + " is at mime type black list.");
        }

        // A type missing from supportedTypes is still accepted if MediaFile supports its common
        // content type.
        if (!supportedTypes.contains(contentType)) {
            String commonType = MmsContentType.getCommonContentType(contentType);

            if (!MediaFile.isMimeTypeSupported(commonType)) {
                throw new UnsupportContentTypeException("Unsupported content type : specific = "
                        + contentType + ", common = " + commonType);
            }

        }
    }

    /**
     * Validate MMS message size
     * 
     * @param size size of the media
     * @param sizeLimit maximum allowed size
     */
    protected void validateSize(int size, long sizeLimit, String type)
            throws ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose("ContentRestriction", "validateSize - " + type + ", media size=" + size);

            Logger.verbose("ContentRestriction", "sizeLimit=" + sizeLimit);
        }
        // A negative size always throws ContentRestrictionException.
        if (size < 0) {
            contentRestrictionException("Negative size");
        }

        // A size equal to the limit passes; only a strictly larger size throws
        // ExceedMessageSizeException.
        if (size > sizeLimit) {
            exceedMessageSizeException("Exceed message size limitation");
        }

        if (LOCAL_LOG) {
            Logger.debug("ContentRestriction", "Remaining " + type + " size=" + (sizeLimit - size));
        }
    }

}
