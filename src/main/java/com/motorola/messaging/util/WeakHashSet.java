package com.motorola.messaging.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set that holds its elements weakly: an element that nothing else refers to drops out of it
 * once it is collected. Used for listener sets, so a listener that is never removed does not keep
 * its owner alive. Not synchronized; callers lock around it.
 */
public class WeakHashSet<T> implements Iterable<T> {

    private final Set<T> mSet = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());

    /**
     * @return true if the element was not in the set before.
     */
    public boolean add(T element) {
        return mSet.add(element);
    }

    /**
     * @return true if the element was in the set.
     */
    public boolean remove(T element) {
        return mSet.remove(element);
    }

    public void clear() {
        mSet.clear();
    }

    public int size() {
        return mSet.size();
    }

    /**
     * Iterates over the elements alive when it is called. The iterator works on a copy, so an
     * element may add or remove listeners from within the loop.
     */
    @Override
    public Iterator<T> iterator() {
        return new ArrayList<T>(mSet).iterator();
    }
}
