/*
 * Exposes password requirements from the shared policy node as getters, and the factory uses it
 * for both the device and the profile password policy types. Its validate() checks nothing, so
 * only the common fields checked in PolicyData.validateFields() gate a deployment.
 */
package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;
import android.util.Base64;

import com.welririo.common.Constants.PasswordQuality;
import com.welririo.client.engine.app.MessageNode;

public class PasswordPolicy extends PolicyData {
	/* package scope */PasswordPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	/**
	 * Numeric requirements come back as nullable Integers, so callers must treat null as not set
	 * for this and every Integer getter below.
	 */
	public Integer getMaxFailedPasswordAttempts() {
		return node.getInteger("MaximumFailedPasswordAttempts");
	}

	public Integer getMaxScreenLockTimeout() {
		return node.getInteger("MaximumScreenLockTimeout");
	}

	public Integer getPasswordMinLength() {
		return node.getInteger("PasswordMinLength");
	}

	public PasswordQuality getPasswordQualityRequirement() {
		return PasswordQuality.fromValue(node.getString("PasswordQualityRequirement"));
	}

	public Integer getMinLetters() {
		return node.getInteger("MinLetters");
	}

	public Integer getMinLowerCaseLetters() {
		return node.getInteger("MinLowerCaseLetters");
	}

	public Integer getMinUpperCaseLetters() {
		return node.getInteger("MinUpperCaseLetters");
	}

	public Integer getMinNonLetters() {
		return node.getInteger("MinNonLetters");
	}

	public Integer getMinDigits() {
		return node.getInteger("MinDigits");
	}

	public Integer getMinSymbols() {
		return node.getInteger("MinSymbols");
	}

	public Integer getExpirationTimeout() {
		return node.getInteger("ExpirationTimeout");
	}

	public Integer getHistoryRestriction() {
		return node.getInteger("HistoryRestriction");
	}

	public String getDefaultPassword() {
		return node.getString("DefaultPassword");
	}

	public byte[] getResetPasswordToken() {
		// The token is Base64 text decoded with default flags; an empty or missing item yields
		// null, and text that is not valid Base64 makes Base64.decode throw
		// IllegalArgumentException.
		String token = node.getString("ResetPasswordToken");
		return TextUtils.isEmpty(token) ? null : Base64.decode(token, Base64.DEFAULT);
	}

	@Override
	public void validate() {

	}
}
