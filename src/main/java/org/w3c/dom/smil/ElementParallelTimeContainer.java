package org.w3c.dom.smil;

import org.w3c.dom.DOMException;

/**
 * W3C SMIL DOM: a container whose children play at the same time (par).
 */
public interface ElementParallelTimeContainer extends ElementTimeContainer {
    public String getEndSync();
    public void setEndSync(String endSync) throws DOMException;

    public float getImplicitDuration();
}
