package com.motorola.messaging.vcard.exception;

/**
 * Signals a line that could not be processed; VCardInvalidCommentLineException narrows it to
 * comment lines.
 */
public class VCardInvalidLineException extends VCardException {
    /**
     * <p>
     * Creates a {@link VCardInvalidLineException} with no message.
     * </p>
     */
    public VCardInvalidLineException() {
        super();
    }

    /**
     * <p>
     * Creates a {@link VCardInvalidLineException} with the specified
     * message, indicating the line that gave rise to this exception.
     * </p>
     *
     * @param message the error detail message
     */
    public VCardInvalidLineException(final String message) {
        super(message);
    }

}
