package com.evernote.android.job;

import android.content.Context;
import android.os.Bundle;

/**
 * Runs a scheduled android-job job at once (Robolectric does not run the platform job service).
 */
public final class SysJobRunner {

    public static Job.Result run(Context aContext, int aJobId) {
        JobRequest request = JobManager.instance().getJobRequest(aJobId);
        Job job = JobManager.instance().getJobCreatorHolder().createJob(request.getTag());
        return job.setContext(aContext).setRequest(request, Bundle.EMPTY).runJob();
    }

    public static Job.Result runLatest(Context aContext, String aTag) {
        int id = -1;
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(aTag)) {
            id = Math.max(id, request.getJobId());
        }
        return run(aContext, id);
    }
}
