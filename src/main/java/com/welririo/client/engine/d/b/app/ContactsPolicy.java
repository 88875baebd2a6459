/*
 * Turns each Contacts/Contact entry of the policy node into a ContactData, and validate() requires
 * at least one contact, each with a name and a phone number.
 */
package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;

import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.systemservices.contacts.ContactData;

import java.util.ArrayList;
import java.util.List;

public class ContactsPolicy extends PolicyData {
	/* package scope */ContactsPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	public List<ContactData> getContacts() {
		List<MessageNode> contacts = node.getNodes("Contacts/Contact");
		List<ContactData> contactData = new ArrayList<ContactData>(contacts.size());

		for (MessageNode node : contacts) {
			// Email is read but never checked, so a contact may lack it.
			contactData.add(new ContactData(node.getString("FirstName"), node.getString("LastName"), node.getString("PhoneNumber"), node.getString("Email")));
		}

		return contactData;
	}

	@Override
	public void validate() throws MissingItemException {
		List<ContactData> contacts = getContacts();

		if (contacts.isEmpty()) {
			throw new MissingItemException("Contacts/Contact", MessageType.POLICY_DEPLOYMENT);
		}

		for (ContactData contactData : contacts) {
			// A contact passes with either name alone, e.g. an empty FirstName with LastName set;
			// it fails only when both are empty, and the first failing contact stops the check.
			if (TextUtils.isEmpty(contactData.getFirstName()) && TextUtils.isEmpty(contactData.getLastName())) {
				throw new MissingItemException("FirstName, LastName", MessageType.POLICY_DEPLOYMENT);
			}
			if (TextUtils.isEmpty(contactData.getPhoneNumber())) {
				throw new MissingItemException("PhoneNumber", MessageType.POLICY_DEPLOYMENT);
			}
		}
	}
}
