/*
 * Holds the WiFi calls that WifiNetworkConfigurator relies on, implemented here by
 * WifiManagerWrapper. Callers treat -1 from addNetwork or updateNetwork, and false from the
 * boolean calls, as failure.
 */
package com.welririo.client.systemservices.wifi;

import android.net.wifi.WifiConfiguration;

import java.util.List;

public interface WifiOperations {

    boolean setWifiEnabled(boolean enabled);

    int addNetwork(WifiConfiguration config);
    int updateNetwork(WifiConfiguration config);
    boolean removeNetwork(int netId);

    boolean saveConfiguration();
    boolean enableNetwork(int netId, boolean disableOthers);

    boolean isDisabled();
    boolean isHotspotEnabled() throws WifiException;

    List<WifiConfiguration> getConfiguredNetworks();
    String getMacAddress();
}
