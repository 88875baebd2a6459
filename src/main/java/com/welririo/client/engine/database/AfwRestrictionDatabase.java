/*
 * Keeps an SQLite database of restrictions, permission policy values and denied account types,
 * with every row tagged by the deployment GUID it belongs to. Each save method first finds an
 * existing row by a natural key when the record has no id yet, then passes the record's values to
 * the inherited save. Each load method wraps every row of one table in its record type. The delete
 * methods remove rows by deployment GUID, narrowed for one of them by restriction type.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.DeniedAccountRecord;
import com.welririo.client.engine.container.PolicyValueRecord;
import com.welririo.client.engine.container.RestrictionRecord;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.UserRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AfwRestrictionDatabase extends DatabaseHandler implements PolicyDatabase {

    private static final String TAG = "AFWRestrictionDatabase";

    private static final String DATABASE_NAME = "db_afw_restrictions";
    /**
     * createTables builds the version 2 schema in one go, while upgradeTables from old version 1
     * adds only the table that version lacked, so both must describe the same columns.
     */
    private static final int DATABASE_VERSION = 2;

    public AfwRestrictionDatabase(Context aContext) {
        super(aContext, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    protected void createTables(SQLiteDatabase aDatabase) {
        // Each table gets a new column map, so columns of one table never carry into the next. All
        // three tables share deployment_guid, the column the delete methods filter on.
        Map<String, String> columns = new HashMap<>();
        columns.put("restriction_type", "INTEGER");
        columns.put("restriction_value", "INTEGER");
        columns.put("deployment_guid", "TEXT");
        createTable(aDatabase, "restriction", columns);

        columns = new HashMap<>();
        columns.put("policy_value", "INTEGER");
        columns.put("deployment_guid", "TEXT");
        createTable(aDatabase, "permission_policy", columns);

        columns = new HashMap<>();
        columns.put("denied_account_type", "TEXT");
        columns.put("deployment_guid", "TEXT");
        createTable(aDatabase, "account_type_restriction", columns);
    }

    @Override
    protected void upgradeTables(SQLiteDatabase aDatabase, int oldVersion) {
        // Only old version 1 has a case, so any other old version passes through the switch
        // unchanged. The columns here repeat the account_type_restriction definition in
        // createTables and must stay identical to it.
        switch (oldVersion) {
            case 1:
                Map<String, String> columns = new HashMap<>();
                columns.put("denied_account_type", "TEXT");
                columns.put("deployment_guid", "TEXT");
                createTable(aDatabase, "account_type_restriction", columns);
        }
    }

    /**
     * Saves the given container holding information about an AFW restriction.
     *
     * @param aContainer Container with restriction information.
     */
    @Override
    public void savePolicyResult(RestrictionRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData(AFWRestrictionContainer)");

        // The lookup runs only for a record without an id. The first row with the same restriction
        // type and deployment GUID lends its _id, so the saved values refer to that existing row.
        // A record that already has an id skips the query.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("restriction_type", aContainer.getRestrictionType().getValue());
            args.put("deployment_guid", aContainer.getDeploymentGuid());

            ContentValues values = queryFirst(getReadableDatabase(), "restriction", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        save(getWritableDatabase(), "restriction", aContainer.getValues());
    }

    /**
     * Saves the given container holding information about a Permission Policy.
     *
     * @param aContainer Container with Permission Policy information.
     */
    @Override
    public void savePolicyDeployment(PolicyValueRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData(AFWPermissionPolicyContainer)");

        // The key is the deployment GUID alone, so a later save for the same deployment picks up
        // the id of the first permission policy row found for it.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("deployment_guid", aContainer.getDeploymentGuid());

            ContentValues values = queryFirst(getReadableDatabase(), "permission_policy", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        save(getWritableDatabase(), "permission_policy", aContainer.getValues());
    }

    /**
     * Saves the given container holding information about a denied account type.
     *
     * @param aContainer Container with denied account type information.
     */
    @Override
    public void savePolicy(DeniedAccountRecord aContainer) {
        ArmLogger.verbose(TAG, "saveData(AFWDenyAccountTypeContainer)");

        // Rows are matched on account type plus deployment GUID, so each denied type under one
        // deployment is tied to the first stored row with that pair.
        if (aContainer.getId() == null) {
            Map<String, String> args = new HashMap<>();
            args.put("denied_account_type", aContainer.getDeniedAccountType());
            args.put("deployment_guid", aContainer.getDeploymentGuid());

            ContentValues values = queryFirst(getReadableDatabase(), "account_type_restriction", args);
            if (values != null && values.containsKey("_id")) {
                aContainer.setId(values.getAsLong("_id"));
            }
        }

        save(getWritableDatabase(), "account_type_restriction", aContainer.getValues());
    }

    /**
     * Loads all AFW restrictions from the database.
     *
     * @return A collection holding all AFW restrictions
     */
    @Override
    public List<RestrictionRecord> getPolicies() {
        ArmLogger.verbose(TAG, "loadData()");

        List<RestrictionRecord> result = new ArrayList<>();
        // No filter is given, so rows of every deployment are returned together. An empty table
        // yields a new empty list.
        List<ContentValues> rows = query(getReadableDatabase(), "restriction", null, 0);

        for (ContentValues row : rows) {
            RestrictionRecord item = new RestrictionRecord(row);
            result.add(item);
        }

        return result;
    }

    /**
     * Loads data about all Permission Policies from the database.
     *
     * @return A collection holding information about all Permission Policies
     */
    @Override
    public List<PolicyValueRecord> getPolicyDeployments() {
        ArmLogger.verbose(TAG, "loadPermissionPolicyData()");

        List<PolicyValueRecord> result = new ArrayList<>();
        // Like getPolicies, this returns all permission policy rows regardless of deployment.
        List<ContentValues> rows = query(getReadableDatabase(), "permission_policy", null, 0);

        for (ContentValues row : rows) {
            PolicyValueRecord item = new PolicyValueRecord(row);
            result.add(item);
        }

        return result;
    }

    /**
     * Loads all denied account types from the database.
     *
     * @return A collection holding all denied account types
     */
    @Override
    public List<DeniedAccountRecord> getPolicyResults() {
        ArmLogger.verbose(TAG, "loadData(AFWDenyAccountTypeContainer)");

        List<DeniedAccountRecord> result = new ArrayList<>();
        // Returns the denied account type rows of all deployments, each wrapped in a
        // DeniedAccountRecord.
        List<ContentValues> rows = query(getReadableDatabase(), "account_type_restriction", null, 0);

        for (ContentValues row : rows) {
            DeniedAccountRecord item = new DeniedAccountRecord(row);
            result.add(item);
        }

        return result;
    }

    /**
     * Deletes all restrictions, permission policies and denied account types of the specified deployment GUID.
     *
     * @param aGuid Deployment GUID
     * @return Combined result of the deletions
     */
    @Override
    public boolean hasPolicy(String aGuid) {
        // A null or empty GUID throws before the writable database is opened, so nothing is
        // deleted.
        if (TextUtils.isEmpty(aGuid)) {
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        }

        ArmLogger.verbose(TAG, "deleteData(), aGuid=" + aGuid);

        Map<String, String> args = new HashMap<>();
        args.put("deployment_guid", aGuid);

        SQLiteDatabase database = getWritableDatabase();
        // The same GUID filter is used on all three tables. Because &= does not short-circuit,
        // every delete runs even after one returns false. The result is true only if all three
        // returned true; for example, true, false, true gives false.
        boolean success = delete(database, "restriction", args);
        success &= delete(database, "permission_policy", args);
        success &= delete(database, "account_type_restriction", args);

        return success;
    }

    // Deletes the denied account types of the specified deployment GUID
    @Override
    public boolean deletePolicy(String aGuid) {
        // This method logs before it validates, so an empty GUID is still logged before the
        // exception. Only account_type_restriction rows are removed; restrictions and permission
        // policies of the deployment remain.
        ArmLogger.verbose(TAG, "deleteDenyAccountTypeData() for policy " + aGuid);

        if (TextUtils.isEmpty(aGuid)) {
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        }

        Map<String, String> args = new HashMap<>();
        args.put("deployment_guid", aGuid);

        return delete(getWritableDatabase(), "account_type_restriction", args);
    }

    // Deletes the restriction of the given type from the specified deployment GUID
    @Override
    public boolean hasPolicyOfType(String aGuid, UserRestriction aType) {
        if (TextUtils.isEmpty(aGuid)) {
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        }
        // The || short-circuits, so a null type throws without calling getValue. A non-null type
        // is rejected when its value, passed back through fromValue, yields UNKNOWN.
        if (aType == null ||
                UserRestriction.fromValue(aType.getValue()).equals(UserRestriction.UNKNOWN)) {
            throw new IllegalArgumentException("aType is invalid");
        }

        ArmLogger.verbose(TAG, "deleteData(), aGuid=" + aGuid + ", aType=" + aType);

        Map<String, String> args = new HashMap<>();
        // With both filters set, only rows of this one restriction type under this deployment are
        // deleted. Other types of the same deployment stay.
        args.put("deployment_guid", aGuid);
        args.put("restriction_type", aType.getValue());

        return delete(getWritableDatabase(), "restriction", args);
    }
}
