/*
 * Checked exception that carries an ErrorType with its message, so callers can branch on the kind
 * of connection failure.
 */
package com.welririo.client.engine.connection;

public class ConnectionException extends Exception {
  private ErrorType errorType;

  public ConnectionException(ErrorType aErrorType, String aMessage) {
    super(aMessage);
    errorType = aErrorType;
  }

  public ErrorType getErrorType() {
    return errorType;
  }

  public enum ErrorType {
    OTHER,
    /**
     * The only type that makes the connection manager renew its key and resend the message.
     */
    AUTH_KEY_EXPIRED,
    NETWORK_ERROR,
    VALIDATION_ERROR,
    INVALID_HTTP_RESPONSE_CODE,
    SERVER_ERROR,
    INVALID_RESPONSE,
    ROAMING_NOT_ALLOWED,
    RETRYABLE_ERROR
  }
}
