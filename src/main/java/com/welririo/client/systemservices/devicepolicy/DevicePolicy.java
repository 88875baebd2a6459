/*
 * Declares the operations the client uses to administer the device through the platform device
 * policy service. These cover activating the administrator, writing and reading password
 * constraints, checking the current password, locking, wiping, rebooting, storage encryption and
 * reset-password tokens. PolicyFactory picks the implementing handler by SDK level, and each newer
 * handler overrides only the calls whose platform behaviour differs. Calls that touch the platform
 * declare PolicyException for refusals, and the password and token calls also declare
 * PasswordPolicyException.
 */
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
     * NougatPolicyHandler answers this through its profile-scoped manager, so the answer is about
     * this component in the profile it runs in.
     */
    boolean isAdminActive();

    void enableAdministrator(Context context);

    void disableAdministrator();

    void setPasswordQualityRequirement(Constants.PasswordQuality passwordQuality) throws PolicyException;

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
    Constants.PasswordQuality getPasswordQualityRequirement();

    int getPasswordMinimumLength();

    int getPasswordMinLetters();

    int getPasswordMinLowerCaseLetters();

    int getPasswordMinUpperCaseLetters();

    int getPasswordMinNonLetters();

    int getPasswordHistoryRestriction();

    int getPasswordExpirationTimeout();

    int getPasswordMinDigits();

    int getPasswordMinSymbols();

    int getMaxPasswordAttemptsBeforeWipe();

    int getMaximumScreenLockTimeout();

    String resetPasscode() throws PolicyException, PasswordPolicyException;

    // methods for password issues
    void validateCurrentPassword() throws PolicyException;

    boolean isPasswordSufficient() throws PolicyException;

    Constants.YesNo getPasswordSet() throws PolicyException;

    void lockDevice() throws PolicyException;

    /**
     * In the handlers shown, the wipe always includes external storage, and in device owner mode
     * the factory-reset restriction is lifted first.
     */
    void resetDevice() throws PolicyException;

    void rebootDevice() throws ServiceException, PolicyException;

    /**
     * In NougatPolicyHandler a null password throws PasswordPolicyException, a constraint
     * rejection returns false, and lost admin rights raise PolicyException.
     */
    boolean setPassword(String passWord) throws PolicyException, PasswordPolicyException;

    // methods for encryption
    boolean isStorageEncryptionRequired();

    Constants.EncryptionStatus getStorageEncryptionStatus();

    Constants.EncryptionStatus setStorageEncryptionRequired() throws ServiceException, PolicyException;

    List<String> getActiveAdminPackages();

    /**
     * OreoPolicyHandler implements the token calls. A token must be set here before
     * resetPasswordWithToken or generateResetPasscode can use it, and clearResetPasswordToken
     * removes it.
     */
    boolean activateResetToken(byte[] passwordResetToken) throws ServiceException, PolicyException, PasswordPolicyException;

    boolean isResetPasswordTokenActive() throws ServiceException, PolicyException, PasswordPolicyException;

    boolean resetPasswordWithToken(byte[] passwordResetToken, String newPassword) throws ServiceException, PolicyException, PasswordPolicyException;

    String generateResetPasscode(byte[] passwordResetToken) throws ServiceException, PolicyException, PasswordPolicyException;

    void clearResetPasswordToken() throws ServiceException, PolicyException, PasswordPolicyException;
}
