/*
 * Reads device-feature restrictions from the shared policy node as a map of feature to state, and
 * gives access to the extra ValueData node a restriction may carry. validate() requires at least
 * one restriction whose Type and Value are both recognised.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.PolicyState;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestrictionsPolicy extends PolicyData {
	/* package scope */ RestrictionsPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	/**
	 * Entries where either Type or Value is unrecognised are dropped; for repeated Types the last
	 * entry wins, e.g. Values A then B for one feature leave B.
	 */
	public Map<DeviceFeature, PolicyState> getRestrictions() {
		List<MessageNode> restriction = node.getNodes("Restrictions/Restriction");
		Map<DeviceFeature, PolicyState> restrictions = new HashMap<DeviceFeature, PolicyState>(restriction.size());

		for (MessageNode node : restriction) {
			DeviceFeature type = DeviceFeature.fromValue(node.getString("Type"));
			PolicyState value = PolicyState.fromValue(node.getString("Value"));

			if (type != DeviceFeature.UNKNOWN && value != PolicyState.UNKNOWN) {
				restrictions.put(type, value);
			}
		}

		return restrictions;
	}

	/**
	 * Returns the ValueData child of the first Restriction whose Type maps to feature, or null
	 * when none matches; the Value is not consulted, and passing UNKNOWN matches the first entry
	 * with an unrecognised Type.
	 */
	public MessageNode getRestrictionData(DeviceFeature feature) {
		List<MessageNode> restriction = node.getNodes("Restrictions/Restriction");
		MessageNode restrictionData = null;

		for (MessageNode node : restriction) {
			DeviceFeature type = DeviceFeature.fromValue(node.getString("Type"));
			if (feature == type) {
				return node.getNode("ValueData");
			}
		}

		return restrictionData;
	}

	@Override
	public void validate() throws MissingItemException {
		Map<DeviceFeature, PolicyState> restrictions = getRestrictions();

		// Since unrecognised entries never reach the map, a policy whose entries are all
		// unrecognised is reported here as a missing Restrictions/Restriction.
		if (restrictions.isEmpty()) {
			throw new MissingItemException("Restrictions/Restriction", MessageType.POLICY_DEPLOYMENT);
		}

		for (Map.Entry<DeviceFeature, PolicyState> restriction : restrictions.entrySet()) {
			if (restriction.getKey() == DeviceFeature.UNKNOWN) {
				throw new MissingItemException("Type", MessageType.POLICY_DEPLOYMENT);
			} else if (restriction.getValue() == PolicyState.UNKNOWN) {
				throw new MissingItemException("Value", MessageType.POLICY_DEPLOYMENT);
			}
		}
	}
}
