/*
 * Declares ShortcutRecord storage with only a guid lookup and saving.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.ShortcutRecord;

public interface StatusStore extends DataStore {
	ShortcutRecord getByGuid(String aGuid);
	void saveItem(ShortcutRecord aSetting);
}
