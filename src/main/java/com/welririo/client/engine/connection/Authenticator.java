/*
 * Declares an asynchronous check of a user name and password, reported through an
 * AuthenticationCallback.
 */
package com.welririo.client.engine.connection;

public interface Authenticator {

	void authenticate(AuthenticationCallback aListener, String aUserName, String aPassword);

}
