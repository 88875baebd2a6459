/*
 * Reads the SSID, hidden flag and preshared key of a WPA access point from the shared policy node.
 */
package com.welririo.client.engine.d.b.app;

import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

public class WpaAccessPointPolicy extends PolicyData {
	/* package scope */ WpaAccessPointPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	public String getSsid() {
		return node.getString("SSID");
	}

	public boolean isHidden() {
		return node.getBoolean("Hidden");
	}

	public String getPresharedKey() {
		return node.getString("PresharedKey");
	}

	@Override
	public void validate() throws MissingItemException {
		// Only a null SSID is refused; an empty SSID and a missing key both pass.
		if (getSsid() == null) {
			throw new MissingItemException("SSID", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
