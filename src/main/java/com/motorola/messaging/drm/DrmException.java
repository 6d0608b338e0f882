/*
 * Checked exception that carries only a message string, for DRM handling failures.
 */
package com.motorola.messaging.drm;

public class DrmException extends Exception {

    private static final long serialVersionUID = 4564374414838215886L;

    public DrmException(String message) {
        super(message);
    }
}
