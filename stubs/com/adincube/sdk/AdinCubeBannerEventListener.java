// Plain stand-in for AdinCube's banner callbacks (com.adincube.sdk).
package com.adincube.sdk;

public interface AdinCubeBannerEventListener {
    void onAdLoaded(BannerView view);

    void onLoadError(BannerView view, String error);

    void onAdShown(BannerView view);

    void onError(BannerView view, String error);

    void onAdClicked(BannerView view);
}
