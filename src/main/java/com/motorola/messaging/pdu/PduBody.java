/*
 * Keeps a body's parts in insertion order and indexes each one, at the time it is added, under its
 * Content-ID, Content-Location, name and file name. Both addPart overloads fill the ordered list
 * and the four maps together, so a part can be found by position or by any of those keys.
 */
package com.motorola.messaging.pdu;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The parts of a multipart message body, in order, with lookups by Content-ID,
 * Content-Location, name and file name.
 */
public class PduBody {
    private final Vector<PduPart> mParts = new Vector<PduPart>();

    private final Map<String, PduPart> mPartMapByContentId = new HashMap<String, PduPart>();
    private final Map<String, PduPart> mPartMapByContentLocation = new HashMap<String, PduPart>();
    private final Map<String, PduPart> mPartMapByName = new HashMap<String, PduPart>();
    private final Map<String, PduPart> mPartMapByFileName = new HashMap<String, PduPart>();

    public PduBody() {
    }

    /**
     * Keys are read once, when the part is added. A part whose key matches an earlier part's key
     * replaces the earlier one in that map, while both stay in the list.
     */
    private void putPartToMaps(PduPart part) {
        putKey(mPartMapByContentId, part.getContentId(), part);
        putKey(mPartMapByContentLocation, part.getContentLocation(), part);
        putKey(mPartMapByName, part.getName(), part);
        putKey(mPartMapByFileName, part.getFilename(), part);
    }

    private static void putKey(Map<String, PduPart> map, byte[] key, PduPart part) {
        // A part lacking one of these headers is left out of that map, so lookups for it return
        // null.
        if (key != null) {
            // Key strings are decoded from the bytes with the platform default charset, so lookup
            // strings must match that decoding.
            map.put(new String(key), part);
        }
    }

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        putPartToMaps(part);
        return mParts.add(part);
    }

    /**
     * Inserts at index and shifts later parts up; index must be between 0 and getPartsNum().
     */
    public void addPart(int index, PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        putPartToMaps(part);
        mParts.add(index, part);
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    /**
     * @param cid the Content-ID with its angle brackets, as in "&lt;abc&gt;"
     */
    public PduPart getPartByContentId(String cid) {
        return mPartMapByContentId.get(cid);
    }

    public PduPart getPartByContentLocation(String contentLocation) {
        return mPartMapByContentLocation.get(contentLocation);
    }

    public PduPart getPartByName(String name) {
        return mPartMapByName.get(name);
    }

    public PduPart getPartByFileName(String filename) {
        return mPartMapByFileName.get(filename);
    }
}
