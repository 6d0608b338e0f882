package com.motorola.messaging.util;

/**
 * Thrown when an MMS operation (loading, persisting, composing or sending a message or its parts)
 * cannot be carried out.
 */
public class MmsException extends Exception {

    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }
}
