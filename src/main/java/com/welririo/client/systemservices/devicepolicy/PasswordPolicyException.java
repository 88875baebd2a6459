/*
 * Checked exception the handlers throw when a password or reset token is refused.
 */
package com.welririo.client.systemservices.devicepolicy;

public final class PasswordPolicyException extends Exception {

    public PasswordPolicyException(String message) {
        super(message);
    }
}
