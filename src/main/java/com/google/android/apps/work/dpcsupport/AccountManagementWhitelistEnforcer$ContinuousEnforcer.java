/*
 * Listens for package-added and package-changed broadcasts that carry a package URI. For each one,
 * it runs the Runnable from AuthenticatorInstaller.enforcer on the executor held in field a.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public final class AccountManagementWhitelistEnforcer$ContinuousEnforcer extends BroadcastReceiver {
  private final Executor a;
  
  public AccountManagementWhitelistEnforcer$ContinuousEnforcer() {
    this(Executors.newSingleThreadExecutor());
  }
  
  AccountManagementWhitelistEnforcer$ContinuousEnforcer(Executor executor) {
    this.a = executor;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    String str = intent.getAction();
    if (("android.intent.action.PACKAGE_ADDED".equals(str) || "android.intent.action.PACKAGE_CHANGED".equals(str)) && "package".equals(intent.getScheme())) {
      // goAsync keeps the broadcast pending after onReceive returns. The done() override below
      // finishes it once the FutureTask completes, whether normally, by exception or by
      // cancellation.
      BroadcastReceiver.PendingResult pendingResult = goAsync();
      FutureTask<?> futureTask = new FutureTask(AuthenticatorInstaller.enforcer(context), null) {
          @Override
          protected void done() {
            pendingResult.finish();
          }
        };
      this.a.execute(futureTask);
    } 
  }
}
