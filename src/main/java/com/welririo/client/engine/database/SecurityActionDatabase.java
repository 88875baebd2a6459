package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.Constants.SecurityAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Handles the SQLite database for pending security action results
class SecurityActionDatabase extends DatabaseHandler implements EventStore {

    private static final String TAG = "SecurityActionDatabase";

    // Database Name & version
    private static final String DATABASE_NAME = "db_security_actions";
    /**
     * Version 2 added uuid, and createTables already includes it. Any further bump needs a
     * matching case in upgradeTables.
     */
    private static final int DATABASE_VERSION = 2;

    public SecurityActionDatabase(Context aContext) {
        super(aContext, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase aDatabase) {
        Map<String, String> columns = new HashMap<>();

        columns.put("type", "INTEGER");
        columns.put("start_time", "INTEGER");
        columns.put("end_time", "INTEGER");
        columns.put("status", "INTEGER");
        columns.put("current_status_reported", "INTEGER");
        columns.put("error_code", "INTEGER");
        columns.put("error_description", "TEXT");
        columns.put("security_action_id", "INTEGER");
        columns.put("new_passcode", "TEXT");
        columns.put("uuid", "TEXT");

        createTable(aDatabase, "security_action", columns);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase aDatabase, int oldVersion) {
        // Cases have no break, so steps added after case 1 would also run for version 1 databases.
        switch (oldVersion) {
            case 1:
                addColumn(aDatabase, "security_action", "ADD COLUMN uuid TEXT");
        }
    }

    /**
     * Saves the given container holding information about a security action using the security action ID as a key.
     *
     * @param aContainer Container to be saved.
     */
    @Override
    public void saveItem(SecurityActionRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData()");

        // Rows are matched on security_action_id, not _id. An unsaved record whose action id is
        // already stored adopts that row's id.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("security_action_id", String.valueOf(aContainer.getSecurityActionId()));

            ContentValues values = queryFirst(getReadableDatabase(), "security_action", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        // A new UUID is generated on every save
        aContainer.setUuid(UUID.randomUUID().toString());

        // The uuid changes on every call, including updates of an existing row, so a uuid read
        // earlier no longer matches the stored row. The container itself holds the new value after
        // the call.
        save(getWritableDatabase(), "security_action", aContainer.getValues());
    }

    /**
     * Loads security action information with the specified security action ID from the database.
     *
     * @param aSecurityActionId Security action ID
     * @return Container holding details about the security action with the specified ID, null if not found
     */
    @Override
    public SecurityActionRecord getById(long aSecurityActionId) {
        ArmLogger.verbose(TAG, "loadData(), aSecurityActionId=" + aSecurityActionId);

        SecurityActionRecord result = null;

        Map<String, String> args = new HashMap<>();
        // Looks up by security_action_id rather than the _id row id, and returns null when nothing
        // matches.
        args.put("security_action_id", String.valueOf(aSecurityActionId));

        ContentValues values = queryFirst(getReadableDatabase(), "security_action", args);
        if (values != null) {
            result = new SecurityActionRecord(values);
        }

        return result;
    }

    /**
     * Loads all security actions whose current status has not been reported yet.
     *
     * @return Collection of all security actions with an unreported status
     */
    @Override
    public List<SecurityActionRecord> getAll() {
        ArmLogger.verbose(TAG, "loadPendingData()");

        List<SecurityActionRecord> result = new ArrayList<>();

        Map<String, String> filters = new HashMap<>();
        // The reported flag is an INTEGER column compared against "0"; rows with any other value
        // are left out.
        filters.put("current_status_reported", "0");
        List<ContentValues> pending = query(getReadableDatabase(), "security_action", filters, 0);

        for (ContentValues item : pending) {
            SecurityActionRecord container = new SecurityActionRecord(item);
            result.add(container);
        }

        return result;
    }

    /**
     * Loads all security actions with the given type and status.
     *
     * @param aType   Security action type to search for
     * @param aStatus Security action status to search for
     * @return Collection of all security actions with the given type and status
     */
    @Override
    public List<SecurityActionRecord> query(SecurityAction aType, SecurityActionStatus aStatus) {
        ArmLogger.verbose(TAG, "loadData(), aType=" + aType + ", aStatus=" + aStatus);

        List<SecurityActionRecord> result = new ArrayList<>();

        Map<String, String> filters = new HashMap<>();
        // Neither aType nor aStatus may be null, since getValue is called on both before any query
        // runs.
        filters.put("type", aType.getValue());
        filters.put("status", aStatus.getValue());

        // This call resolves to the inherited four-argument query, not to this method's own
        // two-argument overload.
        List<ContentValues> data = query(getReadableDatabase(), "security_action", filters, 0);
        for (ContentValues item : data) {
            SecurityActionRecord container = new SecurityActionRecord(item);
            result.add(container);
        }

        return result;
    }
}
