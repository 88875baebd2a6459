package com.welririo.common.log;

/**
 *	Provides service to send client logs in the background.
 * 
 */

public interface LogSender {

	/**
	 *	Sends previously written logs to server in background. 
	 *	Invoking this method again before the previous sending has finished
	 *	does not start another upload; the callback gets an error instead.
	 *	@param description Optional description string.
	 *	@param email Optional email address to be associated with this log file.
	 *	@param callback Optional callback for the result.
	 */
	public void sendLogs(String description, String email, SendCallback callback);

}
