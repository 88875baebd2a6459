/*
 * Declares storage of SyncAccountRecord entries fetched as the first row, by account name or by
 * guid, with saving and deletion by id.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.SyncAccountRecord;

public interface PolicyStore extends DataStore {
	SyncAccountRecord getFirst();
	SyncAccountRecord getByName(String aAccountName);
	void saveItem(SyncAccountRecord aAccount);
	boolean deleteById(long aDatabaseID);

	SyncAccountRecord getByGuid(String aGuid);
}
