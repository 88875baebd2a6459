/*
 * Tracks file downloads for deployments in one SQLite table, looked up by deployment id or by
 * download id. saveItem reuses the newest row with the same deployment id, stamps a fresh uuid and
 * saves. Single lookups go through a private queryFirst overload that wraps the newest matching
 * row in a DownloadFileRecord. The list methods select rows by OperationStatus code and by the
 * reporting flag, and getByStatus can drop older rows that repeat a file guid.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welririo.client.engine.container.DownloadFileRecord;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.OperationStatus;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class FileDeploymentDatabase extends DatabaseHandler implements ConfigStore
{
    private static final String TAG = "FileDeploymentDatabase";
    /**
     * Version 3 matches the upgrade steps below: extract_archive comes from version 1, uuid from
     * version 2.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "db_file_deployments";
    private static final String TABLE_NAME = "file_deployment";

    public FileDeploymentDatabase(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase sqLiteDatabase, int oldVersion)
    {
        // Falls through so that every later upgrade step is applied as well
        switch (oldVersion)
        {
            case 1:
                // From version 1, execution falls through, so both extract_archive and uuid are
                // added; a version 2 database gets only uuid.
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN extract_archive INTEGER");

            case 2:
                addColumn(sqLiteDatabase, TABLE_NAME, "ADD COLUMN uuid TEXT");
                break;

            default:
                break;
        }
    }

    @Override
    protected void createTables(SQLiteDatabase sqLiteDatabase)
    {
        // A fresh install declares every column, including those the upgrade adds; a new column
        // belongs both here and in a new upgrade case.
        Map<String, String> fields = new HashMap<>();
        fields.put("file_name", "TEXT");
        fields.put("file_path", "TEXT");
        fields.put("file_url", "TEXT");
        fields.put("file_guid", "TEXT");
        fields.put("file_size", "INTEGER");
        fields.put("status", "INTEGER");
        fields.put("timestamp", "INTEGER");
        fields.put("deployment_id", "INTEGER");
        fields.put("current_status_reported", "INTEGER");
        fields.put("error_code", "INTEGER");
        fields.put("deployment_type", "INTEGER");
        fields.put("checksum", "TEXT");
        fields.put("download_id", "INTEGER");
        fields.put("error_description", "TEXT");
        fields.put("extract_archive", "INTEGER");
        fields.put("uuid", "TEXT");
        createTable(sqLiteDatabase, TABLE_NAME, fields);
    }

    @Override
    public void saveItem(DownloadFileRecord aFileRecord)
    {
        ArmLogger.verbose(TAG, "saveData()");
        // A record without an id takes the _id of the newest row with the same deployment_id. One
        // deployment therefore keeps a single row that each save updates.
        if (aFileRecord.getId() == null)
        {
            Map<String, String> queryFields = new HashMap<>();
            queryFields.put("deployment_id",
                    String.valueOf(aFileRecord.getDeploymentId()));
            ContentValues cv = queryFirst(getReadableDatabase(), TABLE_NAME, queryFields);
            if (cv != null && cv.containsKey("_id"))
                aFileRecord.setId(cv.getAsLong("_id"));
        }
        // The uuid is replaced on every save, updates included.
        String uuid = UUID.randomUUID().toString();
        aFileRecord.setUuid(uuid);
        save(getWritableDatabase(), TABLE_NAME, aFileRecord.getValues());
    }

    @Override
    public DownloadFileRecord getById(long aDownloadId)
    {
        ArmLogger.verbose(TAG, "loadData(), aDownloadId=" + aDownloadId);
        // Negative ids are rejected; 0 is accepted and looked up like any other value.
        if (aDownloadId < 0)
            throw new IllegalArgumentException("aDownloadId is invalid");
        Map<String, String> equalFields = new HashMap<String, String>();
        equalFields.put("download_id", String.valueOf(aDownloadId));
        // This resolves to the private two-argument overload below, which wraps the row, not to
        // the inherited helper.
        return queryFirst(equalFields);
    }

    @Override
    public DownloadFileRecord getByKey(long aDeploymentId)
    {
        ArmLogger.verbose(TAG, "loadData(), aDeploymentId=" + aDeploymentId);
        if (aDeploymentId < 0)
            throw new IllegalArgumentException("aDeploymentId is invalid");
        Map<String, String> equalFields = new HashMap<String, String>();
        equalFields.put("deployment_id", String.valueOf(aDeploymentId));
        return queryFirst(equalFields);
    }

    /**
     * Returns the newest row matching every entry as a DownloadFileRecord, or null when no row
     * matches.
     */
    private DownloadFileRecord queryFirst(Map<String, String> aEqualFields)
    {
        DownloadFileRecord result = null;
        ContentValues cv = queryFirst(getReadableDatabase(), TABLE_NAME, aEqualFields);
        if (cv != null)
            result = new DownloadFileRecord(cv);
        return result;
    }

    @Override
    public boolean deleteById(Long aDeploymentId)
    {
        ArmLogger.verbose(TAG, "deleteData(), aDeploymentId=" + aDeploymentId);
        Map<String, String> equalFields = new HashMap<>();
        equalFields.put("deployment_id",
                String.valueOf(aDeploymentId));
        // Removes every row with this deployment id and returns true when at least one was
        // deleted.
        return delete(getWritableDatabase(), TABLE_NAME, equalFields);
    }

    @Override
    public List<DownloadFileRecord> getAll()
    {
        ArmLogger.verbose(TAG, "loadPendingData()");
        List<DownloadFileRecord> result = new ArrayList<>();
        Map<String, String> equalFields = new HashMap<String, String>();
        // The map serves two queries: first unreported COMPLETED rows, then "status" is
        // overwritten to fetch unreported FAILED rows. The result lists the completed rows first,
        // each group newest first.
        equalFields.put("current_status_reported", "0");
        equalFields.put("status",
                String.valueOf(OperationStatus.COMPLETED.getCode()));
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, equalFields, 0);
        for (ContentValues cv : cvl)
            result.add(new DownloadFileRecord(cv));
        equalFields.put("status",
                String.valueOf(OperationStatus.FAILED.getCode()));
        cvl = query(getReadableDatabase(), TABLE_NAME, equalFields, 0);
        for (ContentValues cv : cvl)
            result.add(new DownloadFileRecord(cv));
        return result;
    }

    @Override
    public List<DownloadFileRecord> getPending()
    {
        ArmLogger.verbose(TAG, "loadIncompleteData()");
        List<DownloadFileRecord> result = new ArrayList<>();
        Map<String, String> equalFields = new HashMap<String, String>();
        // Selects every IN_PROGRESS row, whatever its reporting flag.
        equalFields.put("status",
                String.valueOf(OperationStatus.IN_PROGRESS.getCode()));
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, equalFields, 0);
        for (ContentValues cv : cvl)
            result.add(new DownloadFileRecord(cv));
        return result;
    }

    @Override
    public List<DownloadFileRecord> getByStatus(boolean aFilterDuplicates)
    {
        ArmLogger.verbose(TAG, "loadCompletedDeployments()");
        List<DownloadFileRecord> result = new ArrayList<>();
        List<String> guids = new ArrayList<>();
        Map<String, String> equalFields = new HashMap<String, String>();
        // Only completed rows whose action is DEPLOYMENT are selected.
        equalFields.put("deployment_type",
                DeploymentAction.DEPLOYMENT.getValue());
        equalFields.put("status",
                String.valueOf(OperationStatus.COMPLETED.getCode()));
        List<ContentValues> cvl = query(getReadableDatabase(), TABLE_NAME, equalFields, 0);
        for (ContentValues cv : cvl)
        {
            // Rows arrive newest first, so filtering keeps the first row seen for each file_guid.
            // For example, rows 9 (guid A), 7 (guid B) and 4 (guid A) yield rows 9 and 7. Rows
            // with a null guid are deduplicated as one guid, and the list lookup grows with the
            // square of the row count.
            if (aFilterDuplicates)
            {
                String guid = cv.getAsString("file_guid");
                if (guids.contains(guid))
                {
                    continue;
                }
                else
                {
                    guids.add(guid);
                }
            }
            result.add(new DownloadFileRecord(cv));
        }
        return result;
    }
}
