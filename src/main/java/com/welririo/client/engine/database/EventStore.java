package com.welririo.client.engine.database;

import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.common.AppDeploymentState;
import com.welririo.common.CommandType;

import java.util.List;

public interface EventStore extends DataStore {
	SecurityActionRecord getById(long aID);
	List<SecurityActionRecord> getAll();
	/**
	 * Filters security action records by command type and deployment state together, not either
	 * alone.
	 */
	List<SecurityActionRecord> query(CommandType aCommandType,
									 AppDeploymentState aDeploymentState);
	void saveItem(SecurityActionRecord aEvent);
}
