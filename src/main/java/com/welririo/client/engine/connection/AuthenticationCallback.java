/*
 * Declares the callback that receives the result code of an authentication attempt.
 */
package com.welririo.client.engine.connection;

import com.welririo.common.Constants.ResultCode;

public interface AuthenticationCallback {

	void authenticationComplete(ResultCode aResult);
}
