package com.motorola.messaging.model;

/**
 * Told when a model, or a model below it, changes.
 */
public interface IModelChangedObserver {
    /**
     * @param model the model that changed
     * @param dataChanged true when its content changed, false for a playback action only
     */
    void onModelChanged(Model model, boolean dataChanged);
}
