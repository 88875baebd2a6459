package com.welririo.client.engine.inventory;

import com.welririo.client.engine.action.Inventory;

/**
 * Single entry point for building a device inventory.
 */
public interface InventoryProvider {

	/**
	 * Gathers inventory from the device.
	 * @return device inventory or {@code null}, if inventory cannot be collected
	 */
	Inventory getInventory();
}
