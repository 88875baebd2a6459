/*
 * Declares the callback that receives a server reply as a Message.
 */
package com.welririo.client.engine.connection;

import com.welririo.client.engine.app.Message;

public interface ResponseHandler {

	void handleResponse(Message aMessage);

}
