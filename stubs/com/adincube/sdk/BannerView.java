// Plain stand-in for AdinCube's BannerView (com.adincube.sdk): an empty view where a banner would
// be; it never shows one.
package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    AdinCubeBannerEventListener eventListener;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
