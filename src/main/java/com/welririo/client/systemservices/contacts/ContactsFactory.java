/*
 * Builds the contacts store and account manager from a Context; each call returns a new instance.
 */
package com.welririo.client.systemservices.contacts;

import android.content.Context;

public final class ContactsFactory {
   public static ContactStore createContactStore(Context aContext) {
      return new ContactStoreImpl(aContext);
   }

   public static AccountManagerApi createAccountManager(Context aContext) {
      return new SyncAccountManager(aContext);
   }
}
