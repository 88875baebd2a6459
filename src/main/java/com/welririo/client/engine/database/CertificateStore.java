package com.welririo.client.engine.database;

import com.welririo.client.engine.container.ContactRecord;

import java.util.List;

/**
 * Contact records grouped by deployment guid; hasEntry checks one certificate name within a guid.
 */
public interface CertificateStore extends DataStore {
	List<ContactRecord> loadByGuid(String aGuid);
	void saveItem(ContactRecord aSetting);
	boolean hasEntry(String aGuid, String aCertificateName);
	boolean deleteByGuid(String aGuid);
}
