package com.motorola.messaging.model;

/**
 * <code>RestrictedModeExceedSizeException</code>
 * 
 * thrown when a message exceeds the restricted mode size limit
 */
public final class RestrictedModeExceedSizeException extends ExceedMessageSizeException
        implements RestrictedModeException {
    /**
     * Fixed UID keeps serialized instances compatible; change it only if the serialized form
     * changes.
     */
    private static final long serialVersionUID = 6647713444796190850L;

    public RestrictedModeExceedSizeException() {
        super();
    }

    public RestrictedModeExceedSizeException(String detailMessage) {
        super(detailMessage);
    }
}
