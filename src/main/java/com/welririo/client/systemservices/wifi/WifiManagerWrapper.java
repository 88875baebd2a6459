package com.welririo.client.systemservices.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.welririo.common.log.ArmLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method except isAvailable assumes wifiManager is non-null. WifiFactory only hands out
 * instances where it is.
 */
class WifiManagerWrapper implements WifiOperations {

    private final WifiManager wifiManager;

    public WifiManagerWrapper(Context context) {
        // Using the application context to mitigate memory leak risk
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isAvailable() {
        return wifiManager != null;
    }

    @Override
    public boolean isDisabled() {
        // Fetch current WiFi state
        int tmpRetry = 0;
        // Polls every 250 ms, up to 12 times, so the wait is about 3 seconds at most. An interrupt
        // is logged, and polling continues with that retry used up.
        int state = wifiManager.getWifiState();

        // If WiFi module state is changing, wait max 3 seconds for WiFi to stabilize
        while ((state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) && tmpRetry++ < 12) {
            try {
                Thread.sleep(250);
                state = wifiManager.getWifiState();
            } catch (InterruptedException ex) {
                ArmLogger.debug("ARMWifiManager", ex);
            }
        }
        ArmLogger.verbose("ARMWifiManager", "isDisabled(), state=" + state);
        // A state still changing after the wait, or an unknown state, counts as not disabled.
        return state == WifiManager.WIFI_STATE_DISABLED;
    }

    @Override
    public boolean setWifiEnabled(boolean aEnabled) {
        ArmLogger.verbose("ARMWifiManager", "setWifiState(), aEnabled=" + aEnabled);
        // A true result only means the request was accepted. The wait below checks that the target
        // state is actually reached.
        boolean result = wifiManager.setWifiEnabled(aEnabled);

        // If succeeded wait max 3 seconds for WiFi to stabilize
        if (result) {
            int tmpRetry = 0;
            int tmpState = wifiManager.getWifiState();
            while ((aEnabled && tmpState != WifiManager.WIFI_STATE_ENABLED || !aEnabled && tmpState != WifiManager.WIFI_STATE_DISABLED) && tmpRetry++ < 12) {
                try {
                    Thread.sleep(250);
                    tmpState = wifiManager.getWifiState();
                } catch (InterruptedException ex) {
                    ArmLogger.debug("ARMWifiManager", ex);
                }
            }
            // Success needs an accepted request and the target state within about 3 seconds. For
            // example, a state still ENABLING after 12 polls yields false.
            result &= aEnabled && tmpState == WifiManager.WIFI_STATE_ENABLED || !aEnabled && tmpState == WifiManager.WIFI_STATE_DISABLED;
        }
        return result;
    }

    public int addNetwork(WifiConfiguration config) {
        return wifiManager.addNetwork(config);
    }

    @Override
    public int updateNetwork(WifiConfiguration config) {
        return wifiManager.updateNetwork(config);
    }

    @Override
    public boolean removeNetwork(int netId) {
        return wifiManager.removeNetwork(netId);
    }

    public boolean saveConfiguration() {
        return wifiManager.saveConfiguration();
    }

    @Override
    public boolean enableNetwork(int netId, boolean disableOthers) {
        return wifiManager.enableNetwork(netId, disableOthers);
    }

    @Override
    public boolean isHotspotEnabled() throws WifiException {
        try {
            // getDeclaredMethod only finds methods declared on the exact runtime class, not
            // inherited ones. Any failure, including a missing method, becomes UNKNOWN_ERROR.
            Method isWifiApEnabled = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            isWifiApEnabled.setAccessible(true);
            return (Boolean) isWifiApEnabled.invoke(wifiManager);
        } catch (Exception e) {
            ArmLogger.warn("ARMWifiManager", "Failed to query WiFi hotspot state");
            throw new WifiException(WifiException.ErrorCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns a list of the configured networks. May temporarily enable WiFi if needed.
     * If WiFi is enabled temporarily, it will be disabled after the call has finished.
     *
     * @return A list of configured networks or empty list if WiFi is disabled and could not be enabled.
     */
    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        ArmLogger.verbose("ARMWifiManager", "getConfiguredNetworks()");
        List<WifiConfiguration> result;

        // Check if WiFi is disabled, and attempt to temporarily enable it if necessary
        boolean tmpWifiDisabled = isDisabled();
        // An empty list is produced only on this path. Otherwise the platform result is returned
        // as is.
        if (tmpWifiDisabled && !setWifiEnabled(true)) {
            ArmLogger.warn("ARMWifiManager", "WiFi is disabled and failed to temporarily enable it to get configured networks");
            result = new ArrayList<WifiConfiguration>();
        } else {
            result = wifiManager.getConfiguredNetworks();
        }

        // If WiFi was temporarily enabled - disable again
        if (!isDisabled() && tmpWifiDisabled) {
            setWifiEnabled(false);
        }
        return result;
    }

    /**
     * Returns the MAC address of the device. May temporarily enable WiFi if needed.
     * If WiFi is enabled temporarily, it will be disabled after the call has finished.
     *
     * @return Device MAC address or null if WiFi is disabled and could not be enabled.
     */
    @Override
    public String getMacAddress() {
        ArmLogger.verbose("ARMWifiManager", "getMACAddress()");
        String result;

        // Check if WiFi is disabled, and attempt to temporarily enable it if necessary
        boolean tmpWifiDisabled = isDisabled();
        // A null result means WiFi was off and could not be enabled.
        if (tmpWifiDisabled && !setWifiEnabled(true)) {
            ArmLogger.warn("ARMWifiManager", "WiFi is disabled and failed to temporarily enable it to get MAC address");
            result = null;
        } else {
            result = wifiManager.getConnectionInfo().getMacAddress();
        }

        // If WiFi was temporarily enabled - disable again
        if (!isDisabled() && tmpWifiDisabled) {
            setWifiEnabled(false);
        }
        return result;
    }
}
