/*
 * Converts a binder to f. It returns null for null, the local object when one exists in this
 * process, and otherwise an h proxy.
 */
package com.google.android.gms.auth.account;

import android.os.IBinder;
import android.os.IInterface;

public abstract class g extends com.google.android.gms.internal.auth.j
    implements f {
  public static f a(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.account.IWorkAccountService");
    if ((localInterface instanceof f)) {
      return (f) localInterface;
    }
    return new h(binder);
  }

  protected g() {
    super(null);
  }
}
