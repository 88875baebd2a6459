/*
 * Receiving side of the IWorkAccountCallback binder. Code 1 reads an Account and passes it to a;
 * code 2 passes what k.a reads to the other a overload; any other code returns false.
 */
package com.google.android.gms.auth.account;

import android.accounts.Account;
import android.os.Parcel;

import com.google.android.gms.internal.auth.k;

public abstract class e extends com.google.android.gms.internal.auth.j
    implements d {
  public e() {
    super("com.google.android.gms.auth.account.IWorkAccountCallback");
  }

  @Override
  protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      default:
        return false;
      case 1:
        a(k.a(data, Account.CREATOR));
        break;
      case 2:
        a(k.a(data));
    }
    return true;
  }
}
