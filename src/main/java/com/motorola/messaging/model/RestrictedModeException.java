package com.motorola.messaging.model;

/**
 * 
 * content restriction mode content exception interface to be used as a marker
 * interface for all content restriction exceptions that are related to content
 * restricted mode
 */
public interface RestrictedModeException {

}
