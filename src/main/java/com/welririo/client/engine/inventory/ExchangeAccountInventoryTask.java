/*
 * Lists each Exchange mailbox known to the Samsung SAFE API as an email address plus account name
 * in the inventory. A common ServiceException means SAFE is absent and is ignored, while the
 * SAFE-specific one is logged; either way collection moves on to the next collector.
 */
package com.welririo.client.engine.inventory;

import com.welririo.client.engine.container.SyncAccountRecord;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.samsung.SafeManager;
import com.welririo.common.ServiceException;
import com.welririo.common.log.ArmLogger;

import java.util.List;

final class ExchangeAccountInventoryTask implements InventoryCollector {

	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("ExchangeAccountInventoryTask", "Starting Exchange account inventory collection...");
		
		try {
			List<SyncAccountRecord> exchangeAccounts = SafeManager.exchangeAccounts().getMailboxes();
			for (SyncAccountRecord account : exchangeAccounts) {
				inventory.addExchangeAccount(account.getEmail(), account.getAccountName());
			}
		} catch (ServiceException e) {
			// Samsung SAFE API is not available, that's ok
		} catch (com.welririo.client.samsung.ServiceException e) {
			ArmLogger.warn("ExchangeAccountInventoryTask", e, "Failed to gather Exchange account inventory");
		}
		
		ArmLogger.verbose("ExchangeAccountInventoryTask", "...finished Exchange account inventory collection");
	}
}
