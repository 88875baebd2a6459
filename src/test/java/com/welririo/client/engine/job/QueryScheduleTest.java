package com.welririo.client.engine.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;

/**
 * The query interval and window rules of the scheduled query jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryScheduleTest {

    private static final long MINUTE = 60000L;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.resetSettingsStore();
        // a new query interval reschedules the initial query (EngineJobCreator): start without jobs
        ServiceLocator.getSettings().edit().putQueryInterval(Integer.valueOf(60)).apply();
        JobManager.create(RuntimeEnvironment.getApplication()).cancelAll();
    }

    private static JobRequest only(String aTag) {
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag(aTag);
        assertEquals(1, requests.size());
        return requests.iterator().next();
    }

    private static JobRequest initialAfterConnection(long aMinutesAgo) {
        ServiceLocator.getSettings().edit().putLastConnection(Long.valueOf(System.currentTimeMillis() - aMinutesAgo * MINUTE)).apply();
        InitialQueryJob.scheduleJob(false, false);
        return only("InitialQueryJob");
    }

    @Test
    public void initialQueryWindowFollowsTheLastConnection() {
        // never connected, or the interval has passed: at once
        InitialQueryJob.scheduleJob(false, false);
        JobRequest never = only("InitialQueryJob");
        assertEquals(500L, never.getStartMs());
        assertEquals(5000L, never.getEndMs());
        assertEquals(5000L, initialAfterConnection(90).getEndMs());

        // 20 minutes after the last connection with a 60-minute interval: 20 to 40 minutes from now
        JobRequest due = initialAfterConnection(20);
        assertTrue(Math.abs(due.getStartMs() - 20 * MINUTE) < 1000L);
        assertTrue(Math.abs(due.getEndMs() - 40 * MINUTE) < 1000L);
        assertEquals(JobRequest.NetworkType.CONNECTED, due.requiredNetworkType());
    }

    @Test
    public void missingIdentifiersStopUnforcedQueries() {
        ServiceLocator.getSettings().edit().putMissingIdentifiers(true).apply();
        InitialQueryJob.scheduleJob(false, false);
        assertTrue(JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());

        InitialQueryJob.scheduleJob(true, true);
        assertTrue(only("InitialQueryJob").getExtras().getBoolean("force_inventory_sending", false));
    }

    @Test
    public void periodicQueryHasA15MinuteFloorAndHalfFlex() {
        PeriodicQueryJob.schedulePeriodicQuery();
        assertEquals(60 * MINUTE, only("PeriodicQueryJob").getIntervalMs());
        assertEquals(30 * MINUTE, only("PeriodicQueryJob").getFlexMs());

        // a stored interval below 15 minutes (the settings editor refuses to write one)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("query_interval_minutes", "5").commit();
        PeriodicQueryJob.schedulePeriodicQuery();
        assertEquals(15 * MINUTE, only("PeriodicQueryJob").getIntervalMs());
        assertEquals(15 * MINUTE / 2, only("PeriodicQueryJob").getFlexMs());
    }
}
