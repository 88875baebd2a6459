package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.DeploymentStatusRecord;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.InstallStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Handles the SQLite database for pending application deployments
class AppDeploymentDatabase extends DatabaseHandler implements AppDeploymentDatabase2 {

    private static final String TAG = "AppDeploymentDatabase";

    // Database Name & version
    private static final String DATABASE_NAME = "db_app_deployments";
    /**
     * createTables builds the full version 7 layout directly. A new column must be added both
     * there and as a new case in upgradeTables.
     */
    private static final int DATABASE_VERSION = 7;

    public AppDeploymentDatabase(Context aContext) {
        super(aContext, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase aDatabase) {
        Map<String, String> columns = new HashMap<>();

        columns.put("package_name", "TEXT");
        columns.put("status", "INTEGER");
        columns.put("timestamp", "INTEGER");
        columns.put("deployment_id", "INTEGER");
        columns.put("current_status_reported", "INTEGER");

        columns.put("error_code", "INTEGER");
        columns.put("deployment_type", "INTEGER");

        columns.put("installation_method", "INTEGER");
        columns.put("package_url", "TEXT");
        columns.put("download_id", "INTEGER");
        columns.put("error_description", "TEXT");

        columns.put("has_shortcut", "INTEGER");

        columns.put("install_timer_id", "INTEGER");

        columns.put("install_referrer", "TEXT");

        columns.put("checksum", "TEXT");

        columns.put("uuid", "TEXT");

        createTable(aDatabase, "app_deployment", columns);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase aDatabase, int oldVersion) {
        // Cases have no break, so each older version runs all later steps in order. For example, a
        // version 3 database runs cases 3 to 6 and gains install_timer_id, install_referrer,
        // checksum and uuid.
        switch (oldVersion) {
            case 1:
                addColumn(aDatabase, "app_deployment", "ADD COLUMN installation_method INTEGER");
                addColumn(aDatabase, "app_deployment", "ADD COLUMN package_url TEXT");
                addColumn(aDatabase, "app_deployment", "ADD COLUMN download_id INTEGER");
                addColumn(aDatabase, "app_deployment", "ADD COLUMN error_description TEXT");
            case 2:
                addColumn(aDatabase, "app_deployment", "ADD COLUMN has_shortcut INTEGER");
            case 3:
                addColumn(aDatabase, "app_deployment", "ADD COLUMN install_timer_id INTEGER");
            case 4:
                addColumn(aDatabase, "app_deployment", "ADD COLUMN install_referrer TEXT");
            case 5:
                addColumn(aDatabase, "app_deployment", "ADD COLUMN checksum TEXT");
            case 6:
                addColumn(aDatabase, "app_deployment", "ADD COLUMN uuid TEXT");
        }
    }

    /**
     * Saves the given container holding information about an app deployment using PackageName as a key.
     *
     * @param aContainer Container to be saved.
     */
    @Override
    public void saveDeployment(DeploymentStatusRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData()");

        // The lookup uses package_name only, although getByGuidAndType also filters on
        // deployment_type. A save for a second deployment type of the same package therefore lands
        // on the same row id.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("package_name", aContainer.getPackageName());

            ContentValues values = queryFirst(getReadableDatabase(), "app_deployment", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        // A new UUID is generated on every save
        aContainer.setUuid(UUID.randomUUID().toString());

        // The uuid also changes when an existing row is updated, so a uuid read before this call
        // no longer matches the stored row.
        save(getWritableDatabase(), "app_deployment", aContainer.getValues());
    }

    /**
     * Loads app deployment information with the specified package name and deployment type from the database.
     *
     * @param aPackageName Package name
     * @param aAction      Deployment type
     * @return Container holding details about the app deployment, null if not found
     */
    @Override
    public DeploymentStatusRecord getByGuidAndType(String aPackageName, DeploymentAction aAction) {
        // Empty package names throw here. A null aAction fails later at getValue.
        if (TextUtils.isEmpty(aPackageName)) {
            throw new IllegalArgumentException("aPackageName is a mandatory parameter");
        }

        ArmLogger.verbose(TAG, "loadData(), aPackageName=" + aPackageName);
        DeploymentStatusRecord result = null;

        Map<String, String> args = new HashMap<>();
        args.put("package_name", aPackageName);
        args.put("deployment_type", aAction.getValue());

        ContentValues values = queryFirst(getReadableDatabase(), "app_deployment", args);
        if (values != null) {
            result = new DeploymentStatusRecord(values);
        }

        return result;
    }

    /**
     * Loads app deployment information with the specified download ID from the database.
     *
     * @param aDownloadId Download ID
     * @return Container holding details about the download with the specified ID, null if not found
     */
    @Override
    public DeploymentStatusRecord getById(long aDownloadId) {
        ArmLogger.verbose(TAG, "loadData(), aDownloadId=" + aDownloadId);

        // Zero is accepted; only negative download ids are rejected.
        if (aDownloadId < 0) {
            throw new IllegalArgumentException("aDownloadId is invalid");
        }

        Map<String, String> args = new HashMap<>();
        args.put("download_id", String.valueOf(aDownloadId));

        return queryAppDeployment(args);
    }

    /**
     * Loads app deployment information with the specified deployment identifier. Only
     * a single entry is returned.
     *
     * @param aDeploymentId Deployment identifier
     * @return Container holding details about the deployment with the specified ID, null if not found
     */
    @Override
    public DeploymentStatusRecord getByDeploymentId(long aDeploymentId) {
        ArmLogger.verbose(TAG, "loadData(), aDeploymentId=" + aDeploymentId);

        // Zero passes and negatives throw. Several rows may share a deployment id, but only the
        // first match is returned.
        if (aDeploymentId < 0) {
            throw new IllegalArgumentException("aDeploymentId is invalid");
        }

        Map<String, String> args = new HashMap<>();
        args.put("deployment_id", String.valueOf(aDeploymentId));

        return queryAppDeployment(args);
    }

    /**
     * An internal method to initiate an actual app deployment query
     *
     * @param aArgs Query parameters
     * @return The entry, or null if not found.
     */
    private DeploymentStatusRecord queryAppDeployment(Map<String, String> aArgs) {
        DeploymentStatusRecord result = null;
        // Returns only the first matching row, or null when none match.
        ContentValues values = queryFirst(getReadableDatabase(), "app_deployment", aArgs);
        if (values != null) {
            result = new DeploymentStatusRecord(values);
        }

        return result;
    }

    /**
     * Loads all completed and failed app deployments whose current status has not been reported yet.
     *
     * @return Collection of unreported app deployments, both completed and failed ones
     */
    @Override
    public List<DeploymentStatusRecord> getAll() {
        ArmLogger.verbose(TAG, "loadPendingData()");

        List<DeploymentStatusRecord> result = new ArrayList<>();
        Map<String, String> filters = new HashMap<>();
        // The same filter map is reused, and the second put on status replaces the first, so the
        // two queries differ only in status. Completed rows come before failed ones in the result.
        filters.put("current_status_reported", "0");

        // Find completed app deployments
        filters.put("status", String.valueOf(InstallStatus.COMPLETED.getCode()));
        List<ContentValues> pending = query(getReadableDatabase(), "app_deployment", filters, 0);

        for (ContentValues item : pending) {
            DeploymentStatusRecord data = new DeploymentStatusRecord(item);
            result.add(data);
        }

        // Find failed app deployments
        filters.put("status", String.valueOf(InstallStatus.FAILED.getCode()));
        List<ContentValues> failed = query(getReadableDatabase(), "app_deployment", filters, 0);

        for (ContentValues item : failed) {
            DeploymentStatusRecord data = new DeploymentStatusRecord(item);
            result.add(data);
        }

        return result;
    }

    /**
     * Loads all app deployments whose status is notification shown, dialog shown or dialog accepted.
     *
     * @return Collection of all incomplete app deployments
     */
    @Override
    public List<DeploymentStatusRecord> getIncomplete() {
        ArmLogger.verbose(TAG, "loadIncompleteData()");

        List<DeploymentStatusRecord> result = new ArrayList<>();

        Map<String, String> args = new HashMap<>();
        // Three separate queries, one per status, with results appended in the order notification
        // shown, dialog shown, dialog accepted. Unlike getAll, these queries do not filter on the
        // reported flag.
        args.put("status", String.valueOf(InstallStatus.NOTIFICATION_SHOWN.getCode()));
        List<ContentValues> data = query(getReadableDatabase(), "app_deployment", args, 0);
        for (ContentValues item : data) {
            result.add(new DeploymentStatusRecord(item));
        }

        // Find app deployments with the dialog shown to the user
        args.put("status", String.valueOf(InstallStatus.DIALOG_SHOWN.getCode()));
        data = query(getReadableDatabase(), "app_deployment", args, 0);
        for (ContentValues item : data) {
            result.add(new DeploymentStatusRecord(item));
        }

        // Find app deployments with the dialog accepted
        args.put("status", String.valueOf(InstallStatus.DIALOG_ACCEPTED.getCode()));
        data = query(getReadableDatabase(), "app_deployment", args, 0);
        for (ContentValues item : data) {
            result.add(new DeploymentStatusRecord(item));
        }

        return result;
    }

    /**
     * Loads AFW store app deployment information with the specified package name from the database.
     *
     * @param aPackageName Package name
     * @return Container holding details about the app deployment, null if not found
     */
    @Override
    public DeploymentStatusRecord getByGuid(String aPackageName) {
        ArmLogger.verbose(TAG, "loadData(), aPackageName=" + aPackageName);

        if (TextUtils.isEmpty(aPackageName)) {
            throw new IllegalArgumentException("aPackageName is a mandatory parameter");
        }

        Map<String, String> args = new HashMap<>();
        args.put("package_name", aPackageName);
        // Only rows with the AFW store installation method match. The same package installed by
        // another method returns null.
        args.put("installation_method", AppSource.AFWSTORE.getValue());

        return queryAppDeployment(args);
    }
}
