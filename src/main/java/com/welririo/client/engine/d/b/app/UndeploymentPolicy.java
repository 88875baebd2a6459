/*
 * Represents a policy removal; its empty validate() leaves only the common fields in
 * PolicyData.validateFields() to check.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.client.engine.app.MessageNode;

public class UndeploymentPolicy extends PolicyData {
	/* package scope */ UndeploymentPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	@Override
	public void validate() {
	}
}
