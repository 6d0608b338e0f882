/*
 * Base SMIL DOM element that stores its tag name in lower case and converts length strings into
 * pixels. Percentage lengths are resolved against a width or height that subclasses must supply.
 */
package com.motorola.messaging.dom.smil;

import com.motorola.messaging.dom.ElementImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.smil.SMILElement;

public class SmilElementImpl extends ElementImpl
        implements SMILElement {
    SmilElementImpl(SmilDocumentImpl owner, String tagName) {
        super(owner, tagName.toLowerCase());
    }

    /**
     * No id is stored: getId always returns null and setId ignores its argument.
     */
    public String getId() {
        return null;
    }

    public void setId(String id) throws DOMException {
    }

    /**
     * Subclasses must override this method and getAbsoluteHeight before any percent length is
     * parsed; otherwise a RuntimeException is thrown.
     */
    protected int getAbsoluteWidth() {
        throw new RuntimeException(
                "Method must be overriden by sub-class");
    }

    protected int getAbsoluteHeight() {
        throw new RuntimeException(
                "Method must be overriden by sub-class");
    }

    /**
     * For example, "12px" gives 12, and "50%" with a horizontal check and a width of 320 gives
     * round(0.01 * 50 * 320) = 160. A bare "12" gives 12 and unparsable bare text gives 0, but
     * parse errors in the px and % forms are not caught.
     */
    protected int parseAbsoluteLength(String val, boolean checkHorizontalDim) {
        int absVal = 0;
        int len = val.length();
        if (val.endsWith("px")) {
            absVal = Integer.parseInt(val.substring(0, val.indexOf("px")));
        } else if (val.endsWith("%")) {
            String numStr = val.substring(0, len - 1);
            double ratio = (double) 0.01 * Integer.parseInt(numStr);

            if (checkHorizontalDim)
                ratio *= (double) getAbsoluteWidth();
            else
                ratio *= (double) getAbsoluteHeight();
            absVal = (int) Math.round(ratio);
        } else {
            try {
                absVal = Integer.parseInt(val);
            } catch (NumberFormatException nfe) {
            }
        }

        return absVal;
    }
}
