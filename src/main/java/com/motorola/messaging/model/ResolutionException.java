/*
 * A ContentRestrictionException subtype with no state of its own; both constructors delegate to
 * the superclass.
 */
package com.motorola.messaging.model;

public class ResolutionException extends ContentRestrictionException {

    private static final long serialVersionUID = 5509925632215500520L;

    public ResolutionException() {
        super();
    }

    public ResolutionException(String msg) {
        super(msg);
    }

}
