/*
 * Client bound to the a.a descriptor that sends each call through its own b instance and passes
 * the pending result to r.a to get a g task.
 */
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.common.internal.r;
import com.google.android.gms.internal.auth.p;

public class c extends com.google.android.gms.common.api.e<Object> {
  private final b b;

  c(Context context) {
    super(context, com.google.android.gms.auth.account.a.a, null, com.google.android.gms.common.api.e.a.a);
    b = new p();
  }

  public com.google.android.gms.c.g<Void> a(boolean enabled) {
    return r.a(b
        .a(d(), enabled));
  }

  /**
   * The j converter pulls the Account out of the b.a result, so the task yields an Account rather
   * than the result object.
   */
  public com.google.android.gms.c.g<Account> a(String accountName) {
    return r.a(b.a(d(), accountName),
        new j(this));
  }

  public com.google.android.gms.c.g<Void> a(Account account) {
    return r.a(b.a(d(), account));
  }
}
