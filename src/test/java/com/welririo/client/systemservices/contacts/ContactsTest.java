package com.welririo.client.systemservices.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * Contacts of the contacts policy go into the client's sync account (named after the company) and
 * are removed again; the sync adapter service binds.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private static final String ACCOUNT_TYPE = "com.welririo.client.account";

    /** The provider's answer for the contact's number: raw contact 42, then no rows left. */
    private static class RawContactCursor extends BaseCursor {
        @Override
        public boolean moveToFirst() {
            return true;
        }

        @Override
        public int getInt(int aColumn) {
            return 42;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void writesContactsToTheSyncAccountAndRemovesThem() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceLocator.getSettings().edit().putCompanyName("Acme").apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        AccountManager accountManager = AccountManager.get(app);

        assertTrue(ServiceLocator.getContactStore().saveContact(new ContactData("Ann", "Lee", "+35840123", "ann@example.com"), true));

        assertEquals(1, accountManager.getAccountsByType(ACCOUNT_TYPE).length);
        assertEquals("Acme", accountManager.getAccountsByType(ACCOUNT_TYPE)[0].name);
        List<ContentProviderOperation> operations = resolver.getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, operations.get(0).getUri());
        assertEquals("Acme", operations.get(0).resolveValueBackReferences(new ContentProviderResult[0], 0).getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));

        resolver.setCursor(ContactsContract.Data.CONTENT_URI, new RawContactCursor());
        assertTrue(ServiceLocator.getContactStore().deleteContact("+35840123"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("42", resolver.getDeleteStatements().get(0).getSelectionArgs()[0]);
        assertEquals(0, accountManager.getAccountsByType(ACCOUNT_TYPE).length);
    }

    @Test
    public void syncAdapterServiceBinds() {
        ContactsSyncService service = Robolectric.buildService(ContactsSyncService.class).create().get();
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
    }
}
