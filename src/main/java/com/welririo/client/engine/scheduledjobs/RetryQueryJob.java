/*
 * Schedules another query attempt after a wait that grows with the stored retry count, and gives
 * up by resetting the count to 0 once no wait applies. Each run does the usual BaseQueryJob query
 * and then re-enqueues PeriodicQueryJob.
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import d2.d_2;
import d2.i_2;
import d2.n0_2;
import d2.o0_2;
import d2.v_2;
import d2.x_2;

import config.ClientConfig;

import core.LauncherService;

import logging.Logger;

import java.util.concurrent.TimeUnit;

public class RetryQueryJob extends BaseQueryJob {

    protected static final String TAG = "RetryQueryJob";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    public RetryQueryJob(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    public static void scheduleJob() {

        ClientConfig cfg = LauncherService.getClientConfig();

        int retryCount = cfg.getRetryCount();
        int waitTimeInSeconds = 0;
        // Counts 1 to 6 map to 5, 10, 30, 60, 300 and 600 seconds. Any other count, including 0,
        // negative values and 7 or more, leaves the wait at 0.
        switch (retryCount) {
            case 1:
                waitTimeInSeconds = 5;
                break;
            case 2:
                waitTimeInSeconds = 10;
                break;
            case 3:
                waitTimeInSeconds = 30;
                break;
            case 4:
                waitTimeInSeconds = 60;
                break;
            case 5:
                waitTimeInSeconds = 5 * 60;
                break;
            case 6:
                waitTimeInSeconds = 10 * 60;
                break;
        }


        Logger.debug(TAG, "scheduleJob(), retryCount=" + retryCount + ", waitTimeInSeconds=" + waitTimeInSeconds);

        if (waitTimeInSeconds == 0) {
            Logger.warn(TAG, "scheduleJob(), giving up after multiple retries");
            cfg.edit().setRetryCount(0).save();
        } else {

            o0_2.a_2 jobRequestBuilder = new x_2.a_2(RetryQueryJob.class).
                    a(TAG)
                    .k(waitTimeInSeconds, TimeUnit.SECONDS);

            // When requiresNetwork is true, the request carries a constraint built from
            // v_2.CONNECTED, as in PeriodicQueryJob.
            if (cfg.requiresNetwork()) {
                jobRequestBuilder.i(new d_2.a_2().b(v_2.CONNECTED).a());
            }

            n0_2.h().f(TAG, i_2.REPLACE, (x_2) jobRequestBuilder.b());
        }
    }

    @Override
    public ListenableWorker.Result n() {
        ListenableWorker.Result result = super.n();

        // Runs after the base query whatever it returned, so every retry run puts the periodic job
        // back and replaces the request enqueued under that job's name.
        PeriodicQueryJob.scheduleJob();

        return result;
    }
}
