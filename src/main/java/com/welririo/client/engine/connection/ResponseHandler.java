package com.welririo.client.engine.connection;

import com.welririo.client.engine.app.Message2;

public interface ResponseHandler {

	/**
	 * Handed to most MessageListener callbacks together with the message being handled.
	 */
	void handleResponse(Message2 aMessage);

}
