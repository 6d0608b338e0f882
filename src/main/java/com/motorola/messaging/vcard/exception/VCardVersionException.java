package com.motorola.messaging.vcard.exception;

/**
 * Direct VCardException subclass, so handlers for line or support errors do not catch it.
 */
public class VCardVersionException extends VCardException {

    /**
     * <p>
     * Creates a {@link VCardVersionException} with no message.
     * </p>
     */
    public VCardVersionException() {
        super();
    }

    /**
     * <p>
     * Creates a {@link VCardVersionException} with the specified
     * message.
     * </p>
     *
     * @param message the error detail message
     */
    public VCardVersionException(final String message) {
        super(message);
    }

}
