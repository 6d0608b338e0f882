/*
 * Marks a content type rejected in restricted mode; as an UnsupportContentTypeException it reaches
 * existing handlers, while the marker interface identifies restricted mode.
 */
package com.motorola.messaging.model;

/**
 * 
 * 
 * content restriction mode format exceptions
 */
public final class RestrictedModeUnsupportedContentException extends UnsupportContentTypeException
        implements RestrictedModeException {

    private static final long serialVersionUID = 3684128059358484321L;

    public RestrictedModeUnsupportedContentException() {
        super();
    }

    public RestrictedModeUnsupportedContentException(String detailMessage) {
        super(detailMessage);
    }

}
