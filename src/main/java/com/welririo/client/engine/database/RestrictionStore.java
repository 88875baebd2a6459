/*
 * Declares RestrictionRecord2 storage keyed by deployment guid, with listing, saving and deletion
 * of all rows for a guid.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.RestrictionRecord2;

import java.util.List;

public interface RestrictionStore extends DataStore {
	List<RestrictionRecord2> loadByGuid(String aGuid);
	void saveItem(RestrictionRecord2 aRestriction);
	boolean deleteByGuid(String aGuid);
}
