package com.motorola.messaging.vcard.exception;

/**
 * Narrows VCardInvalidLineException to comment lines, so handlers for that type or for
 * VCardException also receive it.
 */
public class VCardInvalidCommentLineException extends VCardInvalidLineException {
    /**
     * <p>
     * Creates a {@link VCardInvalidCommentLineException} with no message.
     * </p>
     */
    public VCardInvalidCommentLineException() {
        super();
    }

    /**
     * <p>
     * Creates a {@link VCardInvalidCommentLineException} with the
     * specified message, indicating the line that gave rise to this
     * exception.
     * </p>
     *
     * @param message the error detail message
     */
    public VCardInvalidCommentLineException(final String message) {
        super(message);
    }

}
