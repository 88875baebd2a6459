/*
 * Callback contract for removing accounts, which reports success or one of two error codes.
 */
package com.google.android.apps.work.dpcsupport;

public abstract class RemoveAccountCallback {
  public enum RemovalErrorCode {

    EXCEPTION_REMOVING_ACCOUNT,

    FAILED_PRECONDITION
  }

  public abstract void onSuccess();

  public abstract void onError(RemovalErrorCode code);
}
