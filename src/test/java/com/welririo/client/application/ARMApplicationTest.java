package com.welririo.client.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evernote.android.job.JobManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ARMApplicationTest {

    private ARMApplication application;

    @Before
    public void setUp() throws Exception {
        application = (ARMApplication) RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
        JobManager.create(application).cancelAll();
    }

    @Test
    public void newDeviceStartsWithoutQuery() {
        application.onCreate();

        SettingsStore settings = ServiceLocator.getSettings();
        assertSame(application, ARMApplication.getContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnexpectedExceptionHandler);
        // the client version is stored near the end of onCreate
        assertEquals(221, settings.getInstalledClientVersion());
        assertFalse(settings.hasSettings());
        assertTrue(JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());
    }

    @Test
    public void enrolledDeviceMigratesOldSettingsAndQueries() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        preferences.edit()
                .putString("server_guid", "0123abcd-0000-0000-0000-000000000001")
                .putString("polling_interval", "1800")
                .putString("inventory_interval", "600")
                .putBoolean("location_tracking_status", true)
                .putString("reset_password_token_status", "3")
                .putBoolean("syncing", true)
                .commit();

        application.onCreate();

        SettingsStore settings = ServiceLocator.getSettings();
        assertEquals(30, settings.getQueryInterval());
        assertEquals(10, settings.getInventoryInterval());
        assertEquals(Constants.FeatureState.ENABLED, settings.getLocationTrackingState(Constants.LocationProvider.PASSIVE));
        assertEquals(Constants.ActivationStatus.INACTIVE, settings.getResetPasswordTokenStatus());
        assertFalse(settings.isSyncing());
        assertFalse(preferences.contains("polling_interval"));
        assertEquals(221, settings.getInstalledClientVersion());
        assertFalse(JobManager.instance().getAllJobRequestsForTag("InitialQueryJob").isEmpty());
    }
}
