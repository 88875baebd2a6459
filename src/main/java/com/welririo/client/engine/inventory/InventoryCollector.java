package com.welririo.client.engine.inventory;

import com.welririo.client.engine.action.Inventory;

/**
 * Extracts inventory data from the device.
 */
public interface InventoryCollector {
	/**
	 * Retrieves inventory data from the device.
	 * @param inventory inventory container
	 */
	void collect(Inventory inventory);
}
