/*
 * Proxy for the ICommonService binder interface; its single call writes data after the interface
 * token and sends it as one-way transaction 1.
 */
package com.google.android.gms.common.internal.a;

import android.os.IBinder;
import android.os.Parcel;

public final class n extends com.google.android.gms.internal.a.a implements m {
    n(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.ICommonService");
    }

    @Override
    public final void a(k data) {
        Parcel parcel = this.a();
        com.google.android.gms.internal.a.c.a(parcel, data);
        this.b(1, parcel);
    }
}
