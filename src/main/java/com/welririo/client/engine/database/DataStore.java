/*
 * Base of each store interface here, adding only close.
 */
package com.welririo.client.engine.database;

public interface DataStore {
	void close();
}
