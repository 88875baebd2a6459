/*
 * Contract for saving a contact and deleting one by phone number.
 */
package com.welririo.client.systemservices.contacts;

public interface ContactStore {
   boolean saveContact(ContactData aContact, boolean aFullUpdate);

   boolean deleteContact(String aPhoneNumber);
}
