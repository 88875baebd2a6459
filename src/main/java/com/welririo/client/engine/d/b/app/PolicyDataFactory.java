/*
 * Picks the PolicyData subclass for a policy node in two steps: the DeploymentType first, then,
 * for deployments only, the PolicyType. Every subclass wraps the same node, and the factory only
 * constructs it, so callers still run validateFields() before use. An unrecognised type is logged
 * as a warning and yields null, so each caller must check for null.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.log.ArmLogger;
import com.welririo.client.engine.app.MessageNode;

public final class PolicyDataFactory {

	/**
	 * The method creates the concrete solution of the PolicyData class on the
	 * basis of the deployment type.
	 *
	 * @param policyNode
	 *            The node which contains the detail information of the policy.
	 * @return PolicyData
	 */
	public static PolicyData create(MessageNode policyNode) {
		// Undeployments skip the PolicyType lookup entirely and always become UndeploymentPolicy,
		// which needs only the common fields.
		final DeploymentAction deploymentAction = DeploymentAction.fromValue(policyNode.getString("DeploymentType"));
		PolicyData policy = null;

		switch (deploymentAction) {
		case DEPLOYMENT:
			policy = createDeploymentPolicy(policyNode);
			break;
		case UNDEPLOYMENT:
			policy = new UndeploymentPolicy(policyNode);
			break;
		default:
			// UNKNOWN or any other action logs and falls through to return null.
			ArmLogger.warn("PolicyDataFactory", "Unrecognized policy deployment type: " + deploymentAction);
			break;
		}

		return policy;
	}

	private static PolicyData createDeploymentPolicy(MessageNode policyNode) {
		final PolicyType policyType = PolicyType.fromValue(policyNode.getString("PolicyType"));
		PolicyData policy = null;

		switch(policyType) {
		case PASSWORD_POLICY:
			policy = new PasswordPolicy(policyNode);
			break;
		case WPA_ACCESS_POINT_POLICY:
			policy = new WpaAccessPointPolicy(policyNode);
			break;
		case LOCATION_TRACKING_POLICY:
			policy = new LocationTrackingPolicy(policyNode);
			break;
		case WEB_SHORTCUT_POLICY:
			policy = new AppDeployment(policyNode);
			break;
		case STORAGE_ENCRYPTION:
			policy = new StorageEncryptionPolicy(policyNode);
			break;
		case KIOSK_MODE_SAFE_POLICY:
			policy = new KioskModePolicy(policyNode);
			break;
		case EXCHANGE_ACCOUNT_SAFE_POLICY:
			policy = new ExchangeAccountPolicy2(policyNode);
			break;
		case EMAIL_ACCOUNT_SAFE_POLICY:
			policy = new EmailAccountPolicy2(policyNode);
			break;
		case APPLICATION_BLACKLIST_POLICY:
			policy = new ApplicationBlacklistPolicy(policyNode);
			break;
		case APPLICATION_WHITELIST_POLICY:
			policy = new ApplicationWhitelistPolicy(policyNode);
			break;
		case RESTRICTIONS_POLICY:
			policy = new RestrictionsPolicy(policyNode);
			break;
		case AFW_RESTRICTIONS_POLICY:
			policy = new AfwRestrictionsPolicy(policyNode);
			break;
		// The profile password type reuses PasswordPolicy, so both password types read the same
		// items.
		case PROFILE_PASSWORD_POLICY:
			policy = new PasswordPolicy(policyNode);
			break;
			case CONTACTS_POLICY:
				policy = new ContactsPolicy(policyNode);
				break;
		default:
			// Types without a case here, including UNKNOWN, are logged and return null.
			ArmLogger.warn("PolicyDataFactory", "Unrecognized policy, policy type: " + policyType);
			break;
		}

		return policy;
	}
}
