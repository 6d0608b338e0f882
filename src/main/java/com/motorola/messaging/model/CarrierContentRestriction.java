/*
 * Supplies carrier-configured MMS limits for one creation mode to the checks inherited from
 * ContentRestriction. Slideshow mode tightens these limits in two ways. Image sides take the
 * smaller of the general and slideshow limits. The non-text media budget is split across the
 * minimum number of slideshow media.
 */
package com.motorola.messaging.model;

import com.motorola.messaging.logger.Logger;
import com.motorola.messaging.settings.MessageSettings;
import com.motorola.messaging.transaction.NetworkManager;

/**
 * CarrierContentRestriction is for content restriction by carrier's
 * restrictions or client app itself.
 */
public class CarrierContentRestriction extends ContentRestriction {
    private Model.CreationMode mCreationMode;
    private static final boolean DEBUG = true;
    private static final boolean LOCAL_LOG = DEBUG && Logger.MSG_DEVELOPMENT;

    CarrierContentRestriction(Model.CreationMode creationMode) {
        super();
        mCreationMode = creationMode;
    }

    public Model.CreationMode getCreationMode() {
        return mCreationMode;
    }

    @Override
    protected void resolutionException(String msg) throws ResolutionException {
        Logger.warn("CarrierContentRestriction", "resolutionException", msg);
        throw new ResolutionException(msg);
    }

    /**
     * Get the max message size of MMS message, excluding the header size limit
     * 
     * @return Max message size, never negative
     */
    @Override
    public long getMmsMaxMessageSize() {
        // The header allowance is subtracted from the configured total: a total of 300000 minus
        // the base allowance of 12100 gives 287900. Any total under 12100 is clamped to 0 on the
        // next line.
        final long maxMessageSize = MessageSettings.getMmsMaximumMessageSize()
                - getHeaderSizeLimit();

        return maxMessageSize < 0 ? 0 : maxMessageSize;
    }

    @Override
    public int getMmsMaxImageWidth() {
        final int maxImageWidth = MessageSettings.getMmsMaxImageWidth();
        // For example, a general width of 1280 and a slideshow width of 640 give 640 in slideshow
        // mode and 1280 in every other mode.
        if (mCreationMode == Model.CreationMode.SLIDESHOW) {
            return (Math.min(maxImageWidth,
                    MessageSettings.getMmsSlideshowMaxImageWidth()));
        }
        return maxImageWidth;
    }

    @Override
    public int getMmsMaxImageHeight() {
        final int maxImageHeight = MessageSettings.getMmsMaxImageHeight();
        if (mCreationMode == Model.CreationMode.SLIDESHOW) {
            return (Math.min(maxImageHeight,
                    MessageSettings.getMmsSlideshowMaxImageHeight()));

        }
        return maxImageHeight;
    }

    @Override
    public void checkNonTextMediaSize(int size) throws ContentRestrictionException {

        if (LOCAL_LOG) {
            Logger.verbose("CarrierContentRestriction", "checkNonTextMediaSize, size=" + size);
        }

        // A size equal to the limit passes; a larger size throws ExceedMessageSizeException and a
        // negative size throws ContentRestrictionException.
        validateSize(size, getNonTextMediaSizeLimit(), "NON TEXT MEDIA");
    }

    @Override
    public long getNonTextMediaSizeLimit() {
        long limit = getMmsMaxMessageSize();

        // When no MMSC is required, the budget is also capped at 307200.
        if (!NetworkManager.isRequiredMMSC()) {
            limit = Math.min(limit, 307200L);
        }

        if (mCreationMode == Model.CreationMode.SLIDESHOW) {
            // Integer division shares the budget among the media: 287900 split across a minimum of
            // 3 gives 95966 per part.
            limit = limit / MessageSettings.getMmsMinNumOfMediasOnSlideshow();
        }

        if (LOCAL_LOG) {
            Logger.verbose("CarrierContentRestriction", "getNonTextMediaSizeLimit, limit=" + limit);
        }

        return limit;
    }

}
