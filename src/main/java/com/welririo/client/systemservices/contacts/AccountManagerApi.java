/*
 * Contract for creating the app's contacts account on demand and removing it.
 */
package com.welririo.client.systemservices.contacts;

public interface AccountManagerApi {
   boolean ensureAccountExists();

   void removeAccounts();
}
