/*
 * Gathers the device's security state and copies it into the inventory. This covers root
 * detection, admin activation, storage encryption, password state, the password policy limits read
 * from DevicePolicy and the Safe feature state. Each fallible query has its own handler: storage
 * encryption and Safe fall back to an explicit NOT_SUPPORTED state, while a failed password-state
 * query leaves its field unset and logs a warning.
 */
package com.welririo.client.engine.inventory;

import com.welririo.client.admin.RootDetector;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.systemservices.devicepolicy.DevicePolicy;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.common.Constants.AvailabilityState;
import com.welririo.common.Constants.SupportState;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

final class SecurityInventoryCollector implements InventoryCollector {
    @Override
    public void collect(Inventory inventory) {
        final String TAG = "SecurityInventoryCollector";

        ArmLogger.debug(TAG, "Starting security inventory collection...");
        // One DevicePolicy instance serves both collect and addDeviceDetails.
        DevicePolicy deviceManager = ServiceLocator.getDevicePolicy();

        // Root detection is given the shared file store to inspect.
        inventory.setRooted(RootDetector.isDeviceRooted(ServiceLocator.getFileStore()));
        inventory.setDeviceAdministrationEnabled(deviceManager.isAdminActive());

        try {
            // A failure is reported as NOT_SUPPORTED instead of leaving the field unset.
            inventory.setStorageEncryptionRequired(deviceManager.isStorageEncryptionRequired() ? SupportState.YES : SupportState.NO);
        } catch (RuntimeException e) {
            inventory.setStorageEncryptionRequired(SupportState.NOT_SUPPORTED);
        }

        // No handler guards this call, so an exception here would stop the rest of the collection.
        inventory.setStorageEncryptionStatus(deviceManager.getStorageEncryptionStatus());

        try {
            // On PolicyException the sufficiency field stays unset, and collection moves on to the
            // password-set query.
            inventory.setPasswordSufficient(deviceManager.isPasswordSufficient());
        } catch (PolicyException e) {
            ArmLogger.warn(TAG, "Couldn't retrieve password status");
            // Skip inventory
        }

        try {
            inventory.setPasswordSet(deviceManager.getPasswordSet());
        } catch (PolicyException e) {
            ArmLogger.warn(TAG, "Couldn't retrieve password set state");
            // Skip inventory
        }

        addDeviceDetails(inventory, deviceManager);

        ArmLogger.debug(TAG, "...finished security inventory collection");
    }

    /**
     * Copies each password and lock policy limit from DevicePolicy unchanged into the matching
     * inventory setter, then records the Safe feature state.
     */
    private static void addDeviceDetails(
            Inventory inventory,
            DevicePolicy manager) {
        inventory.setPasswordExpirationAge(manager.getPasswordExpirationTimeout());
        inventory.setPasswordHistoryRestriction(manager.getPasswordHistoryRestriction());
        inventory.setPasswordMinLength(manager.getPasswordMinimumLength());
        inventory.setMinLetters(manager.getPasswordMinLetters());
        inventory.setMinLowerCaseLetters(manager.getPasswordMinLowerCaseLetters());
        inventory.setMinNonLetters(manager.getPasswordMinNonLetters());
        inventory.setMinNumbers(manager.getPasswordMinDigits());
        inventory.setMinSymbols(manager.getPasswordMinSymbols());
        inventory.setMinUpperCaseLetters(manager.getPasswordMinUpperCaseLetters());
        inventory.setPasswordQuality(manager.getPasswordQualityRequirement());
        inventory.setMaxPasswordAttempts(manager.getMaxPasswordAttemptsBeforeWipe());
        inventory.setMaxScreenLockTimeout(manager.getMaximumScreenLockTimeout());

        try {
            // ENABLED or DISABLED follows the Safe feature check; a ServiceException, for example
            // when the Safe layer is unavailable, is reported as NOT_SUPPORTED.
            inventory.setSafe(SafeManager.isSafeFeatureEnabled() ? AvailabilityState.ENABLED : AvailabilityState.DISABLED);
        } catch (ServiceException ex) {
            inventory.setSafe(AvailabilityState.NOT_SUPPORTED);
        }
    }
}
