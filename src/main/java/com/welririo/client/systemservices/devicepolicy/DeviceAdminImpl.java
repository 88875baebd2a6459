/*
 * Wraps the platform DevicePolicyManager behind the DevicePolicy interface, acting for the device
 * administrator component built from AdminReceiver. Setters pass that component, so they change
 * only this admin's own policy, while getters pass null and so read the combined value across all
 * active admins. Any SecurityException from the platform, which is what a call without granted
 * admin rights raises, is turned into a PolicyException; methods marked with SneakyThrows throw
 * these checked exceptions without declaring them. Passcode reset builds a list of character types
 * from the current quality and minimum-length rules, shuffles it and fills each slot with a random
 * character before applying it through setPassword. getPasswordSet briefly lowers this admin's own
 * quality rule to tell whether any password is set, then restores it.
 */
package com.welririo.client.systemservices.devicepolicy;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.Constants.EncryptionStatus;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.PasswordQuality;
import com.welririo.common.Constants.ScopeType;
import com.welririo.common.Constants.YesNo;
import com.welririo.common.log.ArmLogger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Android device administrator implementation. The device administrator component is
 * {@link com.welririo.client.admin.AdminReceiver}.
 * <p/>
 * The user must finally accept the application as a device administrator, if this has not been
 * done already.
 */
class DeviceAdminImpl implements DevicePolicy {
	/**
	 * Log tag taken from the runtime class, so a subclass logs under its own simple name rather
	 * than this class's.
	 */
	protected final String tag = getClass().getSimpleName();

	/** Application context */
	protected Context context;
	/** Application's device administrator component definition */
	ComponentName adminComponent;
	/** Device policy manager for administration requests */
	DevicePolicyManager devicePolicyManager;
	/** Error message to display when not enough rights for device administration */
	String adminDisabledMessage;

	/**
	 * Kind of character for one passcode slot; createNewPasscode and generateComplexCharacterTypes
	 * fill a list with these, and generatePasscode turns each entry into one random character.
	 */
	public enum PasscodeCharType {
		LOWERCASE,
		UPPERCASE,
		NUMBER,
		SYMBOL
	}

	/**
	 * Creates a new instance.
	 *
	 * @param aContext  a context
	 */
	DeviceAdminImpl(Context aContext) {
		// The context is kept for string resources and system services; every other method here
		// depends on the fields set in this constructor.
		context = aContext;
		// Component identifying this app's admin receiver; every setter and the activation intent
		// pass it so the platform knows which admin's policy is being changed.
		adminComponent = new ComponentName(context, AdminReceiver.class);
		// Fetched once and shared by all methods; the cast is needed because getSystemService
		// returns Object.
		devicePolicyManager =
				(DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Loaded once so every SecurityException handler can reuse the same user-facing message.
		adminDisabledMessage = context.getString(R.string.error_device_administration_disabled);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#enableAdministrator()
	 */
	@Override
	public void enableAdministrator(Context aContext) {
		ArmLogger.debug(tag, "enableAdministrator()");

		// Standard platform intent that asks the user to accept an app as device administrator;
		// nothing is granted until the user confirms on the screen it opens.
		Intent enableAdminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// The extra names which admin component the confirmation screen should offer to activate.
		enableAdminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		ArmLogger.verbose(tag, "Trying to enable administration rights for the client");
		// Started from the caller's context rather than the stored one, so a caller can launch it
		// from an Activity.
		aContext.startActivity(enableAdminIntent);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#disableAdministrator()
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void disableAdministrator() {
		ArmLogger.debug(tag, "disableAdministrator()");
		try {
			// If we are in device owner mode, we have to be able to clear that state
			if (ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context))) {
				// Clearing device-owner state comes first; the admin component is removed only
				// after that step.
				devicePolicyManager.clearDeviceOwnerApp("com.welririo.client.v2");
			}
			// Deactivates this admin; after this, every setter here fails with a SecurityException
			// and so throws PolicyException.
			devicePolicyManager.removeActiveAdmin(adminComponent);
		} catch (SecurityException e) {
			// Lack of rights is only logged, so disabling never reports failure to the caller.
			ArmLogger.debug(tag, e);
		}
	}


	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#lockDevice()
	 */
	@SneakyThrows
	@Override
	public void lockDevice() {
		ArmLogger.debug(tag, "lockDevice()");

		try {
			// Locks the screen at once; needs the admin to be active, otherwise the platform
			// raises SecurityException.
			devicePolicyManager.lockNow();
		} catch (SecurityException e) {
			// Thrown through SneakyThrows because this method does not declare PolicyException.
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#resetDevice()
	 */
	@Override
	public void resetDevice() throws PolicyException {
		ArmLogger.debug(tag, "resetDevice()");
		try {
			// Factory-resets the device; the flag also wipes external storage.
			devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
		} catch (SecurityException e) {
			// Uses a reset-specific message instead of the shared admin-disabled text.
			throw new PolicyException(context.getString(R.string.error_reset_insufficient_rights));
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#rebootDevice()
	 */
	@Override
	public void rebootDevice() throws ServiceException, PolicyException {
		// Reboot is never supported by this implementation; every call fails with
		// ServiceException.
		throw new ServiceException(context.getString(R.string.error_reboot_requires_nougat));
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPassword(String)
	 */
	@Override
	public boolean setPassword(final String aPass)
			throws PolicyException, PasswordPolicyException {
		ArmLogger.debug(tag, "setPassword()");
		// A null password is rejected before reaching the platform, which would otherwise
		// interpret it on its own terms.
		if (aPass == null) {
			throw new PasswordPolicyException("Cannot set password to null");
		}
		try {
			boolean success;

			// Flags value 0 applies the password with no extra options; the platform returns false
			// when the password breaks the current quality or length rules, and that result is
			// returned as is.
			success = devicePolicyManager.resetPassword(aPass, 0);

			if (!success) {
				ArmLogger
						.warn(tag, "Password is not acceptable because of current constraints");
			}
			return success;
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinimumLength(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumLength(final int aLength) {
		ArmLogger.debug(tag, "setPasswordMinimumLength(), length=" + aLength);
		try {
			// Passing adminComponent sets only this admin's requirement; the enforced minimum is
			// the strictest across all active admins.
			devicePolicyManager.setPasswordMinimumLength(adminComponent, aLength);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinimumLength()
	 */
	@Override
	public int getPasswordMinimumLength() {
		ArmLogger.verbose(tag, "getPasswordMinimumLength()");
		// Null admin asks for the aggregate across all active admins, so the result can exceed
		// what this admin set.
		return devicePolicyManager.getPasswordMinimumLength(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setMaximumScreenLockTimeout(int)
	 */
	@SneakyThrows
	@Override
	public void setMaximumTimeToLock(final int aMaxTimeout) {
		ArmLogger.debug(tag, "setMaximumScreenLockTimeout(), length=" + aMaxTimeout);
		try {
			// Input is in seconds and the platform expects milliseconds, e.g. 30 becomes 30000.
			devicePolicyManager.setMaximumTimeToLock(adminComponent, aMaxTimeout * 1000);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getMaximumScreenLockTimeout()
	 */
	@Override
	public int getMaximumScreenLockTimeout() {
		ArmLogger.verbose(tag, "getMaximumScreenLockTimeout()");
		// Converts milliseconds back to seconds with integer division, so 1500 ms reads as 1.
		return (int) (devicePolicyManager.getMaximumTimeToLock(null) / 1000);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setMaxPasswordAttemptsBeforeWipe(int)
	 */
	@SneakyThrows
	@Override
	public void setMaximumFailedPasswordsForWipe(final int aFailedAttempts) {
		ArmLogger.debug(tag, "setMaxPasswordAttemptsBeforeWipe(), length=" + aFailedAttempts);
		try {
			// Value is the count of failed unlock attempts after which the platform wipes the
			// device; this admin's own setting only.
			devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, aFailedAttempts);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getMaxPasswordAttemptsBeforeWipe()
	 */
	@Override
	public int getMaxPasswordAttemptsBeforeWipe() {
		ArmLogger.verbose(tag, "getMaxPasswordAttemptsBeforeWipe()");
		return devicePolicyManager.getMaximumFailedPasswordsForWipe(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordQualityRequirement(PasswordQuality)
	 */
	@SneakyThrows
	@Override
	public void setPasswordQualityRequirement(PasswordQuality quality) {
		ArmLogger.debug(tag, "setPasswordQualityRequirement(), quality=" + quality);
		try {
			// UNKNOWN cannot be mapped to a platform quality, so it is refused; the
			// PolicyException is not caught below because only SecurityException is handled.
			if (quality == PasswordQuality.UNKNOWN) {
				ArmLogger.warn(tag, "enablePassword(), unrecognized quality requirement");
				throw new PolicyException(context
						.getString(R.string.error_unknown_password_quality_requirement));
			}

			// Qualities that need a newer Android release than the device runs are replaced
			// instead of refused.
			if (quality.getMinSdkVersion() > Build.VERSION.SDK_INT) {
				PasswordQuality originalQuality = quality;
				// closestTo picks the substitute quality; the original is kept only for that
				// lookup.
				quality = PasswordQuality.closestTo(originalQuality);
				ArmLogger.warn(tag,
						"setPasswordQualityRequirement(), unsupported quality requirement, " +
								"using " + quality + " instead");
			}
			// getQuality gives the platform's integer constant for the chosen quality.
			devicePolicyManager.setPasswordQuality(adminComponent, quality.getQuality());
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordQuality(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordQuality(int aQuality) {
		ArmLogger.debug(tag, "setPasswordQuality(), quality=" + aQuality);
		try {
			// Raw platform constant with no UNKNOWN or SDK checks; getPasswordSet uses it to
			// restore a value read straight from the platform.
			devicePolicyManager.setPasswordQuality(adminComponent, aQuality);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordQualityRequirement()
	 */
	@Override
	public PasswordQuality getPasswordQualityRequirement() {
		ArmLogger.verbose(tag, "getPasswordQualityRequirement()");
		// Reads the aggregate quality across all admins and maps the platform integer back to the
		// enum.
		return PasswordQuality.fromQuality(devicePolicyManager.getPasswordQuality(null));
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#validateCurrentPassword()
	 */
	@Override
	public void validateCurrentPassword() throws PolicyException {
		ArmLogger.debug(tag, "validateCurrentPassword()");

		// Shows a device-scope password change notification when the current password fails the
		// combined policy.
		if (!isPasswordSufficient()) {
			ServiceLocator.getNotificationHandler().showPasswordChangeNotification(ScopeType.DEVICE);
		} else {
			// When the password is sufficient, notification 80 is cancelled on the publisher
			// instead.
			ServiceLocator.getNotificationPublisher().cancelNotification(80);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#isPasswordSufficient()
	 */
	@Override
	public boolean isPasswordSufficient() throws PolicyException {
		ArmLogger.verbose(tag, "isCurrentPasswordSufficient()");
		boolean success;
		try {
			// Checks the current password against the combined rules of all active admins; the
			// platform requires the caller to be an active admin.
			success = devicePolicyManager.isActivePasswordSufficient();
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
		ArmLogger.debug(tag, "isCurrentPasswordSufficient(), sufficient=" + success);
		return success;
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordSet()
	 */
	@Override
	public YesNo getPasswordSet() throws PolicyException {
		ArmLogger.verbose(tag, "getPasswordSet()");

		try {
			boolean sufficient;
			// Aggregate requirement across all admins, not only this one's.
			PasswordQuality requirement = getPasswordQualityRequirement();

			// If the combined rule is already SOMETHING, any password passes, so sufficiency alone
			// answers whether one is set.
			if (requirement == PasswordQuality.SOMETHING) {
				sufficient = isPasswordSufficient();
				return sufficient ? YesNo.YES : YesNo.NO;
			} else {
				ArmLogger.info(tag, "Temporarily changing password quality requirement to "
						+ "check if password is set");

				// Saves this admin's own raw setting, not the aggregate, because only this admin's
				// value is changed and later restored.
				int ownQuality = devicePolicyManager.getPasswordQuality(adminComponent);
				// Lowering only this admin's rule to SOMETHING leaves stricter rules of other
				// admins in force.
				setPasswordQualityRequirement(PasswordQuality.SOMETHING);

				YesNo returnValue;
				// The aggregate becomes SOMETHING only when no other admin demands more; then a
				// sufficient password means set and an insufficient one means not set.
				if (getPasswordQualityRequirement() == PasswordQuality.SOMETHING) {
					sufficient = isPasswordSufficient();
					returnValue = sufficient ? YesNo.YES : YesNo.NO;
				} else {
					// The requirement did not change to SOMETHING, so an insufficient password
					// does not tell whether a password is set or not.
					sufficient = isPasswordSufficient();
					returnValue = sufficient ? YesNo.YES : YesNo.UNKNOWN;
				}

				// Logs the restored value mapped back to the enum for readability.
				ArmLogger.info(tag, "Setting password quality requirement back to "
						+ PasswordQuality.fromQuality(ownQuality));
				// Restores this admin's own requirement from before the temporary switch, on both
				// branches above.
				setPasswordQuality(ownQuality);
				return returnValue;
			}
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#resetPasscode()
	 */
	@SneakyThrows
	@Override
	public String resetPasscode() {
		ArmLogger.debug(tag, "resetPasscode()");
		// Composition follows the current aggregate policy, so the result should satisfy all
		// active admins.
		String newPass = createNewPasscode();
		// setPassword returns false if the platform rejects the generated passcode, which is then
		// reported as a generation failure instead of returning an unused passcode.
		if (!setPassword(newPass)) {
			throw new PasswordPolicyException(context.getString(R.string.error_reset_passcode_failed_to_generate_acceptable_passcode));
		}
		return newPass;
	}

	protected String createNewPasscode() throws PasswordPolicyException {
		ArmLogger.debug(tag, "createNewPasscode()");

		// One entry per passcode character, in order of the required counts until it is shuffled
		// below.
		List<PasscodeCharType> compositeTypes = new ArrayList<PasscodeCharType>();

		PasswordQuality qualityRequirement = getPasswordQualityRequirement();

		// Default to 8 characters if no minimum password length is set
		int minLength = getPasswordMinimumLength();
		// A combined minimum of 0 means no length rule, so 8 is used; any positive minimum is kept
		// as is.
		if (minLength == 0) {
			minLength = 8;
		}

		// Each quality maps to a character mix that meets it; a quality with no case here, such as
		// UNKNOWN, reaches the default and throws.
		switch (qualityRequirement) {
			case UNSPECIFIED:
			case SOMETHING:
			case NUMERIC:
				// Requires just digits -> Append as many numbers as needed, up to a minimum
				// length
				appendCharTypes(compositeTypes, minLength, PasscodeCharType.NUMBER);
				break;
			case ALPHABETIC:
				// Requires just lower case letters -> Append as many lowercase letters as
				// needed, up to a minimum length
				appendCharTypes(compositeTypes, minLength, PasscodeCharType.LOWERCASE);
				break;
			case ALPHANUMERIC:
				// Requires just digits and lowercase letters -> Append as many lowercase
				// letters and numbers alternately as needed, up to a minimum length
				for (int i = 0; i < minLength; i++) {
					// Alternates starting with a digit, so an odd length gets one more digit; e.g.
					// 5 gives N,L,N,L,N, three digits and two letters before shuffling.
					compositeTypes.add(
							i % 2 == 0 ? PasscodeCharType.NUMBER : PasscodeCharType.LOWERCASE);
				}
				break;
			case COMPLEX:
				// Requires complex password constraints
				generateComplexCharacterTypes(compositeTypes, minLength);
				break;
			default:
				// Qualities without a known composition rule are refused rather than guessed.
				throw new PasswordPolicyException(context.getString(R.string.error_reset_passcode_ambiguous_quality_requirement));
		}

		// Guards against a composition that produced no slots, which would yield an empty
		// passcode.
		if (compositeTypes.isEmpty()) {
			throw new PasswordPolicyException(context.getString(R.string.error_reset_passcode_passcode_composition_failed));
		}

		// Shuffle character types
		Collections.shuffle(compositeTypes, new SecureRandom());

		// Create and return a passcode based on character type list
		return generatePasscode(compositeTypes);
	}

	/**
	 * Generates passcode character types satisfying requirements for a complex passcode. The
	 * requirements that will be satisfied are
	 * <ul>
	 * <li>{@link #getPasswordMinimumLength()}</li>
	 * <li>{@link #getPasswordMinNonLetters()}</li>
	 * <li>{@link #getPasswordMinLetters()}</li>
	 * <li>{@link #getPasswordMinDigits()}</li>
	 * <li>{@link #getPasswordMinSymbols()}</li>
	 * <li>{@link #getPasswordMinLowerCaseLetters()}</li>
	 * <li>{@link #getPasswordMinUpperCaseLetters()}</li>
	 * </ul>
	 *
	 * @param aCharTypes the list in which to store the resulting character types
	 * @param aMinLength a minimum length for the passcode
	 */
	private void generateComplexCharacterTypes(List<PasscodeCharType> aCharTypes,
											   int aMinLength) {
		// Meets each per-type minimum first, then tops up with digits to reach the length.
		// Example: upper 1, lower 1, digits 1, symbols 1, non-letters 3, letters 2, length 8 gives
		// 4 slots, then 1 extra digit for non-letters (3 > 2), none for letters (2 = 2), then 3
		// digits to reach 8: U,L,N,S,N,N,N,N.
		ArmLogger.debug(tag, "generateComplexCharacterTypes()");

		// Running count of slots appended so far; compared to aMinLength at the end to decide the
		// padding.
		int minLength = 0;
		// First we calculate lengths of interest of different types
		int nonLetterLength = 0;
		int letterLength = 0;

		// Uppercase count adds to both the letter total and the slot count, so it also counts
		// toward the overall letter minimum.
		int minUpperCaseLength = getPasswordMinUpperCaseLetters();
		appendCharTypes(aCharTypes, minUpperCaseLength, PasscodeCharType.UPPERCASE);
		letterLength += minUpperCaseLength;
		minLength += minUpperCaseLength;

		int minLowerCaseLength = getPasswordMinLowerCaseLetters();
		appendCharTypes(aCharTypes, minLowerCaseLength, PasscodeCharType.LOWERCASE);
		letterLength += minLowerCaseLength;
		minLength += minLowerCaseLength;

		int digitLength = getPasswordMinDigits();
		appendCharTypes(aCharTypes, digitLength, PasscodeCharType.NUMBER);
		nonLetterLength += digitLength;
		minLength += digitLength;

		int symbolLength = getPasswordMinSymbols();
		appendCharTypes(aCharTypes, symbolLength, PasscodeCharType.SYMBOL);
		nonLetterLength += symbolLength;
		minLength += symbolLength;

		// Missing non-letters are filled up with digits
		int minNonLetters = getPasswordMinNonLetters();
		// Digits and symbols already count as non-letters; only the shortfall is added, as digits.
		if (minNonLetters > nonLetterLength) {
			appendCharTypes(aCharTypes, minNonLetters - nonLetterLength, PasscodeCharType.NUMBER);
			minLength += minNonLetters - nonLetterLength;
		}

		// Missing letters are filled up with lowercase letters
		int minLetters = getPasswordMinLetters();
		// Upper and lower case already count as letters; only the shortfall is added, as
		// lowercase.
		if (minLetters > letterLength) {
			appendCharTypes(aCharTypes, minLetters - letterLength, PasscodeCharType.LOWERCASE);
			minLength += minLetters - letterLength;
		}

		// Pads with digits only when the per-type minimums fall short; if they already reach or
		// exceed aMinLength, the list is left longer than the minimum.
		if (aMinLength > minLength) {
			appendCharTypes(aCharTypes, aMinLength - minLength, PasscodeCharType.NUMBER);
		}


	}

	/**
	 * Populates a list of passcode character types.
	 *
	 * @param aCharTypes a list of character types
	 * @param aCharCount number of same type characters added
	 * @param aCharType character type to be added
	 */
	private void appendCharTypes(List<PasscodeCharType> aCharTypes, int aCharCount,
								 PasscodeCharType aCharType) {
		ArmLogger.debug(tag, "addCharTypes()");
		// A count of zero or less appends nothing, so unset minimums leave the list unchanged.
		for (int i = 0; i < aCharCount; i++) {
			aCharTypes.add(aCharType);
		}
	}

	/**
	 * Generates a random passcode.
	 *
	 * @param aCharTypeList list of passcode character types
	 * @return a newly generated passcode
	 * @throws PasswordPolicyException if the generated passcode is empty
	 */
	private String generatePasscode(List<PasscodeCharType> aCharTypeList) throws PasswordPolicyException {
		ArmLogger.debug(tag, "generatePasscode()");

		String passcode = "";

		// List order sets character order; the caller has already shuffled it, so type positions
		// are random.
		for (PasscodeCharType type : aCharTypeList) {
			switch (type) {
				case LOWERCASE:
					passcode += Utils.randomLowercaseLetter();
					break;
				case UPPERCASE:
					passcode += Utils.randomUppercaseLetter();
					break;
				case NUMBER:
					passcode += Utils.randomDigit();
					break;
				case SYMBOL:
					passcode += Utils.randomSpecialChar();
					break;
				// No enum value reaches this branch today; a type added later without a case here
				// would add no character.
				default:
					break;
			}
		}

		// Throws if the list was empty or yielded no characters.
		if (TextUtils.isEmpty(passcode)) {
			throw new PasswordPolicyException(context
					.getString(R.string.error_reset_passcode_passcode_generation_failed));
		}
		return passcode;
	}


	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#isAdminActive()
	 */
	@Override
	public boolean isAdminActive() {
		// True only when this app's own admin component is active, not merely any admin.
		return devicePolicyManager.isAdminActive(adminComponent);
	}


	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinLetters()
	 */
	@Override
	public int getPasswordMinLetters() {
		ArmLogger.verbose(tag, "getPasswordMinLetters()");
		// Null admin returns the aggregate minimum across all active admins; this is what
		// generateComplexCharacterTypes reads.
		return devicePolicyManager.getPasswordMinimumLetters(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinLetters(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumLetters(int aMinLetters) {
		ArmLogger.debug(tag, "setPasswordMinLetters(), aMinLetters=" + aMinLetters);
		try {
			devicePolicyManager.setPasswordMinimumLetters(adminComponent, aMinLetters);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinLowerCaseLetters(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumLowerCase(int aMinLowerCaseLetters) {
		ArmLogger
				.debug(tag, "setPasswordMinLowerCaseLetters(), aMinLowerCaseLetters="
						+ aMinLowerCaseLetters);
		try {
			devicePolicyManager.setPasswordMinimumLowerCase(adminComponent,
					aMinLowerCaseLetters);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinLowerCaseLetters()
	 */
	@Override
	public int getPasswordMinLowerCaseLetters() {
		ArmLogger.verbose(tag, "getPasswordMinLowerCaseLetters()");
		return devicePolicyManager.getPasswordMinimumLowerCase(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinUpperCaseLetters(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumUpperCase(int aMinUpperCaseLetters) {
		ArmLogger
				.debug(tag, "setPasswordMinUpperCaseLetters(), aMinUpperCaseLetters="
						+ aMinUpperCaseLetters);
		try {
			devicePolicyManager.setPasswordMinimumUpperCase(adminComponent,
					aMinUpperCaseLetters);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinUpperCaseLetters()
	 */
	@Override
	public int getPasswordMinUpperCaseLetters() {
		ArmLogger.verbose(tag, "getPasswordMinUpperCaseLetters()");
		return devicePolicyManager.getPasswordMinimumUpperCase(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinNonLetters(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumNonLetter(int aMinNonLetters) {
		ArmLogger.debug(tag, "setPasswordMinNonLetters(), aMinNonLetters=" + aMinNonLetters);
		try {
			devicePolicyManager.setPasswordMinimumNonLetter(adminComponent, aMinNonLetters);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinNonLetters()
	 */
	@Override
	public int getPasswordMinNonLetters() {
		ArmLogger.verbose(tag, "getPasswordMinNonLetters()");
		return devicePolicyManager.getPasswordMinimumNonLetter(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinDigits(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumNumeric(int aMinDigits) {
		ArmLogger.debug(tag, "setPasswordMinDigits(), aMinDigits=" + aMinDigits);
		try {
			devicePolicyManager.setPasswordMinimumNumeric(adminComponent, aMinDigits);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinDigits()
	 */
	@Override
	public int getPasswordMinDigits() {
		ArmLogger.verbose(tag, "getPasswordMinDigits()");
		return devicePolicyManager.getPasswordMinimumNumeric(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordMinSymbols(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordMinimumSymbols(int aMinSymbols) {
		ArmLogger.debug(tag, "setPasswordMinSymbols(), aMinSymbols=" + aMinSymbols);
		try {
			devicePolicyManager.setPasswordMinimumSymbols(adminComponent, aMinSymbols);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordMinSymbols()
	 */
	@Override
	public int getPasswordMinSymbols() {
		ArmLogger.verbose(tag, "getPasswordMinSymbols()");
		return devicePolicyManager.getPasswordMinimumSymbols(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#isStorageEncryptionRequired()
	 */
	@Override
	public boolean isStorageEncryptionRequired() {
		ArmLogger.verbose(tag, "isStorageEncryptionRequired()");
		// Null admin reports whether any active admin requires storage encryption, not only this
		// one.
		return devicePolicyManager.getStorageEncryption(null);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getStorageEncryptionStatus()
	 */
	@Override
	public EncryptionStatus getStorageEncryptionStatus() {
		ArmLogger.verbose(tag, "getStorageEncryptionStatus()");
		// Reports the device's actual encryption state, which can differ from whether encryption
		// is required.
		return EncryptionStatus
				.fromCode(devicePolicyManager.getStorageEncryptionStatus());
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setPasswordHistoryRestriction(int)
	 */
	@SneakyThrows
	@Override
	public void setPasswordHistoryLength(int aHistoryRestriction) {
		ArmLogger.debug(tag, "setPasswordHistoryRestriction(), aHistoryRestriction=" + aHistoryRestriction);
		try {
			devicePolicyManager.setPasswordHistoryLength(adminComponent, aHistoryRestriction);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#getPasswordHistoryRestriction()
	 */
	@Override
	public int getPasswordHistoryRestriction() {
		ArmLogger.verbose(tag, "getPasswordHistoryRestriction()");
		return devicePolicyManager.getPasswordHistoryLength(null);
	}

	/**
	 * Sets the password expiration in days
	 *
	 * @param aExpirationTimeout expiration in days
	 */
	@SneakyThrows
	@Override
	public void setPasswordExpirationTimeout(int aExpirationTimeout) {
		ArmLogger.debug(tag, "setPasswordExpirationTimeout(), aExpirationTimeout=" + aExpirationTimeout);
		try {
			// Days to milliseconds in long arithmetic, so large values do not wrap as int; e.g. 30
			// days becomes 2,592,000,000 ms.
			devicePolicyManager.setPasswordExpirationTimeout(adminComponent, aExpirationTimeout * 86400000L);
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
	}

	/**
	 * Gets the password expiration in days
	 *
	 * @return password expiration time out in days
	 */
	@Override
	public int getPasswordExpirationTimeout() {
		ArmLogger.verbose(tag, "getPasswordExpirationTimeout()");
		// Milliseconds back to whole days; integer division drops any partial day.
		return (int) (devicePolicyManager.getPasswordExpirationTimeout(null) / 86400000);
	}

	/*
	 * @see com.welririo.client.systemservices.devicepolicy.DevicePolicy#setStorageEncryptionRequired()
	 */
	@Override
	public EncryptionStatus setStorageEncryptionRequired() throws ServiceException, PolicyException {
		ArmLogger.verbose(tag, "setStorageEncryptionRequired()");
		try {
			// The platform answers the request with a status code, mapped here to the enum.
			EncryptionStatus status =
					EncryptionStatus.fromCode(devicePolicyManager
							.setStorageEncryption(adminComponent, true));

			// Only NOT_SUPPORTED fails; other statuses, including inactive or activating, fall
			// through.
			if (status == EncryptionStatus.NOT_SUPPORTED) {
				throw new ServiceException(context.getString(R.string.error_storage_encryption_not_supported));
			}
		} catch (SecurityException e) {
			throw new PolicyException(adminDisabledMessage);
		}
		// Re-queries instead of returning the set call's status, so the caller sees the device's
		// current state.
		return getStorageEncryptionStatus();
	}

	@Override
	public List<String> getActiveAdminPackages() {
		List<String> packages = new ArrayList<String>();
		// The platform returns null, not an empty list, when no admin is active.
		List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
		// An empty list is returned instead of null so callers can iterate without a check.
		if (activeAdmins == null) {
			return packages;
		}
		// One entry per admin component, so a package with two active admin components appears
		// twice.
		for (ComponentName component : activeAdmins) {
			packages.add(component.getPackageName());
		}
		return packages;
	}

	/**
	 * This method and the four reset-token methods after it always throw ServiceException through
	 * SneakyThrows; token-based password reset is not offered by this implementation.
	 */
	@SneakyThrows
	@Override
	public boolean activateResetToken(byte[] token) {
		throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
	}

	@SneakyThrows
	@Override
	public boolean isResetPasswordTokenActive() {
		throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
	}

	@SneakyThrows
	@Override
	public String generateResetPasscode(byte[] previousToken) {
		throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
	}

	@SneakyThrows
	@Override
	public boolean resetPasswordWithToken(byte[] token, String password) {
		throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
	}

	@SneakyThrows
	@Override
	public void clearResetPasswordToken() {
		throw new ServiceException(context.getString(R.string.error_reset_password_token_requires_oreo));
	}
}
