/*
 * Receives device-administration callbacks from the platform and turns them into client actions.
 * Enabling initializes SafeManager, disabling cancels a status notification, and a password change
 * revalidates the device and profile passwords, cancelling notifications when validation throws.
 * The password success and failure callbacks only log. When managed provisioning finishes,
 * onProfileProvisioningComplete configures the new owner (profile name, user restrictions, runtime
 * permissions), then either forwards the provisioning extras to ManagedAccountActivity or applies
 * them as settings before starting AuthenticationActivity. getAdminComponent builds the admin
 * component that every DevicePolicyManager call here passes in.
 */
package com.welririo.client.admin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.client.systemservices.notification.NotificationPublisher;
import com.welririo.client.ui.AuthenticationActivity;
import com.welririo.client.ui.ManagedAccountActivity;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        ArmLogger.verbose("AdminReceiver", "Device administration enabled");
        try {
            // A ServiceException from initialization is swallowed, so enabling the admin still
            // completes.
            SafeManager.initialize(context);
        } catch (ServiceException ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.debug("AdminReceiver", "onReceive(), action=" + intent.getAction());
        // super.onReceive dispatches the intent by action to the callback methods in this class;
        // without it none of the other overrides would run.
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        ArmLogger.verbose("AdminReceiver", "Device administration disabled");
        // Cancels notification 80, the same id that onPasswordChanged cancels when device policy
        // validation throws PolicyException.
        ServiceLocator.getNotificationPublisher().cancelNotification(80);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        ArmLogger.verbose("AdminReceiver", "onDisableRequested()");
        // The returned text is shown to the user in the system confirmation before the admin is
        // deactivated.
        return context.getText(R.string.description_disable_device_admin);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        ArmLogger.verbose("AdminReceiver", "onPasswordChanged(), intent: " + intent.toString());
        NotificationPublisher notificationHandler = ServiceLocator.getNotificationPublisher();

        // The two validations sit in separate try blocks, so a PolicyException from the device
        // check does not skip the profile check.
        try {
            ServiceLocator.getDevicePolicy().validateCurrentPassword();
        } catch (PolicyException e) {
            ArmLogger.warn("AdminReceiver", "Device administration disabled, removing notification");
            notificationHandler.cancelNotification(80);
        }

        try {
            ServiceLocator.getProfilePolicy().validateCurrentPassword();
        } catch (ServiceException e) {
            ArmLogger.warn("AdminReceiver", "Profile password not supported in this version, removing notification");
            notificationHandler.cancelNotification(130);
        } catch (PolicyException e) {
            ArmLogger.warn("AdminReceiver", "Device administration disabled, removing notification");
            notificationHandler.cancelNotification(80);
        }
    }

    @TargetApi(26)
    @Override
    public void onPasswordChanged(Context context, Intent intent, UserHandle user) {
        ArmLogger.verbose("AdminReceiver", "onPasswordChanged(UserHandle)");
        // Delegates to the two-argument overload, so the user handle is ignored and both
        // validations run the same way.
        onPasswordChanged(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        ArmLogger.verbose("AdminReceiver", "onPasswordFailed()");
    }

    @TargetApi(26)
    @Override
    public void onPasswordFailed(Context context, Intent intent, UserHandle user) {
        ArmLogger.verbose("AdminReceiver", "onPasswordFailed(UserHandle)");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        ArmLogger.verbose("AdminReceiver", "onPasswordSucceeded()");
    }

    @TargetApi(26)
    @Override
    public void onPasswordSucceeded(Context context, Intent intent, UserHandle user) {
        ArmLogger.verbose("AdminReceiver", "onPasswordSucceeded(UserHandle)");
    }

    @TargetApi(21)
    @SuppressLint("NewApi")
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        ArmLogger.debug("AdminReceiver", "onProfileProvisioningComplete()");

        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getPackageName();
        boolean profileOwner = manager.isProfileOwnerApp(packageName);
        boolean deviceOwner = manager.isDeviceOwnerApp(packageName);

        // The package must be profile owner or device owner; otherwise nothing is configured and
        // no activity is launched.
        if (!profileOwner && !deviceOwner) {
            ArmLogger.warn("AdminReceiver", "Not profile or device owner");
            return;
        }

        ComponentName adminComponent = getAdminComponent(context);
        // Both owner kinds get the profile name, but only a profile owner enables its profile.
        manager.setProfileName(adminComponent, context.getString(R.string.afw_profile_name));

        if (profileOwner) {
            manager.setProfileEnabled(adminComponent);
        }

        // Prevent installing apps from unknown sources
        manager.addUserRestriction(adminComponent, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);

        // Prevent debug features like ADB and developer options
        manager.addUserRestriction(adminComponent, UserManager.DISALLOW_DEBUGGING_FEATURES);

        // Auto-grant runtime permissions for external storage
        if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
            Utils.setRuntimePermissionsForSelf(context);
            // announce that the external storage permissions have been granted
            context.sendBroadcast(new Intent("com.welririo.client.EXTERNAL_STORAGE_PERMISSIONS_GRANTED_ACTION"));
        }

        Intent intentToLaunch;
        PersistableBundle settingsExtra = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        // ManagedAccountActivity is chosen only for a profile owner that received the admin extras
        // bundle; a device owner, or a profile owner without extras, takes the else branch and
        // ends at AuthenticationActivity.
        if (profileOwner && settingsExtra != null) {
            ArmLogger.debug("AdminReceiver", "Profile owner, launching ManagedAccountActivity");
            // launch the activity to create the managed google account
            intentToLaunch = new Intent(context, ManagedAccountActivity.class);
            intentToLaunch.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, settingsExtra);
        } else {
            if (settingsExtra != null) {
                // apply the settings passed in the provisioning admin extras
                MessageNode settingsNode = new MessageNode(null, "Settings");
                // Each top-level key of the bundle becomes one sub node of a node named Settings,
                // holding the bundle value as is; an empty bundle yields a Settings node with no
                // children.
                for (String key : settingsExtra.keySet()) {
                    settingsNode.addSubNode(key, settingsExtra.get(key));
                }
                SettingsMessage settingsMessage = new SettingsMessage(settingsNode);
                try {
                    // Settings are saved only if process() completes; a MissingItemException skips
                    // saving, is logged at verbose level, and AuthenticationActivity is still
                    // launched.
                    settingsMessage.process();
                    ServiceLocator.getSettings().saveSettings(settingsMessage);
                } catch (MissingItemException e) {
                    ArmLogger.verbose("AdminReceiver", e, "Failed to validate setting extras");
                }
            }

            ArmLogger.debug("AdminReceiver", "Device owner, launching AuthenticationActivity");
            // launch the setup wizard to activate the device
            intentToLaunch = new Intent(context, AuthenticationActivity.class);
        }
        // NEW_TASK is needed because a receiver context is not an activity and has no task to
        // start the activity in.
        intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentToLaunch);
    }

    public static ComponentName getAdminComponent(Context context) {
        // Built from the application context, so the same ComponentName results whichever context
        // the caller passes.
        return new ComponentName(context.getApplicationContext(), AdminReceiver.class);
    }
}
