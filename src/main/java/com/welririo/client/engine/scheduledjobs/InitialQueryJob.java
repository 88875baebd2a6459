/*
 * Schedules the first query so it lands one query interval after the last connection, or almost at
 * once when forced, never connected or overdue. The query itself runs through BaseQueryJob, and
 * this request always passes reschedule_periodic_query_job as true.
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import d2.i_2;
import d2.n0_2;
import d2.o0_2;
import d2.x_2;

import config.ClientConfig;

import core.LauncherService;

import logging.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class InitialQueryJob extends BaseQueryJob {

    protected static final String TAG = "InitialQueryJob";

    @Override
    protected String getLogTag() {
        return TAG;
    }

    public InitialQueryJob(Context appContext, WorkerParameters params) {

        super(appContext, params);
    }

    public static void scheduleQuery(boolean aForceQuery, boolean aForceInventorySending) {
        ClientConfig cfg = LauncherService.getClientConfig();

        // Without valid identifiers, only a forced query is scheduled; otherwise the call just
        // logs and returns.
        if (cfg.hasNoValidIdentifiers() && !aForceQuery) {
            Logger.warn(TAG, "scheduleJob(), ignoring scheduling of next query (device has no valid identifiers)");
        } else {

            long lastConnection = cfg.getLastConnection();
            // getQueryInterval is taken in minutes and converted to milliseconds, so 60 becomes
            // 3600000.
            long queryInterval = cfg.getQueryInterval() * 60L * 1000;
            long now = new Date().getTime();

            boolean queryImmediately = false;

            if (aForceQuery || lastConnection <= 0) {
                queryImmediately = true;
            } else if (now - lastConnection > queryInterval) {
                queryImmediately = true;
            }

            long startTime = 500;

            if (!queryImmediately) {
                long diff = now - lastConnection;
                // Waits out the rest of the interval, never less than 500 ms. For example, an
                // interval of 3600000 with the last connection 2700000 ms ago gives a startTime of
                // 900000, which is 15 minutes.
                startTime = Math.max(500, queryInterval - diff);
            }

            Logger.debug(TAG, "scheduleJob(), lastConnection=" + lastConnection + ", queryInterval=" + queryInterval + ", queryImmediately=" + queryImmediately + ", startTime=" + startTime + ", aForceQuery=" + aForceQuery + ", aForceInventorySending=" + aForceInventorySending);

            Data inputData = new Data.Builder()
                    .e("force_inventory_sending", aForceInventorySending)
                    .e("reschedule_periodic_query_job", true)
                    .a();

            // only one instance of this job at a time
            o0_2.a_2 jobRequestBuilder = new x_2.a_2(InitialQueryJob.class).
                    a(TAG)
                    .k(startTime, TimeUnit.MILLISECONDS)
                    .l(inputData);

            // Enqueued with REPLACE under the fixed name TAG, which every call shares.
            n0_2.h().f(TAG, i_2.REPLACE, (x_2) jobRequestBuilder.b());
        }
    }

}
