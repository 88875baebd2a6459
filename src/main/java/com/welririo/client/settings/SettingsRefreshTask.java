package com.welririo.client.settings;

import android.content.Context;

import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;

/**
 * Starts a client sync when audit data is available and remote auditing is enabled,
 * unless the app runs as a profile owner.
 *
 */
public class SettingsRefreshTask implements Runnable {

    private Context context;

    public SettingsRefreshTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (Utils.getOwnerType(context).equals(Constants.ManagementMode.PROFILE_OWNER)) {
            return;
        }

        boolean dataFound = ServiceLocator.getSettingsFileHandler().loadSettings();
        if (!dataFound) {
            dataFound = ServiceLocator.getEmbeddedSettingsHandler().loadSettings();
        }
        if (dataFound && ServiceLocator.getSettings().hasSettings()) {
            Utils.syncClient();
        }
    }
}
