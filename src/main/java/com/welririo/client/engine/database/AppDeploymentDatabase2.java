/*
 * Declares the operations on deployment status records: single-record lookups by id, guid, guid
 * plus action and deployment id, lists of all and of incomplete records, and saving one record.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.DeploymentStatusRecord;
import com.welririo.common.Constants.DeploymentAction;

import java.util.List;

public interface AppDeploymentDatabase2 extends DataStore
{
    DeploymentStatusRecord getById(long aId);

    DeploymentStatusRecord getByGuid(String aGuid);

    DeploymentStatusRecord getByGuidAndType(String aGuid, DeploymentAction aAction);

    List<DeploymentStatusRecord> getAll();

    void saveDeployment(DeploymentStatusRecord aRecord);

    DeploymentStatusRecord getByDeploymentId(long aDeploymentId);

    List<DeploymentStatusRecord> getIncomplete();
}
