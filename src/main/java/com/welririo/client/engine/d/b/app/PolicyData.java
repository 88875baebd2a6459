package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.PolicyType;

/**
 * Base for policies read from a policy message node. Getters read the node on every call and cache
 * nothing.
 */
public abstract class PolicyData {
	protected MessageNode node;

	protected PolicyData(MessageNode policyNode) {
		this.node = policyNode;
	}

	/**
	 * The method returns ID of the deployment
	 * @return Deployment ID of the PolicyData
	 */
	public Long getDeploymentId() {
		return node.getLong("DeploymentID");
	}

	/**
	 * The method returns type of the policy.
	 * For example the password policy, whitelist policy.
	 */
	public PolicyType getPolicyType() {
		return PolicyType.fromValue(node.getString("PolicyType"));
	}

	/**
	 * The method returns whether the policy is deleted
	 *
	 * @return Deployment or undeployment of the policy.
	 */
	public DeploymentAction getDeploymentType() {
		return DeploymentAction.fromValue(node.getString("DeploymentType"));
	}

	/**
	 * The method returns a GUID of the policy
	 *
	 * @return GUID of the policy
	 */
	public String getGuid() {
		return node.getString("GUID");
	}

	/**
	 * The method validates the policy field values
	 *
	 * @throws MissingItemException
	 *             if XML does not contain deploymentId, deploymentType
	 *             guid or policyType
	 */
	public void validateFields() throws MissingItemException {
		// A missing ID fails, and so does zero or a negative value.
		if (getDeploymentId() == null || getDeploymentId() <= 0) {
			throw new MissingItemException("DeploymentID", MessageType.POLICY_DEPLOYMENT);
		}

		// An empty GUID fails as well as a missing one.
		if (TextUtils.isEmpty(getGuid())) {
			throw new MissingItemException("GUID", MessageType.POLICY_DEPLOYMENT);
		}

		if (getPolicyType() == PolicyType.UNKNOWN) {
			throw new MissingItemException("PolicyType", MessageType.POLICY_DEPLOYMENT);
		}

		if (getDeploymentType() == DeploymentAction.UNKNOWN) {
			throw new MissingItemException("DeploymentType", MessageType.POLICY_DEPLOYMENT);
		}

		// Type-specific checks run only after every common field passes, so subclasses see a known
		// policy type and deployment type.
		validate();
	}

	/**
	 * The method returns string representation of the object.
	 */
	@Override
	public String toString() {
		return "{ PolicyType: " + getPolicyType() + ", GUID: " + getGuid() + ", DeploymentID: " + getDeploymentId() + ", DeploymentType: "
				+ getDeploymentType() + " }";
	}

	/**
	 * The method validates the type specific fields of the policy.
	 *
	 * @throws MissingItemException
	 * 			   if XML does not contain a required field
	 */
	protected abstract void validate() throws MissingItemException;
}
