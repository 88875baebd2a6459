/*
 * Periodic query job that reuses BaseQueryJob's run unchanged; schedulePeriodicQuery registers it
 * with the stored interval, and InitialQueryJob and RetryQueryJob call it after each of their
 * runs.
 */
package com.welririo.client.engine.job;

import android.os.Build;

import com.evernote.android.job.JobRequest;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

public class PeriodicQueryJob extends BaseQueryJob {

    private static final String JOB_TAG = "PeriodicQueryJob";

    @Override
    protected String getJobTag() {
        return JOB_TAG;
    }

    public static void schedulePeriodicQuery() {
        ArmLogger.debug(JOB_TAG, "scheduleJob()");
        // getQueryInterval() is in minutes with a 15-minute floor. A value of 60 gives 3,600,000
        // ms, and the second argument is half of that, 1,800,000.
        long queryInterval = Math.max(ServiceLocator.getSettings().getQueryInterval() * 60000L, 900000L);

        // setUpdateCurrent(true) replaces the existing periodic request, so repeated calls leave
        // one schedule using the latest interval.
        JobRequest.Builder builder = new JobRequest.Builder(JOB_TAG)
                .setPeriodic(queryInterval, queryInterval / 2)
                .setUpdateCurrent(true);
        // On Android 6.0 and later runs need a connected network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
            builder.setRequirementsEnforced(true);
        }
        builder.build().schedule();
    }

}
