/*
 * Base for binder proxies. It holds the remote IBinder and interface descriptor, makes request
 * parcels already tagged with that descriptor, and sends them either with a reply or one-way. Both
 * send methods recycle the request parcel, so callers must not reuse it after sending.
 */
package com.google.android.gms.internal.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a implements IInterface {
    private final IBinder a;
    private final String b;

    protected a(IBinder binder, String descriptor) {
        this.a = binder;
        this.b = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.a;
    }

    protected final Parcel a() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.b);
        return parcel;
    }

    protected final void a(int method, Parcel request)
            throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            this.a.transact(method, request, parcel, 0);
            // readException rethrows an exception that the remote side wrote into the reply.
            parcel.readException();
        } finally {
            request.recycle();
            parcel.recycle();
        }
    }

    protected final void b(int method, Parcel request) {
        try {
            try {
                // Flag 1 is FLAG_ONEWAY: there is no reply parcel, and the call returns without
                // waiting.
                this.a.transact(method, request, (Parcel) null, 1);
            } finally {
                request.recycle();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
