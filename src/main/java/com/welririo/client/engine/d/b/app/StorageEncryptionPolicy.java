/*
 * Wraps a storage encryption policy whose only item, Enabled, must be present.
 */
package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;

import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

public class StorageEncryptionPolicy extends PolicyData {
	/* package scope */ StorageEncryptionPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	@Override
	public void validate() throws MissingItemException {
		// Only a non-empty Enabled string is required, not whether it reads as true or false.
		if (TextUtils.isEmpty(node.getString("Enabled"))) {
			throw new MissingItemException("Enabled", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
