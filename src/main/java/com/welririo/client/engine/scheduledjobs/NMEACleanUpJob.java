package com.welririo.client.engine.scheduledjobs;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import d2.e0_2;
import d2.h_2;
import d2.n0_2;
import d2.o0_2;

import database.DatabaseFactory;
import database.NmeaBackupDatabase;
import database.NmeaDatabase;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class NMEACleanUpJob extends Worker {

    private static final String TAG = "NMEACleanUpJob";

    public NMEACleanUpJob(Context appContext, WorkerParameters params){
        super(appContext, params);
    }

    public static void scheduleJob() {
        Logger.debug(TAG, "scheduleJob()");

        // only one instance of this job at a time
        o0_2.a_2 jobRequestBuilder = (e0_2.a_2)
                new e0_2.a_2(NMEACleanUpJob.class,15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)
                        .a(TAG);

        n0_2.h().e(TAG, h_2.KEEP, (e0_2) jobRequestBuilder.b());
    }

    @Override
    public ListenableWorker.Result n() {

        //create db access objects
        NmeaDatabase nmeaDb = DatabaseFactory.getNmeaDatabase(a());
        // The backup database is opened only when sequences exist, so it is closed inside that
        // branch.
        NmeaBackupDatabase nmeaCopyDb = null;

        //get all NMEA sequences
        Map<Integer, Long> nmeaItems = nmeaDb.getSequences();

        // Taken before matching, so every removal in this run carries the same time.
        long timeOfRemoving = System.currentTimeMillis();

        if (!nmeaItems.isEmpty()) {

            //create the list for removed ids
            List<Integer> removerdItemIdList = new ArrayList<Integer>();

            //sort backup items by timestamp descending
            nmeaCopyDb = DatabaseFactory.getNmeaBackupDatabase(a());
            Map<Integer, Long> nmeaBackupItems = nmeaCopyDb.getItems();
            //sort the incoming database
            Map<Long, Integer> nmeaBackupSorted = new TreeMap<Long, Integer>((lhs, rhs) -> compareReversed(lhs, rhs));

            for (Map.Entry<Integer, Long> x : nmeaBackupItems.entrySet()) {
                nmeaBackupSorted.put(x.getValue(), (Integer) x.getKey());
            }


            //find the nearest item for the backuped sequences
            for (Map.Entry<Integer, Long> x : nmeaItems.entrySet()) {


                for (Map.Entry<Long, Integer> y : nmeaBackupSorted.entrySet()) {

                    // A backup matches when its timestamp lies within 5 below the sequence time,
                    // inclusive: a sequence at 1000 matches 995 to 1000, and the newest such
                    // backup is taken.
                    if (y.getKey() <= x.getValue() && y.getKey() >= x.getValue() - 5) {
                        // Two sequences close together can add the same backup id twice.
                        removerdItemIdList.add(y.getValue());
                        break;

                    /*
                        if we found an item with smaller time stamp there's no need
                        to continue since the Map is in descending order.
                     */

                    } else {
                        // A key below the sequence time that failed the window is more than 5
                        // below it, and all later keys are smaller still.
                        if (y.getKey() < x.getValue()) {
                            break;
                        }
                    }
                }

            }

            // Called even when no item matched, with an empty list.
            nmeaCopyDb.removeItems(timeOfRemoving, removerdItemIdList);

            nmeaCopyDb.close();

        }

        nmeaDb.close();

        return ListenableWorker.Result.c();

    }

    private static int compareReversed(Long o1, Long o2) {
        return o2.compareTo(o1);
    }
}
