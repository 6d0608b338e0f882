package com.motorola.messaging.model;

/**
 * 
 * this exception is thrown if the resolution of a content is not allowed in
 * restricted mode
 * 
 */
public class RestrictedModeResolutionException extends ResolutionException implements
        RestrictedModeException {
    /**
     * Not final, unlike the other restricted-mode exceptions; the UID pins the serialized form.
     */
    private static final long serialVersionUID = 6509925632215500520L;

    public RestrictedModeResolutionException() {
        super();
    }

    public RestrictedModeResolutionException(String detailMessage) {
        super(detailMessage);
    }
}
