/*
 * Static holder for the API descriptor named WorkAccount.API, built from the i builder and the key
 * c, plus a deprecated b instance. a(Context) returns a new c client on each call.
 */
package com.google.android.gms.auth.account;

import android.content.Context;

import com.google.android.gms.internal.auth.p;
import com.google.android.gms.internal.auth.z;

public class a {
  private static final com.google.android.gms.common.api.a.g<z> c = new com.google.android.gms.common.api.a.g();
  private static final com.google.android.gms.common.api.a.a_2<z, Object> d = new i();

  public static final com.google.android.gms.common.api.a<Object> a = new com.google.android.gms.common.api.a("WorkAccount.API", d, c);

  @Deprecated
  public static final b b =
      new p();

  public static c a(Context context) {
    return new c(context);
  }
}
