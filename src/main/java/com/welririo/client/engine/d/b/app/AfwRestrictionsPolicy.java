/*
 * Reads a restriction policy of user restrictions, a runtime permission default, system app lists
 * and denied account types from the shared policy node. Each getter re-reads its child path on
 * every call, so nothing is cached. validate() runs after the common fields pass in
 * PolicyData.validateFields() and stops at the first problem, throwing MissingItemException tagged
 * POLICY_DEPLOYMENT.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.PermissionPolicy;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.UserRestriction;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AfwRestrictionsPolicy extends PolicyData {
	/* package scope */AfwRestrictionsPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	/**
	 * Builds a map from each recognised restriction Type to its recognised Value, silently
	 * dropping any entry where either side maps to UNKNOWN. Repeated Types keep the last entry
	 * read, e.g. Values A then B for one Type leave B.
	 */
	public Map<UserRestriction, PolicyState> getRestrictions() {
		List<MessageNode> restriction = node.getNodes("Restrictions/Restriction");
		Map<UserRestriction, PolicyState> restrictions = new HashMap<UserRestriction, PolicyState>(restriction.size());

		for (MessageNode node : restriction) {
			UserRestriction type = UserRestriction.fromValue(node.getString("Type"));
			PolicyState value = PolicyState.fromValue(node.getString("Value"));
			if (type != UserRestriction.UNKNOWN && value != PolicyState.UNKNOWN) {
				restrictions.put(type, value);
			}
		}

		return restrictions;
	}

	public PermissionPolicy getDefaultRuntimePermissionPolicy() {
		// A missing item reads as UNKNOWN, so validate() refuses it instead of failing with a null.
		Integer code = node.getInteger("DefaultRuntimePermissionPolicy");
		return code == null ? PermissionPolicy.UNKNOWN : PermissionPolicy.fromCode(code.intValue());
	}

	/**
	 * Returns the raw PackageName nodes rather than strings, so callers read each node's value
	 * themselves; the blacklisted getter below works the same way.
	 */
	public List<MessageNode> getAllowedSystemApplications() {
		return node.getNodes("AllowedSystemApplications/PackageName");
	}

	public List<MessageNode> getBlacklistedSystemApplications() {
		return node.getNodes("BlacklistedSystemApplications/PackageName");

	}

	/**
	 * Collects the text of each AccountType entry in document order.
	 */
	public List<String> getDeniedAccountManagementTypes(){
		List<MessageNode> restriction = node.getNodes("DeniedAccountManagementTypes/AccountType");
		List<String> list = new ArrayList<String>(restriction.size());
		for (MessageNode node : restriction) {
			list.add(node.getValue());
		}
		return list;
	}

	@Override
	public void validate() throws MissingItemException {
		// The runtime permission default is required only on Marshmallow or later; on older API
		// levels a missing or unrecognised code is accepted.
		if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW) && getDefaultRuntimePermissionPolicy().equals(PermissionPolicy.UNKNOWN)) {
			throw new MissingItemException("DefaultRuntimePermissionPolicy", MessageType.POLICY_DEPLOYMENT);
		}

		Map<UserRestriction, PolicyState> restrictions = getRestrictions();

		// Because unrecognised entries never reach the map, a policy whose every Restriction has
		// an unknown Type or Value is reported here as a missing Restrictions/Restriction rather
		// than as Type or Value.
		if (restrictions.isEmpty()) {
			throw new MissingItemException("Restrictions/Restriction", MessageType.POLICY_DEPLOYMENT);
		}

		for (Map.Entry<UserRestriction, PolicyState> restriction : restrictions.entrySet()) {
			if (restriction.getKey() == UserRestriction.UNKNOWN) {
				throw new MissingItemException("Type", MessageType.POLICY_DEPLOYMENT);
			} else if (restriction.getValue() == PolicyState.UNKNOWN) {
				throw new MissingItemException("Value", MessageType.POLICY_DEPLOYMENT);
			}
		}
	}
}
