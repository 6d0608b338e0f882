package com.motorola.messaging.vcard.exception;

/**
 * Checked root of this package's exceptions, so catching it catches every other exception defined
 * here.
 */
public class VCardException extends Exception {
    /**
     * <p>
     * Creates a {@link VCardException} with no message.
     * </p>
     */
    public VCardException() {
        super();
    }

    /**
     * <p>
     * Creates a {@link VCardException} with the specified message.
     * </p>
     *
     * @param message the error detail message
     */
    public VCardException(final String message) {
        super(message);
    }

}
