/*
 * Stores RestrictionRecord2 rows, each holding a restriction type and value tied to a deployment
 * guid, in their own SQLite database at schema version 1. Loading and deleting work per deployment
 * guid and reject a null or empty guid with IllegalArgumentException, while saveItem matches
 * existing rows by restriction type.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.RestrictionRecord2;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RestrictionDatabase extends DatabaseHandler implements RestrictionStore {

	private static final String TABLE = "restriction";
	private static final String TAG = "RestrictionDatabase";

	public RestrictionDatabase(Context aContext) {
		super(aContext, "db_restrictions", 1);
	}

	@Override
	protected void createTables(SQLiteDatabase aDatabase) {
		Map<String, String> theNewTableScheme = new HashMap<String, String>();
		// restriction_type holds the value from getRestrictionType().getValue(), which saveItem
		// also uses as its lookup key.
		theNewTableScheme.put("restriction_type", "INTEGER");
		theNewTableScheme.put("restriction_value", "INTEGER");
		theNewTableScheme.put("deployment_guid", "TEXT");
		createTable(aDatabase, TABLE, theNewTableScheme);
	}

	@Override
	protected void upgradeTables(SQLiteDatabase aDatabase, int aOldVersion) {}

	@Override
	public void saveItem(RestrictionRecord2 aRestriction) {
		ArmLogger.verbose(TAG, "saveData()");

		// A record without an id takes the _id of the first row with the same restriction_type;
		// deployment_guid is not part of the condition, so that row may belong to another
		// deployment.
		if (aRestriction.getId() == null) {
			Map<String, String> theConditions = new HashMap<String, String>();
			theConditions.put("restriction_type",
			                  aRestriction.getRestrictionType().getValue());
			ContentValues theResultValues = queryFirst(getReadableDatabase(), TABLE, theConditions);
			if (theResultValues != null && theResultValues.containsKey("_id")) {
				aRestriction.setId(theResultValues.getAsLong("_id"));
			}
		}
		save(getWritableDatabase(), TABLE, aRestriction.getValues());
	}

	@Override
	public List<RestrictionRecord2> loadByGuid(String aGuid) {
		// Checked before logging or querying, so a null or empty guid never reaches the database.
		if (TextUtils.isEmpty(aGuid)) {
			throw new IllegalArgumentException("aGuid is a mandatory parameter");
		}

		ArmLogger.verbose(TAG, "loadData(), aGuid=" + aGuid);

		List<RestrictionRecord2> theResult = new ArrayList<RestrictionRecord2>();
		Map<String, String> theConditions = new HashMap<String, String>();
		theConditions.put("deployment_guid", aGuid);
		List<ContentValues> theDataArray = query(getReadableDatabase(), TABLE, theConditions, 0);
		// Every matching row becomes a record; no match gives an empty list rather than null.
		for (ContentValues theData : theDataArray) {
			RestrictionRecord2 theRestriction = new RestrictionRecord2(theData);
			theResult.add(theRestriction);
		}

		ArmLogger.verbose(TAG, "loadData(), found " + theResult.size() + " rows");
		return theResult;
	}

	@Override
	public boolean deleteByGuid(String aGuid) {
		if (TextUtils.isEmpty(aGuid)) {
			throw new IllegalArgumentException("aGuid is a mandatory parameter");
		}
		ArmLogger.verbose(TAG, "deleteData(), aGuid=" + aGuid);

		Map<String, String> theConditions = new HashMap<String, String>();
		theConditions.put("deployment_guid", aGuid);

		// Removes every row of the deployment in one call, returning the delete helper's boolean
		// unchanged.
		return delete(getWritableDatabase(), TABLE, theConditions);
	}

}
