/*
 * Holds the run logic shared by the query workers. n() queries the device only when the client is
 * configured and roaming is either allowed or not happening. Otherwise it logs the reason, and it
 * returns Result.c() in every case. Subclasses supply only the log tag.
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import config.ClientConfig;

import core.ClientUtils;
import core.LauncherService;

import logging.Logger;

public abstract class BaseQueryJob extends Worker {

    protected BaseQueryJob(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    protected abstract String getLogTag();

    @Override
    public ListenableWorker.Result n() {
        Logger.debug(getLogTag(), "doWork()");

        ClientConfig cfg = LauncherService.getClientConfig();

        if (cfg.isConfigured()) {
            if (!cfg.isRoamingAllowed() && ClientUtils.isRoaming(a())) {
                Logger.debug(getLogTag(), "doWork(), device is roaming and roaming is not allowed -> not querying");
            } else {
                queryDevice(cfg, e());
            }
        } else {
            Logger.debug(getLogTag(), "doWork(), client not configured -> not querying");
        }

        return ListenableWorker.Result.c();
    }


    /**
     * Each flag is false when inputData is null or lacks its key. InitialQueryJob sets
     * reschedule_periodic_query_job to true, while RetryQueryJob builds its request without
     * attaching Data.
     */
    private void queryDevice(ClientConfig cfg, Data inputData) {
        boolean forceInventorySending = inputData != null && inputData.getBoolean("force_inventory_sending", false);
        boolean reschedulePeriodicQueryJob = inputData != null && inputData.getBoolean("reschedule_periodic_query_job", false);
        ClientUtils.startQuery(cfg, forceInventorySending, reschedulePeriodicQueryJob);
    }

}
