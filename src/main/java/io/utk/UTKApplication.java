/*
 * Sets up process-wide services when the app starts. MultiDex is installed before anything else,
 * and onCreate then records the singleton instance and starts crash reporting, the Ion HTTP client
 * and the job creators. It also bumps a saved start counter and schedules a delayed background
 * task. That task sets API_STATUS from a remote integer response and then loads ad settings. The
 * analytics tracker is built lazily by getTracker, and sendTrackerEvent wraps it so that send
 * failures are only logged.
 */
package io.utk;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.leakcanary.LeakCanary;

import hugo.weaving.DebugLog;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.AsyncTask;
import io.utk.gcm.GcmIntentService;
import io.utk.gcm.ReRegisterService;
import io.utk.util.AdUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;

import java.util.Map;

public class UTKApplication extends Application {

    /**
     * Assigned at the start of safeOnCreate, so getInstance returns null until onCreate has run.
     */
    private static UTKApplication instance;

    /* Ad monitoring */
    public int adsShownThisSession;
    /**
     * Stays 0 until the API check callback fires, then holds the parsed response, or 1 when the
     * response is not an integer.
     */
    public int API_STATUS;

    /**
     * Volatile so that a tracker built on one thread is visible to callers on other threads.
     */
    private volatile Tracker tracker;

    public static UTKApplication getInstance() {
        return instance;
    }

    @DebugLog
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        try {
            // Must run in attachBaseContext, before any class from a secondary dex is loaded; a
            // failure is only logged.
            MultiDex.install(this);
        }catch (Exception e){
            // Otherwise, we're at a complete loss and can't use the app.
            Log.e("UTKApplication", "Failed to install MultiDex, there's no way to use the app now.", e);
        }
    }

    @DebugLog
    @Override
    public void onCreate() {
        super.onCreate();

        // Any Throwable from setup is logged instead of crashing startup, but the steps after the
        // failing one are skipped.
        try {
            safeOnCreate();
        } catch (Throwable t) {
            LogUtils.log(UTKApplication.class, "Failed to initialized UTKApplication", t);
        }
    }

    private void safeOnCreate(){
        instance = this;


        // instance is already set before this early return, so getInstance is non-null even in the
        // analyzer process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }

        /* Fabric / Crashlytics initialization */
        Fabric.with(this, new Crashlytics.Builder().core(
                new CrashlyticsCore.Builder().disabled(
                        false).build()).build());

        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());

        // Allows vector drawables to be loaded from resources on pre-21 devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        /* Ion setup */
        Ion.getDefault(this).configure().setLogging("NetworkRequest", Log.WARN)
                .userAgent(Helper.getUTKUserAgent(this));

        /* Jobs: push notifications (GcmIntentService.scheduleNow) and the push re-registration */
        JobManager.create(this).addJobCreator(new JobCreator() {
            @Override
            public Job create(String tag) {
                // Only these two tags produce a job; any other tag yields null.
                switch (tag) {
                    case "GcmIntentService.Tag":
                        return new GcmIntentService();
                    case ReRegisterService.TAG:
                        return new ReRegisterService();
                    default:
                        return null;
                }
            }
        });

        /* Increase start counts */
        PreferenceUtils.saveInBackground(this, "start_count",
                PreferenceUtils.getSavedInt(this, "start_count", 0) + 1);

        /* API check */
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The sleeps delay the API check by 10 seconds after startup. Because checkApiLoad
                // returns before its request finishes, ad settings load 4 seconds after the
                // request starts, possibly before API_STATUS is set.
                SystemClock.sleep(10000);
                checkApiLoad();
                SystemClock.sleep(4000);
                AdUtils.loadAdSettings(UTKApplication.this);
            }
        });
    }

    /**
     * Check API status and set it accordingly.
     */
    private void checkApiLoad() {

        Ion.with(this)
                .load("http://pastebin.com/raw/vAxq9VUL")
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @DebugLog
                    @Override
                    public void onCompleted(Exception e, String result) {
                        LogUtils.log(UTKApplication.class, "API Status request response: " + result);

                        // For example, the response "3" sets API_STATUS to 3, while text such as
                        // "ok" falls back to 1.
                        if(NumberUtils.isInteger(result)) {
                            API_STATUS = Integer.parseInt(result);
                        } else API_STATUS = 1;
                    }
                });
    }

    /**
     * Recording an event with Google Analytics.
     *
     * @param eventData the event parameters to send
     */
    public void sendTrackerEvent(Map<String, String> eventData) {
        try {
            // getTracker can throw while creating the tracker; catching here keeps analytics
            // errors away from callers.
            getTracker().send(eventData);
        } catch (Exception e) {
            // Avoid crashing the app when Tracker initialization failed
            LogUtils.log(UTKApplication.class,"Failed to send tracking event.", e);
        }
    }

    /**
     * Retrieving application config instance of tracker.
     * Creates the instance if needed.
     * @return Tracker
     */
    public Tracker getTracker() {
        // Built on the first call and reused afterwards; dry run is off so hits are actually sent,
        // and advertising ID collection is enabled.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            analytics.setDryRun(false);

            tracker = analytics.newTracker(io.utk.creator.skin.R.xml.global_tracker);

            tracker.enableAdvertisingIdCollection(true);
        }

        return tracker;
    }
}
