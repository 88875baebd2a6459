/*
 * Removes all accounts of type com.google.work after confirming that Play Services is installed
 * and up to date. A failed check reports FAILED_PRECONDITION to the stored callback and stops.
 * Otherwise removal is attempted for each account, and one success or one error is reported for
 * the whole batch.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class WorkAccountRemover {
  private final WorkAccountManager accountHelper;

  private RemoveAccountCallback callback;

  private final Context context;

  WorkAccountRemover(Context context) {
    this(context, new WorkAccountManager(context));
  }

  WorkAccountRemover(Context context, WorkAccountManager accountHelper) {
    this.context = context;
    this.accountHelper = accountHelper;
  }

  /**
   * Unlike adding, only Play Services is checked here, not the Play Store or the authenticator.
   */
  void removeAccounts(RemoveAccountCallback callback) {
    this.callback = callback;
    PlayVersionChecker playVersionChecker = new PlayVersionChecker(context);
    try {
      if (!playVersionChecker.isPlayServicesUpToDate()) {
        Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before removing accounts.");
        notifyError(RemoveAccountCallback.RemovalErrorCode.FAILED_PRECONDITION);
        return;
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Play Services not found on device.");
      notifyError(RemoveAccountCallback.RemovalErrorCode.FAILED_PRECONDITION);
      return;
    }

    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google.work");
    if (removeAll(accounts)) {
      notifySuccess();
    } else {
      notifyError(RemoveAccountCallback.RemovalErrorCode.EXCEPTION_REMOVING_ACCOUNT);
    }
  }

  /**
   * Returns true when there is nothing to remove or when every removal succeeded.
   */
  private boolean removeAll(Account[] accounts) {
    if (accounts.length == 0) {
      return true;
    }
    boolean removed = true;
    for (Account account : accounts) {
      // The non-short-circuit &= keeps calling removeAccount after a failure. With three accounts
      // where the first fails, the other two are still attempted and the result is false.
      removed &= accountHelper.removeAccount(account);
    }

    return removed;
  }

  private void notifySuccess() {
    callback.onSuccess();
  }

  private void notifyError(RemoveAccountCallback.RemovalErrorCode code) {
    callback.onError(code);
  }
}
