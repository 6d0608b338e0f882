package com.motorola.messaging.model;

import com.motorola.messaging.dom.EventImpl;

/**
 * The event the SMIL DOM dispatches to the models. A seek event carries the position to seek to.
 */
public class EventModel extends EventImpl {
    private int mSeekTo;

    /**
     * @param seekTo the position in milliseconds, used by "SmilMediaSeek" events
     */
    public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg,
            int seekTo) {
        initEvent(eventTypeArg, canBubbleArg, cancelableArg);
        mSeekTo = seekTo;
    }

    public int getSeekTo() {
        return mSeekTo;
    }
}
