package com.welririo.client.systemservices.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.welririo.client.engine.action.Location2;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

/**
 * Registered by ARMDeviceAdminService. TRACK_LOCATION and TRACK_LOCATION_SINGLE carry a location
 * from LocationManager, which is sent to the server as a Location2 report; a tracked location is
 * sent only when the provider's minimum time has passed since the last reported one. A low battery
 * requests one last report from the enabled providers.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {

    public static final String TRACK_LOCATION = "com.welririo.client.systemservices.location.TRACK_LOCATION";
    public static final String TRACK_LOCATION_SINGLE = "com.welririo.client.systemservices.location.TRACK_LOCATION_SINGLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.verbose("LocationBroadcastReceiver", "onReceive(), action=" + intent.getAction());

        if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
            ServiceLocator.getLocationTracker().requestLocationUpdate();
            return;
        }

        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        LocationProvider provider = LocationProvider.fromCode(intent.getIntExtra("provider", 0));
        if (location == null || provider == LocationProvider.UNKNOWN) {
            return;
        }

        SettingsStore settings = ServiceLocator.getSettings();
        if (TRACK_LOCATION.equals(intent.getAction())
                && location.getTime() - settings.getLastLocationReportedTime(provider) < settings.getLocationTrackingMinTime(provider)) {
            ArmLogger.verbose("LocationBroadcastReceiver", "onReceive(), minimum time not reached, aProvider=" + provider);
            return;
        }

        Location2 report = new Location2();
        report.setLatitude(location.getLatitude());
        report.setLongitude(location.getLongitude());
        report.setFixTime(location.getTime());
        report.setProvider(provider);

        NmeaFix fix = AndroidLocationTracker.latestNmeaFix;
        if (provider == LocationProvider.GPS && settings.isCollectSatelliteData() && fix != null) {
            report.setNmeaTimestamp(fix.getTimestamp());
            report.setHdop(fix.getPdop());
            report.setVdop(fix.getVdop());
            report.setSatelliteCount(fix.getSatelliteCount());
        }

        ServiceLocator.getConnectionManager().sendLocation(report, provider, location.getTime());
    }
}
