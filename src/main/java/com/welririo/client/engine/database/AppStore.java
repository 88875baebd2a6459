/*
 * Declares storage of DeploymentRecord entries: single lookups by numeric id or guid, full and
 * filtered lists, saving, and deletion by guid that returns a boolean.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;

import java.util.List;

public interface AppStore extends DataStore {
	DeploymentRecord getById(long aID);
	DeploymentRecord getByGuid(String aGuid);
	List<DeploymentRecord> getAll();
	/**
	 * Takes one value each of PolicyType, DeploymentAction and PolicyStatus, while queryByType
	 * takes only a DeploymentAction.
	 */
	List<DeploymentRecord> query(PolicyType aPolicyType, DeploymentAction aDeploymentAction,
	                             PolicyStatus aDeploymentStatus);
	List<DeploymentRecord> queryByType(DeploymentAction aDeploymentAction);
	void saveItem(DeploymentRecord aDatabaseItem);
	boolean deleteByGuid(String aGuid);
}
