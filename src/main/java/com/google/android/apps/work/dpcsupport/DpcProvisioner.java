/*
 * Prepares a device for work accounts as a chain of steps, some synchronous and some driven by
 * helper callbacks posted on the handler. provision checks the preconditions: setup finished or an
 * ARC device, an admin role, the manifest permissions and the linked client library version. It
 * then does the Android 8.0 Chrome handling, disables enroller sync and installs the authenticator
 * for owners before starting the version chain. The chain runs Play Store version check, optional
 * download and install, Play services check, optional download and update, enroller account
 * removal and finally authenticator enabling. Every report goes through the callback field that
 * provision sets first, and a reported error stops the chain at that step.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.util.Collections;

/**
 * Helper class for DPC provisioning.
 *
 * <p>Device owner provisioning for DPCs will have the following flow
 * <ul>
 * <li> - 5% start downloading Google Play Store
 * <li> - 25% completed downloading Google Play Store
 * <li> - 40% updated Google Play Store
 * <li> - 45% start updating Play services
 * <li> - 70% updated Play services
 * <li> - 80% enroller account(s) removed
 * <li> - 100% work authenticator enabled
 * </ul>
 */
class DpcProvisioner {
  /**
   * The manifest must declare each of these or provisioning stops with FAILED_PRECONDITION.
   */
  private static final String[] REQUIRED_PERMISSIONS = {
    "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
    "android.permission.GET_ACCOUNTS",
    "android.permission.MANAGE_ACCOUNTS",
    "android.permission.WRITE_SYNC_SETTINGS",
    "com.google.android.providers.gsf.permission.READ_GSERVICES"
  };

  private final Context context;
  private final ComponentName adminComponent;
  private final Handler handler;
  private final DevicePolicyManager devicePolicyManager;
  private final DeviceOwnerChecker ownerChecker;
  private final boolean enableAuthenticator;
  private PlayVersionChecker playVersionChecker;
  private final WorkAccountManager settingsHelper;
  private final EnrollerSyncDisabler syncDisabler;
  private final AuthenticatorInstaller authenticatorInstaller;
  /**
   * Set by provision; each report method dereferences it, so no step may run before provision.
   */
  private AddAccountCallback2 callback;

  /**
   * Builds the default account, sync and authenticator helpers; ownerChecker and
   * playVersionChecker are always created from the context in the other constructor.
   */
  DpcProvisioner(
      Context context, ComponentName adminComponent,
      Handler handler, boolean enableAuthenticator) {
    this(context, adminComponent, handler, enableAuthenticator,
        new WorkAccountManager(context),
        new EnrollerSyncDisabler(context),
        new AuthenticatorInstaller(context, adminComponent));
  }

  DpcProvisioner(
      Context context, ComponentName adminComponent,
      Handler handler, boolean enableAuthenticator, WorkAccountManager settingsHelper,
      EnrollerSyncDisabler syncDisabler, AuthenticatorInstaller authenticatorInstaller) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.handler = handler;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.ownerChecker = new DeviceOwnerChecker(context);
    this.enableAuthenticator = enableAuthenticator;
    this.playVersionChecker = new PlayVersionChecker(context);
    this.settingsHelper = settingsHelper;
    this.syncDisabler = syncDisabler;
    this.authenticatorInstaller = authenticatorInstaller;
  }

  /**
   * Starts the provisioning process.
   *
   * <p>Provisioning will fail if the setup wizard has not yet finished. If user is calling this
   * method before provisioning is complete, they should use onProfileProvisioningComplete.
   */
  void provision(AddAccountCallback2 callback) {
    // Stored before the precondition checks so their reportError calls can reach it.
    this.callback = callback;

    // Verify we are ready to use APIs.
    if (isArcDevice() || isDeviceProvisioned()) {
      // Setup wizard has completed, or this is an ARC device.
    } else {
      Log.e("dpcsupport", "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling");
      reportError(AddAccountCallback2.AddErrorCode.FAILED_PRECONDITION);
      return;
    }

    // Any one of the three admin roles is enough to continue.
    if (!ownerChecker.isDeviceOrProfileOwner() && !ownerChecker.isDeviceAdmin()) {
      Log.e("dpcsupport", "Must be Device Owner, Profile Owner, or Device Admin to use this API.");
      reportError(AddAccountCallback2.AddErrorCode.FAILED_PRECONDITION);
      return;
    }

    ManifestChecker manifestChecker =
        new ManifestChecker(context, adminComponent, ownerChecker);
    if (!manifestChecker.checkPermissions(REQUIRED_PERMISSIONS)) {
      Log.e("dpcsupport", "Must have expected permissions in manifest for provisioning.");
      reportError(AddAccountCallback2.AddErrorCode.FAILED_PRECONDITION);
      return;
    }

    // The version constant comes from the linked client library, so this fails when that library
    // is older than 11200000, whatever is installed on the device.
    if (com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
        < 11200000) {
      Log.e("dpcsupport", "Must have gmscore sdk version at least 11200000");
      reportError(AddAccountCallback2.AddErrorCode.FAILED_PRECONDITION);
      return;
    }
    // On Android 8.0, enable Chrome if it is not installed for this user and block its uninstall.
    if (Build.VERSION.SDK_INT == 26 && ownerChecker.isProfileOwner()) {
      // GET_UNINSTALLED_PACKAGES lets the lookup find Chrome even when it is present on the device
      // but not installed for this user.
      try {
        ApplicationInfo info =
            context.getPackageManager().getPackageInfo("com.android.chrome", PackageManager.GET_UNINSTALLED_PACKAGES).applicationInfo;

        // A clear FLAG_INSTALLED bit means Chrome is not installed for this user, so it is enabled
        // as a system app; the uninstall block below is applied either way.
        if ((info.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
          Log.i("dpcsupport", "Enabling Chrome");
          devicePolicyManager.enableSystemApp(adminComponent, "com.android.chrome");
        }
        Log.i("dpcsupport", "Prevent uninstall of Chrome");
        devicePolicyManager.setUninstallBlocked(adminComponent, "com.android.chrome", true);
      } catch (NameNotFoundException e) {
        // A missing Chrome is only logged, and provisioning carries on.
        Log.w("dpcsupport", "Chrome not found.", e);
      }
    }

    // Called for every admin role; the disabler itself does nothing unless the app is device
    // owner.
    syncDisabler.disableEnrollerSync();

    // Plain device admins skip the authenticator install.
    if (ownerChecker.isProfileOwner() || ownerChecker.isDeviceOwner()) {
      authenticatorInstaller.install(Collections.emptyList());
    }

    // The rest of the chain starts here; provision may return before its asynchronous steps
    // finish.
    ensurePlayStoreVersion();
  }

  private void reportSuccess() {
    callback.onSuccess();
  }

  private void reportError(AddAccountCallback2.AddErrorCode error) {
    callback.onError(error);
  }

  private void reportProgress(float progress) {
    callback.onProgress(progress);
  }

  private void ensurePlayStoreVersion() {
    Log.i("dpcsupport", "Ensuring Play Store has required version.");
    try {
      // When the Play Store is current, progress jumps straight to 0.4, skipping the download and
      // install share of the scale.
      if (playVersionChecker.isPlayStoreUpToDate()) {
        reportProgress(0.4f);
        Log.i("dpcsupport", "Play Store is already up to date.");
        ensurePlayServicesVersion();
      } else if (ownerChecker.isDeviceOwner()
          && Build.VERSION.SDK_INT >= 23) {
        // Only a device owner on API 23 or later may download a new Play Store; any other caller
        // with an outdated one gets PLAY_STORE_OUTDATED.
        reportProgress(0.05f);
        downloadPlayStore();
      } else {
        reportError(AddAccountCallback2.AddErrorCode.PLAY_STORE_OUTDATED);
      }
    } catch (NameNotFoundException e) {
      // The Play Store package is absent altogether.
      Log.e("dpcsupport", "Play store not found.", e);
      reportError(AddAccountCallback2.AddErrorCode.PLAY_STORE_NOT_FOUND);
    }
  }

  private void downloadPlayStore() {
    Log.i("dpcsupport", "Downloading Play Store.");
    new PlayStoreDownloader(context, handler)
        .start(
            new PlayStoreDownloader.DownloadListener() {
              @Override
              public void onSuccess(InputStream downloadedApk) {
                Log.i("dpcsupport", "Play Store download complete.");
                reportProgress(0.25f);
                installPlayStore(downloadedApk);
              }

              @Override
              public void onError(AddAccountCallback2.AddErrorCode error) {
                reportError(error);
              }

              // For example, half downloaded gives 0.5 * 0.2 + 0.05 = 0.15.
              @Override
              public void onProgress(float progress) {
                // Download proportion is 0-1.
                // Download progress is 0.05-0.25.
                reportProgress(progress * 0.2f + 0.05f);
              }
            });
  }

  private void installPlayStore(InputStream apkToInstall) {
    Log.i("dpcsupport", "Installing Play Store.");
    // On success this joins the same path as an already current Play Store: progress 0.4, then the
    // Play services check.
    new PlayStoreInstaller(context, adminComponent, handler)
        .start(
            apkToInstall,
            new AddAccountCallback2() {
              @Override
              public void onSuccess() {
                Log.i("dpcsupport", "Play Store installation complete.");
                reportProgress(0.4f);
                ensurePlayServicesVersion();
              }

              @Override
              public void onError(AddAccountCallback2.AddErrorCode error) {
                reportError(error);
              }
            });
  }

  private void ensurePlayServicesVersion() {
    Log.i("dpcsupport", "Ensuring Play Services has required version.");
    try {
      if (playVersionChecker.isPlayServicesUpToDate()) {
        reportProgress(0.7f);
        Log.i("dpcsupport", "Play Services already has required version.");
        ensureEnrollerAccountsRemoved();
      } else {
        // Computed only for the log line; it follows the same rule as
        // PlayVersionChecker.isPlayServicesUpToDate.
        int requiredVersion =
            Math.max(
                11200000,
                com.google.android.gms.common.GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        Log.i(
            "dpcsupport",
            new StringBuilder(60)
                .append("Need to update play services. Requested version: ")
                .append(requiredVersion)
                .toString());
        // Unlike the Play Store step, the Play services update is also allowed for a profile
        // owner.
        if (ownerChecker.isDeviceOrProfileOwner()) {
          reportProgress(0.45f);
          updatePlayServices();
        } else {
          reportError(AddAccountCallback2.AddErrorCode.PLAY_SERVICES_OUTDATED);
        }
      }
    } catch (NameNotFoundException e) {
      Log.e("dpcsupport", "Play services not found.", e);
      reportError(AddAccountCallback2.AddErrorCode.PLAY_SERVICES_NOT_FOUND);
    }
  }

  /**
   * Runs in two stages, download then update; the update stage's callback is built first so the
   * download's success can hand it to PlayServicesUpdater. Only the update stage reports progress.
   */
  private void updatePlayServices() {
    final AddAccountCallback2 updateCallback =
        new AddAccountCallback2() {
          @Override
          public void onSuccess() {
            reportProgress(0.7f);
            ensureEnrollerAccountsRemoved();
          }

          @Override
          public void onError(AddAccountCallback2.AddErrorCode error) {
            reportError(error);
          }

          // For example, 0.4 of the update gives 0.4 * 0.25 + 0.45 = 0.55, and completion gives
          // 0.7.
          @Override
          public void onProgress(float progress) {
            // Update proportion is 0-1.
            // Update progress is 0.45-0.7.
            reportProgress(progress * 0.25f + 0.45f);
          }
        };

    new PlayServicesDownloader(context, handler)
        .start(
            new AddAccountCallback2() {
              @Override
              public void onSuccess() {
                Log.i("dpcsupport", "Updating Play Services.");
                // PlayServicesUpdater adds the timeout and retry window around each update
                // attempt.
                new PlayServicesUpdater(context, handler).start(updateCallback);
              }

              @Override
              public void onError(AddAccountCallback2.AddErrorCode error) {
                reportError(error);
              }
            });
  }

  private void ensureEnrollerAccountsRemoved() {
    // Only a device owner removes accounts; any other role moves straight on to 0.8.
    if (ownerChecker.isDeviceOwner()) {
      Log.i("dpcsupport", "Removing enroller accounts.");
      // Runs synchronously on the current thread, retrying each account up to 10 times with a 10
      // second sleep between tries.
      boolean success = new EnrollerAccountRemover(context).removeEnrollerAccounts();
      if (success) {
        reportProgress(0.8f);
        enableWorkAccountAuthenticator();
      } else {
        reportError(AddAccountCallback2.AddErrorCode.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
      }
    } else {
      reportProgress(0.8f);
      enableWorkAccountAuthenticator();
    }
  }

  private void enableWorkAccountAuthenticator() {
    // With the authenticator disabled, success is reported without progress ever reaching 1.
    if (this.enableAuthenticator) {
      Log.i("dpcsupport", "Enabling work account authenticator.");
      AddAccountCallback2.AddErrorCode result =
          new WorkAuthenticatorEnabler(this.context, this.adminComponent, this.ownerChecker, this.settingsHelper)
              .enableWorkAuthenticator();

      // A null code means the authenticator was enabled; any other value is the error to report.
      if (result == null) {
        reportProgress(1f);
        reportSuccess();
      } else {
        reportError(result);
      }
    } else {
      reportSuccess();
    }
  }

  private boolean isArcDevice() {
    return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
  }

  private boolean isDeviceProvisioned() {
    // A missing setting defaults to 0 and counts as not provisioned.
    return Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0) == 1;
  }
}
