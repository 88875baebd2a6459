/*
 * Declares storage of DownloadFileRecord entries, looked up by id, key, success flag or pending
 * state, with saving and deletion by id.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.DownloadFileRecord;

import java.util.List;

public interface ConfigStore extends DataStore {
	DownloadFileRecord getById(long aID);
	List<DownloadFileRecord> getAll();
	List<DownloadFileRecord> getByStatus(boolean aSuccess);
	void saveItem(DownloadFileRecord aDatabaseItem);

	boolean deleteById(final Long aId);

	DownloadFileRecord getByKey(long aKey);

	List<DownloadFileRecord> getPending();
}
