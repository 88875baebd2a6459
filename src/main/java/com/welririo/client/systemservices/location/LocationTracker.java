package com.welririo.client.systemservices.location;

import com.welririo.common.Constants;

/**
 * Location tracking per provider. Obtained through ServiceLocator.getLocationTracker(); the
 * tracking state of each provider is kept in the settings, and locations reach the server through
 * LocationBroadcastReceiver.
 */
public interface LocationTracker {

    /**
     * Restarts tracking for the providers stored as enabled.
     */
    void initialize();

    /**
     * Requests one location report from each enabled provider.
     */
    void requestLocationUpdate();

    void disableProvider(Constants.LocationProvider aProvider);

    /**
     * @return false if tracking could not be started
     */
    boolean enableLocationTracking(Constants.LocationProvider aProvider, long aMinTime, Float aMinDistance);

    Constants.FeatureState getLocationProviderState(Constants.LocationProvider aProvider);

    Constants.FeatureState getLocationServiceState();
}
