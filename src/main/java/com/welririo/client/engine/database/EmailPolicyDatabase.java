/*
 * Keeps pending mail-account settings as AccountRecord rows in one table of its own SQLite
 * database, using DatabaseHandler's createTable, queryFirst, save and delete helpers. Each lookup
 * returns at most one record, the first matching row, or null when queryFirst yields nothing.
 * Before a write, saveItem looks for a stored row with the same email, incoming server and
 * protocol code, so a record without an id takes that row's id first.
 */
package com.welririo.client.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.welririo.client.engine.container.AccountRecord;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.MailProtocol;

import java.util.HashMap;
import java.util.Map;

class EmailPolicyDatabase extends DatabaseHandler implements EmailPolicyStore {

	private static final String TABLE = "pending_email_account";
	private static final String TAG = "SAFEEmailPolicyDatabase";

	public EmailPolicyDatabase(Context aContext) {
		// Schema version 1 is the only version so far, so upgradeTables below has no step to run.
		super(aContext, "db_email_policy", 1);
	}
	
	@Override
	protected void createTables(SQLiteDatabase aDatabase) {
        // Maps column name to SQL type; the protocol is kept as its integer MailProtocol code,
        // which is what saveItem and the lookup compare against.
        Map<String, String> theNewTableScheme = new HashMap<String, String>();
        theNewTableScheme.put("account_id", "INTEGER");
        theNewTableScheme.put("account_name", "TEXT");
        theNewTableScheme.put("email", "TEXT");
        theNewTableScheme.put("incoming_server", "TEXT");
        theNewTableScheme.put("incoming_protocol", "INTEGER");
        theNewTableScheme.put("default_account", "INTEGER");
        theNewTableScheme.put("user_display_name", "TEXT");
        theNewTableScheme.put("guid", "TEXT");

        createTable(aDatabase, TABLE, theNewTableScheme);
	}
	
	@Override
	protected void upgradeTables(SQLiteDatabase aDatabase, int aOldVersion) {}

	@Override
	public void saveItem(AccountRecord aAccount) {
		ArmLogger.verbose(TAG, "saveData()");
		// Only a record with no id is matched against stored rows; one that already carries an id
		// is written as is.
		if (aAccount.getId() == null) {
	        Map<String, String> theConditions = new HashMap<String, String>();
		    theConditions.put("email", aAccount.getEmail());
		    theConditions.put("incoming_server", aAccount.getIncomingServer());
		    // The protocol is compared as its integer code rendered as text, so a code of 2
		    // becomes the condition value "2".
		    theConditions.put("incoming_protocol",
		            Integer.toString(aAccount.getIncomingProtocol().getCode()));
			ContentValues theResults = queryFirst(getReadableDatabase(), TABLE, theConditions);
			if (theResults != null && theResults.containsKey("_id")) {
				aAccount.setId(theResults.getAsLong("_id"));
			}
		}
		
		// The save runs after the lookup so any id set above is already on the record when its
		// values are taken.
		save(getWritableDatabase(), TABLE, aAccount.getValues());
	}

	@Override
	public boolean deleteById(long aDatabaseID) {
		ArmLogger.verbose(TAG, "deleteData(), aDatabaseID=" + aDatabaseID);

		Map<String, String> theConditions = new HashMap<String, String>();
		// Matches the row's own _id column, not account_id.
		theConditions.put("_id", String.valueOf(aDatabaseID));

	    return delete(getWritableDatabase(), TABLE, theConditions);
	}

	@Override
	public AccountRecord getFirst() {
		ArmLogger.verbose(TAG, "loadData()");
		AccountRecord theResult = null;
		// No conditions are given, so the result is whichever row queryFirst returns first when
		// several pending accounts exist.
		ContentValues theValues = queryFirst(getReadableDatabase(), TABLE, null);
		if (theValues != null) {
			theResult = new AccountRecord(theValues);
		}
		return theResult;
	}
	
	@Override
	public AccountRecord getByEmailServerProtocol(String aEmail,
	                                              String aIncomingServerAddress,
            	                                  MailProtocol aIncomingProtocol) {
		ArmLogger.verbose(TAG, "loadDataByEmailAndServerAndProtocol(), aEmail=" + aEmail
	            + ", aIncomingServerAddress=" + aIncomingServerAddress
	            + ", aIncomingProtocol=" + aIncomingProtocol);

	    Map<String, String> theConditions = new HashMap<String, String>();
		// All three values must be present; if any is null the method returns null without
		// touching the database.
		if (aEmail != null && aIncomingServerAddress != null && aIncomingProtocol != null) {
		    theConditions.put("email", aEmail);
		    theConditions.put("incoming_server", aIncomingServerAddress);
		    theConditions.put("incoming_protocol",
		            Integer.toString(aIncomingProtocol.getCode()));
        } else {
            return null;
        }
		AccountRecord theResult = null;
		ContentValues theValues = queryFirst(getReadableDatabase(), TABLE, theConditions);
		if (theValues != null) {
			theResult = new AccountRecord(theValues);
		}
		return theResult;
	}

    @Override
    public AccountRecord getByGuid(String aGuid) {
        ArmLogger.verbose(TAG, "loadDataByGUID(), aGuid=" + aGuid);

        // A null or empty guid throws, unlike getByEmailServerProtocol, which returns null for
        // missing input.
        if (TextUtils.isEmpty(aGuid)) {
            throw new IllegalArgumentException("aGuid is a mandatory parameter");
        }

        Map<String, String> theConditions = new HashMap<String, String>();
        theConditions.put("guid", aGuid);
        AccountRecord theResult = null;
        ContentValues theValues = queryFirst(getReadableDatabase(), TABLE, theConditions);
        if (theValues != null) {
            theResult = new AccountRecord(theValues);
        }
        return theResult;
    }
}
