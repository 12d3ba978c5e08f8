/*
 * Starts the app's activities under Robolectric the way the device would, and runs the main looper
 * so that posted work and replies from other threads get handled. The no-argument launch builds
 * the launcher intent and passes it to launch(Intent). That method registers the manifest's
 * content providers, resolves the intent to an explicit activity and hands it to start. start
 * builds the activity through its lifecycle and then calls idle. next takes the intent an activity
 * started and passes it to start. await repeatedly runs the looper and checks its condition until
 * the condition holds or the time runs out.
 */
package io.utk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the device does for the app under Robolectric: start the launcher's activity as a tap on
 * its icon does, start the activities the app asks for, and let the main looper run while work
 * on other threads (network replies) comes back.
 */
public final class AppHost {

    /**
     * Only static helpers; no instances.
     */
    private AppHost() {
    }

    /** The activity the manifest names for the launcher, started as a tap on the app's icon. */
    public static Activity launch() throws Exception {
        // Limiting the intent to the app's own package makes resolveActivity below pick the app's
        // launcher activity and never another package's.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * Starts the app with an intent from outside (the launcher's, a link another app sends), as
     * the device does: the manifest's content providers are created first, then the activity the
     * package manager resolves the intent to is started.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws Exception {
        // Frames wait for the looper's clock like other messages: the app's endless animations
        // (the intro's slowly moving background) would otherwise keep idle() from returning.
        ShadowChoreographer.setPaused(true);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Without GET_PROVIDERS the returned PackageInfo has no providers filled in.
        PackageInfo packageInfo = packageManager.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_PROVIDERS);
        // The array is null when the manifest declares no provider.
        if (packageInfo.providers != null) {
            for (ProviderInfo provider : packageInfo.providers) {
                // Each provider is created and registered under its authority before any activity
                // exists, so queries made in the activity's onCreate reach it.
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name),
                        provider.authority);
            }
        }
        // An intent that nothing matches gives null here, and the next line then throws
        // NullPointerException.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        // The intent is made explicit so that start() can read the class name from its component.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(intent);
    }

    /** Starts the activity the intent names (one the app asked for with startActivity). */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; for an implicit one, getComponent() is null and this
        // throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Work posted during the lifecycle (loaders, first layout) runs before the caller sees the
        // activity.
        idle();
        return activity;
    }

    /** Starts the next activity that `from` asked for, or fails if it asked for none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        // Takes the intent off the shadow's queue of started activities, so each call returns the
        // next one and never the same one twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(intent);
    }

    /** Lets the main looper run for a few frames: what is due, layout and drawing. */
    public static void idle() {
        // Advances the looper's clock by 100 ms and runs every message that falls due in that
        // span, including the paused choreographer's frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Runs the main looper, its clock following the wall clock, until the condition holds
     * (network replies arrive on it), or fails after 15 s.
     */
    public static void await(String what, BooleanSupplier condition) {
        // The deadline is measured on the wall clock, because replies come from real threads and
        // not from the looper's clock.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Each round runs the looper for 20 ms of its own clock, then checks the condition; a
            // condition that already holds returns on the first round without sleeping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true in
            // the last round still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The real sleep gives network threads time to post their replies to the looper; a
                // round takes about 20 ms of real time, so there are at most roughly 750 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption ends the wait as a test failure and is not swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
