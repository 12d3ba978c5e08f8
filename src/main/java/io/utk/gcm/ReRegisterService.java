/*
 * A job tagged TAG, queued by scheduleNow to start immediately. isRunning asks the JobManager
 * about both waiting requests and started jobs with that tag.
 */
package io.utk.gcm;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import io.utk.util.LogUtils;

/**
 * Job that registers the device for pushes again after an account was added. This build has no
 * push provider, so there is no token to register: the job only records that it ran.
 */
public class ReRegisterService extends Job {

    public static final String TAG = "ReRegisterService.Tag";

    /**
     * True while a re-registration is scheduled or still running.
     */
    public static boolean isRunning(Context context) {
        JobManager jobManager = JobManager.create(context);
        // A request still waiting to start counts as running.
        if (!jobManager.getAllJobRequestsForTag(TAG).isEmpty()) {
            return true;
        }
        for (Job job : jobManager.getAllJobsForTag(TAG)) {
            // The manager also lists jobs that already ended, so only unfinished ones count.
            if (!job.isFinished()) {
                return true;
            }
        }
        return false;
    }

    public static void scheduleNow() {
        new JobRequest.Builder(TAG)
                .startNow()
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        LogUtils.log(ReRegisterService.class, "No push provider available, nothing to register.");
        // Reports success, so the job library does not retry it.
        return Result.SUCCESS;
    }
}
