/*
 * Adds reset-password-token support for Oreo and later to the Nougat handler. activateResetToken
 * registers a token; resetPasswordWithToken and generateResetPasscode then use it to set a
 * password, and clearResetPasswordToken removes it. All token calls go to devicePolicyManager.
 * SneakyThrows lets these overrides throw the checked PolicyException and PasswordPolicyException
 * without declaring them.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.welririo.client.v2.R;
import com.welririo.common.log.ArmLogger;

import lombok.SneakyThrows;

@TargetApi(Build.VERSION_CODES.O)
class OreoPolicyHandler extends NougatPolicyHandler {

    OreoPolicyHandler(final Context context, AdminType adminType) {
        super(context, adminType);
    }

    @SneakyThrows
    @Override
    public boolean activateResetToken(byte[] token) {
        // A false return from setting the token throws. Otherwise the active state is returned
        // from a separate query, so the caller can tell whether the stored token is usable.
        if (!devicePolicyManager.setResetPasswordToken(adminComponent, token)) {
            throw new PasswordPolicyException("Failed to set reset password token");
        }
        try {
            return devicePolicyManager.isResetPasswordTokenActive(adminComponent);
        } catch (SecurityException e) {
            throw new PolicyException(context.getString(R.string.error_not_profile_owner_or_device_owner));
        }
    }

    @SneakyThrows
    @Override
    public boolean isResetPasswordTokenActive() {
        try {
            return devicePolicyManager.isResetPasswordTokenActive(adminComponent);
        } catch (SecurityException e) {
            throw new PolicyException(context.getString(R.string.error_not_profile_owner_or_device_owner));
        }
    }

    // Generates a new passcode and sets it using the reset token
    @SneakyThrows
    @Override
    public String generateResetPasscode(byte[] token) {
        ArmLogger.debug(tag, "resetPasscode(aToken)");
        // createNewPasscode is inherited. A passcode the platform rejects throws instead of being
        // returned, so any returned value is the one actually set.
        String newPasscode = createNewPasscode();
        if (!resetPasswordWithToken(token, newPasscode)) {
            throw new PasswordPolicyException(context.getString(R.string.error_reset_passcode_failed_to_generate_acceptable_passcode));
        }
        return newPasscode;
    }

    @SneakyThrows
    @Override
    public boolean resetPasswordWithToken(byte[] token, String newPassword) {
        ArmLogger.debug(tag, "setPassword(aToken)");
        // As in setPassword, a redirected parent-profile handler is refused before the null checks
        // run.
        checkNotParentProfile();
        if (newPassword == null) {
            throw new PasswordPolicyException("Cannot set password to null");
        }
        if (token == null) {
            throw new PasswordPolicyException("Cannot set password, reset token is null");
        }
        boolean success = false;
        try {
            // Flags are 0. A false result is logged and returned, and generateResetPasscode turns
            // it into PasswordPolicyException.
            success = devicePolicyManager.resetPasswordWithToken(adminComponent, newPassword, token, 0);
            if (!success) {
                ArmLogger.warn(tag, "Password is not acceptable because of current constraints");
            }
        } catch (SecurityException e) {
            throw new PolicyException(context.getString(R.string.error_not_profile_owner_or_device_owner));
        }
        return success;
    }

    @SneakyThrows
    @Override
    public void clearResetPasswordToken() {
        try {
            // A false result means the token was not cleared and throws PasswordPolicyException;
            // missing owner rights become PolicyException.
            if (!devicePolicyManager.clearResetPasswordToken(adminComponent)) {
                throw new PasswordPolicyException("Failed to clear reset password token");
            }
        } catch (SecurityException e) {
            throw new PolicyException(context.getString(R.string.error_not_profile_owner_or_device_owner));
        }
    }
}
