/*
 * Replaces SystemClock.sleep so that a thread other than the main one waits on Robolectric's
 * paused clock. It polls that clock every few milliseconds of real time and returns once the test
 * has moved it past the wake-up time. The state it reads is that clock and
 * RuntimeEnvironment.application, which tells it whether the sleeping thread's app is still the
 * current one.
 */
package io.utk.testing;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.util.concurrent.locks.LockSupport;

/**
 * SystemClock.sleep as a device runs it on the app's background threads. Robolectric's own shadow
 * moves the shared clock forward and returns at once, so UTKApplication's start-up thread (10 s,
 * then 4 s, before the load status and the ad settings) would ask at once, at a moment no test
 * chooses, and push the main looper's clock 14 s ahead under the test's feet. Here a background
 * sleep waits until the main looper's clock (which the test moves with AppHost.idle/await or
 * idleFor) has passed its wake-up time. A sleep left over from an earlier test's app ends its
 * thread quietly, as a stopped thread ends: that app is gone. On the main thread the sleep stays
 * Robolectric's.
 */
@Implements(SystemClock.class)
public class HostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    @SuppressWarnings("deprecation") // the field: getApplication() may create one from this thread
    protected static void sleep(long millis) {
        // On the main looper the inherited shadow advances the clock at once, which is what tests
        // that idle the main thread expect.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        // The application is captured before waiting. A later test installs a new one, so a
        // changed reference means this thread's app has gone away.
        Application app = RuntimeEnvironment.application;
        long start = uptimeMillis();
        long wakeAt = start + millis;
        while (true) {
            long now = uptimeMillis();
            // The clock reading below start also ends the thread. Example: sleep(10_000) at uptime
            // 500 waits for 10_500, and a later reading of 100 stops the thread rather than
            // waiting again. ThreadDeath is a thread's normal way out, and its uncaught handler
            // prints nothing for it.
            if (RuntimeEnvironment.application != app || now < start) {
                throw new ThreadDeath();
            }
            if (now >= wakeAt) {
                return;
            }
            // The clock only moves when the test thread advances it, so polling every 5 ms of real
            // time loses nothing.
            LockSupport.parkNanos(5_000_000L);
        }
    }
}
