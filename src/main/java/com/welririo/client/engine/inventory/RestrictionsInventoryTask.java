/*
 * Adds restriction states from two sources to the inventory: Samsung Knox restriction settings and
 * user restrictions read through RestrictionService. The Knox pass runs first. Each pass catches
 * its own exceptions, so a failure in one still lets the other run, and the closing debug log
 * always follows both.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.systemservices.afw.RestrictionService;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.samsung.SettingsManager;
import com.welririo.client.samsung.SafeManager;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.UserRestriction;
import com.welririo.common.ServiceLocator;
import com.welririo.common.ServiceException;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * Collector for restriction states; the context is used only to read the device's current owner
 * type.
 */
final class RestrictionsInventoryTask implements InventoryCollector {
    private Context context;

    public RestrictionsInventoryTask(Context context) {
        this.context = context;
    }

    @Override
    public void collect(Inventory inventory) {
        final String TAG = "RestrictionsInventoryTask";

        collectKnoxRestrictions(inventory);
        collectWorkProfileRestrictions(inventory);

        ArmLogger.debug(TAG, "...finished restrictions inventory collection");
    }

    private void collectKnoxRestrictions(Inventory inventory) {
        final String TAG = "RestrictionsInventoryTask";

        ArmLogger.debug(TAG, "Starting KNOX restrictions inventory collection...");
        try {
            // The lookup may throw a ServiceException; in that case the Knox pass is skipped
            // silently.
            SettingsManager settingsManager = SafeManager.restrictionPolicy();

            for (DeviceFeature feature : DeviceFeature.values()) {
                // Every DeviceFeature is reported except UNKNOWN, DENY_FORCE_STOP and
                // DENY_ADMIN_REMOVAL_APPLICATIONS.
                if ((feature != DeviceFeature.UNKNOWN) &&
                        (feature != DeviceFeature.DENY_FORCE_STOP) &&
                        (feature != DeviceFeature.DENY_ADMIN_REMOVAL_APPLICATIONS)) {
                    inventory.addRestriction(feature,
                            settingsManager.getSetting(feature));
                }
            }
        } catch (ServiceException e) {
            // Skip KNOX inventory collection.
        } catch (com.welririo.client.samsung.ServiceException e) {
            // Features added before a failing getSetting call remain in the inventory; only the
            // rest of the loop is lost.
            ArmLogger.warn(TAG, e, "Failed to gather Knox restrictions inventory");
        }
    }

    private void collectWorkProfileRestrictions(Inventory inventory) {
        final String TAG = "RestrictionsInventoryTask";

        ArmLogger.debug(TAG, "Starting work profile restrictions inventory collection...");
        try {
            RestrictionService certMan = ServiceLocator.getRestrictionService();
            for (UserRestriction feature : UserRestriction.values()) {
                // A restriction is included when its owner type is UNKNOWN or equals the device's
                // current owner type. For example, a restriction tied to another mode is skipped.
                ManagementMode mode = feature.getOwnerType();
                if ((feature != UserRestriction.UNKNOWN)
                        && (mode == ManagementMode.UNKNOWN || Utils.getOwnerType(context).equals(mode))) {
                    // A ServiceException or PolicyException from this call ends the loop;
                    // restrictions already added stay in the inventory.
                    inventory.addRestrictionByAccess(feature, certMan.getRestrictionState(feature));
                }
            }
        } catch (ServiceException | PolicyException e) {
            // Skip work profile restrictions inventory collection.
        }
    }
}
