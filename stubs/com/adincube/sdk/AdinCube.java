// Plain stand-in for the AdinCube ad SDK (com.adincube.sdk): no interstitial or rewarded video is
// ever ready or shown, and a banner load is answered on the main looper with onLoadError.
package com.adincube.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class AdinCube {

    private AdinCube() {
    }

    public static final class Interstitial {
        public static boolean isReady(Activity activity) {
            // Never ready, unlike AdinCube, where this reports a cached interstitial.
            return false;
        }

        public static void show(Activity activity) {
        }
    }

    public static final class Rewarded {
        public static boolean isReady(Activity activity) {
            return false;
        }

        public static void show(Activity activity) {
        }
    }

    public static final class Banner {
        public static void setEventListener(BannerView bannerView, AdinCubeBannerEventListener listener) {
            bannerView.eventListener = listener;
        }

        public static void load(final BannerView bannerView) {
            // Always fails on the main thread; AdinCube would fetch a banner.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    if (bannerView.eventListener != null) {
                        bannerView.eventListener.onLoadError(bannerView, "No ad available");
                    }
                }
            });
        }
    }
}
