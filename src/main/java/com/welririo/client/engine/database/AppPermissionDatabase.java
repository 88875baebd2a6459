/*
 * Stores permission values per app package in a single SQLite table keyed in practice by package
 * and permission name. saveItem reuses the id of an existing row for the same pair before handing
 * the record's values to the inherited save. getItemsByGuid returns every stored permission row of
 * one package as records.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.PackagePermissionRecord;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Handles the SQLite database for pending application permissions
class AppPermissionDatabase extends DatabaseHandler implements ContainerDatabase {

    private static final String TAG = "AppPermissionDatabase";

    // Database Name & version
    private static final String DATABASE_NAME = "db_app_permissions";
    private static final int DATABASE_VERSION = 1;

    public AppPermissionDatabase(Context aContext) {
        super(aContext, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase aDatabase) {
        Map<String, String> fields = new HashMap<>();

        fields.put("package_name", "TEXT");
        fields.put("permission_name", "TEXT");
        fields.put("permission_value", "INTEGER");

        createTable(aDatabase, "app_permission", fields);
    }

    /**
     * Left empty because DATABASE_VERSION is still 1, the only schema createTables builds.
     */
    @Override
    protected void upgradeTables(SQLiteDatabase aDatabase, int oldVersion) {
    }

    /**
     * Saves the given container holding information about a app permission change.
     *
     * @param aContainer Container to be saved.
     */
    @Override
    public void saveItem(PackagePermissionRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData()");

        // The pair of package name and permission name is the lookup key. The first row with both
        // gives its _id, so a repeated save of one permission for one package refers to that row.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("package_name", aContainer.getPackageName());
            args.put("permission_name", aContainer.getPermissionName());

            ContentValues values = queryFirst(getReadableDatabase(), "app_permission", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        save(getWritableDatabase(), "app_permission", aContainer.getValues());
    }

    /**
     * Loads all app permission changes with the specified package name from the database.
     *
     * @param aPackageName Package name
     * @return List of app permission changes for the specified package
     */
    @Override
    public List<PackagePermissionRecord> getItemsByGuid(String aPackageName) {
        if (TextUtils.isEmpty(aPackageName)) {
            throw new IllegalArgumentException("aPackageName is a mandatory parameter");
        }

        ArmLogger.verbose(TAG, "loadData(), aPackageName=" + aPackageName);

        List<PackagePermissionRecord> result = new ArrayList<>();

        Map<String, String> args = new HashMap<>();
        args.put("package_name", aPackageName);
        // Only the package filter is set, so all permission rows of the package come back,
        // possibly several. An unknown package gives an empty list.
        List<ContentValues> data = query(getReadableDatabase(), "app_permission", args, 0);

        for (ContentValues item : data) {
            result.add(new PackagePermissionRecord(item));
        }

        ArmLogger.verbose(TAG, "loadData(), found " + result.size() + " rows");

        return result;
    }
}
