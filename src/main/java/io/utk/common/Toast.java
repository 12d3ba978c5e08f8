/*
 * Wraps the platform toast for callers on any thread. makeText only stores the text, duration and
 * a context, while show and cancel hand their work to runOnMain. The toast field is touched only
 * on the main thread, and calls posted from one background thread run in the order they were made.
 */
package io.utk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;

/**
 * Used like android.widget.Toast, but may be shown and cancelled from any thread: the platform
 * toast is created and shown on the main thread, with the application context so no activity is
 * kept alive by a pending toast.
 */
public final class Toast {

    public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
    public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

    /**
     * One handler for all instances, bound to the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final CharSequence text;
    private final int duration;
    private android.widget.Toast toast;

    private Toast(Context context, CharSequence text, int duration) {
        // Falls back to the given context when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.text = text;
        this.duration = duration;
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return new Toast(context, text, duration);
    }

    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        // The text is resolved now, on the calling thread, from the given context's resources.
        return new Toast(context, context.getText(resId), duration);
    }

    public void show() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Each show makes a new platform toast and keeps only the latest, so cancel
                // reaches just that one.
                toast = android.widget.Toast.makeText(context, text, duration);
                toast.show();
            }
        });
    }

    public void cancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (toast != null) toast.cancel();
            }
        });
    }

    private static void runOnMain(Runnable action) {
        // On the main thread the action runs at once; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else MAIN.post(action);
    }
}
