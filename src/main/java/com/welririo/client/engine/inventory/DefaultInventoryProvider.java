/*
 * Builds the device inventory by checking that the client is registered, stamping the last
 * collection time, and then running every collector in a fixed order against one shared Inventory
 * object. The result is null when collection is skipped; otherwise it carries version 3 and a
 * completion time in seconds.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Date;

class DefaultInventoryProvider implements InventoryProvider {
	
	private final Context context;
	
	public DefaultInventoryProvider(final Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context is null!");
		}
		
		this.context = context;
	}

	@Override
	public Inventory getInventory() {
		Inventory inventory = null;
		
		SettingsStore auditFactory = ServiceLocator.getSettings();
		// Skipped when there are no settings yet, or when the client is a profile owner without a
		// work account; in both cases null is returned.
		if (!auditFactory.hasSettings() || (Utils.getOwnerType(context) == Constants.ManagementMode.PROFILE_OWNER && !Utils.hasWorkAccount(context))) {
			ArmLogger.info("InventoryCollector", "Skipping inventory collection, client is not yet registered"); 
		} else {
			// The last inventory time is committed before any collector runs, so it stays set even
			// if a collector throws.
			auditFactory.edit()
                    .putLastInventoryCollection(System.currentTimeMillis())
                    .apply();


			inventory = new Inventory();
			inventory.setVersion(3);

			// Collectors run one after another in this order and all write into the same
			// inventory; none of their exceptions are caught here, so a throwing collector ends
			// getInventory before the time is set.
			runCollectors(inventory,
					new AccessPointInventoryCollector(),
					new BatteryInventoryCollector(context),
					new CameraInventoryCollector(context),
					new DeviceFeaturesInventoryCollector(context),
					new HardwareInventoryCollector(context),
					new MobileNetworkInventoryCollector(context),
					new OperatingSystemInventoryTask(),
					new SecurityInventoryCollector(),
					new SensorInventoryCollector(context),
					new SoftwareInventoryCollector(context),
					new StorageInventoryCollector(),
					new ExchangeAccountInventoryTask(),
					new ServiceStateInventoryTask(context),
					new ApplicationRestrictionInventoryTask(),
					new RestrictionsInventoryTask(context),
					new FileDeploymentInventoryTask(context),
					new MobileDataUsageTask(context));
			
			// Milliseconds to whole seconds, so 5678 ms becomes 5.
			inventory.setTime(new Date().getTime() / 1000);
		}
		
		return inventory;
	}
	
	private void runCollectors(final Inventory inventory, InventoryCollector... collectors) {
		ArmLogger.info("InventoryCollector", "Inventory collection started");

        // On a generic build no collector runs, yet the caller still receives an inventory
        // carrying version and time.
        if (!Utils.isGenericBuild()) {
            for (InventoryCollector collector : collectors) {
                collector.collect(inventory);
            }
        }

		ArmLogger.info("InventoryCollector", "Inventory collection finished");
	}
	
}
