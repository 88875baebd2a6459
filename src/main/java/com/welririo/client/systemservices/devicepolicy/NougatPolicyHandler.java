/*
 * Extends the Lollipop handler for Nougat and later, and also implements the profile policy
 * interface, using two managers. profileDevicePolicyManager is the manager for this component.
 * devicePolicyManager is switched to the parent-profile instance when the app runs as profile
 * owner with the DEVICE_ADMIN type. Activation, removal, wiping, organization name, encryption and
 * app suspension go through the profile manager, while reboot, password setting and password
 * checks use devicePolicyManager. Apps are suspended in one batch instead of hidden, and the
 * notification scope follows the admin type.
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
import android.text.TextUtils;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
class NougatPolicyHandler extends LollipopPolicyHandler implements ProfilePolicy {

    /**
     * PolicyFactory creates DEVICE_ADMIN instances for DevicePolicy and PROFILE_ADMIN instances
     * for ProfilePolicy.
     */
    enum AdminType {
        DEVICE_ADMIN,
        PROFILE_ADMIN
    }

    /**
     * Set once in the constructor and never replaced, unlike devicePolicyManager.
     */
    private DevicePolicyManager profileDevicePolicyManager;

    /**
     * Sets the notification scope in validateCurrentPassword and, together with the ownership
     * mode, decides whether devicePolicyManager is redirected to the parent profile.
     */
    private AdminType adminType;

    // profileDevicePolicyManager is the device policy manager for this component.
    // devicePolicyManager in the superclass is the device policy manager to be used for device policies.
    // when the component is running in work profile, both may be set.
    NougatPolicyHandler(final Context context, AdminType adminType) {
        super(context);
        // Copies the manager the base constructor set before it may be replaced below, so both
        // fields start as the same object.
        this.profileDevicePolicyManager = this.devicePolicyManager;
        this.adminType = adminType;

        // Only profile owner mode combined with DEVICE_ADMIN redirects. A profile owner with
        // PROFILE_ADMIN, or any other mode with either type, keeps both fields on one manager,
        // which is what checkNotParentProfile compares.
        if (Utils.getOwnerType(this.context).equals(Constants.ManagementMode.PROFILE_OWNER)) {
            if (this.adminType.equals(AdminType.DEVICE_ADMIN)) {
                this.devicePolicyManager = this.profileDevicePolicyManager.getParentProfileInstance(adminComponent);
            }
        }
    }

    @Override
    public void disableAdministrator() {
        ArmLogger.debug(tag, "disableAdministrator()");
        try {
            // A device owner first clears its owner status for its own package, and then the admin
            // is removed. A SecurityException from either step is only logged, so this method
            // never throws.
            if (Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context))) {
                profileDevicePolicyManager.clearDeviceOwnerApp("com.welririo.client.v2");
            }
            profileDevicePolicyManager.removeActiveAdmin(adminComponent);
        } catch (SecurityException e) {
            ArmLogger.debug(tag, e);
        }
    }

    @Override
    public void resetDevice() throws PolicyException {
        ArmLogger.debug(tag, "resetDevice()");
        try {
            int wipeData = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
            if (Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context))) {
                wipeData |= clearFactoryResetRestriction();
            }
            ArmLogger.debug(tag, "resetDevice(), flags=" + wipeData);
            // Here the wipe goes through profileDevicePolicyManager, not through the
            // devicePolicyManager that may point at the parent profile.
            profileDevicePolicyManager.wipeData(wipeData);
        } catch (SecurityException se) {
            throw new PolicyException(context.getString(R.string.error_reset_insufficient_rights));
        }
    }

    @Override
    public void rebootDevice() throws PolicyException {
        ArmLogger.debug(tag, "rebootDevice()");
        try {
            // Uses devicePolicyManager. A SecurityException becomes PolicyException with the
            // admin-disabled message.
            devicePolicyManager.reboot(adminComponent);
        } catch (SecurityException se) {
            throw new PolicyException(adminDisabledMessage);
        }
    }

    @Override
    public boolean setPassword(String password) throws PolicyException, PasswordPolicyException {
        ArmLogger.debug(tag, "setPassword()");
        // Runs before the null check, so a redirected handler fails with PolicyException even when
        // the password is null.
        checkNotParentProfile();
        if (password == null) {
            throw new PasswordPolicyException("Cannot set password to null");
        }
        boolean success = false;
        try {
            // Flags are 0. A false result is logged and returned. IllegalStateException and
            // IllegalArgumentException are logged only, so success keeps its initial false.
            success = devicePolicyManager.resetPassword(password, 0);
            if (!success) {
                ArmLogger.warn(tag, "Password is not acceptable because of current constraints");
            }
        } catch (IllegalStateException e) {
            ArmLogger.warn(tag, "Password is not acceptable because user is locked or has a managed profile.");
        } catch (IllegalArgumentException e) {
            ArmLogger.warn(tag, "Password is not acceptable because of system requirements");
        } catch (SecurityException se) {
            throw new PolicyException(adminDisabledMessage);
        }
        return success;
    }

    @Override
    public boolean isAdminActive() {
        // Asks the profile manager, so the answer concerns this component's own profile even when
        // devicePolicyManager points at the parent.
        return this.profileDevicePolicyManager.isAdminActive(adminComponent);
    }

    @Override
    public void setOrganizationName(String organizationName) throws PolicyException {
        try {
            profileDevicePolicyManager.setOrganizationName(adminComponent, organizationName);
        } catch (SecurityException e) {
            // The platform's message is passed on unchanged inside PolicyException.
            throw new PolicyException(e.getMessage());
        }
    }

    @Override
    public List<String> getActiveAdminPackages() {
        // Always returns a list, which is empty when no admin is active; a package with several
        // active admins appears once per admin.
        List<String> activeAdminPackages = new ArrayList<>();
        List<ComponentName> activeAdmins = this.profileDevicePolicyManager.getActiveAdmins();
        // getActiveAdmins() returns null when no admin is active
        if (activeAdmins != null) {
            for (ComponentName componentName : activeAdmins) {
                activeAdminPackages.add(componentName.getPackageName());
            }
        }
        return activeAdminPackages;
    }

    @Override
    public boolean isStorageEncryptionRequired() {
        ArmLogger.verbose(tag, "isStorageEncryptionRequired()");
        // A null admin asks for the combined requirement across all admins, not just this
        // component's setting.
        return profileDevicePolicyManager.getStorageEncryption(null);
    }

    @Override
    public Constants.EncryptionStatus getStorageEncryptionStatus() {
        ArmLogger.verbose(tag, "getStorageEncryptionStatus()");
        return Constants.EncryptionStatus.fromCode(profileDevicePolicyManager.getStorageEncryptionStatus());
    }

    @Override
    public void validateCurrentPassword() throws PolicyException {
        ArmLogger.debug(tag, "validateCurrentPassword()");
        if (!isPasswordSufficient()) {
            ArmLogger.debug(tag, "validateCurrentPassword(), password not sufficient -> showing notification");
            try {
                // Before notifying, the organization name is set from the settings' company name.
                // A SecurityException here is only logged and does not stop the notification.
                profileDevicePolicyManager.setOrganizationName(adminComponent, ServiceLocator.getSettings().getCompanyName());
            } catch (SecurityException e) {
                ArmLogger.debug(tag, "Failed to set profile organization name, client is not in profile owner mode");
            }
            // PROFILE_ADMIN handlers post a profile-scope notice, and DEVICE_ADMIN handlers post a
            // device-scope one.
            Constants.ScopeType scopeType = adminType.equals(AdminType.PROFILE_ADMIN) ? Constants.ScopeType.PROFILE : Constants.ScopeType.DEVICE;
            ServiceLocator.getNotificationHandler().showPasswordChangeNotification(scopeType);
            if (Utils.getOwnerType(context) != Constants.ManagementMode.NORMAL) {
                ArmLogger.debug(tag, "validateCurrentPassword(), hiding apps");
                hideApps(true);
            }
        } else {
            ArmLogger.debug(tag, "validateCurrentPassword(), password is sufficient -> canceling existing notitications");
            // Cancels both notification ids, 80 and 130, whatever this handler's admin type is.
            ServiceLocator.getNotificationPublisher().cancelNotification(80);
            ServiceLocator.getNotificationPublisher().cancelNotification(130);
            if (Utils.getOwnerType(context) != Constants.ManagementMode.NORMAL) {
                hideApps(false);
            }
        }
    }

    @Override
    protected void hideApps(boolean hide) {
        ComponentName admin = AdminReceiver.getAdminComponent(context);
        try {
            // Names are collected first and changed in one setPackagesSuspended call. That call
            // returns the names it could not change, and those are only logged.
            List<String> packageNames = new ArrayList<>();
            if (hide) {
                String passcodeHandler = getPasscodeHandlerPackage();
                // Both the profile's own and the parent-profile password setters stay usable, so
                // either password can still be changed while other apps are suspended.
                String parentProfilePasscodeHandler = getParentPasscodeHandlerPackage();
                ArmLogger.debug(tag, "Keeping passcodeHandler=" + passcodeHandler + ", " +
                        "parentProfilePasscodeHandler=" + parentProfilePasscodeHandler);
                for (ResolveInfo resolveInfo : queryLauncherActivities()) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    try {
                        // The whitelist is tested first, so whitelisted names skip the platform
                        // call. A package that disappears after the query throws
                        // NameNotFoundException and is left out.
                        if (!Utils.isWhitelistedPackage(packageName)
                                && !profileDevicePolicyManager.isPackageSuspended(admin, packageName)
                                && !packageName.equals(passcodeHandler)
                                && !packageName.equals(parentProfilePasscodeHandler)) {
                            ArmLogger.debug(tag, "hideApps(), suspending application " + packageName);
                            packageNames.add(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                String[] errored = profileDevicePolicyManager.setPackagesSuspended(admin, packageNames.toArray(new String[0]), true);
                if (errored.length > 0) {
                    ArmLogger.warn(tag, "hideApps(), failed to suspend apps: " + TextUtils.join(", ", errored));
                }
            } else {
                // Resuming walks all installed packages, including uninstalled ones kept with
                // data, and collects every package the profile manager reports as suspended.
                List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                for (ApplicationInfo applicationInfo : apps) {
                    try {
                        String packageName = applicationInfo.packageName;
                        if (profileDevicePolicyManager.isPackageSuspended(admin, packageName)) {
                            ArmLogger.debug(tag, "hideApps(), enabling application " + packageName);
                            packageNames.add(packageName);
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                String[] errored = profileDevicePolicyManager.setPackagesSuspended(admin, packageNames.toArray(new String[0]), false);
                if (errored.length > 0) {
                    ArmLogger.warn(tag, "hideApps(), failed to resume apps: " + TextUtils.join(", ", errored));
                }
            }
        } catch (SecurityException e) {
            ArmLogger.debug(tag, "hideApps(), not a profile or device owner");
        }
    }

    void checkNotParentProfile() throws PolicyException {
        // This is a reference comparison. The fields differ only after the constructor redirected
        // devicePolicyManager to the parent instance, that is, in profile owner mode with
        // DEVICE_ADMIN.
        if (devicePolicyManager != profileDevicePolicyManager) {
            throw new PolicyException(context.getString(R.string.error_reset_passcode_custom_error,
                    context.getString(R.string.error_profile_owner_device_passcode_reset)));
        }
    }

    private String getParentPasscodeHandlerPackage() {
        // Resolves the parent-profile password action in the same way getPasscodeHandlerPackage
        // resolves the profile's own.
        final String action = "android.app.action.SET_NEW_PARENT_PROFILE_PASSWORD";
        return context.getPackageManager()
                .resolveActivity(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.packageName;
    }
}
