/*
 * Sending side of IWorkAccountService. Each method fills a parcel from a() and hands it to b with
 * a code: 1 for the boolean, 2 for callback and name, 3 for callback and Account.
 */
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.auth.k;

public final class h extends com.google.android.gms.internal.auth.a
    implements f {
  h(IBinder binder) {
    super(binder, "com.google.android.gms.auth.account.IWorkAccountService");
  }

  @Override
  public final void a(boolean enabled) {
    Parcel data = a();
    k.a(data, enabled);
    b(1, data);
  }

  @Override
  public final void a(d callback, String accountName) {
    Parcel data = a();
    // The callback is written before the name, so the receiving side must read them in that order.
    k.a(data, callback);
    data.writeString(accountName);
    b(2, data);
  }

  @Override
  public final void a(d callback, Account account) {
    Parcel data = a();
    k.a(data, callback);
    k.a(data, account);
    b(3, data);
  }
}
