package com.welririo.client.engine.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Date;

/**
 * Shared query run for the initial, periodic and retry jobs; subclasses supply the log tag.
 */
public abstract class BaseQueryJob extends Job {

    protected abstract String getJobTag();

    @Override
    protected Result onRunJob(Params params) {
        ArmLogger.debug(getJobTag(), "onRunJob()");
        SettingsStore settings = ServiceLocator.getSettings();
        if (settings.hasSettings()) {
            // Queries when roaming is allowed or the device is not roaming on mobile data.
            // Inventory is sent before the query starts.
            if (settings.isRoamingAllowed() || !Utils.isRoamingOnMobile(getContext())) {
                sendInventoryIfNeeded(settings, params.getExtras());
                startQuery(settings);
            } else {
                ArmLogger.debug(getJobTag(), "onRunJob(), device is roaming and roaming is not allowed -> not querying");
            }
        } else {
            ArmLogger.debug(getJobTag(), "onRunJob(), client not configured -> not querying");
        }

        return Result.SUCCESS;
    }

    private void sendInventoryIfNeeded(SettingsStore aSettings, PersistableBundleCompat aExtras) {
        // getLastInventoryCollection() holds the last collection time in ms, and 0 means nothing has been
        // collected yet.
        boolean isFirstCollection = (aSettings.getLastInventoryCollection() == 0L);
        long timeSinceLastCollection = System.currentTimeMillis() - aSettings.getLastInventoryCollection();
        boolean forceInventorySending = (aExtras != null) && aExtras.getBoolean("force_inventory_sending", false);
        ArmLogger.debug(getJobTag(), "sendInventoryIfNeeded(), isFirstCollection=" + isFirstCollection +
                ", timeSinceLastCollection=" + timeSinceLastCollection +
                ", inventoryInterval=" + aSettings.getInventoryInterval() +
                ", forceInventorySending=" + forceInventorySending);

        // getInventoryInterval() is in minutes; for example, 1440 gives 86,400,000 ms (24 h) between
        // collections.
        if (aSettings.hasSettings() && (isFirstCollection || timeSinceLastCollection > aSettings.getInventoryInterval() * 60000 || forceInventorySending)) {
            Inventory inventory = ServiceLocator.getInventoryProvider().getInventory();
            if (inventory != null) {
                ServiceLocator.getConnectionManager().sendInventory(inventory);
                if (!aSettings.isCameraInventoryDelivered()) {
                    aSettings
                            .edit()
                            .putCameraInventoryDelivered(true)
                            .apply();
                }
                // After the first successful collection this blocks the job thread for 10 seconds
                // before startQuery runs.
                if (isFirstCollection) {
                    Utils.sleepSeconds(10);
                }
            }
        }
    }

    /**
     * Starts a query and stores the time window for the next query.
     */
    private void startQuery(SettingsStore aSettings) {
        // The interval has a 15-minute floor. A getQueryInterval() of 60 stores a window from
        // now+30 min to now+60 min.
        long delay = Math.max(aSettings.getQueryInterval() * 60000L, 900000L);
        long t1 = new Date().getTime() + (delay / 2);
        long t2 = new Date().getTime() + delay;
        ServiceLocator.createWakeUpHandler().onComplete();
        ArmLogger.debug(getJobTag(), "startQuery(), setting next query time to " +
                new Date(t1) + " - " + new Date(t2));
        ServiceLocator.getSettings().edit().putNextConnection(t1).putNextConnectionEnd(t2).apply();
    }
}
