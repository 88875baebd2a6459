/*
 * Binder interface with a single call, updatePackage, which sends a package name and an optional
 * Bundle and gets back an optional Bundle. Stub is the receiving side: onTransact unpacks
 * transaction code 2 and calls the subclass's updatePackage. Proxy is the sending side and writes
 * the same fields in the same order. Both sides must agree on the sequence: interface token,
 * string, presence flag, then Bundle.
 */
package com.google.android.finsky.services;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IPackageUpdateService extends IInterface {
    public abstract Bundle updatePackage(String packageName, Bundle data)
            throws RemoteException;

    public static abstract class Stub extends Binder
            implements IPackageUpdateService{
        /**
         * Returns the local object when the binder lives in this process, so calls skip
         * marshaling; otherwise it wraps the binder in a Proxy.
         */
        public static IPackageUpdateService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface localInterface = binder
                    .queryLocalInterface("com.google.android.finsky.services.IPackageUpdateService");
            if (localInterface instanceof IPackageUpdateService)
                return (IPackageUpdateService) localInterface;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data,
                                  Parcel reply, int flags) throws RemoteException {
            // The base Binder handles its built-in transaction codes first.
            if (super.onTransact(code, data, reply, flags))
                return true;
            // Every code except 2 returns false; case 2 falls out of the switch into the unpacking
            // below.
            switch (code) {
                default:
                    return false;
                case 2:
            }
            // Rejects a parcel that does not start with this interface's token.
            data.enforceInterface("com.google.android.finsky.services.IPackageUpdateService");
            String packageName = data.readString();
            // A leading int of 0 means no Bundle was sent, which matches writeBundle.
            Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
            Bundle result = updatePackage(packageName, extras);
            // Writes the no-exception header that the Proxy's readException expects before the
            // result.
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        private static void writeBundle(Parcel parcel, Bundle bundle) {
            // Writes the presence flag first: 1 followed by the Bundle, or 0 alone for null.
            parcel.writeInt(bundle != null ? 1 : 0);
            if (bundle != null) {
                bundle.writeToParcel(parcel, 0);
            }
        }

        public static class Proxy implements IPackageUpdateService {
            private final IBinder remote;

            Proxy(IBinder b) {
                remote = b;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle updatePackage(String packageName, Bundle data)
                    throws RemoteException {
                Parcel request = Parcel.obtain();
                request.writeInterfaceToken("com.google.android.finsky.services.IPackageUpdateService");
                request.writeString(packageName);
                writeBundle(request, data);
                Parcel response = Parcel.obtain();
                Bundle result;
                try {
                    remote.transact(2, request, response, 0);
                    // Rethrows an exception reported by the remote side before the result is read.
                    response.readException();
                    result = response.readInt() != 0 ? Bundle.CREATOR.createFromParcel(response) : null;
                } finally {
                    request.recycle();
                    response.recycle();
                }
                return result;
            }
        }
    }
}
