/*
 * Tracks policy deployments in the deployment store around calls to a PolicyApplier and a
 * PolicyRemover. A deploy or undeploy first saves an IN_PROGRESS record and wakes the client. It
 * then runs the applier or remover, saves the final status, end time and unreported flag, and
 * wakes the client again to report. Failures arrive as PolicyException and are stored with the
 * exception message and the ErrorType code. Before a known GUID is redeployed, a stored location
 * tracking record may have its old provider turned off. removeActiveDeployments tries to revert
 * the revertible deployments, then resets device restrictions and application lists whatever the
 * outcome.
 */
package com.welririo.client.systemservices.policy;

import android.content.Context;

import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.d.b.app.LocationTrackingPolicy;
import com.welririo.client.engine.d.b.app.PolicyData;
import com.welririo.client.engine.d.b.app.UndeploymentPolicy;
import com.welririo.client.samsung.EmailAccountManager;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.samsung.ServiceException;
import com.welririo.client.samsung.SettingsManager;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.PolicyType;

import java.util.Calendar;
import java.util.TimeZone;

import static com.welririo.common.Constants.PolicyStatus.COMPLETED;
import static com.welririo.common.Constants.PolicyStatus.FAILED;
import static com.welririo.common.Constants.PolicyStatus.IN_PROGRESS;
import static com.welririo.common.Constants.DeploymentAction.DEPLOYMENT;
import static com.welririo.common.Constants.DeploymentAction.UNDEPLOYMENT;
import static com.welririo.common.Constants.DeviceFeature.UNKNOWN;
import static com.welririo.common.Constants.PolicyType.LOCATION_TRACKING_POLICY;
import static com.welririo.common.Constants.PolicyState.NOT_SET;

class DefaultPolicyHandler implements PolicyHandler {

	private static final String TAG = "PolicyHandler";

	private final Context context;

	private final PolicyApplier applier;

	private final PolicyRemover remover;

	public DefaultPolicyHandler(Context aContext, PolicyApplier aApplier, PolicyRemover aRemover) {
		context = aContext;
		applier = aApplier;
		remover = aRemover;
	}

	@Override
	public void enforcePolicy(PolicyData aPolicy) {
		if (aPolicy == null) {
			throw new IllegalArgumentException("aPolicy can't be null!");
		}

		ArmLogger.debug(TAG, "enforcePolicy(), aPolicy=" + aPolicy);

		// A store is opened per call and closed once the outcome is saved, either in this method
		// or inside recordFailure.
		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

		// A GUID already in the store counts as a redeployment. The stored record is reused and
		// overwritten instead of creating a new one, after overlapping location providers are
		// checked.
		DeploymentRecord record = appStore.getByGuid(aPolicy.getGuid());
		if (record == null) {
			record = new DeploymentRecord();
		} else {
			disableOverlappingPolicies(appStore, record, aPolicy);
		}

		record.setGuid(aPolicy.getGuid());
		record.setDeploymentId(aPolicy.getDeploymentId());
		record.setType(aPolicy.getPolicyType());
		record.setDeploymentType(DEPLOYMENT);
		record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		record.setStatus(IN_PROGRESS);
		record.setCurrentStatusReported(false);

		// Saved before applying, so the store shows IN_PROGRESS while the applier runs; the clear
		// reported flag lets the woken client report that state.
		appStore.saveItem(record);

		Utils.wakeUpClient();

		try {
			PolicyResult result = applier.apply(aPolicy);

			// For types with custom handling this method only closes the store, and the record
			// stays IN_PROGRESS here. Otherwise the result details become the record identifier,
			// which disableOverlappingPolicies and the remover later read back.
			if (!aPolicy.getPolicyType().hasCustomHandling()) {
				record.setIdentifier(result.getDetails());
				record.setStatus(result.getStatus());
				record.setCurrentStatusReported(false);
				record.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
				appStore.saveItem(record);
				appStore.close();

				//Wake up the client to report the deployment result
				Utils.wakeUpClient();
			} else {
				appStore.close();
			}
		} catch (PolicyException ex) {
			// Stores FAILED with the message and the numeric ErrorType code, e.g. 2 for
			// ADMIN_DISABLED, then closes the store and wakes the client.
			recordFailure(appStore, record, ex.getMessage(), ex.getReason().getCode());
		}
	}

	/**
	 * Shared failure ending for enforcePolicy; it closes aAppStore, so the caller must not use
	 * that store afterwards.
	 */
	private void recordFailure(AppStore aAppStore, DeploymentRecord aRecord, String aMessage, int aReason) {
		aRecord.setStatus(FAILED);
		aRecord.setErrorDescription(aMessage);
		aRecord.setErrorCode(aReason);
		aRecord.setCurrentStatusReported(false);
		aRecord.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		aAppStore.saveItem(aRecord);
		aAppStore.close();

		//Wake up the client to report the deployment result
		Utils.wakeUpClient();
	}

	/**
	 * Called only for a GUID already stored. It branches on the stored record's type, not the new
	 * policy's, and then casts the new policy to LocationTrackingPolicy; other stored types leave
	 * the method without action.
	 */
	private void disableOverlappingPolicies(AppStore aAppStore, DeploymentRecord aRecord, PolicyData aNewRecord) {
		ArmLogger.debug(TAG, "disableOverlappingPolicies(), policy type: " + aNewRecord.getPolicyType());
		switch (aRecord.getType()) {
			case LOCATION_TRACKING_POLICY: {
				ArmLogger.debug(TAG, "disableOverlappingPolicies(), policy type is location tracking -> checking for overlapping policies");
				LocationTrackingPolicy policy = (LocationTrackingPolicy) aNewRecord;

				LocationProvider oldProvider;
				String identifier = aRecord.getIdentifier();
				// An identifier that is missing, or equal to the GUID ignoring case, carries no
				// provider code, so PASSIVE is assumed; otherwise the identifier is parsed as a
				// provider code.
				if (identifier != null && !aRecord.getGuid().equalsIgnoreCase(identifier)) {
					oldProvider = LocationProvider.fromCode(Integer.parseInt(identifier));
				} else {
					oldProvider = LocationProvider.PASSIVE;
				}

				// Nothing is turned off when the provider is unchanged, e.g. PASSIVE redeployed as
				// PASSIVE.
				if (policy.getLocationProvider() != oldProvider) {
					ArmLogger.debug(TAG, "disableOverlappingPolicies(), location provider has changed (old=" + oldProvider + ", new=" + policy.getLocationProvider() + ")");
					boolean found = false;
					// Any completed location deployment that ended after this record keeps the old
					// provider on. Example: this record ended at 10:00 and another completed at
					// 11:00, so found becomes true and disableProvider is skipped.
					for (DeploymentRecord item : aAppStore.query(LOCATION_TRACKING_POLICY, DEPLOYMENT, COMPLETED)) {
						if (item.getEndtime().getTimeInMillis() > aRecord.getEndtime().getTimeInMillis()) {
							found = true;
							break;
						}
					}

					if (!found) {
						ArmLogger.debug(TAG, "disableOverlappingPolicies(), did not find newer deployments -> disabling old provider");
						ServiceLocator.getLocationTracker().disableProvider(oldProvider);
					} else {
						ArmLogger.debug(TAG, "disableOverlappingPolicies(), found newer deployments -> keeping provider active");
					}
				}
			}
			break;
		}
	}

	@Override
	public void removePolicy(UndeploymentPolicy aData) {
		if (aData == null) {
			throw new IllegalArgumentException("aData can't be null!");
		}

		ArmLogger.debug(TAG, "removePolicy(), aData=" + aData);

		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

		// The undeployment gets its own record with the deployment id and type; no GUID is set on
		// it.
		DeploymentRecord record = new DeploymentRecord();
		record.setDeploymentType(UNDEPLOYMENT);
		record.setDeploymentId(aData.getDeploymentId());
		record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		record.setStatus(IN_PROGRESS);
		record.setType(aData.getPolicyType());
		record.setCurrentStatusReported(false);

		appStore.saveItem(record);

		Utils.wakeUpClient();

		try {
			remover.removePolicy(aData.getGuid(), aData.getPolicyType());
			record.setStatus(COMPLETED);
			// The original deployment's row is deleted by GUID only after the remover succeeds. On
			// failure that row stays and this record is marked FAILED.
			appStore.deleteByGuid(aData.getGuid());
		} catch (PolicyException ex) {
			record.setStatus(FAILED);
			record.setErrorDescription(ex.getMessage());
			record.setErrorCode(ex.getReason().getCode());
		}

		// Both outcomes share this ending: end time, unreported flag, save, close and wake.
		record.setCurrentStatusReported(false);
		record.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		appStore.saveItem(record);
		appStore.close();

		//Wake up the client to report the delete deployment result
		Utils.wakeUpClient();
	}

	public void removeActiveDeployments() {
		ArmLogger.debug(TAG, "removeActiveDeployments()");

		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

		// Each record has its own try, so a failing removal is logged and the loop continues.
		// Non-revertible types keep their rows.
		for (DeploymentRecord record : appStore.queryByType(DEPLOYMENT)) {
			try {
				if (record.getType().isRevertible()) {
					ArmLogger.debug(TAG, "removeActiveDeployments(), removing " + record.getType() + " policy (GUID " + record.getGuid() + ")");
					remover.removePolicy(record.getGuid(), record.getType());
					appStore.deleteByGuid(record.getGuid());
				} else {
					ArmLogger.debug(TAG, "removeActiveDeployments(), skipping removal as " + record.getType() + " policy (GUID " + record.getGuid() + ") is not removable");
				}
			} catch (PolicyException ex) {
				ArmLogger.warn(TAG, ex, "Failed to remove policy with type " + record.getType());
			}
		}

		appStore.close();

		// Failsafe mechanism for clearing all the possible restrictions
		try {
			ArmLogger.debug(TAG, "removeActiveDeployments(), disabling all restrictions");
			SettingsManager settings = SafeManager.restrictionPolicy();

			// Runs whether or not the loop succeeded, and covers every DeviceFeature except
			// UNKNOWN, not only those recorded in the store.
			for (DeviceFeature feature : DeviceFeature.values()) {
				if (feature != UNKNOWN) {
					settings.setSetting(feature, NOT_SET);
				}
			}
		} catch (ServiceException | com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex, "Failed to clear possible remaining restrictions");
		}

		// Failsafe mechanism for clearing all the possible restrictions
		try {
			ArmLogger.debug(TAG, "removeActiveDeployments(), removing all application black/whitelistings");
			// Kept in a separate try from the restriction reset, so a failure there does not stop
			// the blacklist and whitelist from being cleared.
			EmailAccountManager accounts = SafeManager.applicationPolicy();
			accounts.clearBlacklist();
			accounts.clearWhitelist();
		} catch (ServiceException | com.welririo.common.ServiceException ex) {
			ArmLogger.warn(TAG, ex, "Failed to clear possible remaining application restrictions");
		}
	}

	/**
	 * Unlike the undeployment overload, this writes no record and does not wake the client. A
	 * failure is only logged and the row is kept; the store is closed in every case.
	 */
	@Override
	public void removePolicy(PolicyType aType, String aGuid) {
		ArmLogger.debug(TAG, "removePolicy(), aType=" + aType + ", aGuid=" + aGuid);

		AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

		try {
			remover.removePolicy(aGuid, aType);
			appStore.deleteByGuid(aGuid);
		} catch (PolicyException ex) {
			ArmLogger.warn(TAG, ex, "Failed to remove policy, aType=" + aType + ", aGuid=" + aGuid);
		} finally {
			appStore.close();
		}
	}
}
