package com.welririo.client.systemservices.applications;

import android.content.Intent;
import android.graphics.Bitmap;

import java.util.List;

/**
 * Narrow view of the platform package manager, created through
 * ApplicationComponents.createPackageManager. In AndroidPackageManager, unknown packages or
 * unreadable archives don't throw. Names, icons and archive package names come back null, version
 * codes -1, and installed or system checks false. Launch intents can also be null for packages
 * without a launcher activity.
 */
public interface PackageManagerFacade {

    /**
     * Lists system packages.
     *
     * @return List of system packages.
     */
    List<String> listSystemPackages();

    /**
     * List installed packages.
     *
     * @param aIncludeSystemApps    Set true to include system apps.
     * @return List of package names.
     */
    List<String> listPackages(boolean aIncludeSystemApps);

    /**
     * Checks whether package is installed.
     *
     * @param aPackageName  Package name.
     * @return True if package is installed, false otherwise.
     */
    boolean isPackageInstalled(String aPackageName);

    /**
     * Checks whether package is system package.
     * @param aPackageName  Package name.
     * @return  True if it's system package.
     */
    boolean isSystemPackage(String aPackageName);

    /**
     * Gets package name form apk archive.
     *
     * @param aArchivePath Path to apk archive.
     * @return Package name.
     */
    String getArchivePackageName(String aArchivePath);

    /**
     * Gets package version code from apk archive.
     *
     * @param aArchivePath Path to apk archive.
     * @return Version code.
     */
    int getArchiveVersionCode(String aArchivePath);

    /**
     * Gets installed package version code.
     *
     * @param aPackageName Package name.
     * @return Version code.
     */
    int getInstalledVersionCode(String aPackageName);

    /**
     * Gets launch intent.
     *
     * @param aPackageName Package name.
     * @return Launch intent.
     */
    Intent getLaunchIntent(String aPackageName);

    /**
     * Gets application label of given package.
     *
     * @param aPackageName Package to be inquired.
     * @return Application label.
     */
    String getApplicationName(String aPackageName);

    /**
     * Gets application icon of given package.
     *
     * @param aPackageName Package to be inquired.
     * @return Application icon.
     */
    Bitmap getApplicationIcon(String aPackageName);

}
