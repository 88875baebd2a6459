/*
 * Builds WiFi helpers from a Context. createWifiManager returns null when no WifiManager service
 * is available, and createNetworkConfigurator then throws IllegalArgumentException from the
 * WifiNetworkConfigurator constructor.
 */
package com.welririo.client.systemservices.wifi;

import android.content.Context;

public final class WifiFactory {

    public static WifiOperations createWifiManager(Context context) {
        WifiManagerWrapper wifiManagerWrapper = new WifiManagerWrapper(context);
        return wifiManagerWrapper.isAvailable() ? wifiManagerWrapper : null;
    }

    public static NetworkConfigurator createNetworkConfigurator(Context context) {
        return new WifiNetworkConfigurator(createWifiManager(context));
    }
}
