/*
 * Adds a hardware feature flag to the inventory for each capability the package manager reports,
 * plus a hardware keyboard flag taken from the current resource configuration. Every check is
 * independent, so a device may report a touchscreen without multitouch, or a camera without
 * telephony.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.welririo.client.engine.action.Inventory;
import com.welririo.common.Constants;
import com.welririo.common.log.ArmLogger;

final class DeviceFeaturesInventoryCollector implements InventoryCollector {

	private Context context;
	
	public DeviceFeaturesInventoryCollector(final Context context) {
		this.context = context;
	}

	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("DeviceFeaturesInventoryCollector", "Starting device feature inventory collection...");
		
		// hasSystemFeature only tells whether the system declares a feature; it does not show
		// whether that feature is switched on or usable right now.
		PackageManager pm = context.getPackageManager();

		if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.BLUETOOTH);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.WIFI);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.WIFI_DIRECT);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.TOUCHSCREEN);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.MULTITOUCH);
		}
		// The keyboard test compares against KEYBOARD_NOKEYS only, so any other configuration
		// value, including undefined, is reported as a hardware keyboard.
		if (context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
			inventory.addDeviceFeature(Constants.HardwareFeature.HARDWARE_KEYBOARD);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.CAMERA);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.TELEPHONY);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.GPS);
		}
		if (pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
			inventory.addDeviceFeature(Constants.HardwareFeature.NFC);
		}
		
		ArmLogger.verbose("DeviceFeaturesInventoryCollector", "...finished device feature inventory collection");
	}
}
