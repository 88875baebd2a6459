/*
 * Entry points for deploying a policy, undoing one by GUID or by undeployment request, and
 * clearing all active deployments.
 */
package com.welririo.client.systemservices.policy;

import com.welririo.client.engine.d.b.app.PolicyData;
import com.welririo.client.engine.d.b.app.UndeploymentPolicy;
import com.welririo.common.Constants.PolicyType;

public interface PolicyHandler {

	void removeActiveDeployments();

	void removePolicy(PolicyType aType, String aGuid);

	void enforcePolicy(PolicyData aPolicy);

	void removePolicy(UndeploymentPolicy aData);
}
