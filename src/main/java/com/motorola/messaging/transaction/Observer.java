package com.motorola.messaging.transaction;

/**
 * Notified once an observed action finishes, whether it succeeded or failed.
 */
public interface Observer {
    /**
     * Called when the observed action has succeeded or failed.
     *
     * @param sender the object that is being observed
     */
    public void onResult(Observable sender);
}
