/*
 * Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener (PhotoView is not served here).
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /**
     * @param x where the photo was tapped, from 0 (left) to 1 (right) of the drawable
     * @param y where the photo was tapped, from 0 (top) to 1 (bottom) of the drawable
     */
    void onPhotoTap(ImageView view, float x, float y);
}
