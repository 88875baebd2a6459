/*
 * Profile-scoped counterpart of DevicePolicy, covering password constraints, lock, setting and
 * resetting the password, organization name, password checks and reset tokens. Every method also
 * declares ServiceException, which UnsupportedPolicyHandler throws for every call below Nougat.
 * NougatPolicyHandler and OreoPolicyHandler implement it from Nougat on, sharing code with the
 * device-level handlers.
 */
package com.welririo.client.systemservices.devicepolicy;

import com.welririo.common.Constants;
import com.welririo.common.ServiceException;

/**
 * Interface for setting and getting password policy controlled by profile owner
 */
public interface ProfilePolicy {
    void setPasswordQuality(int passwordQuality) throws ServiceException, PolicyException;

    void setPasswordMinimumLength(int length) throws ServiceException, PolicyException;

    void setPasswordMinimumLetters(int numLetters) throws ServiceException, PolicyException;

    void setPasswordMinimumLowerCase(int numLowerCase) throws ServiceException, PolicyException;

    void setPasswordMinimumUpperCase(int numUpperCase) throws ServiceException, PolicyException;

    void setPasswordMinimumNonLetter(int numNonLetter) throws ServiceException, PolicyException;

    void setPasswordMinimumNumeric(int numNumeric) throws ServiceException, PolicyException;

    void setPasswordHistoryLength(int length) throws ServiceException, PolicyException;

    void setPasswordExpirationTimeout(int timeout) throws ServiceException, PolicyException;

    void setPasswordMinimumSymbols(int numSymbols) throws ServiceException, PolicyException;

    void setMaximumFailedPasswordsForWipe(int maxFailedPasswords) throws ServiceException, PolicyException;

    void setMaximumTimeToLock(int timeout) throws ServiceException, PolicyException;

    void setPasswordQualityRequirement(Constants.PasswordQuality passwordQuality) throws ServiceException, PolicyException;

    void lockDevice() throws ServiceException, PolicyException;

    String resetPasscode() throws ServiceException, PolicyException, PasswordPolicyException;

    boolean setPassword(String password) throws ServiceException, PolicyException, PasswordPolicyException;

    /**
     * Present only in this interface; NougatPolicyHandler writes it through the profile manager
     * and wraps a SecurityException in PolicyException.
     */
    void setOrganizationName(String organizationName) throws ServiceException, PolicyException;

    void validateCurrentPassword() throws ServiceException, PolicyException;

    /**
     * OreoPolicyHandler implements the token calls, and UnsupportedPolicyHandler throws
     * ServiceException with the Oreo-requirement message.
     */
    boolean activateResetToken(byte[] token) throws ServiceException, PolicyException, PasswordPolicyException;

    boolean isResetPasswordTokenActive() throws ServiceException, PolicyException, PasswordPolicyException;

    boolean resetPasswordWithToken(byte[] token, String newPassword) throws ServiceException, PolicyException, PasswordPolicyException;

    String generateResetPasscode(byte[] token) throws ServiceException, PolicyException, PasswordPolicyException;

    void clearResetPasswordToken() throws ServiceException, PolicyException, PasswordPolicyException;
}
