/*
 * Deprecated interface with three overloads of a, each taking an API client and returning a
 * pending g result: one by account name yielding b.a, one by Account, and one by boolean.
 */
package com.google.android.gms.auth.account;

import android.accounts.Account;

import com.google.android.gms.common.api.k;

@Deprecated
public abstract interface b
{
  @Deprecated
  public abstract com.google.android.gms.common.api.g<a> a(com.google.android.gms.common.api.f apiClient, String accountName);

  @Deprecated
  public abstract com.google.android.gms.common.api.g<k> a(com.google.android.gms.common.api.f apiClient, Account account);

  @Deprecated
  public abstract com.google.android.gms.common.api.g<k> a(com.google.android.gms.common.api.f apiClient, boolean enabled);

  /**
   * Result type whose a() returns the Account.
   */
  @Deprecated
  public static abstract interface a
    extends k
  {
    public abstract Account a();
  }
}
