/*
 * Stores the OS release, the kernel version, the security patch level on API 23 and above, and the
 * default locale's language code in the inventory.
 */
package com.welririo.client.engine.inventory;

import android.os.Build;

import com.welririo.client.engine.action.Inventory;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.log.ArmLogger;

import java.util.Locale;

final class OperatingSystemInventoryTask implements InventoryCollector {
    @Override
    public void collect(Inventory inventory) {
        final String TAG = "OperatingSystemInventoryTask";

        ArmLogger.debug(TAG, "Starting operating system inventory collection...");
        inventory.setOsVersion(Build.VERSION.RELEASE);
        // The JVM's os.version property holds the kernel version string, which is stored as
        // firmware.
        inventory.setFirmware(java.lang.System.getProperty("os.version"));

        // Build.VERSION.SECURITY_PATCH exists only from API level 23, so on older devices the
        // patch level is never set.
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
            inventory.setSecurityPatchLevel(Build.VERSION.SECURITY_PATCH);
        }

        Locale locale = Locale.getDefault();
        // A null default locale is stored as an empty language string.
        inventory.setOsLanguage(locale == null ? "" : locale.getLanguage());

        ArmLogger.debug(TAG, "...finished operating system inventory collections");
    }
}
