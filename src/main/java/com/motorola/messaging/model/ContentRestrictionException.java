/*
 * Checked exception thrown when a content restriction check rejects a message part;
 * ExceedMessageSizeException narrows it to size overruns.
 */
package com.motorola.messaging.model;

public class ContentRestrictionException extends Exception {
    private static final long serialVersionUID = 516136015813043499L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String message) {
        super(message);
    }

    public ContentRestrictionException(Throwable cause) {
        super(cause);
    }

}
