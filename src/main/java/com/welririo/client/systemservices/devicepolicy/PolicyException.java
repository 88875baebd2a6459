package com.welririo.client.systemservices.devicepolicy;

/**
 * Exception issued by {@link com.welririo.client.systemservices.devicepolicy.DevicePolicy}
 * implementations.
 */
public class PolicyException extends Exception {
	/**
	 * Constructs a new exception with the specified detail message.
	 *
	 * @param aMessage a detail message.
	 */
	public PolicyException(final String aMessage) {
		// Carries only a message, so callers that wrap a SecurityException in it drop the original
		// cause.
		super(aMessage);
	}
}
