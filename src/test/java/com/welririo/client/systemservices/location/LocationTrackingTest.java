package com.welririo.client.systemservices.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.welririo.client.engine.ARMDeviceAdminService;
import com.welririo.client.systemservices.SysTestHost;
import com.welririo.common.CoreTestSupport;

import com.welririo.common.Constants.FeatureState;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.ServiceLocator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Location tracking per provider on LocationManager: switched on (as the location tracking policy
 * does), restarted by initialize() at app start, a fix reported to the server, and switched off;
 * without the location permission tracking is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    @After
    public void tearDown() {
        System.clearProperty("com.welririo.gateway");
    }

    @Test
    public void tracksProviderAndReportsUntilDisabled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        LocationTracker tracker = ServiceLocator.getLocationTracker();

        assertFalse(tracker.enableLocationTracking(LocationProvider.NETWORK, 60000L, 10f));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(tracker.enableLocationTracking(LocationProvider.NETWORK, 60000L, 10f));
        assertEquals(1, shadowOf(locationManager).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(FeatureState.ENABLED, ServiceLocator.getSettings().getLocationTrackingState(LocationProvider.NETWORK));
        assertEquals(60000L, ServiceLocator.getSettings().getLocationTrackingMinTime(LocationProvider.NETWORK));

        ServiceLocator.getLocationTracker().initialize();
        assertEquals(1, shadowOf(locationManager).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());

        // A fix from the provider reaches LocationBroadcastReceiver (registered by the admin
        // service) and goes to the server's gateway as a Location message.
        ServiceLocator.getSettings().edit().putServerGuid("0123ABCD-0000-0000-0000-000000000000").putClientGuid("client-1").apply();
        List<String> gateway = SysTestHost.record("/0123ABCD-0000-0000-0000-000000000000/android.ashx");
        System.setProperty("com.welririo.gateway", SysTestHost.baseUrl());
        Robolectric.buildService(ARMDeviceAdminService.class).create();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        CoreTestSupport.await(() -> gateway.stream().anyMatch(body -> body.contains("60.17") && body.contains("24.94")));

        tracker.disableProvider(LocationProvider.NETWORK);
        assertTrue(shadowOf(locationManager).getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(FeatureState.DISABLED, ServiceLocator.getSettings().getLocationTrackingState(LocationProvider.NETWORK));
    }
}
