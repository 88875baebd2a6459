package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for removing enroller accounts.
 *
 * <p>Firstly, find accounts belonging to "com.google" account type.
 * Then for each account:
 * <ul>
 * <li>If the account looks like an enroller account (doesn't contain '@' symbol in name),
 *         remove the account.
 * <li> Otherwise, log a warning.
 * </ul>
 *
 * <p>This class makes no attempt to remove an account if the app is not the device owner.
 */
class EnrollerAccountRemover {
  /**
   * 10 seconds expressed in milliseconds: 10000.
   */
  private static final long RETRY_DELAY_MS =
      (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);
  private final Context context;
  private final DeviceOwnerChecker ownerChecker;
  private final DevicePolicyManager devicePolicyManager;
  private final UserManager userManager;

  EnrollerAccountRemover(Context context) {
    this.context = context;
    this.ownerChecker = new DeviceOwnerChecker(context);
    this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
  }

  /**
   * Removes all enroller accounts on this device.
   */
  boolean removeEnrollerAccounts() {
    // This runs synchronously: the calling thread sleeps between attempts and waits for each
    // removal.
    AccountManager accountManager = AccountManager.get(context);
    Account[] googleAccounts = accountManager.getAccountsByType("com.google");
    for (Account account : googleAccounts) {
      if (account.name.contains("@")) {
        String valueOf = String.valueOf(account.name);
        Log.w("dpcsupport", valueOf.length() != 0 ? "Unexpected account on device: ".concat(valueOf) : new String("Unexpected account on device: "));
      } else {
        String valueOf = String.valueOf(account.name);
        Log.i("dpcsupport", valueOf.length() != 0 ? "Removing enroller account: ".concat(valueOf) : new String("Removing enroller account: "));
        // Try up to 10 times in total.
        final int maxRetry = 10;
        boolean result = false;
        // Stops at the first successful removal. There are at most 10 attempts, each failure
        // followed by a 10 second sleep. An account that keeps timing out can hold this thread for
        // about 10 * (30 + 10) = 400 seconds.
        for (int count = 0; count < maxRetry && !result; count++) {
          result = removeAccount(account);
          if (count < maxRetry && !result) {
            SystemClock.sleep(RETRY_DELAY_MS);
          }
        }

        // One account that still fails after all attempts ends the whole run with false, and
        // accounts later in the array are not tried.
        if (!result) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Removes the given account.
   *
   * <p>Returns false without trying if the app is not the device owner, if Google account
   * management is disabled or if modifying accounts is disallowed.
   */
  private boolean removeAccount(Account enrollerAccount) {
    // These checks run on every attempt, so a blocking policy makes each attempt fail at once,
    // still followed by the retry sleep.
    if (!ownerChecker.isDeviceOwner()) {
      Log.e("dpcsupport", "Cannot remove enroller accounts when not device owner.");
      return false;
    }

    if (Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled())
        .contains("com.google")) {
      Log.e("dpcsupport", "Cannot remove enroller accounts if Google account management is disabled");
      return false;
    }
    if (userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) {
      Log.e("dpcsupport", "Cannot remove enroller accounts disallowed modifying accounts");
      return false;
    }

    AsyncTask<Account, Void, Boolean> removerTask =
        new AsyncTask<Account, Void, Boolean>() {
          @Override
          protected Boolean doInBackground(Account... accounts) {
            // Only the first account is read; execute below always passes exactly one.
            Account account = accounts[0];
            try {
              Bundle result = GoogleAuthUtil.removeAccount(context, account);
              // A bundle without KEY_BOOLEAN_RESULT yields false and counts as a failed attempt.
              return result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
            } catch (GoogleAuthException | IOException e) {
              String accountStr = String.valueOf(account.name);
              Log.e("dpcsupport",
                  accountStr.length() != 0 ? "Failed to remove enroller account: ".concat(accountStr)
                      : new String("Failed to remove enroller account: "),
                  e);
              return false;
            }
          }
        }.execute(enrollerAccount);
    try {
      // Waits at most 30 seconds for the background removal.
      return removerTask.get(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so code further up still sees the interruption.
      Thread.currentThread().interrupt();
      Log.e("dpcsupport", "Failed to remove enroller account - thread interrupted", e);
    } catch (ExecutionException e) {
      Log.e("dpcsupport", "Failed to remove enroller account - failed", e);
    } catch (TimeoutException e) {
      Log.e("dpcsupport", "Failed to remove enroller account - timed out", e);
      // Asks the task to stop, interrupting it if it is running, because this attempt is already
      // counted as failed.
      removerTask.cancel(true);
    }
    // Every failure path returns false here so the caller's retry loop tries again.
    return false;
  }
}
