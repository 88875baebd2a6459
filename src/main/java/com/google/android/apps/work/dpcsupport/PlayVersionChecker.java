/*
 * Compares the installed version codes of the Play Store and Play services packages with their
 * minimums and logs the outcome. The Play Store minimum is the fixed value 80711100. The Play
 * services minimum is the larger of 11200000 and the linked client library's version constant.
 * When either package is missing, NameNotFoundException propagates to the caller, which decides
 * how to report it.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

class PlayVersionChecker {
  private PackageManager packageManager;

  PlayVersionChecker(Context context) {
    this.packageManager = context.getPackageManager();
  }

  /**
   * Returns true iff the Play Store is up-to-date.
   */
  boolean isPlayStoreUpToDate()
      throws NameNotFoundException {
    // Flags 0 are enough here, since only versionCode is read.
    int versionCode =
        packageManager.getPackageInfo("com.android.vending", 0).versionCode;
    int requiredVersion = 80711100;
    String message =
        String.format("Play Store required version %d, actual version %d.",
            requiredVersion, versionCode);
    // The bound is inclusive: 80711100 passes, while 80711099 needs an update.
    if (versionCode >= requiredVersion) {
      Log.d("dpcsupport", String.valueOf(message).concat(" Does not need update."));
      return true;
    }

    Log.d("dpcsupport", String.valueOf(message).concat(" Needs update."));
    return false;
  }

  /**
   * Returns true iff the Play Services is up-to-date.
   */
  boolean isPlayServicesUpToDate()
      throws NameNotFoundException {
    int versionCode =
        packageManager.getPackageInfo("com.google.android.gms", 0)
            .versionCode;
    // The larger of the fixed floor 11200000 and GOOGLE_PLAY_SERVICES_VERSION_CODE is required, so the floor holds
    // even when that is lower.
    int requiredVersion = Math.max(
        11200000,
        com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    String message =
        String.format("Play Services required version %d, actual version %d.",
            requiredVersion, versionCode);

    // For example, if the library constant were 12000000, an installed 11500000 would need an
    // update even though it is above the 11200000 floor.
    if (versionCode >= requiredVersion) {
      Log.d("dpcsupport", String.valueOf(message).concat(" Does not need update."));
      return true;
    }

    Log.d("dpcsupport", String.valueOf(message).concat(" Needs update."));
    return false;
  }
}
