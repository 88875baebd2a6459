/*
 * Checks that the app's own manifest requests a set of permissions and declares a named, exported
 * service, and brings both into a usable state along the way. Both checks read this package's
 * PackageInfo through getOwnPackageInfo, and a failed lookup makes them return false.
 * checkPermissions grants each dangerous permission through DevicePolicyManager, but only on API
 * 23 or later and only when the DeviceOwnerChecker passed in reports device owner. checkService
 * turns on a matching service if its enabled flag is off.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

class ManifestChecker {
    private final ComponentName adminComponent;
    private final Context context;
    private final DeviceOwnerChecker callback;

    ManifestChecker(final Context context, final ComponentName adminComponent, final DeviceOwnerChecker callback) {
        this.adminComponent = adminComponent;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Permissions are checked in array order, and the method returns false at the first one
     * missing from requestedPermissions. Permissions earlier in the array may already have been
     * granted when it returns false. An empty array returns true once the package lookup succeeds.
     */
    boolean checkPermissions(final String[] permissions) {
        PackageInfo info = getOwnPackageInfo(PackageManager.GET_PERMISSIONS);
        if (info == null) {
            return false;
        }
        List<String> declared = Arrays.asList(info.requestedPermissions);
        for (final String permission : permissions) {
            if (!declared.contains(permission)) {
                Log.e("dpcsupport", String.valueOf("Missing required permission from manifest: ").concat(String.valueOf(permission)));
                return false;
            }
            grantPermission(permission);
        }
        return true;
    }

    /**
     * Matches on ServiceInfo.name, which is the fully qualified class name, so serviceName must be
     * given in that form. Returns false when no service matches, when the package declares no
     * services, or when the matching service is not exported.
     */
    boolean checkService(final String serviceName) {
        PackageInfo info = getOwnPackageInfo(PackageManager.GET_SERVICES);
        if (info == null || info.services == null) {
            return false;
        }
        for (ServiceInfo serviceInfo : info.services) {
            if (serviceInfo.name.equals(serviceName)) {
                // A service that is not exported is rejected before enableService, so it is never
                // switched on.
                if (!serviceInfo.exported) {
                    Log.e("dpcsupport", String.format("Service %s not exported.", serviceInfo.name));
                    return false;
                }
                enableService(serviceInfo);
                return true;
            }
        }
        return false;
    }

    private void grantPermission(final String permission) {
        // Four conditions must all hold: API 23, where setPermissionGrantState exists; device
        // owner; dangerous protection; and not already granted. Any other permission is left as
        // the system set it.
        if (Build.VERSION.SDK_INT >= 23 && callback.isDeviceOwner() && isRuntimePermission(permission)
                && !isPermissionGranted(adminComponent, context.getPackageName(), permission)) {
            ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setPermissionGrantState(
                            adminComponent,
                            context.getPackageName(),
                            permission,
                            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        }
    }

    @TargetApi(23)
    private boolean isPermissionGranted(final ComponentName adminComponent, final String packageName, final String permission) {
        DevicePolicyManager devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.getPermissionGrantState(adminComponent, packageName, permission)
                == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
    }

    private boolean isRuntimePermission(final String permission) {
        PermissionInfo permissionInfo;
        try {
            permissionInfo = context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Failed to look up permission.", e);
            return false;
        }
        // protectionLevel can carry flag bits above the base level, so it is masked first. For
        // example, a level of dangerous plus a flag bit still equals PROTECTION_DANGEROUS after
        // masking. An unknown permission name yields false, so no grant is attempted.
        return permissionInfo != null
                &&
                PermissionInfo.PROTECTION_DANGEROUS
                        == (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
    }

    private PackageInfo getOwnPackageInfo(final int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Could not find own package.", e);
            return null;
        }
    }

    /**
     * Services whose enabled flag is already set are left untouched. DONT_KILL_APP keeps the
     * running process alive while the component state changes.
     */
    private void enableService(final ServiceInfo serviceInfo) {
        if (serviceInfo.enabled) {
            return;
        }
        Log.i("dpcsupport", String.format("Enabling service %s.", serviceInfo.name));
        context.getPackageManager()
                .setComponentEnabledSetting(new ComponentName(context, serviceInfo.name),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
