/*
 * Wraps the Android PackageManager behind PackageManagerFacade, so callers can query installed
 * packages, APK archives, launch intents, labels and icons. The constructor fetches the
 * PackageManager once from the context, and every method reuses it; no other state is kept. A
 * failed lookup (NameNotFoundException) becomes a sentinel result instead of an exception: false,
 * null or -1, depending on the method. Callers must check for these values.
 */
package com.welririo.client.systemservices.applications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Package-private; other code gets an instance through ApplicationComponents.createPackageManager.
 */
class AndroidPackageManager implements PackageManagerFacade {

    /**
     * Application context.
     **/
    private final Context context;

    /**
     * Android package manager.
     **/
    private final PackageManager packageManager;

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public AndroidPackageManager(Context context) {
        // Rejects a null context up front, since the getPackageManager call below would otherwise
        // fail with a NullPointerException.
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be NULL");
        }

        this.context = context;

        this.packageManager = this.context.getPackageManager();
    }

    @Override
    public boolean isPackageInstalled(String packageName) {
        ArmLogger.debug("ARMPackageManager", "isPackageInstalled(), packageName=" + packageName);

        boolean isInstalled;
        try {
            // The returned PackageInfo is discarded; only whether the lookup throws decides the
            // result.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        ArmLogger.debug("ARMPackageManager", "isPackageInstalled(), result for package " + packageName + ": " + isInstalled);
        return isInstalled;
    }

    @Override
    public List<String> listPackages(boolean includeSystemPackages) {
        List<String> packageList = new ArrayList<String>();
        // Flags 0 asks only for basic data, so each package is looked up again by name to read its
        // ApplicationInfo flags.
        List<PackageInfo> androidPackageList = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : androidPackageList) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                // Tests the FLAG_SYSTEM bit: any flags value with that bit set gives a non-zero
                // result and counts as a system package.
                boolean isSystemPackage = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (!includeSystemPackages && isSystemPackage) {
                    continue;
                }

                packageList.add(packageInfo.packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // A package whose ApplicationInfo lookup fails is logged and left out, and the
                // loop goes on with the rest.
                ArmLogger.warn("ARMPackageManager", "Could not get application info of package \"" + packageInfo.packageName + "\"");
            }
        }

        return packageList;
    }

    @Override
    public List<String> listSystemPackages() {
        List<String> applicationList = new ArrayList<String>();
        List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageList) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                // Same bit test as listPackages, written as an equality against the single-bit
                // mask, so the result matches the system subset of listPackages(true).
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    applicationList.add(packageInfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                ArmLogger.warn("ARMPackageManager", "Could not get application info of package \"" + packageInfo.packageName + "\"");
            }
        }
        return applicationList;
    }

    @Override
    public boolean isSystemPackage(String packageName) {
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            // An unknown package is reported as not a system package, with a warning.
            return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            ArmLogger.warn("ARMPackageManager", "Could not get application info of package \"" + packageName + "\"");
            return false;
        }
    }

    @Override
    public String getArchivePackageName(String apkPath) {
        // getPackageArchiveInfo parses the APK file at the path without installing it, and yields
        // null when the file cannot be parsed; that null is passed through.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        return packageInfo != null ? packageInfo.packageName : null;
    }

    @Override
    public int getArchiveVersionCode(String apkPath) {
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        // -1 marks an archive whose info could not be read.
        return packageInfo != null ? packageInfo.versionCode : -1;
    }

    @Override
    public int getInstalledVersionCode(String packageName) {
        // Stays -1 when the package is not installed, the same sentinel getArchiveVersionCode uses
        // for an unreadable archive.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }

        return versionCode;
    }

    @Override
    public Intent getLaunchIntent(String aPackageName) {
        ArmLogger.debug("ARMPackageManager", "getLaunchIntentForApplication(), aPackageName=" + aPackageName);
        // Returns null when the package has no launchable activity; ShortcutHandler checks for
        // that before building a shortcut.
        return packageManager.getLaunchIntentForPackage(aPackageName);
    }

    @Override
    public String getApplicationName(String aPackageName) {
        ArmLogger.debug("ARMPackageManager", "getApplicationName(), aPackageName=" + aPackageName);
        String applicationName;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(aPackageName, 0);
            applicationName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            ArmLogger.warn("ARMPackageManager", "Could not get application info of package \"" + aPackageName + "\"");
            // null signals an unknown package; ShortcutHandler treats a null or empty name as "do
            // not create".
            applicationName = null;
        }
        return applicationName;
    }

    @Override
    public Bitmap getApplicationIcon(String aPackageName) {
        ArmLogger.debug("ARMPackageManager", "getApplicationIcon(), aPackageName=" + aPackageName);

        Bitmap icon = null;
        try {
            Drawable drawableIcon = packageManager.getApplicationIcon(aPackageName);
            // Only BitmapDrawable icons are converted; any other drawable type yields null with a
            // warning.
            if (drawableIcon instanceof BitmapDrawable) {
                // getDimension returns pixels already scaled by density, truncated here to int;
                // for example 48 dp at density 2.0 gives 96.
                int iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                Bitmap originalBitmap = ((BitmapDrawable) drawableIcon).getBitmap();
                // Always produces a square bitmap of that size whatever the source aspect ratio;
                // false disables filtering while scaling.
                icon = Bitmap.createScaledBitmap(originalBitmap, iconSize, iconSize, false);
            } else {
                ArmLogger.warn("ARMPackageManager", "Could not load application icon for package name \"" + aPackageName + "\"");
            }
        } catch (PackageManager.NameNotFoundException e) {
            ArmLogger.warn("ARMPackageManager", e, "Could not load application icon for package name \"" + aPackageName + "\"");
        }

        return icon;
    }
}
