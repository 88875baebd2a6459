/*
 * Exposes the settings of an email account policy as typed getters over the shared policy node and
 * checks the three items an account cannot do without. Each getter re-reads its item on every
 * call. Missing coded items map to UNKNOWN and empty passwords to null, so callers see one value
 * for absent and blank; ports come back as nullable Integers and are not checked.
 */
package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;

import com.welririo.common.Constants.EncryptionType;
import com.welririo.common.Constants.MailProtocol;
import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

public class EmailAccountPolicy2 extends PolicyData {
	/* package scope */EmailAccountPolicy2(MessageNode policyNode) {
		super(policyNode);
	}

	public String getIncomingUserName() {
		return node.getString("IncomingUserName");
	}

	public String getIncomingServer() {
		return node.getString("IncomingServer");
	}

	public Integer getIncomingPort() {
		return node.getInteger("IncomingPort");
	}

	public MailProtocol getIncomingProtocol() {
		// The protocol arrives as an integer code; a missing code yields UNKNOWN instead of
		// reaching fromCode as null.
		Integer protocol = node.getInteger("IncomingProtocol");
		return protocol == null ? MailProtocol.UNKNOWN : MailProtocol.fromCode(protocol);
	}

	public String getOutgoingUserName() {
		return node.getString("OutgoingUserName");
	}

	public String getOutgoingServer() {
		return node.getString("OutgoingServer");
	}

	public Integer getOutgoingPort() {
		return node.getInteger("OutgoingPort");
	}

	public String getEmailAddress() {
		return node.getString("EmailAddress");
	}

	public String getUserDisplayName() {
		return node.getString("UserDisplayName");
	}

	public String getAccountName() {
		return node.getString("AccountName");
	}

	public EncryptionType getIncomingSecurity() {
		// Security is matched by its string value, with a missing item mapped to UNKNOWN; the
		// outgoing side below works the same way.
		final String incomingSecurity = node.getString("IncomingSecurity");
		return incomingSecurity == null ? EncryptionType.UNKNOWN : EncryptionType.fromValue(incomingSecurity);
	}

	public EncryptionType getOutgoingSecurity() {
		final String outgoingSecurity = node.getString("OutgoingSecurity");
		return outgoingSecurity == null ? EncryptionType.UNKNOWN : EncryptionType.fromValue(outgoingSecurity);
	}

	public boolean isDefaultAccount() {
		return node.getBoolean("DefaultAccount");
	}

	public String getIncomingPassword() {
		// An empty or a missing password both come back as null, so callers need only a null
		// check; the outgoing password follows the same rule.
		String password = node.getString("IncomingPassword");
		return TextUtils.isEmpty(password) ? null : password;
	}

	public String getOutgoingPassword() {
		String password = node.getString("OutgoingPassword");
		return TextUtils.isEmpty(password) ? null : password;
	}

	public boolean isUserNotificationsEnabled() {
		return node.getBoolean("UserNotificationsEnabled");
	}

	@Override
	public void validate() throws MissingItemException {
		// Checks run in a fixed order and the first empty item wins: an account lacking both
		// EmailAddress and IncomingServer is reported as missing EmailAddress. Outgoing settings
		// are not required.
		if (TextUtils.isEmpty(getEmailAddress())) {
			throw new MissingItemException("EmailAddress", MessageType.POLICY_DEPLOYMENT);
		} else if (TextUtils.isEmpty(getIncomingUserName())) {
			throw new MissingItemException("IncomingUserName", MessageType.POLICY_DEPLOYMENT);
		} else if (TextUtils.isEmpty(getIncomingServer())) {
			throw new MissingItemException("IncomingServer", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
