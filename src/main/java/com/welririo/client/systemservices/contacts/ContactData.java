/*
 * Holds one contact's names, phone number and email; the phone number is what the contact store
 * matches existing entries on. databaseId stays 0 until set and is read only by toString, which
 * prints every field for logging.
 */
package com.welririo.client.systemservices.contacts;

public class ContactData {
   private long databaseId;
   private String firstName;
   private String lastName;
   private String phoneNumber;
   private String email;

   public ContactData(String aFirstName, String aLastName, String aPhoneNumber, String aEmail) {
      firstName = aFirstName;
      lastName = aLastName;
      phoneNumber = aPhoneNumber;
      email = aEmail;
   }

   public void setDatabaseId(long databaseId) {
      this.databaseId = databaseId;
   }

   public String getFirstName() {
      return firstName;
   }

   public String getLastName() {
      return lastName;
   }

   public String getPhoneNumber() {
      return phoneNumber;
   }

   public String getEmail() {
      return email;
   }

   @Override
   public String toString() {
      return "[" +
             "mDatabaseId=" + databaseId +
             ",mFirstName=" + firstName +
             ",mLastName=" + lastName +
             ",mPhoneNumber=" + phoneNumber +
             "mEmail=" + email +
             "]";
   }
}
