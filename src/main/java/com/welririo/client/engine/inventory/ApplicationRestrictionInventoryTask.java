/*
 * Reads application policy lists through the Samsung SAFE application policy manager and records
 * them in the inventory as whitelist, blacklist, deny-force-stop and deny-admin-removal
 * restrictions. A whitelist and a blacklist are never both reported: the blacklist is consulted
 * only when the whitelist, minus this client's own package, is empty.
 */
package com.welririo.client.engine.inventory;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.samsung.EmailAccountManager;
import com.welririo.client.samsung.SafeManager;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.log.ArmLogger;

import java.util.List;

final class ApplicationRestrictionInventoryTask implements InventoryCollector {

	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("ApplicationRestrictionInventoryTask", "Starting application restriction inventory collection...");
		
		try {
			EmailAccountManager accountManager = SafeManager.applicationPolicy();
			List<String> accountNames =  accountManager.getWhiteListedPackages();
			// The client's own package is dropped first, so a whitelist holding only that entry
			// counts as empty and lets the blacklist be reported instead.
			if (accountNames.contains("com.welririo.client.v2")) {
				accountNames.remove("com.welririo.client.v2");
			}
			if (!accountNames.isEmpty()) {
				inventory.addApplicationRestrictions(accountNames, Constants.AppListType.WHITELIST);
			} else {
				List<String> blacklistedAccountIds = accountManager.getBlackListedPackages();
				if (!blacklistedAccountIds.isEmpty()) {
					inventory.addApplicationRestrictions(blacklistedAccountIds, Constants.AppListType.BLACKLIST);
				}
			}
			// The last two lists are checked whatever happened with the whitelist or blacklist; an
			// empty list adds nothing.
			List<String> addresses = accountManager.getDenyForceStopPackages();
            if (!addresses.isEmpty()) {
                inventory.addApplicationRestrictions(addresses, Constants.AppListType.DENY_FORCE_STOP);
            }
            List<String> restrictedApps = accountManager.getDenyAdminRemovalPackages();
            if (!restrictedApps.isEmpty()) {
                inventory.addApplicationRestrictions(restrictedApps, Constants.AppListType.DENY_ADMIN_REMOVAL_APPLICATIONS);
            }
		} catch (ServiceException e) {
			// Samsung SAFE API is not available, that's ok
		} catch (com.welririo.client.samsung.ServiceException e) {
			// Only this SAFE-side failure is logged; lists added before the failure stay in the
			// inventory and the remaining lists are not read.
			ArmLogger.warn("ApplicationRestrictionInventoryTask", e, "Failed to gather application restriction inventory");
		}
		
		ArmLogger.verbose("ApplicationRestrictionInventoryTask", "...finished application restriction inventory collection");
	}
}
