/*
 * Implements ProfilePolicy for SDK levels below Nougat, where every method throws ServiceException
 * instead of acting. The token methods use the message saying reset tokens need Oreo, and all
 * others use the work-profile-unsupported message read in the constructor. SneakyThrows lets
 * methods without a throws clause throw the checked ServiceException.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;

import lombok.SneakyThrows;

/**
 * Default implementation of ProfilePolicy for cases where that is not supported
 */
class UnsupportedPolicyHandler implements ProfilePolicy {

    /**
     * getClass gives the runtime class, so a subclass logs under its own simple name.
     */
    protected final String logTag = getClass().getSimpleName();
    protected Context context;
    protected ComponentName adminComponent;
    protected DevicePolicyManager devicePolicyManager;
    protected String deviceAdminDisabledMessage;
    protected String workProfileUnsupportedMessage;

    UnsupportedPolicyHandler(final Context context) {
        this.context = context;
        this.adminComponent = new ComponentName(this.context, AdminReceiver.class);
        this.devicePolicyManager = (DevicePolicyManager) this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Both messages are resolved once here, while the token methods call context.getString on
        // each call.
        this.deviceAdminDisabledMessage = this.context.getString(R.string.error_device_administration_disabled);
        this.workProfileUnsupportedMessage = this.context.getString(R.string.work_profile_security_not_supported);
    }

    @SneakyThrows
    @Override
    public void lockDevice() {
        // The signature declares nothing, so SneakyThrows carries the checked ServiceException out
        // unchanged.
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @Override
    public boolean setPassword(String password) throws ServiceException {
        // Declares ServiceException directly instead of using SneakyThrows; the boolean result is
        // never produced.
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordQuality(int passwordQuality) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumLength(int length) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumLetters(int numLetters) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordQualityRequirement(Constants.PasswordQuality passwordQuality) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @Override
    public void validateCurrentPassword() throws ServiceException {
        // Throws rather than returning quietly, so a password check on an old SDK level reaches
        // the caller as an error.
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumLowerCase(int numLowerCase) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumUpperCase(int numUpperCase) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumNonLetter(int numNonLetter) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumNumeric(int numNumeric) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordHistoryLength(int length) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordExpirationTimeout(int timeout) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setMaximumTimeToLock(int timeMs) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setMaximumFailedPasswordsForWipe(int maxFails) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public void setPasswordMinimumSymbols(int numSymbols) {
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public String resetPasscode() {
        // Never returns a passcode; the String return type only matches the interface.
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @Override
    public void setOrganizationName(String organizationName) throws ServiceException {
        // Declared with an explicit throws clause, like setPassword and validateCurrentPassword.
        throw new ServiceException(this.workProfileUnsupportedMessage);
    }

    @SneakyThrows
    @Override
    public boolean activateResetToken(byte[] token) {
        // The token calls report the Oreo requirement instead of the generic work-profile message.
        throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
    }

    @SneakyThrows
    @Override
    public boolean isResetPasswordTokenActive() {
        throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
    }

    @SneakyThrows
    @Override
    public String generateResetPasscode(byte[] token) {
        throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
    }

    @SneakyThrows
    @Override
    public boolean resetPasswordWithToken(byte[] token, String newPassword) {
        throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
    }

    @SneakyThrows
    @Override
    public void clearResetPasswordToken() {
        throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
    }
}
