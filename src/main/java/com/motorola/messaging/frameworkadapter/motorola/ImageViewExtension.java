/*
 * Static adapter that starts and stops animated playback on a plain ImageView by forwarding to the
 * framework image view class.
 */
package com.motorola.messaging.frameworkadapter.motorola;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.motorola.android.widget.MotoImageView;

public class ImageViewExtension {

    /**
     * Returns the delegate's boolean; altImage is passed on together with the animation URI and
     * content type.
     */
    public static boolean startAnimation(ImageView imageView, Uri animationUri, String contentType, Bitmap altImage) {
        return MotoImageView.startAnimation(imageView, animationUri, contentType, altImage);
    }

    public static void stopAnimation(ImageView imageView) {
        MotoImageView.stopAnimation(imageView);
    }

}
