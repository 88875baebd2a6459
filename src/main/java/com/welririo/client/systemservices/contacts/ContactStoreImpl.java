/*
 * Writes contacts into the Android contacts provider under the app's own account type, matching
 * them by phone number. saveContact checks both contacts permissions and asks the account manager
 * from ServiceLocator to make sure the account exists. It then reads the account name from
 * settings and looks for a raw contact in that account with the same number; a match is updated,
 * otherwise a new raw contact is inserted. deleteContact removes the matching raw contact and
 * removes the account once it has no data rows left. OperationApplicationException and
 * RemoteException from a batch are logged and turned into a false result.
 */
package com.welririo.client.systemservices.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;

class ContactStoreImpl implements ContactStore {
   /**
    * Used for permission checks, the ContentResolver and the logo resource.
    */
   private Context context;

   ContactStoreImpl(Context aContext) {
      context = aContext;
   }

   @Override
   public boolean saveContact(ContactData aContact, boolean fullUpdate) {
      ArmLogger.debug("ContactsManager", "saveContact(), aContact=" + aContact);

      boolean success = false;
      int rawContactId = 0;
      if (Utils.hasPermission(context, "android.permission.READ_CONTACTS") && Utils.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
         // Must run before the settings read below, because a newly added account has its name
         // stored in settings only by this call. The return value is ignored since an existing
         // account yields false but is still usable.
         ServiceLocator.getAccountManager().ensureAccountExists();
         String accountName = ServiceLocator.getSettings().getAccountName();
         if (TextUtils.isEmpty(accountName)) {
            ArmLogger.warn("ContactsManager", "saveContact(), account name missing -> cannot create contacts");
         } else {
            ContentResolver contentResolver = context.getContentResolver();
            // Data rows carry their raw contact's account columns, so this matches a phone row in
            // this app's account whose number string is exactly equal; the same number written
            // differently, for example with spaces, does not match.
            Cursor cursor = contentResolver.query(
                  ContactsContract.Data.CONTENT_URI,
                  new String[] {ContactsContract.Data.RAW_CONTACT_ID}, // projection
                  ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", // selection
                  new String[] {"com.welririo.client.account", accountName, aContact.getPhoneNumber()}, // selection args
                  null); // sort order

            try {
               if (cursor != null) {
                  // Only the first matching row is used; other raw contacts with the same number
                  // are left untouched.
                  if (cursor.moveToFirst()) {
                     rawContactId = cursor.getInt(0);
                     ArmLogger.debug("ContactsManager", "saveContact(), found existing contact with raw ID " + rawContactId);
                  }
               }
            } finally {
               if (cursor != null) {
                  cursor.close();
               }
            }

            // rawContactId stays 0 when the cursor was null or empty, which routes to the insert
            // path.
            if (rawContactId > 0) {
               success = updateExistingContact(aContact, rawContactId, contentResolver);
            } else {
               success = createNewContact(aContact, accountName, contentResolver);
            }
         }
      } else {
         ArmLogger.debug("ContactsManager", "saveContact(), missing permissions to execute contact operations");
      }

      ArmLogger.debug("ContactsManager", "saveContact(), success=" + success);
      return success;
   }

   /**
    * Inserts one raw contact plus its name, mobile phone, email and photo rows as a single batch
    * of five operations, so results.length is 5 on success.
    */
   private boolean createNewContact(ContactData aContact, String aAccountName, ContentResolver aContentResolver) {
      ArmLogger.debug("ContactsManager", "createNewContact(), aAccountName=" + aAccountName);

      boolean success = false;
      ArrayList<ContentProviderOperation> operations = new ArrayList<>();

      // Operation 0 creates the raw contact; the data rows below receive its new ID through back
      // references to index 0, so it must stay first in the list.
      operations.add(
            ContentProviderOperation
                  .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                  .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.welririo.client.account")
                  .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, aAccountName)
                  .build());

      operations.add(
            ContentProviderOperation
                  .newInsert(ContactsContract.Data.CONTENT_URI)
                  .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, aContact.getLastName())
                  .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, aContact.getFirstName())
                  .build());

      operations.add(
            ContentProviderOperation
                  .newInsert(ContactsContract.Data.CONTENT_URI)
                  .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, aContact.getPhoneNumber())
                  .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                  .build());

      operations.add(
            ContentProviderOperation
                  .newInsert(ContactsContract.Data.CONTENT_URI)
                  .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, aContact.getEmail())
                  .build());

      // The logo is stored as JPEG bytes as the contact's photo; this is the only insert sent with
      // the sync-adapter parameter.
      Bitmap welririoLogo = BitmapFactory.decodeResource(context.getResources(), R.drawable.welririo_logo);
      operations.add(
            ContentProviderOperation
                  .newInsert(addSyncAdapterParam(ContactsContract.Data.CONTENT_URI))
                  .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                  .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                  .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, Utils.bitmapToJpeg(welririoLogo))
                  .build());

      try {
         // applyBatch runs the operations in list order and resolves each back reference from the
         // earlier results.
         ContentProviderResult[] results = aContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
         ArmLogger.debug("ContactsManager", "createNewContact(), results.length=" + results.length);
         success = true;
      } catch (OperationApplicationException | RemoteException e) {
         ArmLogger.warn("ContactsManager", e, "createNewContact() failed");
      }

      ArmLogger.debug("ContactsManager", "createNewContact(), success=" + success);
      return success;
   }

   /**
    * Rewrites only the name and email rows of an existing raw contact; the phone row stays as it
    * is, since the number is what matched it. Each update selects by raw contact ID and MIME type,
    * so a raw contact without an email row simply gets zero rows changed by that step.
    */
   private boolean updateExistingContact(ContactData aContact, long aRawId, ContentResolver aContentResolver) {
      ArmLogger.debug("ContactsManager", "updateExistingContact(), aRawId=" + aRawId);

      boolean success = false;
      ArrayList<ContentProviderOperation> operations = new ArrayList<>();

      operations.add(
            ContentProviderOperation
                  .newUpdate(ContactsContract.Data.CONTENT_URI)
                  .withSelection("raw_contact_id = ? AND mimetype = ?", new String[] {String.valueOf(aRawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                  .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, aContact.getLastName())
                  .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, aContact.getFirstName())
                  .build());

      operations.add(
            ContentProviderOperation
                  .newUpdate(ContactsContract.Data.CONTENT_URI)
                  .withSelection("raw_contact_id = ? AND mimetype = ?", new String[] {String.valueOf(aRawId), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                  .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, aContact.getEmail())
                  .build());

      try {
         // Failures are logged and leave success false, the same as in the insert path.
         ContentProviderResult[] results = aContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
         ArmLogger.debug("ContactsManager", "createNewContact(), results.length=" + results.length);
         success = true;
      } catch (OperationApplicationException | RemoteException e) {
         ArmLogger.warn("ContactsManager", e, "createNewContact() failed");
      }

      ArmLogger.debug("ContactsManager", "createNewContact(), success=" + success);
      return success;
   }

   /**
    * Appends the CALLER_IS_SYNCADAPTER query parameter set to true, so the provider treats the
    * write as coming from the account's sync adapter; for raw contact deletes this removes the row
    * outright instead of only flagging it as deleted.
    */
   private Uri addSyncAdapterParam(Uri aUri) {
      return aUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
   }

   @Override
   public boolean deleteContact(String aPhoneNumber) {
      ArmLogger.debug("ContactsManager", "deleteContact(), aPhoneNumber=" + aPhoneNumber);

      boolean success = false;
      String accountName = ServiceLocator.getSettings().getAccountName();
      if (TextUtils.isEmpty(accountName)) {
         ArmLogger.warn("ContactsManager", "deleteContact(), account name missing -> cannot delete contacts");
      } else if (Utils.hasPermission(context, "android.permission.READ_CONTACTS") && Utils.hasPermission(context, "android.permission.WRITE_CONTACTS")) {
         ContentResolver contentResolver = context.getContentResolver();
         Cursor contactCursor = contentResolver.query(
               ContactsContract.Data.CONTENT_URI,
               new String[] {ContactsContract.Data.RAW_CONTACT_ID}, // projection
               ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", // selection
               new String[] {"com.welririo.client.account", accountName, aPhoneNumber}, // selection args
               null); // sort order

         try {
            if (contactCursor != null) {
               // Only the first match is deleted; further raw contacts with the same number
               // remain.
               if (contactCursor.moveToFirst()) {
                  int contactId = contactCursor.getInt(0);
                  ArmLogger.debug("ContactsManager", "deleteContact(), found existing contact with database ID " + contactId);

                  if (contactId > 0) {
                     // The queried value is a raw contact ID, so match it against the raw contact's own ID
                     int count = contentResolver.delete(
                           addSyncAdapterParam(ContactsContract.RawContacts.CONTENT_URI),
                           ContactsContract.RawContacts._ID + " = ?",
                           new String[] {String.valueOf(contactId)});
                     // A count of 0 only skips the log line; it does not change the result.
                     if (count > 0) {
                        ArmLogger.debug("ContactsManager", "deleteContact(), contact removed");
                     }
                  }
               }
            }
         } finally {
            if (contactCursor != null) {
               contactCursor.close();
            }
         }

         // Counts every data row still linked to the app's account. Example: deleting the only
         // saved contact also removes its name, phone, email and photo rows, the count drops to 0,
         // and removeAccounts runs.
         Cursor cursor = contentResolver.query(
               ContactsContract.Data.CONTENT_URI,
               new String[] {ContactsContract.Data._ID}, // projection
               ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?", // selection
               new String[] {"com.welririo.client.account", accountName}, // selection args
               null); // sort order

         try {
            if (cursor != null) {
               // A null cursor skips removal, so the account is kept when the query cannot run.
               if (cursor.getCount() == 0) {
                  ArmLogger.debug("ContactsManager", "deleteContact(), all contacts removed -> deleting account");
                  ServiceLocator.getAccountManager().removeAccounts();
               }
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }

         success = true;
      } else {
         ArmLogger.debug("ContactsManager", "deleteContact(), missing permissions to execute contact operations");
      }

      ArmLogger.debug("ContactsManager", "deleteContact(), success=" + success);
      return success;
   }
}
