/*
 * Chooses the ContentRestriction for a creation mode and builds a new CarrierContentRestriction on
 * every call. In compose and slideshow modes, if the MMS restriction preference read through the
 * stored context is on, that restriction is wrapped in a ContentRestrictionMode. Every other mode
 * gets it unwrapped. init must have stored the context first, because the preference lookup uses
 * it.
 */
package com.motorola.messaging.model;

import android.content.Context;

import com.motorola.messaging.activity.MessagingPreferenceActivity;
import com.motorola.messaging.logger.Logger;

/**
 * ContentRestrictionManager provides the ContentRestriction implementation to
 * use for a creation mode.
 */
public class ContentRestrictionManager {
    private static final boolean LOCAL_LOG = Logger.MSG_DEVELOPMENT;
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Get ContentRestriction based on mode
     * 
     * @param creationMode
     * @return ContentRestriction
     */
    public static ContentRestriction getContentRestriction(Model.CreationMode creationMode) {
        if (LOCAL_LOG) {
            Logger.debug("ContentRestrictionManager", true, true,
                    "getContentRestriction, creationMode=" + creationMode);
        }

        if (creationMode == null) {
            throw new IllegalArgumentException("mode can not be null");
        }

        CarrierContentRestriction carrierRestriction = new CarrierContentRestriction(creationMode);
        if ((creationMode == Model.CreationMode.COMPOSE || creationMode == Model.CreationMode.SLIDESHOW)
                && MessagingPreferenceActivity.getMmsRestrictionMode(mContext)) {
            return new ContentRestrictionMode(carrierRestriction);
        } else {
            return carrierRestriction;
        }

    }

}
