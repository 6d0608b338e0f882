package com.motorola.messaging.transaction;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An object that observers can watch for a result. Observers are told in the order they were
 * attached, and may detach themselves (or others) while being notified: notification walks a
 * snapshot of the list.
 */
public abstract class Observable {
    // Attach, detach and notify happen on different threads (task pool, service handler, main).
    private final CopyOnWriteArrayList<Observer> mObservers;

    public Observable() {
        mObservers = new CopyOnWriteArrayList<Observer>();
    }

    /**
     * Adds an observer; one already attached is not added twice.
     */
    public void attach(Observer observer) {
        mObservers.addIfAbsent(observer);
    }

    public void detach(Observer observer) {
        mObservers.remove(observer);
    }

    /**
     * Calls onResult(this) on each observer attached when the call starts.
     */
    public void notifyObservers() {
        for (Observer observer : mObservers) {
            observer.onResult(this);
        }
    }

    public void removeObservers() {
        mObservers.clear();
    }
}
