/*
 * Exception for an invalid PDU header value, a subtype of MmsException, created with or without a
 * message.
 */
package com.motorola.messaging.pdu;

import com.motorola.messaging.util.MmsException;

public class InvalidHeaderValueException extends MmsException {

    /**
     * Fixed serialization version for this class.
     */
    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }

}
