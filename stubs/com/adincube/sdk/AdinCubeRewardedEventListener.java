// Plain stand-in for AdinCube's rewarded-video callbacks (com.adincube.sdk).
package com.adincube.sdk;

public abstract class AdinCubeRewardedEventListener {
    public abstract void onAdCompleted();

    public void onAdFetched() {
    }

    public void onAdShown() {
    }

    public void onAdHidden() {
    }

    public void onAdClicked() {
    }

    public void onError(String error) {
    }
}
