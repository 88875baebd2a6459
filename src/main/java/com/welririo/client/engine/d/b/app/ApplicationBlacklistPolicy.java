/*
 * Reads the blacklisted package names from the policy node, and validate() refuses a deployment
 * that names none.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

import java.util.ArrayList;
import java.util.List;

public class ApplicationBlacklistPolicy extends PolicyData {
	/* package scope */ ApplicationBlacklistPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	/**
	 * Takes the text of each PackageName entry in document order.
	 */
	public List<String> getBlacklistedPackages() {
		List<MessageNode> blackListedPackages = node.getNodes("BlackListedPackages/PackageName");
		List<String> packages = new ArrayList<String>(blackListedPackages.size());

		for (MessageNode node : blackListedPackages) {
			packages.add(node.getValue());
		}

		return packages;
	}

	@Override
	public void validate() throws MissingItemException {
		// At least one PackageName entry is required; the exception names the full path so the
		// report shows where it was expected.
		if (getBlacklistedPackages().isEmpty()) {
			throw new MissingItemException("BlackListedPackages/PackageName", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
