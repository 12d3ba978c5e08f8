/*
 * Makes RxJava's API-level probe return the SDK level of the Robolectric environment the test runs
 * in.
 */
package io.utk.testing;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 asks the system class loader for android.os.Build to learn the API level; under
 * Robolectric that is the plain android-all jar on the class path, whose Build can't initialise
 * without the device's natives, and every scheduler then fails. The host answers with the
 * Build of the app's own (Robolectric's) class loader.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class RxAndroidPlatform {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        // Build here is the class from the test's Robolectric loader, so the value is the SDK the
        // test configured.
        return Build.VERSION.SDK_INT;
    }
}
