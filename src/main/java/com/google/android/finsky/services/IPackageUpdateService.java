package com.google.android.finsky.services;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.a.b;
import com.google.android.a.c;

/**
 * Binder interface with the single call updatePackage, keyed by the descriptor string below.
 */
public abstract interface IPackageUpdateService extends IInterface {
    public abstract Bundle updatePackage(String packageName, Bundle data)
            throws RemoteException;

    public static abstract class Stub extends b
            implements IPackageUpdateService{
        /**
         * A null binder gives null. A binder in the same process returns its local object;
         * otherwise a Proxy is returned, which marshals calls.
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
        public boolean onTransact(int code, Parcel data,
                                  Parcel reply, int flags) throws RemoteException {
            // A true result from the inherited handler ends processing here.
            if (a(code, data, reply, flags))
                return true;
            // Only code 2 falls through to updatePackage, and any other code returns false. It
            // must match the code that Proxy sends.
            switch (code) {
                default:
                    return false;
                case 2:
            }
            // Read order must mirror Proxy.updatePackage: the string first, then the bundle.
            String packageName = data.readString();
            Bundle extras = c.a(data, Bundle.CREATOR);
            Bundle result = updatePackage(packageName, extras);
            reply.writeNoException();
            c.b(reply, result);
            return true;
        }

        public static class Proxy extends com.google.android.a.a
                implements IPackageUpdateService {
            Proxy(IBinder b) {
                super(b, "com.google.android.finsky.services.IPackageUpdateService");
            }

            @Override
            public Bundle updatePackage(String packageName, Bundle data)
                    throws RemoteException {
                Parcel request = a();
                request.writeString(packageName);
                c.a(request, data);
                // Code 2 must match onTransact. The response is recycled only after the result
                // bundle has been read from it.
                Parcel response = a(2, request);
                Bundle result = c.a(response, Bundle.CREATOR);
                response.recycle();
                return result;
            }
        }
    }
}
