/*
 * Outcome of applying one policy: a status, plus details that enforcePolicy stores as the
 * deployment record's identifier.
 */
package com.welririo.client.systemservices.policy;

import com.welririo.common.Constants.PolicyStatus;

class PolicyResult {

	private PolicyStatus status;
	private String details;

	public PolicyResult(PolicyStatus aStatus, String aDetails) {
		status = aStatus;
		details = aDetails;
	}

	public PolicyStatus getStatus() {
		return status;
	}

	public String getDetails() {
		return details;
	}
}
