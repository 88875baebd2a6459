package com.google.android.apps.work.dpcsupport;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Account-management whitelist: only the Google account types, this app's own and those of the
 * whitelisted packages stay manageable; the account types of every other installed authenticator
 * get account management disabled. The whitelist and admin are kept so that
 * {@link AccountManagementWhitelistEnforcer$ContinuousEnforcer} applies them again when a package
 * is added or changed.
 */
public class AuthenticatorInstaller {
  private static final String PREFERENCES =
      "com.google.android.apps.work.dpcsupport.AccountManagementWhitelist";
  private static final List<String> GOOGLE_ACCOUNT_TYPES =
      Arrays.asList("com.google", "com.google.work");

  private final Context context;
  private final ComponentName adminComponent;

  public AuthenticatorInstaller(Context context, ComponentName adminComponent) {
    this.context = context;
    this.adminComponent = adminComponent;
  }

  public void install(List<String> whitelistedPackages) {
    context.getSharedPreferences(PREFERENCES, 0).edit()
        .putString("admin_component", adminComponent.flattenToString())
        .putStringSet("whitelisted_packages", new HashSet<>(whitelistedPackages))
        .commit();
    if (!new DeviceOwnerChecker(context).isDeviceOrProfileOwner()) {
      Log.w("dpcsupport", "Account management whitelist needs device or profile owner.");
      return;
    }
    DevicePolicyManager devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
      boolean allowed = GOOGLE_ACCOUNT_TYPES.contains(authenticator.type)
          || context.getPackageName().equals(authenticator.packageName)
          || whitelistedPackages.contains(authenticator.packageName);
      devicePolicyManager.setAccountManagementDisabled(adminComponent, authenticator.type, !allowed);
    }
  }

  /** Applies the last whitelist again, for the admin it was given with; does nothing before one. */
  static Runnable enforcer(final Context context) {
    return new Runnable() {
      @Override
      public void run() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        String admin = prefs.getString("admin_component", null);
        if (!TextUtils.isEmpty(admin)) {
          Set<String> whitelist = prefs.getStringSet("whitelisted_packages", new HashSet<String>());
          new AuthenticatorInstaller(context, ComponentName.unflattenFromString(admin))
              .install(Arrays.asList(whitelist.toArray(new String[0])));
        }
      }
    };
  }
}
