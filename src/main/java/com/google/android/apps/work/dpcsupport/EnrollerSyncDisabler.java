/*
 * Stops syncing for enroller accounts when the app is device owner; for any other role it changes
 * nothing. Enroller accounts are "com.google" accounts whose name has no '@'; other accounts of
 * that type are only logged. Every sync adapter registered for the "com.google" account type is
 * then set non-syncable for each enroller account. If no enroller accounts are found, it returns
 * before looking at the adapters.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for disabling account syncs.
 *
 * <p>Firstly, find all enroller accounts.
 * Then for each account, disable syncing from every sync adapter of the "com.google" account type.
 *
 * <p>This class does nothing unless the app is the device owner.
 */
public class EnrollerSyncDisabler {
  private final AccountManager accountManager;
  private final DeviceOwnerChecker ownerChecker;

  public EnrollerSyncDisabler(Context context) {
    // The same AccountManager is used for every later lookup.
    this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    this.ownerChecker = new DeviceOwnerChecker(context);
  }

  /**
   * Disable sync for enroller accounts on this device.
   */
  public void disableEnrollerSync() {
    // Checked first, so a non-owner never reads accounts.
    if (!isDeviceOwner()) {
      return;
    }
    List<Account> enrollerAccounts = getEnrollerAccounts();
    if (enrollerAccounts.isEmpty()) {
      return;
    }
    Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");
    // Lists every registered sync adapter; those for other account types are skipped.
    for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
      if ("com.google".equals(type.accountType)) {
        for (Account account : enrollerAccounts) {
          String accountStr =
              new StringBuilder(32
                  + String.valueOf(account.name).length() + String.valueOf(type.authority).length())
                      .append("Disabling account ")
                      .append(account.name)
                      .append(" from syncing ")
                      .append(type.authority)
                      .toString();
          Log.i("dpcsupport", accountStr);
          // Applied once per account and authority pair; for example, two enroller accounts and
          // three matching adapters give six calls.
          ContentResolver.setIsSyncable(account, type.authority, 0);
        }
      }
    }
  }

  private boolean isDeviceOwner() {
    return this.ownerChecker.isDeviceOwner();
  }

  private List<Account> getEnrollerAccounts() {
    Account[] googleAccounts = accountManager.getAccountsByType("com.google");
    List<Account> enrollerAccounts = new ArrayList<>();
    for (Account account : googleAccounts) {
      // An '@' in the name marks a normal user account, which is left alone.
      if (account.name.contains("@")) {
        String valueOf = String.valueOf(account.name);
        Log.w("dpcsupport", valueOf.length() != 0 ? "Unexpected account on device: ".concat(valueOf) : new String("Unexpected account on device: "));
      } else {
        enrollerAccounts.add(account);
      }
    }
    return enrollerAccounts;
  }
}
