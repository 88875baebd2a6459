/*
 * Declares storage of SecurityActionRecord entries: lookup by id, all rows, a filter on
 * SecurityAction plus SecurityActionStatus, and saving, with no deletion method.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.Constants.SecurityAction;

import java.util.List;

public interface EventStore extends DataStore {
	SecurityActionRecord getById(long aID);
	List<SecurityActionRecord> getAll();
	List<SecurityActionRecord> query(SecurityAction aCommandType,
									 SecurityActionStatus aDeploymentState);
	void saveItem(SecurityActionRecord aEvent);
}
