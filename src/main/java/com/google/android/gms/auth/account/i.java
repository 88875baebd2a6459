/*
 * Client builder for the WorkAccount API. It returns a z built from the context, looper, settings
 * and both listeners; the options argument is not used.
 */
package com.google.android.gms.auth.account;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.auth.z;

final class i extends com.google.android.gms.common.api.a.a_2 {
  @Override
  public final com.google.android.gms.common.api.a.f a(Context context, Looper looper,
      com.google.android.gms.common.internal.e settings, Object options,
      com.google.android.gms.common.api.f.b connectionCallbacks,
      com.google.android.gms.common.api.f.c connectionFailedListener) {
    return new z(context, looper, settings, connectionCallbacks, connectionFailedListener);
  }
}
