/*
 * Thrown when a part's size goes over a limit; code catching ContentRestrictionException also
 * receives it.
 */
package com.motorola.messaging.model;

public class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 6647713416796190850L;

    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String message) {
        super(message);
    }

}
