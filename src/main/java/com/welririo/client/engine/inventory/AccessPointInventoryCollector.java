/*
 * Reports each saved Wi-Fi network of the device into the shared inventory as an alias plus a
 * toggle state, using the Wi-Fi operations obtained from the service locator. Collection is
 * skipped entirely when that service is missing, or when the device is currently acting as a
 * hotspot.
 */
package com.welririo.client.engine.inventory;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.systemservices.wifi.WifiException;
import com.welririo.client.systemservices.wifi.WifiOperations;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

import java.util.List;

final class AccessPointInventoryCollector implements InventoryCollector {

	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("AccessPointInventoryCollector", "Starting access point inventory collection...");
		
		WifiOperations wifiService = ServiceLocator.getWifiOperations();
		boolean hotspotIsEnabled = false;
		
		if (wifiService == null) {
			ArmLogger.warn("AccessPointInventoryCollector", "Could not initialize WiFi manager");
		} else {
			try {
				// If the hotspot query throws, the flag stays false and collection proceeds as if
				// no hotspot were running.
				hotspotIsEnabled = wifiService.isHotspotEnabled();
			} catch (WifiException e) {
				ArmLogger.warn("AccessPointInventoryCollector", "Could not retrieve WiFi hotspot status");
			}
		
			if (hotspotIsEnabled) {
				ArmLogger.info("AccessPointInventoryCollector", "WiFi hostpot is enabled, skipping access point inventory collection");
			} else {
	            List<WifiConfiguration> accessPoints = wifiService.getConfiguredNetworks();
	            ArmLogger.verbose("AccessPointInventoryCollector", "Wifi accesspoints found: %d", accessPoints.size());
	        	for (WifiConfiguration network : accessPoints) {
	                if (network != null && !TextUtils.isEmpty(network.SSID)) {
	                    // Saved SSIDs are wrapped in double quotes, so "\"Office\"" becomes
	                    // Office; null entries and empty SSIDs have already been skipped by the
	                    // check above.
	                    String alias = network.SSID.replace("\"", "");
	                    // The network's numeric status code is mapped through ToggleState.fromCode
	                    // before being stored next to the alias.
	                    Constants.ToggleState status = Constants.ToggleState.fromCode(network.status);
	                    inventory.addAccessPoint(alias, status);
	                }
				}
			}
		}
		
		ArmLogger.verbose("AccessPointInventoryCollector", "...finished access point inventory collection");
	}

}
