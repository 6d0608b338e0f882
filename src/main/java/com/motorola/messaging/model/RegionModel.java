/*
 * Describes a named rectangular layout region by its left and top position, width and height, and
 * is carried through a Parcel by the Model base class. Static display dimensions, set once by
 * initialize in portrait orientation, size three lazily built shared default regions: the root
 * region covers the whole screen, the media region takes the top three quarters and the text
 * region the remaining bottom part. Each default is cached at its first call, so initialize must
 * run before any getDefault method, or that region keeps a zero size.
 */
package com.motorola.messaging.model;

import android.content.Context;
import android.os.Parcel;
import android.view.Display;
import android.view.WindowManager;

public final class RegionModel extends Model {

    private final String mRegionId;
    private static RegionModel mDefaultMediaRegion;
    private static RegionModel mDefaultTextRegion;
    private static RegionModel mDefaultRootRegion;
    private static int DISPLAY_HEIGHT = 0;
    private static int DISPLAY_WIDTH = 0;

    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;

    /**
     * Width and height start at 0 until setWidth and setHeight are called.
     */
    public RegionModel(String id, int left, int top) {
        super(CreationMode.NONE);
        mRegionId = id;
        mLeft = left;
        mTop = top;
    }

    @Override
    public int getType() {
        return 8;
    }

    /**
     * Fields must be read in the exact order writeToParcel writes them: left, top, width, height,
     * then id.
     */
    protected RegionModel(Parcel in) {
        super(in);
        this.mLeft = in.readInt();
        this.mTop = in.readInt();
        this.mWidth = in.readInt();
        this.mHeight = in.readInt();
        this.mRegionId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.mLeft);
        dest.writeInt(this.mTop);
        dest.writeInt(this.mWidth);
        dest.writeInt(this.mHeight);
        dest.writeString(this.mRegionId);
    }

    public String getRegionId() {
        return mRegionId;
    }

    public int getLeft() {
        return mLeft;
    }

    public int getTop() {
        return mTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setWidth(int w) {
        mWidth = w;
    }

    public void setHeight(int h) {
        mHeight = h;
    }

    /**
     * Returns one shared instance, so changes a caller makes through setWidth or setHeight are
     * seen by every later caller.
     */
    public static RegionModel getDefaultRootRegion() {
        if (mDefaultRootRegion == null) {
            mDefaultRootRegion = new RegionModel(null, 0, 0);
            mDefaultRootRegion.mHeight = DISPLAY_HEIGHT;
            mDefaultRootRegion.mWidth = DISPLAY_WIDTH;
        }

        return mDefaultRootRegion;
    }

    public static RegionModel getDefaultMediaRegion() {
        if (mDefaultMediaRegion == null) {
            mDefaultMediaRegion = new RegionModel("Image", 0, 0);

            // Give 3/4 of the screen to the media and
            // the rest to the text
            mDefaultMediaRegion.mHeight = (int) (0.75 * DISPLAY_HEIGHT);
            mDefaultMediaRegion.mWidth = DISPLAY_WIDTH;
        }

        return mDefaultMediaRegion;
    }

    public static RegionModel getDefaultTextRegion() {
        if (mDefaultTextRegion == null) {
            // With a display height of 801, the text region starts at 600 and, through the
            // subtraction, gets height 201, so the media region (600) and the text region always
            // add up to the full height.
            mDefaultTextRegion = new RegionModel("Text", 0, (int) (DISPLAY_HEIGHT * 0.75));

            // Give 1/4 of the screen to the text
            mDefaultTextRegion.mHeight = DISPLAY_HEIGHT - (int) (DISPLAY_HEIGHT * 0.75);
            mDefaultTextRegion.mWidth = DISPLAY_WIDTH;
        }

        return mDefaultTextRegion;
    }

    public static void initialize(Context context) {
        // Zero in either dimension means the display has not been read yet. Later calls do nothing
        // once both are set.
        if ((DISPLAY_HEIGHT == 0) || (DISPLAY_WIDTH == 0)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DISPLAY_HEIGHT = display.getHeight();
            DISPLAY_WIDTH = display.getWidth();

            // The sizes are swapped so the width is always the shorter side: a 1280x720 reading is
            // stored as width 720 and height 1280.
            if (DISPLAY_WIDTH > DISPLAY_HEIGHT) {
                DISPLAY_WIDTH = display.getHeight();
                DISPLAY_HEIGHT = display.getWidth();
            }
        }
    }

    public static int getDisplayHeight() {
        return DISPLAY_HEIGHT;
    }

    public static int getDisplayWidth() {
        return DISPLAY_WIDTH;
    }
}
