/*
 * Thrown when a content type fails a restriction check; the message and cause constructors pass
 * their argument to ContentRestrictionException.
 */
package com.motorola.messaging.model;

public class UnsupportContentTypeException extends ContentRestrictionException {
    
	private static final long serialVersionUID = 2684128059358484321L;

	public UnsupportContentTypeException() {}
	
	public UnsupportContentTypeException(String detailedMessage) {
	   super(detailedMessage);
	}

	public UnsupportContentTypeException(Exception e) {
	   super(e);
	}
}
