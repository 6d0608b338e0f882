package com.motorola.messaging.vcard.exception;

/**
 * Signals an AGENT field; as a VCardNotSupportedException, handlers for that or for VCardException
 * also catch it.
 */
public class VCardAgentNotSupportedException extends VCardNotSupportedException {
    /**
     * <p>
     * Creates a {@link VCardAgentNotSupportedException} with no message.
     * </p>
     */
    public VCardAgentNotSupportedException() {
        super();
    }

    /**
     * <p>
     * Creates a {@link VCardAgentNotSupportedException} with the specified
     * message, indicating the AGENT field that gave rise to this
     * exception.
     * </p>
     *
     * @param message the error detail message
     */
    public VCardAgentNotSupportedException(final String message) {
        super(message);
    }

}
