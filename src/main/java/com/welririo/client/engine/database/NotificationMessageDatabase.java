/*
 * Tracks notification message statuses as MessageStatusRecord rows in their own SQLite database at
 * schema version 2. Rows are found by message_id: saveItem reuses the _id of the row with the same
 * message_id, and getById looks up by message_id rather than by _id. getAll returns only rows
 * whose current_status_reported column holds 0.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welririo.client.engine.container.MessageStatusRecord;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class NotificationMessageDatabase extends DatabaseHandler implements NotificationMessageStore {

	private static final String TABLE = "notification_message";
	private static final String TAG = "NotificationMessageDatabase";

	public NotificationMessageDatabase(Context aContext) {
		super(aContext, "db_notification_messages", 2);
	}

	/**
	 * Only an upgrade from version 1 changes anything; fresh databases get uuid from createTables,
	 * so both paths end with the same columns.
	 */
	@Override
	protected void upgradeTables(SQLiteDatabase aDatabase, int aOldVersion) {
		// Version 1 tables have no uuid column yet
		if (aOldVersion == 1) {
			addColumn(aDatabase, TABLE, "ADD COLUMN uuid TEXT");
		}
	}

	@Override
	protected void createTables(SQLiteDatabase aDatabase) {
		Map<String, String> theNewTableScheme = new HashMap<String, String>();
		theNewTableScheme.put("end_time", "INTEGER");
		theNewTableScheme.put("status", "INTEGER");
		theNewTableScheme.put("current_status_reported", "INTEGER");
		theNewTableScheme.put("message", "TEXT");
		theNewTableScheme.put("message_id", "INTEGER");
		theNewTableScheme.put("uuid", "TEXT");

		createTable(aDatabase, TABLE, theNewTableScheme);
	}

	@Override
	public void saveItem(MessageStatusRecord aStatus) {
		ArmLogger.verbose(TAG, "saveData()");

		if (aStatus.getId() == null) {
			Map<String, String> theConditions = new HashMap<String, String>();
			// A record without an id takes the _id of the first row sharing its message_id, so
			// saving the same message twice reuses that row's id.
			theConditions.put("message_id", String.valueOf(aStatus.getMessageId()));
			ContentValues theResultValues = queryFirst(getReadableDatabase(), TABLE, theConditions);
			if (theResultValues != null && theResultValues.containsKey("_id")) {
				aStatus.setId(theResultValues.getAsLong("_id"));
			}
		}

		// Every save assigns a new random uuid, including one that reuses an existing row's id, so
		// the stored uuid changes on each write.
		aStatus.setUuid(UUID.randomUUID().toString());

		save(getWritableDatabase(), TABLE, aStatus.getValues());
	}

	@Override
	public MessageStatusRecord getById(long aID) {
		ArmLogger.verbose(TAG, "loadData(), aMessageId=" + aID);

		Map<String, String> theConditions = new HashMap<String, String>();
		// aID is matched against message_id, the same column saveItem uses to find existing rows.
		theConditions.put("message_id", String.valueOf(aID));
		ContentValues theResultValues = queryFirst(getReadableDatabase(), TABLE, theConditions);
		MessageStatusRecord theResult = null;
		if (theResultValues != null) {
			theResult = new MessageStatusRecord(theResultValues);
		}

		return theResult;
	}

	@Override
	public List<MessageStatusRecord> getAll() {
		ArmLogger.verbose(TAG, "loadPendingData()");

		List<MessageStatusRecord> theResult = new ArrayList<MessageStatusRecord>();
		Map<String, String> theConditions = new HashMap<String, String>();
		// Only rows whose current_status_reported equals "0" are returned; rows with any other
		// value are left out.
		theConditions.put("current_status_reported", "0");

		List<ContentValues> theDataArray = query(getReadableDatabase(), TABLE, theConditions, 0);

		for (ContentValues theData : theDataArray) {
			MessageStatusRecord theStatus = new MessageStatusRecord(theData);
			theResult.add(theStatus);
		}

		return theResult;
	}
}
