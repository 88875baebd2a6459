/*
 * Saves or removes WiFi networks by SSID and reports failures as a WifiException.
 */
package com.welririo.client.systemservices.wifi;

import java.util.Set;

public interface NetworkConfigurator {

    void saveNetwork(String ssid, boolean hiddenSSID, String preSharedKey) throws WifiException;
    void removeNetworks(Set<String> ssids) throws WifiException;
}
