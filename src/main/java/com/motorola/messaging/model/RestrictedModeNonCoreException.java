package com.motorola.messaging.model;

/**
 * 
 * this exception called when a part is not in the core format list
 * 
 */
public final class RestrictedModeNonCoreException extends UnsupportContentTypeException
        implements RestrictedModeException {

    /**
     * Thrown for images outside JPEG, WBMP and GIF; the UID pins the serialized form.
     */
    private static final long serialVersionUID = 3684145059358484321L;

    public RestrictedModeNonCoreException() {
        super();
    }

    public RestrictedModeNonCoreException(String detailMessage) {
        super(detailMessage);
    }

}
