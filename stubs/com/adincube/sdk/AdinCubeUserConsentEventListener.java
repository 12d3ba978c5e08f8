// Plain stand-in for AdinCube's user-consent callbacks (com.adincube.sdk).
package com.adincube.sdk;

public interface AdinCubeUserConsentEventListener {
    void onAccepted();

    void onDeclined();

    void onError(String error);
}
