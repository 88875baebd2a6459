package com.welririo.client.engine.inventory;

import android.content.Context;

/**
 * Factory for getting a {@link InventoryProvider} instance.
 */
public final class InventoryProviderFactory {

	/**
	 * Returns an {@link InventoryProvider} instance. 
	 * @return {@link InventoryProvider} instance
	 */
	public static InventoryProvider create(final Context context) {
		// A null context makes the provider constructor throw IllegalArgumentException.
		return new DefaultInventoryProvider(context);
	}
}
