package io.utk.testing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava 1 asks the system class loader for android.os.Build$VERSION to learn the Android version.
 * Under Robolectric that is the plain android-all class on the test class path, whose static
 * initializer needs native code and fails with an Error RxJava doesn't catch, which breaks every
 * rx scheduler. Its static initializer is skipped here: the version reads as 0 ("not Android"),
 * as for any desktop JVM.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowRxPlatformDependent {

    @Implementation
    protected static void __staticInitializer__() {
    }
}
