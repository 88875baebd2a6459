/*
 * Declares storage of pending AccountRecord entries, fetched as the first row, by guid, or by
 * email, incoming server and mail protocol together, with saving and deletion by database id.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.AccountRecord;
import com.welririo.common.Constants.MailProtocol;

public interface EmailPolicyStore extends DataStore {
	AccountRecord getFirst();
	AccountRecord getByGuid(String aGuid);
	AccountRecord getByEmailServerProtocol(String aEmail, String aIncomingServerAddress,
	                                                 MailProtocol aIncomingProtocol);
	void saveItem(AccountRecord aAccount);
	boolean deleteById(long aDatabaseID);
}
