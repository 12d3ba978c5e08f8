// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency): execute(Runnable)
// runs the runnable on a background thread.
package io.fabric.sdk.android.services.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class AsyncTask {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable runnable) {
        // Tasks may run in parallel here, where Fabric's default executor runs them one at a time.
        EXECUTOR.execute(runnable);
    }
}
