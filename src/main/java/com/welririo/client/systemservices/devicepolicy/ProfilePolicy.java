package com.welririo.client.systemservices.devicepolicy;

import com.welririo.common.Constants;
import com.welririo.common.ServiceException;

/**
 * Interface for setting and getting password policy controlled by profile owner
 */
public interface ProfilePolicy {
    /**
     * Implemented by NougatPolicyHandler and OreoPolicyHandler, or below N by
     * UnsupportedPolicyHandler, which throws for every method.
     */
    void setPasswordQuality(int passwordQuality);

    void setPasswordMinimumLength(int length);

    void setPasswordMinimumLetters(int numLetters);

    void setPasswordMinimumLowerCase(int numLowerCase);

    void setPasswordMinimumUpperCase(int numUpperCase);

    void setPasswordMinimumNonLetter(int numNonLetter);

    void setPasswordHistoryLength(int length);

    void setPasswordExpirationTimeout(int timeout);

    void setPasswordMinimumSymbols(int numSymbols);

    void setMaximumFailedPasswordsForWipe(int maxFailedPasswords);

    void setMaximumTimeToLock(int timeout);

    void setPasswordQualityRequirement2(Constants.PasswordQuality passwordQuality);

    void lockDevice2();

    String getPasswordHint();

    boolean setPassword2(String password) throws ServiceException, PolicyException, PasswordPolicyException;

    void setOrganizationName(String organizationName) throws ServiceException, PolicyException;

    void validateCurrentPassword2() throws ServiceException, PolicyException;

    boolean activateResetToken(byte[] token);

    boolean isResetPasswordTokenActive();

    boolean resetPasswordWithToken(byte[] token, String newPassword);

    String generateResetPasscode(byte[] token);

    void clearResetPasswordToken();
}
