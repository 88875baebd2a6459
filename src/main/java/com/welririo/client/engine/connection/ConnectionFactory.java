package com.welririo.client.engine.connection;

import android.content.Context;

/**
 * Class for creating the objects needed to send queries to server and receive responses
 */
public final class ConnectionFactory {
  /**
   * Each call returns a new instance; nothing is cached or shared between callers.
   */
  public static MessageListener createConnectionManager(Context context) {
    return new ConnectionManagerImpl(context);
  }

  public static Authenticator createAuthenticator() {
    return new EnrollmentAuthenticator();
  }
}
