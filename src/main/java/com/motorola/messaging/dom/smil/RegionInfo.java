/*
 * Holds a layout region's index, id, position, size and page list; regions are ordered and
 * compared by position alone.
 */
package com.motorola.messaging.dom.smil;

import java.util.List;

class RegionInfo implements Comparable<RegionInfo> {
    public int regionIndex;
    public String regionId;
    public int width;
    public int height;
    public int left;
    public int top;
    public List<Integer> pages;

    public RegionInfo(int regionIndex, String regionId, int left, int top,
            int width, int height, List<Integer> pages) {
        this.regionIndex = regionIndex;
        this.regionId = regionId;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.pages = pages;
    }

    @Override
    public boolean equals(Object object) {
        // Two regions are equal whenever their left and top match, even when their ids or sizes
        // differ.
        return ((object != null) && (object instanceof RegionInfo) &&
                (compareTo((RegionInfo) object) == 0));
    }

    @Override
    public int compareTo(RegionInfo o) {
        RegionInfo p = o;
        // Orders by left, then by top, ignoring every other field; for example, left 10 and top 20
        // against left 10 and top 5 gives 20 - 5 = 15.
        return ((this.left == p.left) ? this.top - p.top : this.left - p.left);
    }

    @Override
    public String toString() {
        return "region index=" + regionIndex + ", id=" + regionId +
                ", width=" + width + ", height=" + height +
                ", left=" + left + ", top=" + top + ", pages=" + pages;
    }
}
