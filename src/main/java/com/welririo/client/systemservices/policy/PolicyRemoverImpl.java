/*
 * Reverts one deployed policy by dispatching on its type to a removal routine for that type. Most
 * routines look up, by GUID, what the deployment left in a local store: the deployment record's
 * identifier, package lists, restriction rows or contact rows. They undo it through the device
 * policy, Wi-Fi, location or vendor managers, then delete those rows. removePolicy turns the three
 * service exception families into PolicyException with a matching ErrorType, so callers see one
 * failure type. Each store is opened per call and closed in a finally block or right after
 * reading.
 */
package com.welririo.client.systemservices.policy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.text.TextUtils;

import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.CertificateStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.PolicyDatabase;
import com.welririo.client.engine.database.ProfileStore;
import com.welririo.client.engine.database.RestrictionStore;
import com.welririo.client.engine.container.ContactRecord;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.container.PackageRestrictionRecord;
import com.welririo.client.engine.container.RestrictionRecord2;
import com.welririo.client.samsung.EmailAccountManager;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.samsung.ServiceException;
import com.welririo.client.samsung.SettingsManager;
import com.welririo.client.systemservices.devicepolicy.DevicePolicy;
import com.welririo.client.systemservices.devicepolicy.ProfilePolicy;
import com.welririo.client.systemservices.contacts.ContactStore;
import com.welririo.client.systemservices.wifi.WifiOperations;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.PolicyType;

import java.util.List;

import static com.welririo.common.Constants.AppListType.DENY_ADMIN_REMOVAL_APPLICATIONS;
import static com.welririo.common.Constants.AppListType.DENY_FORCE_STOP;
import static com.welririo.common.Constants.LocationProvider.GPS;
import static com.welririo.common.Constants.LocationProvider.PASSIVE;
import static com.welririo.common.Constants.PasswordQuality.UNSPECIFIED;
import static com.welririo.common.Constants.PolicyState.NOT_SET;

final class PolicyRemoverImpl implements PolicyRemover {

	private static final String TAG = "PolicyRemover";

	private final Context context;

	public PolicyRemoverImpl(Context aContext) {
		context = aContext;
	}

	/**
	 * Removes an earlier deployed policy. The given policy must correspond to a previous deployment,
	 * the implementation will only remove settings set earlier with a policy with same GUID.
	 *
	 * @param aType  The type of policy to remove.
	 * @param aGuid  Guid of the policy to remove.
	 * @throws PolicyException
	 */
	@Override
	public void removePolicy(String aGuid, PolicyType aType) throws PolicyException {
		ArmLogger.debug(TAG, "removePolicy(), aType=" + aType + ", aGuid=" + aGuid);

		try {
			// A PolicyException thrown by a routine, or by the two throwing cases below, is not
			// caught here and reaches the caller unchanged.
			switch (aType) {
				case PASSWORD_POLICY:
					removePasswordPolicy();
					break;
				case PROFILE_PASSWORD_POLICY:
					removeProfilePasswordPolicy();
					break;
				case WPA_ACCESS_POINT_POLICY:
					removeWifiPolicy(aGuid);
					break;
				case LOCATION_TRACKING_POLICY:
					removeLocationTracking(aGuid);
					break;
				case KIOSK_MODE_SAFE_POLICY:
					removeKioskModeSafePolicy();
					break;
				case EXCHANGE_ACCOUNT_SAFE_POLICY:
					removeExchangeAccount(aGuid);
					break;
				case EMAIL_ACCOUNT_SAFE_POLICY:
					removeEmailAccount(aGuid);
					break;
				case APPLICATION_BLACKLIST_POLICY:
					removeApplicationBlacklist(aGuid);
					break;
				case APPLICATION_WHITELIST_POLICY:
					removeApplicationWhitelist(aGuid);
					break;
				case RESTRICTIONS_POLICY:
					removeRestrictions(aGuid);
					break;
				case WEB_SHORTCUT_POLICY:
					removeWebShortcut(aGuid);
					break;
				case AFW_RESTRICTIONS_POLICY:
					removeAfwRestrictions(aGuid);
					break;
				case STORAGE_ENCRYPTION :
					// Storage encryption is always reported as not removable, with ErrorType
					// OTHER.
					throw new PolicyException("Storage encryption policy cannot be removed", PolicyException.ErrorType.OTHER);
				case CONTACTS_POLICY:
					removeContacts(aGuid);
					break;
				default:
					throw new PolicyException("Unrecognized policy type: " + aType, PolicyException.ErrorType.OTHER);
			}
		} catch (com.welririo.common.ServiceException ex) {
			// Each exception family maps to one ErrorType, keeping the message: common
			// ServiceException becomes FEATURE_NOT_SUPPORTED, the device policy exception becomes
			// ADMIN_DISABLED, and the vendor ServiceException becomes OTHER.
			ArmLogger.warn(TAG, ex);
			throw new PolicyException(ex.getMessage(), PolicyException.ErrorType.FEATURE_NOT_SUPPORTED);
		} catch (com.welririo.client.systemservices.devicepolicy.PolicyException ex) {
			ArmLogger.warn(TAG, ex);
			throw new PolicyException(ex.getMessage(), PolicyException.ErrorType.ADMIN_DISABLED);
		} catch (ServiceException ex) {
			ArmLogger.warn(TAG, ex);
			throw new PolicyException(ex.getMessage(), PolicyException.ErrorType.OTHER);
		}
	}

	private void removeContacts(String aGuid) {
		CertificateStore appStore = DatabaseFactory.createContactDatabase(context);

		ContactStore contacts = ServiceLocator.getContactStore();
		// The contact store is closed in finally, even when deleting a device contact throws.
		try {
			List<ContactRecord> recordList = appStore.loadByGuid(aGuid);
			for (ContactRecord record: recordList) {
				appStore.hasEntry(aGuid, record.getPhoneNumber());
				if (!appStore.deleteByGuid(record.getPhoneNumber())) {
					contacts.deleteContact(record.getPhoneNumber());
				}
			}
		} finally {
			appStore.close();
		}
	}

	private void removeAfwRestrictions(String aGuid) {
		PolicyDatabase policyDatabase = DatabaseFactory.createAfwRestrictionDatabase(context);
		try {
			policyDatabase.hasPolicy(aGuid);
		} finally {
			policyDatabase.close();
		}
		// A failure to clear restrictions is logged, not rethrown, so this type is reported as
		// removed even when the app is neither profile nor device owner.
		try {
			ServiceLocator.getRestrictionService().clearRestrictions();
		} catch (com.welririo.common.ServiceException | com.welririo.client.systemservices.devicepolicy.PolicyException e) {
			ArmLogger.warn(TAG, e, "removeAFWRestrictionsPolicy(): not profile or device owner");
		}
	}

	/**
	 * Requires API level 24 or higher and profile-owner mode; otherwise it throws
	 * com.welririo.common.ServiceException, which is reported as FEATURE_NOT_SUPPORTED.
	 */
	private void removeProfilePasswordPolicy() throws com.welririo.common.ServiceException, com.welririo.client.systemservices.devicepolicy.PolicyException {
		ArmLogger.debug(TAG, "removePasswordPolicy(), removing password policies");
		if (Build.VERSION.SDK_INT < 24){
			throw new com.welririo.common.ServiceException(context.getString(R.string.error_profile_password_requires_nougat));
		}
		if (!ManagementMode.PROFILE_OWNER.equals(Utils.getOwnerType(context))){
			throw new com.welririo.common.ServiceException(context.getString(R.string.error_not_profile_owner));
		}
		final ProfilePolicy policy = ServiceLocator.getProfilePolicy();
		// These first four resets are not caught one by one: a failure aborts the removal and is
		// reported by exception type. Each later setter has its own catch, so one unsupported
		// setting is logged and the rest still run.
		policy.setPasswordQualityRequirement(UNSPECIFIED);
		policy.setPasswordMinimumLength(0);
		policy.setPasswordHistoryLength(0);
		policy.setMaximumFailedPasswordsForWipe(0);
		try {
			policy.setPasswordMinimumLetters(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setPasswordMinimumLowerCase(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setPasswordMinimumUpperCase(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setPasswordMinimumNumeric(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setPasswordMinimumSymbols(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setPasswordMinimumNonLetter(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setPasswordExpirationTimeout(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		try {
			policy.setMaximumTimeToLock(0);
		} catch (com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex.getMessage());
		}

		// Reached only after every reset has been attempted.
		ServiceLocator.getProfilePolicy().validateCurrentPassword();
	}

	/**
	 * Same resets as the profile variant, applied through DevicePolicy, but with no catch per
	 * setter: the first failing setter stops the rest and surfaces as ADMIN_DISABLED.
	 */
	private void removePasswordPolicy() throws com.welririo.client.systemservices.devicepolicy.PolicyException {
		ArmLogger.debug(TAG, "removePasswordPolicy(), removing password policies");

		final DevicePolicy policy = ServiceLocator.getDevicePolicy();

		policy.setPasswordQualityRequirement(UNSPECIFIED);
		policy.setPasswordMinimumLength(0);
		policy.setPasswordHistoryLength(0);
		policy.setMaximumFailedPasswordsForWipe(0);

		policy.setPasswordMinimumLetters(0);
		policy.setPasswordMinimumLowerCase(0);
		policy.setPasswordMinimumUpperCase(0);
		policy.setPasswordMinimumNumeric(0);
		policy.setPasswordMinimumSymbols(0);
		policy.setPasswordMinimumNonLetter(0);
		policy.setPasswordExpirationTimeout(0);
		policy.setMaximumTimeToLock(0);

		ServiceLocator.getDevicePolicy().validateCurrentPassword();
	}

	private void removeWifiPolicy(String aGuid) throws PolicyException {
		// The store is closed right after the lookup, since only the record's identifier is needed
		// afterwards.
		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);
		DeploymentRecord record = appStore.getByGuid(aGuid);
		appStore.close();

		// With no record, nothing is known about the network, so the method returns without error.
		if (record != null) {
			WifiOperations wifiStatus = ServiceLocator.getWifiOperations();
			List<WifiConfiguration> configurations = wifiStatus.getConfiguredNetworks();
			for (WifiConfiguration config : configurations) {
				// The identifier holds the bare SSID, while configured networks report it in
				// double quotes, e.g. identifier Office matches SSID "Office". Only the first
				// match is removed, and a false return fails with OTHER.
				if (config.SSID.equals("\"" + record.getIdentifier() + "\"")) {
					if (!wifiStatus.removeNetwork(config.networkId)) {
						throw new PolicyException("Failed to remove WiFi network", PolicyException.ErrorType.OTHER);
					}
					break;
				}
			}
		}
	}

	private void removeWebShortcut(String aGuid) {
		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);
		DeploymentRecord record = appStore.getByGuid(aGuid);
		appStore.close();

		if (record != null) {
			ArmLogger.debug(TAG, "removeWebShortcutPolicy(), removing shortcut for URL " + record.getIdentifier() + " (GUID " + record.getGuid() + ")");
			// Removal is keyed by GUID; the identifier appears only in the log.
			ServiceLocator.getShortcutCreator().removeWebShortcut(record.getGuid());
		} else {
			ArmLogger.debug(TAG, "removeWebShortcutPolicy(), could not get details for shortcut with GUID " + aGuid);
		}
	}

	private void removeKioskModeSafePolicy() throws com.welririo.common.ServiceException, ServiceException {
		// Turns kiosk mode off without using any stored data for the GUID.
		SafeManager.kioskMode().disableKioskMode();
	}

	private void removeApplicationBlacklist(String aGuid) throws com.welririo.common.ServiceException, ServiceException {
		ProfileStore database = DatabaseFactory.createAppRestrictionDatabase(context);
		try {
			List<PackageRestrictionRecord> restrictions = database.loadByGuid(aGuid);

			EmailAccountManager accounts = SafeManager.applicationPolicy();
			// If any package removal throws, deleteByGuid is skipped and the rows stay; close
			// still runs in finally.
			for (PackageRestrictionRecord record : restrictions) {
				accounts.removeApplicationFromBlacklist(record.getPackageName());
			}

			database.deleteByGuid(aGuid);
		} finally {
			database.close();
		}
	}

	/**
	 * Follows the same steps as removeApplicationBlacklist, with the whitelist removal call.
	 */
	private void removeApplicationWhitelist(String aGuid) throws com.welririo.common.ServiceException, ServiceException {
		ProfileStore database = DatabaseFactory.createAppRestrictionDatabase(context);
		try {
			List<PackageRestrictionRecord> restrictions = database.loadByGuid(aGuid);
			EmailAccountManager accounts = SafeManager.applicationPolicy();
			for (PackageRestrictionRecord record : restrictions) {
				accounts.removeApplicationFromWhitelist(record.getPackageName());
			}

			database.deleteByGuid(aGuid);
		} finally {
			database.close();
		}
	}

	private void removeRestrictions(String aGuid) throws com.welririo.common.ServiceException, ServiceException {
		RestrictionStore appStore = DatabaseFactory.createRestrictionDatabase(context);
		try {
			List<RestrictionRecord2> records = appStore.loadByGuid(aGuid);

			// First phase: every feature recorded under the GUID goes back to NOT_SET, then those
			// rows are deleted.
			SettingsManager settings = SafeManager.restrictionPolicy();
			for (RestrictionRecord2 record : records) {
				settings.setSetting(record.getRestrictionType(), NOT_SET);
			}

			appStore.deleteByGuid(aGuid);
		} finally {
			appStore.close();
		}

		// Second phase undoes the package restrictions stored under the same GUID. Only
		// DENY_FORCE_STOP and DENY_ADMIN_REMOVAL_APPLICATIONS are reversed, but all rows for the
		// GUID are deleted once any exist.
		ProfileStore database = DatabaseFactory.createAppRestrictionDatabase(context);
		try {
			List<PackageRestrictionRecord> restrictions = database.loadByGuid(aGuid);

			if (!restrictions.isEmpty()) {
				EmailAccountManager accounts = SafeManager.applicationPolicy();
				for (PackageRestrictionRecord record : restrictions) {
					if (record.getRestrictionType() == DENY_FORCE_STOP) {
						accounts.setForceCloseDenied(false, record.getPackageName());
					} else if (record.getRestrictionType() == DENY_ADMIN_REMOVAL_APPLICATIONS) {
						accounts.setAdminRemovalDenied(false, record.getPackageName());
					}
				}

				database.deleteByGuid(aGuid);
			}
		} finally {
			database.close();
		}
	}

	private void removeExchangeAccount(String aGuid) throws com.welririo.common.ServiceException, ServiceException, PolicyException {
		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

		try {
			// A false return fails with OTHER and leaves the deployment row; the row is deleted
			// only after the account is gone.
			if (!SafeManager.exchangeAccounts().deleteEmailAccount(aGuid)) {
				throw new PolicyException("Account deletion failed", PolicyException.ErrorType.OTHER);
			}

			appStore.deleteByGuid(aGuid);
		} finally {
			appStore.close();
		}
	}

	private void removeEmailAccount(String aGuid) throws com.welririo.common.ServiceException, ServiceException, PolicyException {
		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

		try {
			// Same pattern as removeExchangeAccount, through the emailAccounts manager.
			if (!SafeManager.emailAccounts().removeExchangeAccount(aGuid)) {
				throw new PolicyException("Account deletion failed", PolicyException.ErrorType.OTHER);
			}

			appStore.deleteByGuid(aGuid);
		} finally {
			appStore.close();
		}
	}

	private void removeLocationTracking(String aGuid) {
		ArmLogger.debug(TAG, "removeLocationTracking(), aGuid=" + aGuid);

		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);
		try {
			DeploymentRecord record = appStore.getByGuid(aGuid);
			// The identifier is used as a provider code only when it is non-empty and all digits,
			// so Integer.parseInt never sees letters. Example: "1" turns off only the provider
			// with code 1, while null or "abc" falls through to turning off all three.
			if (record != null && !TextUtils.isEmpty(record.getIdentifier()) && TextUtils.isDigitsOnly(record.getIdentifier())) {
				LocationProvider type = LocationProvider.fromCode(Integer.parseInt(record.getIdentifier()));
				ServiceLocator.getLocationTracker().disableProvider(type);
			} else {
				ArmLogger.debug(TAG, "Could not get policy or provider type from database, disabling all location tracking policies");

				ServiceLocator.getLocationTracker().disableProvider(GPS);
				ServiceLocator.getLocationTracker().disableProvider(LocationProvider.NETWORK);
				ServiceLocator.getLocationTracker().disableProvider(PASSIVE);

				// This fallback also stops satellite data collection, which the single-provider
				// branch leaves unchanged.
				ServiceLocator.getSettings().edit().putCollectSatelliteData(false).apply();
			}
		} finally {
			appStore.close();
		}
	}
}
