/*
 * Cancels a notification one minute after scheduleNotificationTimeout is called, passing the id
 * through the job extras. With setUpdateCurrent(true), a new request replaces any pending one, so
 * only the latest notification's timeout stays pending.
 */
package com.welririo.client.engine.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

public class NotificationTimeoutJob extends Job {

    private static final String JOB_TAG = "NotificationTimeoutJob";

    private static final String PARAM_IDENTIFIER = "identifier";

    @Override
    protected Result onRunJob(Params params) {
        final Result ret = Result.FAILURE;
        // A missing extra reads as 0, which the check below treats as invalid.
        int notificationId = params.getExtras().getInt(PARAM_IDENTIFIER, 0);
        ArmLogger.debug(JOB_TAG, "onRunJob(), notificationId=" + notificationId);
        if (notificationId > 0) {
            ServiceLocator.getNotificationPublisher().cancelNotification(notificationId);
            // Only id 140 (the alarm sound notification) also restores the alarm volume, after the cancel.
            if (notificationId == 140) {
                ServiceLocator.getSoundController().restoreAlarmVolume();
            }
            return Result.SUCCESS;
        } else {
            // Ids of 0 or less cancel nothing and report FAILURE.
            return ret;
        }
    }

    public static void scheduleNotificationTimeout(int aNotificationId) {
        ArmLogger.debug(JOB_TAG, "scheduleJob(), aNotificationId=" + aNotificationId);

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(PARAM_IDENTIFIER, aNotificationId);

        // setExact(60000L) runs the job once, 60 seconds from now.
        new JobRequest.Builder(JOB_TAG)
                .setExact(60000L)
                .setExtras(extras)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
