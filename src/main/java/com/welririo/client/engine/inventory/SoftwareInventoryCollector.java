/*
 * Records the client's own version name and code, then one installed-software entry per
 * application reported by PackageManager. Before the application loop, collect builds the set of
 * packages that handle the home intent. For each application, addApplication gathers the label,
 * package name, APK size and version name, and marks whether the package is a home app.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Collector for installed applications; the context provides the PackageManager and the client's
 * own version.
 */
final class SoftwareInventoryCollector implements InventoryCollector {
    private Context context;

    public SoftwareInventoryCollector(Context context) {
        this.context = context;
    }

    @Override
    public void collect(Inventory inventory) {
        final String TAG = "SoftwareInventoryCollector";

        ArmLogger.debug(TAG, "Starting software inventory collection...");
        // The client version and build number are stored even when PackageManager is unavailable.
        inventory.setClientVersion(Utils.getVersionName(context));
        inventory.setBuildNumber(Utils.getVersionCode(context));

        FileStorage fileStorage = ServiceLocator.getFileStore();
        PackageManager packageManager = context.getPackageManager();

        if (packageManager == null) {
            ArmLogger.error(TAG, "PackageManager is not available");
        } else {
            // The home-package set is built once and reused for every application, instead of
            // querying per package.
            Set<String> homePackages = getHomePackages(packageManager);
            Collection<ApplicationInfo> installedAppPackages =
                    packageManager.getInstalledApplications(
                            PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            if (installedAppPackages != null) {
                for(ApplicationInfo appInfo : installedAppPackages) {
                    addApplication(inventory, appInfo, packageManager, fileStorage, homePackages);
                }
            }
        }

        ArmLogger.debug(TAG, "...finished software inventory collection");
    }

    /**
     * Collects the package name of every activity that resolves ACTION_MAIN with CATEGORY_HOME;
     * the set removes duplicates when one package has several launcher activities.
     */
    private static Set<String> getHomePackages(PackageManager packageManager) {
        Set<String> homePackages = new HashSet<>();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo resInfo : packageManager.queryIntentActivities(intent, 0)) {
            homePackages.add(resInfo.activityInfo.packageName);
        }
        return homePackages;
    }

    private static void addApplication(
            Inventory inventory,
            ApplicationInfo appInfo,
            PackageManager packageManager,
            FileStorage fileStore,
            Set<String> homePackageNames
            ) {
        // A null label becomes "" and a null package name becomes "", so the emptiness check below
        // never sees null.
        CharSequence name = appInfo.loadLabel(packageManager);
        String nameString = name == null ? "" : name.toString();
        String packageName = appInfo.packageName == null ? "" : appInfo.packageName;

        Long fileSize = null;
        // The size is read only when the public source path is an existing file; otherwise, or on
        // a read failure, fileSize stays null.
        if (fileStore.isFile(appInfo.publicSourceDir)) {
            try {
                fileSize = fileStore.getFileSize(appInfo.publicSourceDir);
            } catch (FileOperationException e) {
                ArmLogger.warn("SoftwareInventoryCollector", "Could not get APK size of package \"" + appInfo.packageName + "\"");
            }
        }

        String version = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // A null versionName becomes "", while NameNotFoundException leaves version null.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                version = packageInfo.versionName == null ? "" : packageInfo.versionName;
            } catch(PackageManager.NameNotFoundException nnfe) {
                ArmLogger.error("SoftwareInventoryCollector", "Cannot find package listed in installed software: " + appInfo.packageName);
            }
        }

        // An entry is skipped only when the name, the package name and the version are all empty.
        // The home flag is true only for packages found in the home-intent set.
        if (!TextUtils.isEmpty(nameString) ||
            !TextUtils.isEmpty(packageName) ||
            !TextUtils.isEmpty(version)) {
            inventory.addInstalledSoftware(nameString, packageName, version, fileSize, homePackageNames.contains(packageName));
        }
    }
}
