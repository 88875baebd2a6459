/*
 * Converts a b.a result to its Account; the c constructor argument is ignored.
 */
package com.google.android.gms.auth.account;

import com.google.android.gms.common.api.k;
import com.google.android.gms.common.internal.r;

final class j
    implements r.a {
  j(c client) {}

  @Override
  public final Object a(k result) {
    b.a accountResult = (b.a) result;
    return accountResult.a();
  }
}
