/*
 * Schedules a worker for each notification id; when it runs, it removes that notification, and for
 * id 140 it also tells the timeout listener. The id travels in Data under the key identifier,
 * written by scheduleTimeout and read back by n().
 */
package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import d2.i_2;
import d2.n0_2;
import d2.x_2;

import core.LauncherService;

import logging.Logger;

import java.util.concurrent.TimeUnit;

public class NotificationTimeoutJob extends Worker {

    private static final String TAG = "NotificationTimeoutJob";
    /**
     * Passed to k in milliseconds: 1 * 60 * 1000 = 60000.
     */
    private static final long TIMEOUT_TIME = 1; // in minutes

    public NotificationTimeoutJob(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    public static void scheduleTimeout(int aNotificationId)
    {
        Logger.debug(TAG, "scheduleJob(), aNotificationId=" + aNotificationId);

        Data inputData = new Data.Builder()
                .g("identifier", aNotificationId)
                .a();

        x_2 jobRequest =
                new x_2.a_2(NotificationTimeoutJob.class)
                        .k(TIMEOUT_TIME * 60 * 1000, TimeUnit.MILLISECONDS)
                        .l(inputData)
                        .a(TAG)
                        .b();

        // The name includes the id, for example NotificationTimeoutJob_140. Each id therefore has
        // its own entry, and scheduling the same id again applies REPLACE to that entry only.
        n0_2.h().f(TAG + "_" + aNotificationId, i_2.REPLACE, jobRequest);
    }

    @Override
    public ListenableWorker.Result n() {
        int notificationId = e().getInt("identifier", 0);

        Logger.debug(TAG, "doWork(), notificationId=" + notificationId);

        ListenableWorker.Result result;
        // The lookup defaults to 0, so a missing, zero or negative id removes nothing and yields
        // Result.a().
        if (notificationId > 0) {
            LauncherService.getNotifications().remove(notificationId);

            if(notificationId == 140)
            {
                LauncherService.getNotificationTimeoutListener().onNotificationTimedOut();
            }

            result = ListenableWorker.Result.c();
        } else {
            result = ListenableWorker.Result.a();
        }

        return result;
    }

}
