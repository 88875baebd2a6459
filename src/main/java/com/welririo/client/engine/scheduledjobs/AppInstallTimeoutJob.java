/*
 * Schedules a worker for each deployed package; when it runs, it broadcasts an install timeout and
 * may report the deployment as failed. scheduleJob stores the package name and deployment type in
 * Data under the keys identifier and type, and n() reads the same keys back, so both sides must
 * keep those keys in step. Every request is enqueued under the single name TAG with the APPEND
 * policy.
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welririo.client.v2.R;

import d2.n0_2;
import d2.x_2;

import core.DeploymentStatus;
import core.DeploymentType;
import core.LauncherService;

import logging.Logger;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppInstallTimeoutJob extends Worker {

    private static final String TAG = "AppInstallTimeoutJob";
    /**
     * Passed to k in milliseconds: 15 * 60 * 1000 = 900000.
     */
    private static final long TIMEOUT_TIME = 15; // in minutes

    public AppInstallTimeoutJob(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    public static UUID scheduleJob(String aPackageName, DeploymentType aDeploymentType) {
        Logger.debug(TAG, "scheduleJob(), aPackageName=" + aPackageName + ", aDeploymentType=" + aDeploymentType);

        Data inputData = new Data.Builder()
                .h("identifier", aPackageName)
                .h("type", aDeploymentType.getValue())
                .a();

        x_2 jobRequest =
                new x_2.a_2(AppInstallTimeoutJob.class)
                        .k(TIMEOUT_TIME * 60 * 1000, TimeUnit.MILLISECONDS)
                        .l(inputData)
                        .a(TAG)
                        .b();

        n0_2.h().f(TAG, d2.i_2.APPEND, jobRequest);
        // Returns the UUID from the built request's a(), so the caller keeps a handle to this
        // particular request.
        return jobRequest.a();
    }

    @Override
    public ListenableWorker.Result n() {
        String packageName = e().f("identifier");
        DeploymentType deploymentType = DeploymentType.fromValue(e().f("type"));

        Logger.debug(TAG, "doWork(), packageName=" + packageName + ", deploymentType=" + deploymentType);

        Intent intent = new Intent("com.welririo.client.systemservices.applications.INSTALL_TIMED_OUT");
        intent.putExtra("identifier", packageName);
        intent.putExtra("type", deploymentType);
        // The broadcast goes out on every run, even for an UNKNOWN type; only the failure report
        // below depends on the type.
        a().sendBroadcast(intent);

        ListenableWorker.Result result;
        // A known type is reported as FAILED with code 3 and the timeout message, and the run
        // yields Result.c(). UNKNOWN skips the report and yields Result.a().
        if (deploymentType != DeploymentType.UNKNOWN) {
            LauncherService.getDeploymentReporter().report(DeploymentStatus.FAILED, deploymentType, packageName,3,
                    a().getString(R.string.app_deployment_error_timeout));

            result = ListenableWorker.Result.c();
        } else {
            result = ListenableWorker.Result.a();
        }

        return result;
    }
}
