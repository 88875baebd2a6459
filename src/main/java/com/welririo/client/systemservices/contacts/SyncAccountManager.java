/*
 * Manages the app's Android account, named after the company name from settings.
 * ensureAccountExists adds it, turns off contacts sync for it and stores its name in settings for
 * ContactStoreImpl; removeAccounts deletes every account of the app's type.
 */
package com.welririo.client.systemservices.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

public class SyncAccountManager implements AccountManagerApi {
   private Context context;
   private AccountManager accountManager;

   SyncAccountManager(Context aContext) {
      context = aContext;
      accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
   }

   @Override
   public boolean ensureAccountExists() {
      ArmLogger.debug("ARMAccountManager", "ensureAccountExists()");

      // An empty company name means no account is created and false is returned.
      String accountName = ServiceLocator.getSettings().getCompanyName();
      boolean newAccountAdded = false;

      if (TextUtils.isEmpty(accountName)) {
         ArmLogger.warn("ARMAccountManager", "ensureAccountExists(), company name missing");
      } else {
         Account account = new Account(accountName, "com.welririo.client.account");
         // addAccountExplicitly returns false when this name and type already exist, so the steps
         // below run only on first creation.
         newAccountAdded = accountManager.addAccountExplicitly(account, null, null);
         if (newAccountAdded) {
            // The account is marked not syncable for contacts and automatic sync is off, so the
            // system schedules no syncs for it.
            ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 0);
            ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, false);

            // Store the account name
            ServiceLocator.getSettings().edit().putAccountName(accountName).apply();
         }
      }

      ArmLogger.debug("ARMAccountManager", "ensureAccountExists(), created=" + newAccountAdded);
      return newAccountAdded;
   }

   @Override
   public void removeAccounts() {
      for (Account account : accountManager.getAccountsByType("com.welririo.client.account")) {
         // Removal is asynchronous; with a null handler the callback runs on the main thread and
         // logs the name without reading the future.
         accountManager.removeAccount(account, future -> SyncAccountManager.logRemovedAccount(account, future), null);
      }
   }

   private static void logRemovedAccount(Account anAccount, AccountManagerFuture<Boolean> aFuture) {
      ArmLogger.debug("ARMAccountManager", "removeAccount(), removed account \"" + anAccount.name + "\"");
   }
}
