/*
 * Persists deployment records in one SQLite table and answers lookups by deployment id, guid,
 * reporting flag, action and policy type with status. saveItem first looks for an existing row
 * with the same guid so that repeated saves update one row, then stamps a fresh random uuid and
 * delegates to DatabaseHandler.save. The query methods build equality maps from the enums' string
 * values and let DatabaseHandler.query produce the SQL. Each returned row, newest first, is
 * wrapped in a DeploymentRecord.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class DeploymentDatabase extends DatabaseHandler implements AppStore
{
    private static final String TAG = "DeploymentDatabase";
    /**
     * Version 3 matches the upgrade steps: from 1 the seven status columns are added, from 2 the
     * uuid column.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "db_deployments";
    private static final String TABLE_NAME = "deployment";

    public DeploymentDatabase(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase sqLiteDatabase, int oldVersion)
    {
        // Falls through so that every later upgrade step is applied as well
        switch (oldVersion)
        {
            // A version 1 database gets these seven columns and then uuid from case 2, ending with
            // the same column set that createTables declares; a version 2 database gets only uuid.
            case 1:
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN deployment_id INTEGER");
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN endtime INTEGER");
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN status INTEGER");
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN current_status_reported INTEGER");
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN error_code INTEGER");
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN error_description TEXT");
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN deployment_type INTEGER");

            case 2:
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN uuid TEXT");
                break;

            // Any other old version changes nothing.
            default:
                break;
        }
    }

    @Override
    protected void createTables(SQLiteDatabase sqLiteDatabase)
    {
        // A fresh install gets every column at once, including those the upgrade adds. Any new
        // column must go both here and into a new upgrade case.
        Map<String, String> fields = new HashMap<>();
        fields.put("type", "INTEGER");
        fields.put("guid", "TEXT");
        fields.put("timestamp", "INTEGER");
        fields.put("identifier", "TEXT");
        fields.put("deployment_id", "INTEGER");
        fields.put("endtime", "INTEGER");
        fields.put("status", "INTEGER");
        fields.put("current_status_reported", "INTEGER");
        fields.put("error_code", "INTEGER");
        fields.put("error_description", "TEXT");
        fields.put("deployment_type", "INTEGER");
        fields.put("uuid", "TEXT");
        createTable(sqLiteDatabase, TABLE_NAME, fields);
    }

    @Override
    public void saveItem(DeploymentRecord aContainer)
    {
        ArmLogger.verbose(TAG, "saveData(), aContainer=" + aContainer);
        // A record without an id takes the id of the newest row with the same guid, so re-saving a
        // deployment updates it. A record without a guid (an undeployment) gets a row of its own.
        if (aContainer.getId() == null && aContainer.getGuid() != null)
        {
            Map<String, String> queryFields = new HashMap<>();
            queryFields.put("guid", aContainer.getGuid());
            ContentValues cv = queryFirst(getReadableDatabase(), TABLE_NAME, queryFields);
            if (cv != null && cv.containsKey("_id"))
                aContainer.setId(cv.getAsLong("_id"));
        }
        // The uuid is replaced on every save, updates of an existing row included, so the stored
        // uuid changes with each write.
        String uuid = UUID.randomUUID().toString();
        aContainer.setUuid(uuid);
        save(getWritableDatabase(), TABLE_NAME, aContainer.getValues());
    }

    @Override
    public DeploymentRecord getById(long aDeploymentId)
    {
        ArmLogger.verbose(TAG, "loadData(), aDeploymentId=" + aDeploymentId);
        DeploymentRecord result = null;
        Map<String, String> queryFields = new HashMap<>();
        // This matches the deployment_id column, not _id. When several rows share the value the
        // newest is returned, and null when none match.
        queryFields.put("deployment_id", String.valueOf(aDeploymentId));
        ContentValues first = queryFirst(getReadableDatabase(), TABLE_NAME, queryFields);
        if (first != null)
            result = new DeploymentRecord(first);
        return result;
    }

    @Override
    public DeploymentRecord getByGuid(String aGuid)
    {
        // A null or empty guid is rejected before querying.
        if (TextUtils.isEmpty(aGuid))
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        ArmLogger.verbose(TAG, "loadData(), aGuid=" + aGuid);
        DeploymentRecord result = null;
        Map<String, String> queryFields = new HashMap<>();
        queryFields.put("guid", aGuid);
        ContentValues first = queryFirst(getReadableDatabase(), TABLE_NAME, queryFields);
        if (first != null)
            result = new DeploymentRecord(first);
        ArmLogger.verbose(TAG, "loadData(), result=" + result);
        return result;
    }

    @Override
    public boolean deleteByGuid(String aGuid)
    {
        if (TextUtils.isEmpty(aGuid))
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        ArmLogger.verbose(TAG, "deleteData(), aGuid=" + aGuid);
        Map<String, String> equalFields = new HashMap<>();
        equalFields.put("guid", aGuid);
        // Deletes every row with this guid and returns true when at least one was removed.
        return delete(getWritableDatabase(), TABLE_NAME, equalFields);
    }

    @Override
    public List<DeploymentRecord> getAll()
    {
        ArmLogger.verbose(TAG, "loadPendingData()");
        List<DeploymentRecord> result = new ArrayList<>();
        Map<String, String> queryFields = new HashMap<>();
        // Only rows whose current_status_reported equals 0 are returned. Rows holding 1 or NULL
        // are left out, because "= ?" never matches NULL.
        queryFields.put("current_status_reported", "0");
        List<ContentValues> values = query(getReadableDatabase(), TABLE_NAME, queryFields, 0);
        for (ContentValues cv : values)
            result.add(new DeploymentRecord(cv));
        return result;
    }

    @Override
    public List<DeploymentRecord> queryByType(DeploymentAction aType)
    {
        ArmLogger.verbose(TAG, "loadData( DeploymentType ), aType=" + aType);
        List<DeploymentRecord> result = new ArrayList<>();
        Map<String, String> equalFields = new HashMap<>();
        // A null aType throws NullPointerException when its value is read.
        equalFields.put("deployment_type", aType.getValue());
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, equalFields, 0);
        for (ContentValues cv : cvl)
            result.add(new DeploymentRecord(cv));
        return result;
    }

    @Override
    public List<DeploymentRecord> query(PolicyType aType,
                                           DeploymentAction aDeploymentType,
                                           PolicyStatus aStatus)
    {
        ArmLogger.verbose(TAG, "loadData( PolicyType, DeploymentType, PolicyDeploymentStatus ), "
                + "aType=" + aType + ", aDeploymentType=" + aDeploymentType
                + ", aStatus=" + aStatus);
        List<DeploymentRecord> result = new ArrayList<>();
        Map<String, String> equalFields = new HashMap<>();
        // All three columns must match. A null argument throws NullPointerException when its value
        // is read.
        equalFields.put("type", aType.getValue());
        equalFields.put("deployment_type", aDeploymentType.getValue());
        equalFields.put("status", aStatus.getValue());
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, equalFields, 0);
        for (ContentValues cv : cvl)
            result.add(new DeploymentRecord(cv));
        return result;
    }
}
