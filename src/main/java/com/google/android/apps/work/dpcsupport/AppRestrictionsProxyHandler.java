/*
 * Applies managed-configuration restrictions sent in Messages by the Play Store, acting as an
 * admin component saved in SharedPreferences. The static enable method stores the flattened
 * component under a fixed preferences file and key, and getProxyComponent reads it back from the
 * same place, so enable must have run before messages are acted on; until then each message is
 * dropped with a warning. handleMessage reads the saved component, then checks that the sending
 * UID belongs to the Play Store package and that the installed Play Store carries a known
 * signature. Only then does it pass the message's package name and restrictions Bundle to
 * DevicePolicyManager.
 */
package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * Handler class for managed configuration proxy.
 *
 * <p>Applies application restrictions sent by the Play Store on behalf of the saved admin
 * component.
 */
@TargetApi(21)
class AppRestrictionsProxyHandler extends Handler {
  /**
   * Used for preferences, the package manager and the device policy service; held for the
   * handler's lifetime.
   */
  private final Context context;

  AppRestrictionsProxyHandler(Context context) {
    this.context = context;
  }

  /** Handles a message carrying application restrictions. */
  @Override
  public void handleMessage(Message message) {
    // The component is re-read from preferences for every message, so enabling after the handler
    // exists still takes effect.
    ComponentName proxyComponent = getProxyComponent();
    if (proxyComponent == null) {
      Log.w("dpcsupport", "Application restrictions proxy is disabled.");
      return;
    }
    // The caller is checked before any message data is read; a rejected caller returns silently
    // here because isPlayStoreCaller has already logged the reason.
    if (!isPlayStoreCaller(message.sendingUid)) {
      return;
    }
    // Missing keys come back as null and make applyRestrictions throw IllegalArgumentException out
    // of handleMessage.
    applyRestrictions(
        proxyComponent,
        message.getData().getString("packageName"),
        message.getData().getBundle("applicationRestrictions"));
  }

  private void applyRestrictions(
      ComponentName proxyComponent, String packageName, Bundle applicationRestrictions) {
    if (packageName == null) {
      throw new IllegalArgumentException("packageName cannot be null.");
    }
    if (applicationRestrictions == null) {
      throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
    }
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    // Sets the restrictions for packageName with the saved proxy component as the acting admin.
    devicePolicyManager.setApplicationRestrictions(
        proxyComponent, packageName, applicationRestrictions);
    String valueOf = String.valueOf(packageName);
    Log.d("dpcsupport", valueOf.length() != 0 ? "Application restrictions set for package ".concat(valueOf) : new String("Application restrictions set for package "));
  }

  private boolean isPlayStoreCaller(int clientUid) {
    PackageManager packageManager = context.getPackageManager();
    // A UID can map to several packages when they share it, or to null when no package is known
    // for it.
    String[] packages = packageManager.getPackagesForUid(clientUid);
    boolean isPlayStore = false;
    if (packages != null) {
      // Any one matching package name among those sharing the UID is enough.
      for (String pkg : packages) {
        if (pkg.equals("com.android.vending")) {
          isPlayStore = true;
        }
      }
    }

    if (!isPlayStore) {
      Log.w("dpcsupport",
          new StringBuilder(32 + String.valueOf(Arrays.toString(packages)).length())
              .append("Proxy caller ")
              .append(Arrays.toString(packages))
              .append(" is not Play Store.")
              .toString());
      return false;
    }

    Signature[] signatures;
    try {
      // The signature check is made against the installed com.android.vending package, looked up
      // by name rather than through the calling UID.
      PackageInfo packageInfo =
          packageManager.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES);
      signatures = packageInfo.signatures;
    } catch (NameNotFoundException e) {
      // Converted to an unchecked exception, so a missing Play Store ends handleMessage with an
      // IllegalStateException.
      throw new IllegalStateException("Play Store signature not found.");
    }

    // Passes if any one of the package's signatures equals either known signature.
    for (Signature sig : signatures) {
      if (sig.equals(PlayStoreSignatures.DEBUG_SIGNATURE)
          || sig.equals(PlayStoreSignatures.RELEASE_SIGNATURE)) {
        return true;
      }
    }

    Log.w("dpcsupport", "Play Store signature doesn't match.");
    return false;
  }

  /** Gets the component associated with the managed configurations proxy. */
  private ComponentName getProxyComponent() {
    // Must use the same file name and key as saveProxyComponent; mode 0 is private to this app.
    SharedPreferences prefs =
        this.context.getSharedPreferences(
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", 0);
    String componentFlat =
        prefs.getString(
            "managed_configurations_admin_component", null);
    // A stored string that cannot be unflattened yields null, which handleMessage treats as a
    // disabled proxy.
    return componentFlat != null ? ComponentName.unflattenFromString(componentFlat) : null;
  }

  private static void saveProxyComponent(Context context, String component) {
    SharedPreferences prefs =
        context.getSharedPreferences(
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler", 0);
    // commit writes synchronously, so the component can be read back as soon as enable returns.
    prefs.edit().putString("managed_configurations_admin_component", component).commit();
  }

  /** Enables managed configurations proxy for the given component. */
  static void enable(Context context, ComponentName component) {
    // Stored in flattened package/class form so that getProxyComponent can unflatten it.
    saveProxyComponent(context, component.flattenToString());
    Log.i("dpcsupport", "Enabled application restrictions proxy.");
  }
}
