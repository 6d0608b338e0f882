package com.motorola.messaging.vcard.exception;

/**
 * Signals an unsupported field; VCardAgentNotSupportedException narrows it to the AGENT field
 * only.
 */
public class VCardNotSupportedException extends VCardException {
    /**
     * <p>
     * Creates a {@link VCardNotSupportedException} with no message.
     * </p>
     */
    public VCardNotSupportedException() {
        super();
    }

    /**
     * <p>
     * Creates a {@link VCardNotSupportedException} with the specified
     * message, indicating the field that gave rise to this exception.
     * </p>
     *
     * @param message the error detail message
     */
    public VCardNotSupportedException(final String message) {
        super(message);
    }

}
