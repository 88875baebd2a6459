package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Tells which management role this app holds on the device.
 */
class DeviceOwnerChecker {
  private final Context context;
  private final DevicePolicyManager devicePolicyManager;

  DeviceOwnerChecker(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
  }

  boolean isDeviceOwner() {
    return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
  }

  boolean isProfileOwner() {
    return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
  }

  boolean isDeviceOrProfileOwner() {
    return isDeviceOwner() || isProfileOwner();
  }

  /** True if any active device admin belongs to this app. */
  boolean isDeviceAdmin() {
    List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
    if (admins != null) {
      for (ComponentName admin : admins) {
        if (context.getPackageName().equals(admin.getPackageName())) {
          return true;
        }
      }
    }
    return false;
  }
}
