/*
 * One-shot query job: it runs the shared query from BaseQueryJob and then schedules
 * PeriodicQueryJob, whatever the result. scheduleJob picks its execution window from the time
 * since the last connection and passes the inventory flag through the extras.
 */
package com.welririo.client.engine.job;

import android.os.Build;

import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.util.Date;

public class InitialQueryJob extends BaseQueryJob {

    private static final String JOB_TAG = "InitialQueryJob";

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


    public static void scheduleJob(boolean aForceQuery, boolean aForceInventorySending) {
        SettingsStore settings = ServiceLocator.getSettings();

        boolean queryImmediately;
        // Unless aForceQuery is set, isMissingIdentifiers() suppresses scheduling entirely.
        if (settings.isMissingIdentifiers() && !aForceQuery) {
            ArmLogger.info(JOB_TAG, "scheduleJob(), ignoring scheduling of next query (device has no valid identifiers)");
        } else {
            long lastConnection = settings.getLastConnection();
            // Minutes to ms with no 15-minute floor, unlike PeriodicQueryJob; 60 gives 3,600,000.
            long queryInterval = settings.getQueryInterval() * 60000L;
            long timeSinceLastConnection = new Date().getTime() - lastConnection;

            queryImmediately = (aForceQuery || lastConnection <= 0 ||
                    timeSinceLastConnection > queryInterval);

            // A due query runs in a 0.5–5 s window; otherwise the window spans half to all of the
            // remaining time, e.g. interval 3,600,000 ms and 1,200,000 ms since the last
            // connection give 1,200,000 to 2,400,000 ms. The 500 and 5000 floors keep start at or
            // below end, even when nothing remains.
            long windowStartTime = (!queryImmediately ? Math.max(500L, (queryInterval - timeSinceLastConnection) / 2) : 500L);
            long windowEndTime = (!queryImmediately ? Math.max(5000L, queryInterval - timeSinceLastConnection) : 5000L);
            ArmLogger.debug(JOB_TAG, "scheduleJob(), lastConnection=" + lastConnection + ", queryInterval=" + queryInterval +
                    ", queryImmediately=" + queryImmediately + ", windowStartTime=" + windowStartTime +
                    ", windowEndTime=" + windowEndTime +
                    ", aForceQuery=" + aForceQuery +
                    ", aForceInventorySending=" + aForceInventorySending);

            PersistableBundleCompat extras = new PersistableBundleCompat();
            // Read back by BaseQueryJob under this key to force an inventory send.
            extras.putBoolean("force_inventory_sending", aForceInventorySending);

            // setUpdateCurrent(true) replaces any pending InitialQueryJob; on Android 6.0 and
            // later the run also needs a connected network.
            JobRequest.Builder builder = new JobRequest.Builder(JOB_TAG)
                    .setExecutionWindow(windowStartTime, windowEndTime)
                    .setUpdateCurrent(true)
                    .setExtras(extras);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
                builder.setRequirementsEnforced(true);
            }
            builder.build().schedule();
        }
    }
}
