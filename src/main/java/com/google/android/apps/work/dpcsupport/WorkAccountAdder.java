/*
 * Adds a work account from a token after checking preconditions in a fixed order: a non-empty
 * token, a current Play Store, current Play Services, then an enabled work account authenticator.
 * The first check that fails sends one error to the stored callback and stops the call. Only when
 * every check passes does the account manager attempt the add, and its outcome goes to the same
 * callback. The callback field is replaced on each call, so results always go to the callback
 * passed most recently.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

class WorkAccountAdder {
  private final ComponentName componentName;

  /**
   * Set at the start of every addAccount call and read by notifySuccess and notifyError.
   */
  private AddAccountCallback callback;

  private final Context context;

  private final DeviceOwnerChecker playServicesChecker;

  private final WorkAccountManager accountHelper;

  WorkAccountAdder(Context context, ComponentName componentName) {
    this(context, componentName, new WorkAccountManager(context));
  }

  /**
   * The device-owner checker is always built from the context, even when the account manager is
   * passed in.
   */
  WorkAccountAdder(Context context, ComponentName componentName, WorkAccountManager accountHelper) {
    this.context = context;
    this.componentName = componentName;
    this.accountHelper = accountHelper;
    playServicesChecker = new DeviceOwnerChecker(context);
  }

  void addAccount(String token, AddAccountCallback callback) {
    this.callback = callback;
    if (TextUtils.isEmpty(token)) {
      Log.e("dpcsupport", "Token may not be empty");
      notifyError(AddAccountCallback.AddAccountError.EMPTY_TOKEN);
      return;
    }
    PlayVersionChecker playVersionChecker = new PlayVersionChecker(context);
    try {
      // The Store is checked before Services, so a device with both out of date stops at the Store
      // check; either way the code is FAILED_PRECONDITION.
      if (!playVersionChecker.isPlayStoreUpToDate()) {
        Log.e("dpcsupport", "Play Store not up to date. Call ensureWorkingEnvironment before adding an account.");
        notifyError(AddAccountCallback.AddAccountError.FAILED_PRECONDITION);
        return;
      }
      if (!playVersionChecker.isPlayServicesUpToDate()) {
        Log.e("dpcsupport", "Play Services not up to date. Call ensureWorkingEnvironment before adding an account.");
        notifyError(AddAccountCallback.AddAccountError.FAILED_PRECONDITION);
        return;
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("dpcsupport", "Play Store or Play Services not found on device.");
      notifyError(AddAccountCallback.AddAccountError.FAILED_PRECONDITION);
      return;
    }

    // The enabler is only asked whether the authenticator is enabled here, not to enable it.
    if (!new WorkAuthenticatorEnabler(context, componentName, playServicesChecker, accountHelper)
        .isAuthenticatorEnabled()) {
      Log.e("dpcsupport", "Work account authenticator has not been enabled. " +
          "Call ensureWorkingEnvironment before adding an account.");
      notifyError(AddAccountCallback.AddAccountError.FAILED_PRECONDITION);
      return;
    }
    // A null return means the add failed; no cause reaches the callback beyond
    // EXCEPTION_ADDING_ACCOUNT.
    Account addedAccount = accountHelper.addAccount(token);
    if (addedAccount != null) {
      Log.i("dpcsupport", "Work account added.");
      notifySuccess(addedAccount);
    } else {
      notifyError(AddAccountCallback.AddAccountError.EXCEPTION_ADDING_ACCOUNT);
    }
  }

  private void notifySuccess(Account account) {
    // An empty string is passed as the second argument.
    callback.onSuccess(account, "");
  }

  private void notifyError(AddAccountCallback.AddAccountError code) {
    callback.onFailure(code);
  }
}
