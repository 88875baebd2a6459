/*
 * Holds pending Exchange account settings, including server, sync flags, schedule values and a
 * password, in one SQLite table. saveItem matches records by email and reuses an existing row's id
 * before saving. Lookups return the first row found by email, by GUID or with no filter, wrapped
 * in a SyncAccountRecord or null. deleteById removes one row by its _id. The upgrade path adds the
 * columns later versions introduced, so an old database ends with the same columns createTables
 * makes.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.SyncAccountRecord;
import com.welririo.common.log.ArmLogger;

import java.util.HashMap;
import java.util.Map;

class ExchangePolicyDatabase extends DatabaseHandler implements PolicyStore {

    private static final String TAG = "SAFEExchangePolicyDatabase";

    private static final String DATABASE_NAME = "db_exchange_policy";
    private static final int DATABASE_VERSION = 3;

    public ExchangePolicyDatabase(Context aContext) {
        super(aContext, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase aDatabase) {
        Map<String, String> columns = new HashMap<>();

        columns.put("account_id", "INTEGER");
        columns.put("email", "TEXT");
        columns.put("domain", "TEXT");
        columns.put("server", "TEXT");
        columns.put("user", "TEXT");
        columns.put("sync_contacts", "INTEGER");
        columns.put("sync_notes", "INTEGER");
        columns.put("sync_tasks", "INTEGER");
        columns.put("sync_calendar", "INTEGER");
        columns.put("account_name", "TEXT");

        columns.put("use_ssl", "INTEGER");
        columns.put("default_account", "INTEGER");
        columns.put("days_to_sync", "INTEGER");
        columns.put("peak_schedule", "INTEGER");
        columns.put("off_peak_schedule", "INTEGER");
        columns.put("peak_start", "INTEGER");
        columns.put("peak_end", "INTEGER");
        columns.put("peak_days", "INTEGER");
        columns.put("roaming_setting", "INTEGER");
        // Exchange password
        columns.put("password", "TEXT");
        columns.put("guid", "TEXT");

        // Create the pending Exchange account table
        createTable(aDatabase, "pending_exhange_account", columns);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase aDatabase, int oldVersion) {
        // The cases have no break and fall through. From old version 1 both the password and guid
        // columns are added; from version 2 only guid. Either way the table matches the version 3
        // schema from createTables.
        switch (oldVersion) {
            case 1:
                addColumn(aDatabase, "pending_exhange_account", "ADD COLUMN password TEXT");
            case 2:
                addColumn(aDatabase, "pending_exhange_account", "ADD COLUMN guid TEXT");
        }
    }

    /**
     * Saves the given container holding information about a pending Exchange account, using the email as a key.
     *
     * @param aContainer Policy container.
     */
    @Override
    public void saveItem(SyncAccountRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData()");

        // Email is the key for a record without an id: the first row with the same email lends its
        // _id before save.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("email", aContainer.getEmail());

            ContentValues values = queryFirst(getReadableDatabase(), "pending_exhange_account", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        save(getWritableDatabase(), "pending_exhange_account", aContainer.getValues());
    }

    @Override
    public boolean deleteById(long aDatabaseID) {
        ArmLogger.verbose(TAG, "deleteData(), aDatabaseID=" + aDatabaseID);

        // The filter is the table's own _id, not email or guid, so the caller needs the id held by
        // a loaded record.
        Map<String, String> args = new HashMap<>();
        args.put("_id", String.valueOf(aDatabaseID));

        return delete(getWritableDatabase(), "pending_exhange_account", args);
    }

    /**
     * Loads the first pending Exchange account from the database.
     *
     * @return Policy data container, null if not found
     */
    @Override
    public SyncAccountRecord getFirst() {
        ArmLogger.verbose(TAG, "loadData()");

        SyncAccountRecord result = null;

        // Null filters mean no condition, so this returns whichever row queryFirst yields first;
        // no ordering is requested here.
        ContentValues values = queryFirst(getReadableDatabase(), "pending_exhange_account", null);
        if (values != null) {
            result = new SyncAccountRecord(values);
        }

        return result;
    }

    /**
     * Loads policy that has the given email address.
     *
     * @return Policy data container, null if not found
     */
    @Override
    public SyncAccountRecord getByName(String aEmail) {
        ArmLogger.verbose(TAG, "loadDataByEmail(), aEmail=" + aEmail);

        SyncAccountRecord result = null;
        Map<String, String> args = new HashMap<>();
        // A null email adds no filter, so the query runs with an empty map instead of matching on
        // email.
        if (aEmail != null) {
            args.put("email", aEmail);
        }

        ContentValues values = queryFirst(getReadableDatabase(), "pending_exhange_account", args);
        if (values != null) {
            result = new SyncAccountRecord(values);
        }

        return result;
    }

    @Override
    public SyncAccountRecord getByGuid(String aGuid) {
        ArmLogger.verbose(TAG, "loadDataByGUID(), aGuid=" + aGuid);

        // Unlike getByName, a null or empty GUID throws IllegalArgumentException instead of
        // widening the query.
        if (TextUtils.isEmpty(aGuid)) {
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        }

        SyncAccountRecord result = null;
        Map<String, String> args = new HashMap<>();
        args.put("guid", aGuid);

        ContentValues values = queryFirst(getReadableDatabase(), "pending_exhange_account", args);
        if (values != null) {
            result = new SyncAccountRecord(values);
        }

        return result;
    }
}
