/*
 * Reads the whitelisted package names from the policy node, and validate() refuses a deployment
 * that names none.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

import java.util.ArrayList;
import java.util.List;

public class ApplicationWhitelistPolicy extends PolicyData {
	/* package scope */ ApplicationWhitelistPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	/**
	 * Takes the text of each PackageName entry in document order.
	 */
	public List<String> getWhitelistedPackages() {
		List<MessageNode> whiteListedPackages = node.getNodes("WhiteListedPackages/PackageName");
		List<String> packages = new ArrayList<String>(whiteListedPackages.size());

		for (MessageNode node : whiteListedPackages) {
			packages.add(node.getValue());
		}

		return packages;
	}

	@Override
	public void validate() throws MissingItemException {
		// At least one PackageName entry is required; the exception names the full path so the
		// report shows where it was expected.
		if (getWhitelistedPackages().isEmpty()) {
			throw new MissingItemException("WhiteListedPackages/PackageName", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
