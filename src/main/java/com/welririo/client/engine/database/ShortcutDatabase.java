/*
 * Stores shortcut details (title, type, shortcut id, GUID) in one SQLite table. saveItem reuses
 * the id of the first row with the same GUID before handing the record's values to the inherited
 * save. getByGuid returns that row as a ShortcutRecord, or null.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.ShortcutRecord;
import com.welririo.common.log.ArmLogger;

import java.util.HashMap;
import java.util.Map;

// Handles the SQLite database for shortcuts
class ShortcutDatabase extends DatabaseHandler implements StatusStore {

    private static final String TAG = "ShortcutDatabase";

    // Database Name & version
    private static final String DATABASE_NAME = "db_shortcuts";
    private static final int DATABASE_VERSION = 1;


    public ShortcutDatabase(Context aContext) {
        super(aContext, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase aDatabase) {
        Map<String, String> columns = new HashMap<>();

        columns.put("title", "TEXT");
        columns.put("type", "INTEGER");
        columns.put("shortcut_id", "TEXT");
        columns.put("guid", "TEXT");

        createTable(aDatabase, "shortcut", columns);
    }

    /**
     * Empty because version 1 is the only schema.
     */
    @Override
    protected void upgradeTables(SQLiteDatabase aDatabase, int oldVersion) {
    }

    /**
     * Saves the given container holding information about a shortcut.
     *
     * @param aContainer Container with shortcut details.
     */
    @Override
    public void saveItem(ShortcutRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData(), aContainer=" + aContainer);

        // The GUID is the lookup key for a record without an id, so later saves of one shortcut
        // refer to its first stored row.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("guid", aContainer.getGuid());

            ContentValues values = queryFirst(getReadableDatabase(), "shortcut", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        save(getWritableDatabase(), "shortcut", aContainer.getValues());
    }

    /**
     * Loads a shortcut with the specified GUID.
     *
     * @param aGuid Shortcut GUID
     * @return Shortcut data container, null if not found
     */
    @Override
    public ShortcutRecord getByGuid(String aGuid) {
        // Validation happens before logging, so an empty GUID throws without a log line.
        if (TextUtils.isEmpty(aGuid)) {
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        }

        ArmLogger.verbose(TAG, "loadData(), aGuid=" + aGuid);
        ShortcutRecord result = null;

        Map<String, String> args = new HashMap<>();
        args.put("guid", aGuid);

        ContentValues values = queryFirst(getReadableDatabase(), "shortcut", args);
        if (values != null) {
            result = new ShortcutRecord(values);
        }

        // String concatenation writes "null" here when no row matched.
        ArmLogger.verbose(TAG, "loadData(), result=" + result);
        return result;
    }
}
