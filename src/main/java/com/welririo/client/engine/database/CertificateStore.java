package com.welririo.client.engine.database;

import com.welririo.client.engine.container.ContactRecord;

import java.util.List;

/**
 * Contact records grouped by deployment guid; hasEntry deletes one phone number's row within a
 * guid, and deleteByGuid(phone number) tells whether any deployment still holds that number.
 */
public interface CertificateStore extends DataStore {
	List<ContactRecord> loadByGuid(String aGuid);
	void saveItem(ContactRecord aSetting);
	boolean hasEntry(String aGuid, String aCertificateName);
	boolean deleteByGuid(String aGuid);
}
