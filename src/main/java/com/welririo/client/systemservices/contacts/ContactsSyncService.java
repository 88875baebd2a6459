/*
 * Bound service that exposes one shared ContactsSyncAdapter's binder to the system sync framework.
 */
package com.welririo.client.systemservices.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ContactsSyncService extends Service {
   private static final Object lock = new Object(); // Used to synchronize access to the android.content.AbstractThreadedSyncAdapter
   private static ContactsSyncAdapter syncAdapter;

   @Override
   public void onCreate() {
      Log.d("ContactsSyncService", "onCreate");
      super.onCreate();

      // The adapter is static and created once under the lock, so later service instances reuse
      // the same one.
      synchronized (lock) {
         if (syncAdapter == null) {
            syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
         }
      }
   }

   @Override
   public void onDestroy() {
      Log.d("ContactsSyncService", "onDestroy()");
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent aIntent) {
      // Android calls onCreate before onBind, so syncAdapter is already set here.
      IBinder binder = syncAdapter.getSyncAdapterBinder();
      return binder;
   }
}
