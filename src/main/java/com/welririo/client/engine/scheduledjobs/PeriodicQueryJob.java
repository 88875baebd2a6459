/*
 * Builds an e0_2 request for the query worker from the configured interval, with the query itself
 * coming from BaseQueryJob. The request is enqueued under the name TAG with REPLACE and needs a
 * connected network only when the config requires one.
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.WorkerParameters;

import d2.d_2;
import d2.e0_2;
import d2.h_2;
import d2.n0_2;
import d2.o0_2;
import d2.v_2;

import config.ClientConfig;

import core.LauncherService;

import logging.Logger;

import java.util.concurrent.TimeUnit;

public class PeriodicQueryJob extends BaseQueryJob {

    public PeriodicQueryJob(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    protected static final String TAG = "PeriodicQueryJob";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    public static void scheduleJob() {

        Logger.debug(TAG, "scheduleJob()");

        ClientConfig cfg = LauncherService.getClientConfig();

        // The interval is raised to at least 15 minutes, and half of it, rounded down, is passed
        // as the second duration. A setting of 10 gives 15 and 7, and a setting of 60 gives 60 and
        // 30.
        long queryInterval = Math.max(cfg.getQueryInterval(),15);

        // we want only one instance of this job
        o0_2.a_2 jobRequestBuilder = (e0_2.a_2)
                new e0_2.a_2(PeriodicQueryJob.class,queryInterval, TimeUnit.MINUTES, queryInterval / 2, TimeUnit.MINUTES)
                        .a(TAG);

        if (cfg.requiresNetwork()) {
            jobRequestBuilder.i(new d_2.a_2().b(v_2.CONNECTED).a());
        }

        n0_2.h().e(TAG, h_2.REPLACE, (e0_2) jobRequestBuilder.b());
    }

}
