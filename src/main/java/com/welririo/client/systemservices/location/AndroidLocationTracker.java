package com.welririo.client.systemservices.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

import com.welririo.client.settings.SettingsStore;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants.FeatureState;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * LocationTracker on the platform LocationManager. Updates are requested with PendingIntents that
 * broadcast TRACK_LOCATION (tracking) or TRACK_LOCATION_SINGLE (one report) to
 * LocationBroadcastReceiver; the request code is the provider code.
 */
class AndroidLocationTracker implements LocationTracker {

    private static final String TAG = "LocationTracker";

    private static final LocationProvider[] PROVIDERS = {LocationProvider.GPS, LocationProvider.NETWORK, LocationProvider.PASSIVE};

    // The NMEA listener and the latest fix outlive this instance, which ServiceLocator builds per call.
    private static OnNmeaMessageListener nmeaListener;
    static volatile NmeaFix latestNmeaFix;

    private final Context context;
    private final LocationManager locationManager;

    AndroidLocationTracker(Context aContext) {
        context = aContext;
        locationManager = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void initialize() {
        ArmLogger.debug(TAG, "initialize()");
        SettingsStore settings = ServiceLocator.getSettings();
        for (LocationProvider provider : PROVIDERS) {
            if (settings.getLocationTrackingState(provider) == FeatureState.ENABLED) {
                enableLocationTracking(provider, settings.getLocationTrackingMinTime(provider), settings.getLocationTrackingMinDistance(provider));
            }
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdate() {
        ArmLogger.debug(TAG, "requestLocationUpdate()");
        SettingsStore settings = ServiceLocator.getSettings();
        for (LocationProvider provider : PROVIDERS) {
            if (settings.getLocationTrackingState(provider) == FeatureState.ENABLED && Utils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                try {
                    locationManager.requestSingleUpdate(provider.getValue(), createPendingIntent(LocationBroadcastReceiver.TRACK_LOCATION_SINGLE, provider));
                } catch (SecurityException | IllegalArgumentException e) {
                    ArmLogger.warn(TAG, e, "requestLocationUpdate() failed, aProvider=" + provider);
                }
            }
        }
    }

    @Override
    public void disableProvider(LocationProvider aProvider) {
        ArmLogger.debug(TAG, "disableProvider(), aProvider=" + aProvider);
        locationManager.removeUpdates(createPendingIntent(LocationBroadcastReceiver.TRACK_LOCATION, aProvider));
        if (aProvider == LocationProvider.GPS && nmeaListener != null) {
            locationManager.removeNmeaListener(nmeaListener);
            nmeaListener = null;
        }
        ServiceLocator.getSettings().edit().putLocationTrackingState(aProvider, FeatureState.DISABLED).apply();
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean enableLocationTracking(LocationProvider aProvider, long aMinTime, Float aMinDistance) {
        ArmLogger.debug(TAG, "enableLocationTracking(), aProvider=" + aProvider + ", aMinTime=" + aMinTime + ", aMinDistance=" + aMinDistance);
        float minDistance = aMinDistance != null ? aMinDistance : 0f;
        if (aProvider == LocationProvider.UNKNOWN || !Utils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || !locationManager.getAllProviders().contains(aProvider.getValue())) {
            return false;
        }
        try {
            locationManager.requestLocationUpdates(aProvider.getValue(), aMinTime, minDistance, createPendingIntent(LocationBroadcastReceiver.TRACK_LOCATION, aProvider));

            // Satellite data is collected from the NMEA sentences of the GPS provider when the
            // policy asks for it (API 24 and later).
            if (aProvider == LocationProvider.GPS && ServiceLocator.getSettings().isCollectSatelliteData()
                    && nmeaListener == null && ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.NOUGAT)) {
                nmeaListener = (aMessage, aTimestamp) -> {
                    NmeaFix fix = Utils.parseGpgsaSentence(aTimestamp, aMessage);
                    if (fix != null) {
                        latestNmeaFix = fix;
                    }
                };
                locationManager.addNmeaListener(nmeaListener, new Handler(Looper.getMainLooper()));
            }
        } catch (SecurityException | IllegalArgumentException e) {
            ArmLogger.warn(TAG, e, "enableLocationTracking() failed");
            return false;
        }

        ServiceLocator.getSettings().edit()
                .putLocationTrackingState(aProvider, FeatureState.ENABLED)
                .putLocationTrackingMinTime(aProvider, aMinTime)
                .putLocationTrackingMinDistance(aProvider, minDistance)
                .apply();
        return true;
    }

    @Override
    public FeatureState getLocationProviderState(LocationProvider aProvider) {
        if (aProvider.getValue() == null || !locationManager.getAllProviders().contains(aProvider.getValue())) {
            return FeatureState.NOT_SUPPORTED;
        }
        return locationManager.isProviderEnabled(aProvider.getValue()) ? FeatureState.ENABLED : FeatureState.DISABLED;
    }

    @Override
    public FeatureState getLocationServiceState() {
        boolean enabled;
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.PIE)) {
            enabled = locationManager.isLocationEnabled();
        } else {
            enabled = getLocationProviderState(LocationProvider.GPS) == FeatureState.ENABLED
                    || getLocationProviderState(LocationProvider.NETWORK) == FeatureState.ENABLED;
        }
        return enabled ? FeatureState.ENABLED : FeatureState.DISABLED;
    }

    private PendingIntent createPendingIntent(String aAction, LocationProvider aProvider) {
        Intent intent = new Intent(aAction).setPackage(context.getPackageName()).putExtra("provider", aProvider.getCode());
        return PendingIntent.getBroadcast(context, aProvider.getCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
