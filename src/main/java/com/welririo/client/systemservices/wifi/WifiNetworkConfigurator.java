/*
 * Adds, updates and removes saved WiFi networks through a WifiOperations object. If WiFi starts
 * out disabled, a call turns it on for its own duration and off again afterwards. Saving looks up
 * any existing entry, fills in its fields, then adds or updates it, saves, and enables it, in that
 * order. Removal looks up each SSID the same way and saves once at the end.
 */
package com.welririo.client.systemservices.wifi;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Set;

class WifiNetworkConfigurator implements NetworkConfigurator {

    private final WifiOperations wifiManager;

    /**
     * Null is rejected, so createNetworkConfigurator fails on a device where the WiFi service is
     * unavailable.
     */
    public WifiNetworkConfigurator(WifiOperations wifiManager) {
        if (wifiManager == null) {
            throw new IllegalArgumentException("Null is not a legal value for parameters");
        }

        this.wifiManager = wifiManager;
    }

    @Override
    public void saveNetwork(String ssid, boolean hiddenSSID, String preSharedKey) throws WifiException {
        // TextUtils.isEmpty treats both null and the empty string as missing. This check runs
        // before the try, so WiFi state is untouched when it throws.
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("SSID is a mandatory parameter");
        }

        // Check if WiFi is disabled, and attempt to temporarily enable it if necessary
        boolean tmpWifiDisabled = wifiManager.isDisabled();

        // WiFi enabled by this call is turned off again on every way out, a WifiException included.
        try {
            // If WiFi started disabled and cannot be turned on, the call fails with WIFI_DISABLED.
            // The finally block then finds WiFi still disabled and does nothing.
            if (tmpWifiDisabled && !wifiManager.setWifiEnabled(true)) {
                throw new WifiException(WifiException.ErrorCode.WIFI_DISABLED);
            }
            saveConfiguration(ssid, hiddenSSID, preSharedKey);
        } catch (WifiException ex) {
            ArmLogger.verbose("WifiNetworkHandler", ex);
            throw ex;
        } finally {
            // If WiFi was temporarily enabled - disable again
            if (!wifiManager.isDisabled() && tmpWifiDisabled) {
                // Only WiFi that this call turned on is turned off again; WiFi that was already on
                // stays on.
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    @Override
    public void removeNetworks(Set<String> ssids) throws WifiException {
        // An empty set is allowed: no network is removed, but the configuration is still saved.
        if (ssids == null) {
            throw new IllegalArgumentException("Null is not a legal value for SSIDs parameter");
        }

        // Check if WiFi is disabled, and attempt to temporarily enable it if necessary
        boolean tmpWifiDisabled = wifiManager.isDisabled();

        try {
            if (tmpWifiDisabled && !wifiManager.setWifiEnabled(true)) {
                throw new WifiException(WifiException.ErrorCode.WIFI_DISABLED);
            }

            for (String ssid : ssids) {
                WifiConfiguration configuration = findConfiguration(ssid);
                // An SSID with no saved configuration is skipped. The first failed removal stops
                // the loop and also skips the save below.
                if (configuration != null && !wifiManager.removeNetwork(configuration.networkId)) {
                    throw new WifiException(WifiException.ErrorCode.REMOVING_NETWORK_FAILED);
                }
            }

            // Save the configuration
            if (!wifiManager.saveConfiguration()) {
                throw new WifiException(WifiException.ErrorCode.SAVING_CONFIGURATION_FAILED);
            }
        } catch (WifiException ex) {
            ArmLogger.verbose("WifiNetworkHandler", ex);
            throw ex;
        } finally {
            // If WiFi was temporarily enabled - disable again
            if (!wifiManager.isDisabled() && tmpWifiDisabled) {
                wifiManager.setWifiEnabled(false);
            }
        }
    }

    private void saveConfiguration(String ssid, boolean hiddenSSID, String preSharedKey) throws WifiException {
        // Existing configuration, if exists
        WifiConfiguration configuration = findConfiguration(ssid);
        // When there is no match, a fresh configuration is added. When there is a match, the
        // object from getConfiguredNetworks is edited in place and passed to updateNetwork with
        // its existing networkId.
        boolean newConfiguration = (configuration == null);

        // If new configuration, create a new WifiConfiguration
        if (newConfiguration) {
            configuration = new WifiConfiguration();
            // The SSID is stored wrapped in double quotes, so MyNet becomes "MyNet".
            // findConfiguration compares against this same quoted form.
            configuration.SSID = "\"" + ssid + "\"";
        }
        ArmLogger.debug("WifiNetworkHandler", "saveConfiuration(), found existing configuration with SSID \"" + ssid + "\": " + !newConfiguration);

        // Set general config parameters
        configuration.hiddenSSID = hiddenSSID;
        // Status, priority and BSSID are reset on every save, overwriting whatever an existing
        // entry held.
        configuration.status = android.net.wifi.WifiConfiguration.Status.DISABLED;
        configuration.priority = 40;
        configuration.BSSID = null;

        // Set security parameters
        configuration.preSharedKey = (TextUtils.isEmpty(preSharedKey) ? null : ("\"" + preSharedKey + "\""));

        // Set Key Management
        Utils.setBit(configuration.allowedKeyManagement, WifiConfiguration.KeyMgmt.NONE, TextUtils.isEmpty(preSharedKey));
        // With a null or empty key, preSharedKey becomes null, NONE gets true and WPA_PSK gets
        // false. A key such as secret is stored quoted, and both flags flip.
        Utils.setBit(configuration.allowedKeyManagement, WifiConfiguration.KeyMgmt.WPA_PSK, !TextUtils.isEmpty(preSharedKey));
        Utils.setBit(configuration.allowedKeyManagement, WifiConfiguration.KeyMgmt.IEEE8021X, false);
        Utils.setBit(configuration.allowedKeyManagement, WifiConfiguration.KeyMgmt.WPA_EAP, false);
        Utils.setBit(configuration.allowedAuthAlgorithms, WifiConfiguration.AuthAlgorithm.LEAP, false);
        Utils.setBit(configuration.allowedAuthAlgorithms, WifiConfiguration.AuthAlgorithm.OPEN, false);
        Utils.setBit(configuration.allowedAuthAlgorithms, WifiConfiguration.AuthAlgorithm.SHARED, false);

        // Set Group Ciphers
        Utils.setBit(configuration.allowedGroupCiphers, WifiConfiguration.GroupCipher.CCMP, true);
        Utils.setBit(configuration.allowedGroupCiphers, WifiConfiguration.GroupCipher.TKIP, true);
        Utils.setBit(configuration.allowedGroupCiphers, WifiConfiguration.GroupCipher.WEP104, true);
        Utils.setBit(configuration.allowedGroupCiphers, WifiConfiguration.GroupCipher.WEP40, true);
        Utils.setBit(configuration.allowedPairwiseCiphers, WifiConfiguration.PairwiseCipher.CCMP, true);
        Utils.setBit(configuration.allowedPairwiseCiphers, WifiConfiguration.PairwiseCipher.TKIP, true);
        Utils.setBit(configuration.allowedPairwiseCiphers, WifiConfiguration.PairwiseCipher.NONE, false);
        Utils.setBit(configuration.allowedProtocols, WifiConfiguration.Protocol.RSN, true);
        Utils.setBit(configuration.allowedProtocols, WifiConfiguration.Protocol.WPA, true);

        // Set WEP parameters
        configuration.wepTxKeyIndex = 0;
        // All four WEP key slots, indexes 0 to 3, are cleared and the transmit index is reset to
        // 0.
        for (int i = 0; i < 4; i++) {
            configuration.wepKeys[i] = null;
        }

        // Either add the configuration as a new network or update an old one
        int networkId = newConfiguration ? wifiManager.addNetwork(configuration) : wifiManager.updateNetwork(configuration);
        // Both addNetwork and updateNetwork return -1 on failure, and the error code records which
        // of the two was attempted.
        if (networkId == -1) {
            throw new WifiException(newConfiguration ? WifiException.ErrorCode.ADDING_NETWORK_FAILED : WifiException.ErrorCode.UPDATING_NETWORK_FAILED);
        }
        ArmLogger.debug("WifiNetworkHandler", "saveConfiguration(), network " + (newConfiguration ? "added" : "updated") + " successfully");

        // Save the configuration
        if (!wifiManager.saveConfiguration()) {
            throw new WifiException(WifiException.ErrorCode.SAVING_CONFIGURATION_FAILED);
        }
        ArmLogger.debug("WifiNetworkHandler", "saveConfiguration(), configuration saved successfully");

        // Enable the configuration
        if (!wifiManager.enableNetwork(networkId, false)) {
            // enableNetwork gets false for disableOthers, so other networks are left as they are.
            // When this fails, the network has already been saved.
            throw new WifiException(WifiException.ErrorCode.ENABLING_NETWORK_FAILED);
        }
        ArmLogger.debug("WifiNetworkHandler", "saveConfiguration(), network enabled successfully");
    }

    /**
     * Finds an existing configuration from managed networks based on SSID name
     */
    private WifiConfiguration findConfiguration(String ssid) {
        // The network list is fetched again on every call, so removeNetworks queries it once per
        // SSID. The first entry whose SSID equals the quoted name is returned, or null if none
        // matches.
        for (WifiConfiguration configuration : wifiManager.getConfiguredNetworks()) {
            if (configuration.SSID.equals("\"" + ssid + "\"")) {
                return configuration;
            }
        }
        return null;
    }
}
