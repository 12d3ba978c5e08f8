// Part of the PhotoView 2.x stand-in (com.github.chrisbanes.photoview): a tap on the photo, with
// its place as fractions (0..1) of the photo's width and height.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
