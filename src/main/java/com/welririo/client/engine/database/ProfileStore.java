package com.welririo.client.engine.database;

import com.welririo.client.engine.container.PackageRestrictionRecord;
import com.welririo.common.Constants.AppListType;

import java.util.List;

/**
 * Package restriction records grouped by deployment guid; hasEntry deletes one package's row
 * within a guid.
 */
public interface ProfileStore extends DataStore {
	List<PackageRestrictionRecord> loadByFilter(AppListType aFilter);
	List<PackageRestrictionRecord> loadByGuid(String aGuid);
	void saveItem(PackageRestrictionRecord aSetting);
	boolean hasEntry(String aGuid, String aPackageName);
	boolean deleteByGuid(String aGuid);
}
