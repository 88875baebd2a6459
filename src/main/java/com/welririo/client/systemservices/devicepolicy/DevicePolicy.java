package com.welririo.client.systemservices.devicepolicy;

import android.content.Context;

import com.welririo.common.Constants;
import com.welririo.common.ServiceException;

import java.util.List;

/**
 * Interface for setting and getting password policy
 * (controlled by device administrator)
 */
public interface DevicePolicy {
    /**
     * PolicyFactory.getDevicePolicy picks the implementation by API level.
     */
    boolean isAdminActive();

    void enableAdministrator2(Context context);

    void disableAdministrator2();

    /**
     * Takes the enum form of the quality. setPasswordQuality below takes the raw int.
     */
    void setPasswordQualityRequirement2(Constants.PasswordQuality passwordQuality) throws PolicyException;

    void setPasswordMinimumLength(int length) throws PolicyException;

    void setPasswordMinimumLetters(int numLetters) throws PolicyException;

    void setPasswordMinimumLowerCase(int numLowerCase) throws PolicyException;

    void setPasswordMinimumUpperCase(int numUpperCase) throws PolicyException;

    void setPasswordMinimumNonLetter(int numNonLetter) throws PolicyException;

    void setPasswordMinimumNumeric(int numNumeric) throws PolicyException;

    void setPasswordHistoryLength(int length) throws PolicyException;

    void setPasswordExpirationTimeout(int timeout) throws PolicyException;

    void setPasswordQuality(int passwordQuality) throws PolicyException;

    void setPasswordMinimumSymbols(int numSymbols) throws PolicyException;

    void setMaximumFailedPasswordsForWipe(int maxFailedPasswords) throws PolicyException;

    void setMaximumTimeToLock(int timeout) throws PolicyException;

    // methods to retrieve actual requirements in the administrator
    Constants.PasswordQuality getPasswordQualityRequirement2();

    int getPasswordMinimumLength2();

    int getPasswordMinLetters2();

    int getPasswordMinLowerCaseLetters2();

    int getPasswordMinUpperCaseLetters2();

    int getPasswordMinNonLetters2();

    int getPasswordHistoryRestriction2();

    int getPasswordExpirationTimeout2();

    int getPasswordMinDigits2();

    int getPasswordMinSymbols2();

    int getMaxPasswordAttemptsBeforeWipe2();

    int getMaximumScreenLockTimeout2();

    String resetPasscode() throws PolicyException, PasswordPolicyException;

    // methods for password issues
    void validateCurrentPassword2() throws PolicyException;

    /**
     * Throws PolicyException rather than returning false when the check itself cannot be done.
     */
    boolean isPasswordSufficient() throws PolicyException;

    Constants.YesNo getPasswordSet2() throws PolicyException;

    void lockDevice2() throws PolicyException;

    void resetDevice2() throws PolicyException;

    void rebootDevice2() throws ServiceException, PolicyException;

    /**
     * Returns false when the platform rejects the password. A null password is an error, not a
     * clear.
     */
    boolean setPassword2(String passWord) throws PolicyException, PasswordPolicyException;

    // methods for encryption
    boolean isStorageEncryptionRequired2();

    Constants.EncryptionStatus getStorageEncryptionStatus2();

    Constants.EncryptionStatus setStorageEncryptionRequired2() throws ServiceException, PolicyException;

    List<String> getActiveAdminPackages();

    boolean activateResetToken(byte[] passwordResetToken) throws ServiceException, PolicyException, PasswordPolicyException;

    boolean isResetPasswordTokenActive() throws ServiceException, PolicyException, PasswordPolicyException;

    boolean resetPasswordWithToken(byte[] passwordResetToken, String newPassword) throws ServiceException, PolicyException, PasswordPolicyException;

    /**
     * Returns the new passcode only after it has been set; failure throws instead.
     */
    String generateResetPasscode(byte[] passwordResetToken) throws ServiceException, PolicyException, PasswordPolicyException;

    void clearResetPasswordToken() throws ServiceException, PolicyException, PasswordPolicyException;
}
