/*
 * Declares storage of MessageStatusRecord entries with a lookup by id, a list query and saving.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.MessageStatusRecord;

import java.util.List;

public interface NotificationMessageStore extends DataStore {
	MessageStatusRecord getById(long aID);
	List<MessageStatusRecord> getAll();
	void saveItem(MessageStatusRecord aStatus);
}
