// Part of the PhotoView 2.x stand-in (com.github.chrisbanes.photoview): a tap on the view beside
// the photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
