/*
 * Applies restricted-mode limits on top of a carrier content restriction. Every limit getter
 * returns the smaller of the carrier's value and the matching restricted-mode value from
 * MessageSettings. Every content-type check first runs the carrier's own check, which may throw,
 * and then accepts only a fixed core list of MIME types. Failures are logged and thrown as
 * exception subclasses that implement the RestrictedModeException marker, so callers can tell
 * restricted-mode rejections from carrier ones. Media size is validated against the carrier limit
 * first and then against the restricted limit derived from the maximum message size.
 */
package com.motorola.messaging.model;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;

/**
 * 
 * handles content restriction mode
 * 
 */
public class ContentRestrictionMode extends ContentRestriction {

    private static final boolean DEBUG = true;

    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    private static final String TAG = "ContentRestrictionMode";

    /**
     * Consulted by every getter and check here, so it must be non-null; its limits bound every
     * value this class returns.
     */
    CarrierContentRestriction mCarrierRestriction;

    ContentRestrictionMode(CarrierContentRestriction carrierRestriction) {
        mCarrierRestriction = carrierRestriction;
    }

    @Override
    public void resolutionException(String ex) throws RestrictedModeResolutionException {
        // Always throws after logging, so a caller never continues past a rejected resolution.
        Logger.warn(TAG, "resolution exception: " + ex);
        throw new RestrictedModeResolutionException(ex);
    }

    @Override
    protected void exceedMessageSizeException(String ex) throws ExceedMessageSizeException {
        Logger.warn(TAG, "size exception", ex);
        // Declared as ExceedMessageSizeException so it fits the overridden signature, but the
        // thrown subclass also carries the RestrictedModeException marker.
        throw new RestrictedModeExceedSizeException(ex);
    }

    /**
     * To be used when an element is not a Core Media Format Element
     */
    private void nonCoreException(String ex) throws RestrictedModeNonCoreException {
        // Only the image check uses this; audio, video and calendar mismatches go through
        // contentTypeException instead.
        Logger.warn(TAG, "content type exception: " + ex);
        throw new RestrictedModeNonCoreException(ex);
    }

    private void contentTypeException(String ex) throws RestrictedModeUnsupportedContentException {
        Logger.warn(TAG, "content type exception: " + ex);
        throw new RestrictedModeUnsupportedContentException(ex);
    }

    @Override
    public int getMmsMaxImageWidth() {
        // Takes the stricter of the two limits, e.g. carrier 640 and restricted-mode setting 480
        // give 480.
        int imageWidth = Math.min(mCarrierRestriction.getMmsMaxImageWidth(),
                MessageSettings.getMmsRMMaxImageWidth());

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "maximum picture width for restricted mode=" + imageWidth);
        }
        return imageWidth;
    }

    @Override
    public int getMmsMaxImageHeight() {
        int imageHeight = Math.min(mCarrierRestriction.getMmsMaxImageHeight(),
                MessageSettings.getMmsRMMaxImageHeight());

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "maximum picture height for restricted mode=" + imageHeight);
        }
        return imageHeight;
    }

    @Override
    public long getMmsMaxMessageSize() {
        // Header allowance is taken off first and the result clamped at zero so a small setting
        // never yields a negative size.
        long rMMaxMsgSize = MessageSettings.getRMMmsMaximumMessageSize() - getHeaderSizeLimit();
        if (rMMaxMsgSize < 0) {
            rMMaxMsgSize = 0;
        }
        // give the header allowance back only if the carrier limit still leaves
        // room for it
        if ((mCarrierRestriction.getMmsMaxMessageSize() - rMMaxMsgSize) >= getHeaderSizeLimit()) {
            rMMaxMsgSize += getHeaderSizeLimit();
        }
        // Example: setting 300000, header limit 5000, carrier 600000 gives 295000, then 305000 of
        // room allows adding 5000 back, so 300000; with carrier 297000 only 2000 is left, so
        // 295000 is returned.
        long maximumSize = Math.min(mCarrierRestriction.getMmsMaxMessageSize(), rMMaxMsgSize);
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "maximum mms size for restricted mode=" + maximumSize);
        }
        return maximumSize;
    }

    // /////////////////////////////////////////////////////////////////////
    // Content Check
    // /////////////////////////////////////////////////////////////////////

    /** Constant for Image Media Element */
    private static final String MMS_IMAGE_JPEG = "image/jpeg";

    /** Constant for Image Media Element */
    private static final String MMS_IMAGE_WBMP = "image/vnd.wap.wbmp";

    /** Constant for Image Media Element */
    private static final String MMS_IMAGE_GIF = "image/gif";

    /** Constant for Audio Media Element */
    private static final String MMS_AUDIO_AMR = "audio/amr";

    /** Constant for Audio Media Element */
    private static final String MMS_AUDIO_MIDI = "audio/midi";

    /** Constant for Audio Media Element */
    private static final String MMS_AUDIO_3GPP = "audio/3gpp";

    /** Constant for Audio Media Element */
    private static final String MMS_AUDIO_QCELP = "audio/qcelp";

    /** Constant for Video Media Element */
    private static final String MMS_VIDEO_3GPP = "video/3gpp";

    /** Constant for Calendar Media Element */
    private static final String MMS_CALENDAR_VCAL = "text/x-vCalendar";

    /** Constant for Calendar Media Element */
    private static final String MMS_CALENDAR_VCS = "application/vcs";

    @Override
    public void checkImageContentType(String contentType) throws UnsupportContentTypeException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkImageContentType, contentType=" + contentType);
        }

        // The carrier check runs first, so a type the carrier rejects fails with its exception
        // before the core list is consulted.
        mCarrierRestriction.checkImageContentType(contentType);

        // Comparison ignores case, so "IMAGE/JPEG" passes while "image/png" raises
        // RestrictedModeNonCoreException; contentType must be non-null here.
        if (!(contentType.equalsIgnoreCase(MMS_IMAGE_JPEG)
                || contentType.equalsIgnoreCase(MMS_IMAGE_WBMP) || contentType
                    .equalsIgnoreCase(MMS_IMAGE_GIF))) {
            nonCoreException("non core image, content=" + contentType);
        }
    }

    @Override
    public void checkAudioContentType(String contentType) throws UnsupportContentTypeException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkAudioContentType, contentType=" + contentType);
        }

        mCarrierRestriction.checkAudioContentType(contentType);

        // Any audio type outside these four raises RestrictedModeUnsupportedContentException
        // rather than the non-core exception used for images.
        if (!(contentType.equalsIgnoreCase(MMS_AUDIO_AMR)
                || contentType.equalsIgnoreCase(MMS_AUDIO_MIDI)
                || contentType.equalsIgnoreCase(MMS_AUDIO_3GPP) || contentType
                    .equalsIgnoreCase(MMS_AUDIO_QCELP))) {
            contentTypeException("non core audio, content=" + contentType);
        }
    }

    @Override
    public void checkVideoContentType(String contentType) throws UnsupportContentTypeException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkVideoContentType, contentType=" + contentType);
        }

        mCarrierRestriction.checkVideoContentType(contentType);

        // Only video/3gpp is accepted, compared without regard to case.
        if (!contentType.equalsIgnoreCase(MMS_VIDEO_3GPP)) {
            contentTypeException("non core audio, content=" + contentType);
        }
    }

    @Override
    public void checkCalendarContentType(String contentType) throws UnsupportContentTypeException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkCalendarContentType, contentType=" + contentType);
        }

        mCarrierRestriction.checkCalendarContentType(contentType);

        // Either vCalendar type passes, compared without regard to case.
        if (!(contentType.equalsIgnoreCase(MMS_CALENDAR_VCAL) || contentType
                .equalsIgnoreCase(MMS_CALENDAR_VCS))) {
            contentTypeException("non core calendar, content=" + contentType);
        }
    }

    @Override
    public void checkNonTextMediaSize(int mediaSize) throws ContentRestrictionException {
        if (LOCAL_LOG) {
            Logger.verbose(TAG, "checkNonTextMediaSize, media size=" + mediaSize);
        }
        // The carrier limit is checked before the restricted one, so whichever limit is exceeded
        // first decides which check fails.
        mCarrierRestriction.validateSize(mediaSize, mCarrierRestriction.getNonTextMediaSizeLimit(),
                "NON TEXT MEDIA");
        validateSize(mediaSize, getNonTextMediaSizeLimit(), "NON TEXT MEDIA");
    }

    @Override
    public long getNonTextMediaSizeLimit() {
        long maximumSize = getMmsMaxMessageSize();
        if (!NetworkManager.isRequiredMMSC()) {
            // The cap applies only when NetworkManager reports no required MMSC; e.g. 300000 stays
            // 300000 because it is below 307200.
            maximumSize = Math.min(maximumSize, 307200L);
        }
        if (mCarrierRestriction.getCreationMode() == Model.CreationMode.SLIDESHOW) {
            // Integer division shares the size among slideshow media, e.g. 300000 with a minimum
            // of 3 gives 100000; the setting must be nonzero or long division throws
            // ArithmeticException.
            maximumSize /= MessageSettings.getMmsMinNumOfMediasOnSlideshow();
        }

        if (LOCAL_LOG) {
            Logger.verbose(TAG, "non text media size for restricted mode=" + maximumSize);
        }

        return maximumSize;
    }
}
