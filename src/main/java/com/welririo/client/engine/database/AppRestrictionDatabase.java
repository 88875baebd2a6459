/*
 * Keeps per-package restriction rows in one SQLite table, each row holding a package name, a
 * restriction type and a deployment guid. Saving first resolves any existing row for the same
 * package, so repeated saves update that row instead of adding another. Loading filters by
 * deployment guid or by list type and wraps each row, newest first, in a PackageRestrictionRecord.
 * All SQL building and row conversion goes through the DatabaseHandler helpers.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.PackageRestrictionRecord;
import com.welririo.common.Constants.AppListType;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AppRestrictionDatabase extends DatabaseHandler implements ProfileStore
{
    private static final String TAG = "AppRestrictionDatabase";
    /**
     * Version 1 with an empty upgradeTables: raising this number needs matching ALTER steps there,
     * because onUpgrade does nothing else.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "db_app_restrictions";
    private static final String TABLE_NAME = "app_restriction";

    public AppRestrictionDatabase(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase sqLiteDatabase)
    {
        // createTable adds the _id key to these columns. Column order follows HashMap iteration,
        // so it is not fixed.
        Map<String, String> fields = new HashMap<>();
        fields.put("package_name", "TEXT");
        fields.put("restriction_type", "INTEGER");
        fields.put("deployment_guid", "TEXT");
        createTable(sqLiteDatabase, TABLE_NAME, fields);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase sqLiteDatabase, int aOldVersion)
    {
    }

    @Override
    public void saveItem(PackageRestrictionRecord aContainer)
    {
        ArmLogger.verbose(TAG, "saveData()");
        // A record without an id takes the _id of the newest row with the same package name, so
        // save updates that row. For example, saving "com.example.app" again under a new guid
        // overwrites that row's guid and type rather than inserting a second row.
        if (aContainer.getId() == null)
        {
            Map<String, String> queryFields = new HashMap<>();
            queryFields.put("package_name", aContainer.getPackageName());
            ContentValues cv = queryFirst(getReadableDatabase(), TABLE_NAME, queryFields);
            if (cv != null && cv.containsKey("_id"))
                aContainer.setId(cv.getAsLong("_id"));
        }
        save(getWritableDatabase(), TABLE_NAME, aContainer.getValues());
    }

    @Override
    public List<PackageRestrictionRecord> loadByGuid(String aGuid)
    {
        // A null or empty guid is rejected before any database access.
        if (TextUtils.isEmpty(aGuid))
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        ArmLogger.verbose(TAG, "loadData(), aGuid=" + aGuid);
        List<PackageRestrictionRecord> result = new ArrayList<>();
        Map<String, String> queryFields = new HashMap<>();
        queryFields.put("deployment_guid", aGuid);
        // Limit 0 means no LIMIT clause, so every matching row is returned, newest _id first.
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, queryFields, 0);
        for (ContentValues cv : cvl)
            result.add(new PackageRestrictionRecord(cv));
        ArmLogger.verbose(TAG, "loadData(), found " + result.size() + " rows");
        return result;
    }

    @Override
    public boolean deleteByGuid(String aGuid)
    {
        if (TextUtils.isEmpty(aGuid))
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        ArmLogger.verbose(TAG, "deleteData(), aGuid=" + aGuid);
        Map<String, String> equalFields = new HashMap<>();
        equalFields.put("deployment_guid", aGuid);
        // Removes every row carrying this guid; returns true only when at least one row was
        // deleted.
        return delete(getWritableDatabase(), TABLE_NAME, equalFields);
    }

    @Override
    public boolean hasEntry(String aGuid, String aPackageName)
    {
        if (TextUtils.isEmpty(aGuid))
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        if (TextUtils.isEmpty(aPackageName))
            throw new IllegalArgumentException("aPackageName is a mandatory parameter");
        ArmLogger.verbose(TAG, "deleteData(), aGuid=" + aGuid + ", aPackageName=" + aPackageName);
        Map<String, String> equalFields = new HashMap<>();
        equalFields.put("deployment_guid", aGuid);
        equalFields.put("package_name", aPackageName);
        return delete(getWritableDatabase(), TABLE_NAME, equalFields);
    }

    @Override
    public List<PackageRestrictionRecord> loadByFilter(AppListType aType)
    {
        ArmLogger.verbose(TAG, "loadData(), aGuid=" + aType);
        List<PackageRestrictionRecord> result = new ArrayList<>();
        Map<String, String> queryFields = new HashMap<>();
        // The list type's value is bound as a string argument against restriction_type; a null
        // aType throws NullPointerException here.
        queryFields.put("restriction_type", aType.getValue());
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, queryFields, 0);
        for (ContentValues cv : cvl)
            result.add(new PackageRestrictionRecord(cv));
        ArmLogger.verbose(TAG, "loadData(), found " + result.size() + " rows");
        return result;
    }
}
