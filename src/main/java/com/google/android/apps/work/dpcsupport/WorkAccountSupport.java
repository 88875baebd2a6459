package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The entry point of dpcsupport for the app: sets up the working environment for managed Google
 * Play accounts, adds such an account from the server's token and removes them again. The work
 * blocks (retries, polling), so it runs on a thread of its own; callbacks arrive on the main thread.
 */
public class WorkAccountSupport {
  private final Context context;
  private final ComponentName adminComponent;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Handler workHandler;

  public WorkAccountSupport(Context context, ComponentName adminComponent) {
    this.context = context.getApplicationContext();
    this.adminComponent = adminComponent;
    HandlerThread thread = new HandlerThread("dpcsupport");
    thread.start();
    this.workHandler = new Handler(thread.getLooper());
  }

  public void ensureWorkingEnvironment(final AddAccountCallback2 callback) {
    workHandler.post(() -> new DpcProvisioner(context, adminComponent, workHandler, true).provision(new AddAccountCallback2() {
        @Override
        public void onSuccess() {
          mainHandler.post(() -> callback.onSuccess());
        }

        @Override
        public void onError(final AddErrorCode code) {
          mainHandler.post(() -> callback.onError(code));
        }

        @Override
        public void onProgress(final float percentage) {
          mainHandler.post(() -> callback.onProgress(percentage));
        }
      }));
  }

  public void addAccount(final String token, final AddAccountCallback callback) {
    workHandler.post(() -> new WorkAccountAdder(context, adminComponent).addAccount(token, new AddAccountCallback() {
        @Override
        public void onSuccess(final Account account, final String accountToken) {
          mainHandler.post(() -> callback.onSuccess(account, accountToken));
        }

        @Override
        public void onFailure(final AddAccountError error) {
          mainHandler.post(() -> callback.onFailure(error));
        }
      }));
  }

  public void removeAccounts(final RemoveAccountCallback callback) {
    workHandler.post(() -> new WorkAccountRemover(context).removeAccounts(new RemoveAccountCallback() {
        @Override
        public void onSuccess() {
          mainHandler.post(() -> callback.onSuccess());
        }

        @Override
        public void onError(final RemovalErrorCode code) {
          mainHandler.post(() -> callback.onError(code));
        }
      }));
  }
}
