/*
 * Schedules a worker that, when run, sends one newly created LocationReport through the launcher's
 * location reporter and returns Result.c().
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import d2.n0_2;
import d2.x_2;

import core.LauncherService;

import location.LocationReport;

import logging.Logger;

import java.util.concurrent.TimeUnit;

public class LocationReportJob extends Worker {

    private static final String TAG = "LocationReportJob";

    public LocationReportJob(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static String scheduleJob() {
        Logger.debug(TAG, "scheduleJob()");

        x_2 jobRequest =
                new x_2.a_2(LocationReportJob.class)
                        .k(60 * 1000, TimeUnit.MILLISECONDS)
                        .a(TAG)
                        .b();

        // Uses the fixed name TAG with KEEP and passes 60000 ms (one minute) to k. The returned
        // string is the request's a() value.
        n0_2.h().f(TAG, d2.i_2.KEEP, jobRequest);
        return jobRequest.a().toString();
    }

    @Override
    public ListenableWorker.Result n() {
        LauncherService.getLocationReporter().send(LocationReport.create());
        return ListenableWorker.Result.c();
    }
}
