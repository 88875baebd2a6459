package com.welririo.client.systemservices.location;

import android.content.Context;

/**
 * Every call builds a new instance.
 */
public final class LocationManagerFactory {

    public static LocationTracker createLocationManager(Context aContext) {
        return new AndroidLocationTracker(aContext);
    }
}
