package com.welririo.common.log;

/**
 *	Callback interface for log sending result after asynchronous call.
 * 
 */

public interface SendCallback {

	/**
	 *	Called whenever logs were successfully sent. 
	 */
	public void onSuccess();

	/**
	 *	Called whenever log sending has failed. 
	 *	
	 *	@param message Message regarding the failure.
	 */
	public void onError(String message);
}
