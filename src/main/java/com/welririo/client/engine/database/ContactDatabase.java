/*
 * Stores contact rows (first and last name, email, phone number and a guid) in one SQLite table
 * and maps them to ContactRecord objects. Saving passes the record's values straight to
 * DatabaseHandler.save, which inserts or updates by _id. Loading returns every row whose guid
 * column equals the given deployment guid, newest first.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welririo.client.engine.container.ContactRecord;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ContactDatabase extends DatabaseHandler implements CertificateStore
{
    private static final String TAG = "ContactDatabase";
    /**
     * Version 1 with an empty upgradeTables, so a schema change needs both a higher number and an
     * ALTER step there.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "db_contacts";
    private static final String TABLE_NAME = "contact";

    public ContactDatabase(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase sqLiteDatabase)
    {
        Map<String, String> fields = new HashMap<>();
        fields.put("first_name", "TEXT");
        fields.put("last_name", "TEXT");
        fields.put("email", "TEXT");
        fields.put("phone_number", "TEXT");
        fields.put("guid", "TEXT");
        createTable(sqLiteDatabase, TABLE_NAME, fields);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase sqLiteDatabase, int aOldVersion)
    {
    }

    @Override
    public void saveItem(ContactRecord aContainer)
    {
        ArmLogger.verbose(TAG, "saveData(), aContainer=" + aContainer);
        // No lookup by phone number or guid happens first. Values that carry no _id therefore
        // become a new row, and saving the same contact twice without an id stores it twice.
        save(getWritableDatabase(), TABLE_NAME, aContainer.getValues());
    }

    @Override
    public List<ContactRecord> loadByGuid(String aDeploymentGuid)
    {
        // There is no empty-check here. A null guid reaches query, which turns it into "guid
        // ISNULL" and so returns the rows that have no guid.
        ArmLogger.verbose(TAG, "loadData(), aDeploymentGuid=" + aDeploymentGuid);
        List<ContactRecord> result = new ArrayList<>();
        Map<String, String> queryFields = new HashMap<>();
        queryFields.put("guid", aDeploymentGuid);
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, queryFields, 0);
        for (ContentValues cv : cvl)
            result.add(new ContactRecord(cv));
        return result;
    }

    @Override
    public boolean deleteByGuid(String aPhoneNumber)
    {
        ArmLogger.verbose(TAG, "hasData(), aPhoneNumber=" + aPhoneNumber);
        Map<String, String> values = new HashMap<>();
        values.put("phone_number", aPhoneNumber);
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, values, 0);
        boolean result = !cvl.isEmpty();
        ArmLogger.verbose(TAG, "hasData(), result=" + result);
        return result;
    }

    @Override
    public boolean hasEntry(String aDeploymentGuid, String aPhoneNumber)
    {
        ArmLogger.verbose(TAG, "deleteData(), aDeploymentGuid=" + aDeploymentGuid
                                    + ", aPhoneNumber=" + aPhoneNumber);
        Map<String, String> equalFields = new HashMap<>();
        equalFields.put("guid", aDeploymentGuid);
        equalFields.put("phone_number", aPhoneNumber);
        return delete(getWritableDatabase(), TABLE_NAME, equalFields);
    }
}
