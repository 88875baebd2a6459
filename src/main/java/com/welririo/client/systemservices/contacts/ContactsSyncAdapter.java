/*
 * A contacts sync adapter whose sync pass only logs; ContactsSyncService hands its binder to the
 * system.
 */
package com.welririo.client.systemservices.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.welririo.common.log.ArmLogger;

public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
   public ContactsSyncAdapter(Context context, boolean autoInitialize) {
      super(context, autoInitialize);
   }

   @Override
   public void onPerformSync(Account account, Bundle aExtras, String aAuthority, ContentProviderClient aProvider, SyncResult aSyncResult) {
      ArmLogger.debug("ContactsSyncService", "onPerformSync()");
   }
}
