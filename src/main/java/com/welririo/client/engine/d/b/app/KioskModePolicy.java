/*
 * Reads a kiosk-mode policy from the shared node: the package to pin, flags for which system UI
 * stays available, and the hardware keys to disable. validate() needs a package only when the mode
 * is enabled.
 */
package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;

import com.welririo.common.Constants.KeyCode;
import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

import java.util.ArrayList;
import java.util.List;

public class KioskModePolicy extends PolicyData {
	/* package scope */ KioskModePolicy(MessageNode policyNode) {
		super(policyNode);
	}

	public String getApplicationPackage() {
		return node.getString("ApplicationPackage");
	}

	public boolean isEnabled() {
		return node.getBoolean("Enabled");
	}

	public boolean isStatusBarVisible() {
		return node.getBoolean("StatusBarVisible");
	}

	public boolean isNavigationBarVisible() {
		return node.getBoolean("NavigationBarVisible");
	}

	public boolean isMultiWindowModeAllowed() {
		return node.getBoolean("MultiWindowModeAllowed");
	}

	public boolean isTaskManagerAllowed() {
		return node.getBoolean("TaskManagerAllowed");
	}

	/**
	 * Includes only HardwareKey entries whose Disabled attribute reads true, mapping each entry's
	 * text through KeyCode.fromValue; keys with the attribute false are left out rather than
	 * listed.
	 */
	public List<KeyCode> getDisabledHardwareKeys() {
		List<KeyCode> hardwareKeyList = new ArrayList<KeyCode>();

		List<MessageNode> hardwareKeys = node.getNodes("HardwareKeys/HardwareKey");

		for (MessageNode hardwareKeyNode : hardwareKeys) {
			if (hardwareKeyNode.getBoolean("@Disabled")) {
				hardwareKeyList.add(KeyCode.fromValue(hardwareKeyNode.getValue()));
			}
		}

		return hardwareKeyList;
	}

	@Override
	public void validate() throws MissingItemException {
		// A disabled policy passes without a package, so switching kiosk mode off does not require
		// naming one.
		if (isEnabled() && TextUtils.isEmpty(getApplicationPackage())) {
			throw new MissingItemException("ApplicationPackage", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
