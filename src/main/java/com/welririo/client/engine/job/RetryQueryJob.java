/*
 * Back-off query job: it runs the shared query from BaseQueryJob and then schedules
 * PeriodicQueryJob. scheduleRetryQuery maps the stored retry count to a delay and schedules one
 * run, or resets the count to 0 when the retries are used up.
 */
package com.welririo.client.engine.job;

import android.os.Build;

import com.evernote.android.job.JobRequest;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

public class RetryQueryJob extends BaseQueryJob {

    private static final String JOB_TAG = "RetryQueryJob";

    @Override
    protected String getJobTag() {
        return JOB_TAG;
    }

    @Override
    protected Result onRunJob(Params params) {
        final Result ret = super.onRunJob(params);
        PeriodicQueryJob.schedulePeriodicQuery();
        return ret;
    }

    public static void scheduleRetryQuery() {
        SettingsStore settings = ServiceLocator.getSettings();
        int delayInSeconds;
        // getRetryCount() holds the retry count read here; this method never increments it.
        int retryCount = settings.getRetryCount();

        // Counts 1 to 6 give 5 s, 10 s, 30 s, 1 min, 5 min and 10 min; 0, negatives and anything
        // above 6 fall to the default.
        switch (retryCount) {
            case 1:
                delayInSeconds = 5;
                break;
            case 2:
                delayInSeconds = 10;
                break;
            case 3:
                delayInSeconds = 30;
                break;
            case 4:
                delayInSeconds = 60;
                break;
            case 5:
                delayInSeconds = 300;
                break;
            case 6:
                delayInSeconds = 600;
                break;

            // give up
            default:
                delayInSeconds = 0;
                break;
        }

        ArmLogger.debug(JOB_TAG, "scheduleJob(), retryCount=" + retryCount + ", waitTimeInSeconds=" + delayInSeconds);

        // Giving up clears the stored count and schedules nothing.
        if (delayInSeconds == 0) {
            ArmLogger.info(JOB_TAG, "scheduleJob(), giving up after multiple retries");
            settings.edit().putRetryCount(0).apply();
        } else {
            // The window opens at the delay and is 5 s wide, e.g. count 3 gives 30,000 to 35,000
            // ms; the largest, 600 × 1000, fits an int.
            JobRequest.Builder builder = new JobRequest.Builder(JOB_TAG)
                    .setExecutionWindow(delayInSeconds * 1000, (delayInSeconds * 1000) + 5000)
                    .setUpdateCurrent(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
                builder.setRequirementsEnforced(true);
            }
            builder.build().schedule();
        }
    }
}
