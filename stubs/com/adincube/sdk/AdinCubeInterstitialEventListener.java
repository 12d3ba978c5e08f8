// Plain stand-in for AdinCube's interstitial callbacks (com.adincube.sdk).
package com.adincube.sdk;

public interface AdinCubeInterstitialEventListener {
    void onAdCached();

    void onAdShown();

    void onError(String error);

    void onAdClicked();

    void onAdHidden();
}
