/*
 * Adds Lollipop-level behaviour to the base admin handler. When the current password fails the
 * policy, it posts a change notification and, in any ownership mode but NORMAL, hides every
 * launcher app except whitelisted ones and the app that handles setting a new password. When the
 * password passes, it cancels the notification and unhides every hidden package. Factory reset is
 * overridden so that a device owner first lifts the factory-reset user restriction and adds the
 * reset-protection wipe flag. The context, tag, devicePolicyManager and adminComponent used here
 * come from the base class.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.UserManager;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.List;

class LollipopPolicyHandler extends DeviceAdminImpl {

    LollipopPolicyHandler(final Context context) {
        super(context);
    }

    @Override
    public void validateCurrentPassword() throws PolicyException {
        ArmLogger.debug(tag, "validateCurrentPassword()");
        if (!isPasswordSufficient()) {
            ServiceLocator.getNotificationHandler().showPasswordChangeNotification(Constants.ScopeType.DEVICE);
            // Hiding is tried only outside NORMAL mode; in NORMAL mode the notification is the
            // only effect.
            if (Utils.getOwnerType(context) != Constants.ManagementMode.NORMAL) {
                ArmLogger.debug(tag, "validateCurrentPassword(), hiding apps");
                hideApps(true);
            }
        } else {
            ServiceLocator.getNotificationPublisher().cancelNotification(80);
            if (Utils.getOwnerType(context) != Constants.ManagementMode.NORMAL) {
                hideApps(false);
            }
        }
    }

    // disable / enable applications
    // if device or profile owner management is active and password is not sufficient then should hide all apps exept white-listed ones
    // if password is sufficient all apps should be enabled
    // Apps which handles password creation should be NOT disabled
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void hideApps(boolean hideFlag) {
        ComponentName admin = AdminReceiver.getAdminComponent(context);
        try {
            if (hideFlag) {
                String passcodeHandler = getPasscodeHandlerPackage();
                ArmLogger.debug(tag, "hideApps(), keeping passcodeHandler=" + passcodeHandler);
                // Only packages with a launcher activity are candidates. Each one is checked
                // first, so an already hidden package is not set again, and a package with several
                // launcher activities is skipped after its first hide.
                for (ResolveInfo resolveInfo : queryLauncherActivities()) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (!devicePolicyManager.isApplicationHidden(admin, packageName)
                            && !Utils.isWhitelistedPackage(packageName)
                            && !packageName.equals(passcodeHandler)) {
                        ArmLogger.debug(tag, "hideApps(), hiding application " + packageName);
                        devicePolicyManager.setApplicationHidden(admin, packageName, true);
                    }
                }
            } else {
                // application is not hidden by default, therefore show all apps that are hidden
                List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                for (ApplicationInfo applicationInfo : apps) {
                    String packageName = applicationInfo.packageName;
                    if (devicePolicyManager.isApplicationHidden(admin, packageName)) {
                        ArmLogger.debug(tag, "hideApps(), showing application " + packageName);
                        devicePolicyManager.setApplicationHidden(admin, packageName, false);
                    }
                }
            }
        } catch (SecurityException e) {
            ArmLogger.debug(tag, "hideApps(), not a profile or device owner");
        }
    }

    /**
     * Matches activities with ACTION_MAIN plus CATEGORY_LAUNCHER, which are the apps shown in the
     * launcher; hideApps treats this as the set of packages it may hide.
     */
    List<ResolveInfo> queryLauncherActivities() {
        PackageManager packageManager = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(mainIntent, 0);
    }

    // Using DevicePolicyManager, to perform actual factory reset on device
    @Override
    public void resetDevice() throws PolicyException {
        ArmLogger.debug(tag, "resetDevice()");
        try {
            int wipeData = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
            // Only in device owner mode is the restriction cleared and the extra flag added; other
            // modes wipe with WIPE_EXTERNAL_STORAGE alone.
            if (Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context))) {
                wipeData |= clearFactoryResetRestriction();
            }
            ArmLogger.debug(tag, "resetDevice(), flags=" + wipeData);
            devicePolicyManager.wipeData(wipeData);
        } catch (SecurityException se) {
            // Missing admin rights surface to the caller as PolicyException with the
            // insufficient-rights message, and no wipe happens.
            throw new PolicyException(context.getString(R.string.error_reset_insufficient_rights));
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    int clearFactoryResetRestriction() throws PolicyException {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // If the restriction is set, it is cleared and then checked again after a 200 ms pause. If
        // it is still present, the method throws, so resetDevice never calls wipeData while the
        // restriction holds. An interrupt only ends the pause early.
        if (userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET)) {
            devicePolicyManager.clearUserRestriction(adminComponent, UserManager.DISALLOW_FACTORY_RESET);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            if (userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET)) {
                ArmLogger.warn(tag, "Factory reset protection is still in place, aborting security action");
                throw new PolicyException(context.getString(R.string.error_reset_factory_reset_restriction_in_place));
            }
        }
        // Returns the flag resetDevice ORs into its wipe flags. Example: on SDK 22 or later a
        // device owner wipes with WIPE_EXTERNAL_STORAGE | WIPE_RESET_PROTECTION_DATA, while
        // earlier levels add 0.
        return ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.LOLLIPOP_MR1) ? DevicePolicyManager.WIPE_RESET_PROTECTION_DATA : 0;
    }

    /**
     * Resolves the default handler of the set-new-password action, so hideApps can leave it
     * usable.
     */
    String getPasscodeHandlerPackage() {
        // MATCH_DEFAULT_ONLY limits the result to activities that would start for a plain launch
        // of this action.
        final String action = "android.app.action.SET_NEW_PASSWORD";
        return context.getPackageManager()
                .resolveActivity(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.packageName;
    }

}
