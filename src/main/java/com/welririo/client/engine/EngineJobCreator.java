/*
 * Maps job tags to new job instances for the job library and reschedules the query jobs when
 * query-related preferences change. create builds a fresh object on each call. The preference
 * listener cancels all periodic, initial and retry query jobs and then schedules a new initial
 * one. cancelJob gives static access to cancelling a single job by id.
 */
package com.welririo.client.engine;

import android.content.SharedPreferences;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.welririo.client.engine.job.AppInstallTimeoutJob;
import com.welririo.client.engine.job.InitialQueryJob;
import com.welririo.client.engine.job.NotificationTimeoutJob;
import com.welririo.client.engine.job.PeriodicQueryJob;
import com.welririo.client.engine.job.RetryQueryJob;
import com.welririo.common.log.ArmLogger;

public class EngineJobCreator implements SharedPreferences.OnSharedPreferenceChangeListener, JobCreator
{
    public static void cancelJob(int aJobId)
    {
        JobManager.instance().cancel(aJobId);
    }

    @Override
    public Job create(String aTag)
    {
        ArmLogger.debug("JobScheduler", "create(), aTag=" + aTag);

        switch (aTag)
        {
            case "InitialQueryJob":
                return new InitialQueryJob();

            case "PeriodicQueryJob":
                return new PeriodicQueryJob();

            case "RetryQueryJob":
                return new RetryQueryJob();

            case "NotificationTimeoutJob":
                return new NotificationTimeoutJob();

            case "AppInstallTimeoutJob":
                return new AppInstallTimeoutJob();

            default:
                throw new IllegalArgumentException("Unknown job: " + aTag);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences aSharedPreferences, String aKey)
    {
        ArmLogger.verbose("JobScheduler", "onSharedPreferenceChanged(), aKey=" + aKey);

        // drop the scheduled query jobs and schedule them again when a related setting changes
        if ("query_interval_minutes".equals(aKey) || "roaming_allowed".equals(aKey) || "server_guid".equals(aKey))
        {
            JobManager.instance().cancelAllForTag("PeriodicQueryJob");
            JobManager.instance().cancelAllForTag("InitialQueryJob");
            JobManager.instance().cancelAllForTag("RetryQueryJob");

            // Scheduling comes after the three cancels; in the reverse order the InitialQueryJob
            // cancel would remove the job just scheduled. Changes to any other key are ignored.
            InitialQueryJob.scheduleJob(false, false);
        }
    }
}
