package com.welririo.client.systemservices.policy;

import com.welririo.common.DeploymentStatus;

/**
 * Outcome of applying a policy; the details string becomes the deployment record's identifier.
 */
class PolicyResult {

	private DeploymentStatus status;
	private String details;

	public PolicyResult(DeploymentStatus aStatus, String aDetails) {
		status = aStatus;
		details = aDetails;
	}

	public DeploymentStatus getStatus() {
		return status;
	}

	public String getDetails() {
		return details;
	}
}
