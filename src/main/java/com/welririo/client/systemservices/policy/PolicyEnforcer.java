/*
 * Applies a management policy to the device. apply() switches on the policy type, casts the policy
 * to the matching class and calls one private handler. The handler pushes settings through
 * managers obtained from ServiceLocator, SafeManager or PolicyFactory. Several handlers also store
 * records keyed by the deployment GUID, so a later run of that deployment can release or reconcile
 * them. Lower-level exceptions become PolicyException with an ErrorType, either in the handler or
 * in apply(). Contacts run on an AsyncTask that later stores the final status, so that handler
 * returns IN_PROGRESS at once; the only shared state is the Context.
 */
package com.welririo.client.systemservices.policy;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.welririo.client.application.ARMApplication;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.d.b.app.AfwRestrictionsPolicy;
import com.welririo.client.engine.d.b.app.AppDeployment;
import com.welririo.client.engine.d.b.app.ApplicationBlacklistPolicy;
import com.welririo.client.engine.d.b.app.ApplicationWhitelistPolicy;
import com.welririo.client.engine.d.b.app.ContactsPolicy;
import com.welririo.client.engine.d.b.app.EmailAccountPolicy2;
import com.welririo.client.engine.d.b.app.ExchangeAccountPolicy2;
import com.welririo.client.engine.d.b.app.KioskModePolicy;
import com.welririo.client.engine.d.b.app.LocationTrackingPolicy;
import com.welririo.client.engine.d.b.app.PasswordPolicy;
import com.welririo.client.engine.d.b.app.PolicyData;
import com.welririo.client.engine.d.b.app.RestrictionsPolicy;
import com.welririo.client.engine.d.b.app.StorageEncryptionPolicy;
import com.welririo.client.engine.d.b.app.WpaAccessPointPolicy;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.CertificateStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.PolicyDatabase;
import com.welririo.client.engine.database.ProfileStore;
import com.welririo.client.engine.database.RestrictionStore;
import com.welririo.client.engine.container.ContactRecord;
import com.welririo.client.engine.container.DeniedAccountRecord;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.container.PackageRestrictionRecord;
import com.welririo.client.engine.container.PolicyValueRecord;
import com.welririo.client.engine.container.RestrictionRecord;
import com.welririo.client.engine.container.RestrictionRecord2;
import com.welririo.client.samsung.EmailAccountManager;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.samsung.SecurityManager;
import com.welririo.client.samsung.SettingsManager;
import com.welririo.client.systemservices.afw.RestrictionService;
import com.welririo.client.systemservices.applications.ShortcutCreator;
import com.welririo.client.systemservices.contacts.ContactData;
import com.welririo.client.systemservices.contacts.ContactStore;
import com.welririo.client.systemservices.devicepolicy.DevicePolicy;
import com.welririo.client.systemservices.devicepolicy.PasswordPolicyException;
import com.welririo.client.systemservices.devicepolicy.PolicyFactory;
import com.welririo.client.systemservices.devicepolicy.ProfilePolicy;
import com.welririo.client.systemservices.location.LocationTracker;
import com.welririo.client.systemservices.notification.NotificationHandler;
import com.welririo.client.systemservices.policy.PolicyException.ErrorType;
import com.welririo.client.systemservices.wifi.WifiException;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.EncryptionStatus;
import com.welririo.common.Constants.AppListType;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Constants.PasswordQuality;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.Constants.UserRestriction;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Enforces the different policy types on the device.
 */
class PolicyEnforcer implements PolicyApplier {

    private static final String LOGTAG = "PolicyEnforcer";
    /**
     * Used for string resources, database creation, the location permission check and owner-type
     * lookups.
     */
    private final Context context;

    public PolicyEnforcer(Context context) {
        this.context = context;
    }

    @Override
    public PolicyResult apply(PolicyData policy) throws PolicyException {
        final PolicyType type = policy.getPolicyType();
        ArmLogger.debug(LOGTAG, "enforcePolicy(), type=" + type);
        try {
            final PolicyResult result;
            switch (type) {
                case PASSWORD_POLICY:
                    result = applyPassword((PasswordPolicy) policy);
                    break;
                case WPA_ACCESS_POINT_POLICY:
                    result = applyWpaAccessPoint((WpaAccessPointPolicy) policy);
                    break;
                case KIOSK_MODE_SAFE_POLICY:
                    result = applyKioskMode((KioskModePolicy) policy);
                    break;
                case EXCHANGE_ACCOUNT_SAFE_POLICY:
                    result = applyExchangeAccount((ExchangeAccountPolicy2) policy);
                    break;
                case EMAIL_ACCOUNT_SAFE_POLICY:
                    result = applyEmailAccount((EmailAccountPolicy2) policy);
                    break;
                case LOCATION_TRACKING_POLICY:
                    result = applyLocationTracking((LocationTrackingPolicy) policy);
                    break;
                case APPLICATION_BLACKLIST_POLICY:
                    result = applyAppBlacklist((ApplicationBlacklistPolicy) policy);
                    break;
                case APPLICATION_WHITELIST_POLICY:
                    result = applyAppWhitelist((ApplicationWhitelistPolicy) policy);
                    break;
                case RESTRICTIONS_POLICY:
                    result = applyRestrictions((RestrictionsPolicy) policy);
                    break;
                case WEB_SHORTCUT_POLICY:
                    result = applyWebShortcut((AppDeployment) policy);
                    break;
                case STORAGE_ENCRYPTION:
                    result = applyStorageEncryption((StorageEncryptionPolicy) policy);
                    break;
                case AFW_RESTRICTIONS_POLICY:
                    result = applyAfwRestrictions((AfwRestrictionsPolicy) policy);
                    break;
                case PROFILE_PASSWORD_POLICY:
                    result = applyProfilePassword((PasswordPolicy) policy);
                    break;
                case CONTACTS_POLICY:
                    result = applyContacts((ContactsPolicy) policy);
                    break;
                default:
                    // Any PolicyType value not listed above fails with ErrorType.OTHER and the
                    // localized unrecognized-policy message, before any device or database change.
                    throw new PolicyException(context.getString(R.string.error_unrecognized_policy),
                            ErrorType.OTHER);
            }
            return result;
        } catch (ServiceException e) {
            // Reached for a ServiceException escaping a handler, for example from
            // applyProfilePassword when the SDK is below 24 or the app is not profile owner. It is
            // reported as FEATURE_NOT_SUPPORTED with the original message.
            ArmLogger.debug(LOGTAG, e);
            throw new PolicyException(e.getMessage(), ErrorType.FEATURE_NOT_SUPPORTED);
        } catch (com.welririo.client.systemservices.devicepolicy.PolicyException e) {
            // The devicepolicy PolicyException is a different class from this package's
            // PolicyException despite the shared simple name, hence the fully qualified catch. It
            // is mapped to ADMIN_DISABLED.
            ArmLogger.debug(LOGTAG, e);
            throw new PolicyException(e.getMessage(), ErrorType.ADMIN_DISABLED);
        } catch (PasswordPolicyException e) {
            // Raised by the password handlers, for instance from validateCurrentPassword, and
            // reported as OTHER.
            ArmLogger.debug(LOGTAG, e);
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        }
    }

    /**
     * Writes the policy to the AFW restriction database in this order: the default
     * runtime-permission value as the deployment record, deletePolicy for the GUID, one
     * DeniedAccountRecord per denied account type, then one RestrictionRecord per restriction with
     * a definite state. The RestrictionService calls sit in finally, so they run even when a
     * database step threw, and an exception they raise replaces any earlier one. Here a
     * ServiceException becomes ADMIN_DISABLED rather than FEATURE_NOT_SUPPORTED as in apply(), and
     * any other exception becomes FEATURE_NOT_SUPPORTED.
     */
    private PolicyResult applyAfwRestrictions(AfwRestrictionsPolicy policy) throws PolicyException {
        ArmLogger.debug(LOGTAG, "setAFWRestrictionsPolicy(), handling AFW restrictions policy");
        final PolicyDatabase policyDb = DatabaseFactory.createAfwRestrictionDatabase(context);
        try {
            PolicyValueRecord policyVal = new PolicyValueRecord();
            policyVal.setDeploymentGuid(policy.getGuid());
            policyVal.setPolicyValue(policy.getDefaultRuntimePermissionPolicy());
            policyDb.savePolicyDeployment(policyVal);
            policyDb.deletePolicy(policy.getGuid());
            // An empty list of denied account types writes no DeniedAccountRecord for this GUID;
            // the loop body runs once per listed type.
            for (String deniedType : policy.getDeniedAccountManagementTypes()) {
                DeniedAccountRecord rec = new DeniedAccountRecord();
                rec.setDeniedAccountType(deniedType);
                rec.setDeploymentGuid(policy.getGuid());
                policyDb.savePolicy(rec);
            }
            for (Map.Entry<UserRestriction, PolicyState> entry : policy.getRestrictions().entrySet()) {
                final UserRestriction key = entry.getKey();
                final PolicyState value = entry.getValue();
                // Only the four definite states produce a record. For example, a map {A: DENY, B:
                // NOT_SET} stores one RestrictionRecord for A, sends B to hasPolicyOfType, and
                // skips any other state such as XMLDATA.
                if (value == PolicyState.ALLOW || value == PolicyState.DENY ||
                        value == PolicyState.ENABLED || value == PolicyState.DISABLED) {
                    final RestrictionRecord rec = new RestrictionRecord();
                    rec.setRestrictionValue(value);
                    rec.setRestrictionType(key);
                    rec.setDeploymentGuid(policy.getGuid());
                    policyDb.savePolicyResult(rec);
                } else if (value == PolicyState.NOT_SET) {
                    policyDb.hasPolicyOfType(policy.getGuid(), key);
                }
            }
        } finally {
            // The database is closed before the service calls below, so it is released on every
            // path, whether or not those calls throw.
            policyDb.close();
            try {
                // Runs on every call of this method, whether or not the loops above finished. The
                // allowed and blacklisted system application lists are handed over before
                // applyAggregateRestrictions is called.
                RestrictionService restrictionService = ServiceLocator.getRestrictionService();
                restrictionService.setAllowedSystemApplications(policy.getAllowedSystemApplications());
                restrictionService.setBlacklistedSystemApplications(policy.getBlacklistedSystemApplications());
                restrictionService.applyAggregateRestrictions();
            } catch (ServiceException | com.welririo.client.systemservices.devicepolicy.PolicyException e) {
                ArmLogger.error(LOGTAG, "Failed to enforce AFW restriction policy" + e.getMessage());
                throw new PolicyException(e.getMessage(), ErrorType.ADMIN_DISABLED);
            } catch (Exception e) {
                // The broad catch also takes runtime exceptions from the service and reports them
                // as FEATURE_NOT_SUPPORTED with their message.
                ArmLogger.error(LOGTAG, "Failed to enforce AFW restriction policy" + e.getMessage());
                throw new PolicyException(e.getMessage(), ErrorType.FEATURE_NOT_SUPPORTED);
            }
        }
        ArmLogger.debug(LOGTAG, "setAFWRestrictionsPolicy(), finished handling of AFW restrictions policy");
        // Reached only if neither the try block nor the finally block threw; the GUID is the
        // result identifier.
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
    }

    /**
     * Handles each device-feature entry in one of two ways. ALLOW, DENY, ENABLED and DISABLED are
     * first set on the device through SettingsManager and only then recorded as
     * RestrictionRecord2, so a failing setSetting leaves no record for that entry. XMLDATA for
     * DENY_FORCE_STOP or DENY_ADMIN_REMOVAL_APPLICATIONS replaces a per-package list: packages
     * recorded for this GUID are released, then each PackageName node is denied and recorded in
     * the app-restriction store. Other combinations are ignored. Both stores are closed in finally
     * on every path.
     */
    private PolicyResult applyRestrictions(RestrictionsPolicy policy) throws PolicyException {
        ArmLogger.debug(LOGTAG, "setRestrictionsPolicy(), handling restrictions policy");
        final RestrictionStore restrictionDatabase = DatabaseFactory.createRestrictionDatabase(context);
        final ProfileStore profileDatabase = DatabaseFactory.createAppRestrictionDatabase(context);
        try {
            final SettingsManager securityManager = SafeManager.restrictionPolicy();
            for (Map.Entry<DeviceFeature, PolicyState> entry : policy.getRestrictions().entrySet()) {
                final DeviceFeature key = entry.getKey();
                final PolicyState value = entry.getValue();

                if (value == PolicyState.ALLOW || value == PolicyState.DENY
                        || value == PolicyState.ENABLED || value == PolicyState.DISABLED) {
                    ArmLogger.debug(LOGTAG, "Setting restriction of type " + key + " to " + value);
                    securityManager.setSetting(key, value);

                    final RestrictionRecord2 rec = new RestrictionRecord2();
                    rec.setRestrictionValue(value);
                    rec.setRestrictionType(key);
                    rec.setDeploymentGuid(policy.getGuid());
                    restrictionDatabase.saveItem(rec);
                } else if (value == PolicyState.XMLDATA &&
                        (key == DeviceFeature.DENY_FORCE_STOP
                                || key == DeviceFeature.DENY_ADMIN_REMOVAL_APPLICATIONS)) {
                    ArmLogger.debug(LOGTAG, "Setting restriction of type " + key + " to " + value);
                    EmailAccountManager accountPolicyManager = SafeManager.applicationPolicy();
                    List<String> activeDeviceAdmins = new ArrayList<>();
                    // activeDeviceAdmins stays an empty list for DENY_FORCE_STOP, where it is
                    // never consulted; only the admin-removal branch asks the device policy for
                    // the active admin packages.
                    if (key == DeviceFeature.DENY_ADMIN_REMOVAL_APPLICATIONS) {
                        // get list of active device admins
                        DevicePolicy dpm = PolicyFactory.getDevicePolicy(context);
                        activeDeviceAdmins = dpm.getActiveAdminPackages();
                    }
                    // The loop does not look at the stored record's restriction type. Every
                    // package recorded for this GUID is released with the call that matches the
                    // current key, so while handling DENY_FORCE_STOP a package recorded under
                    // admin removal gets setForceCloseDenied(false).
                    for (PackageRestrictionRecord rec : profileDatabase.loadByGuid(policy.getGuid())) {
                        // lift the restrictions saved for this deployment, as the new list may no longer contain them.
                        if (key == DeviceFeature.DENY_ADMIN_REMOVAL_APPLICATIONS) {
                            accountPolicyManager.setAdminRemovalDenied(false, rec.getPackageName());
                        } else {
                            accountPolicyManager.setForceCloseDenied(false, rec.getPackageName());
                        }
                        profileDatabase.hasEntry(policy.getGuid(), rec.getPackageName());
                    }
                    // The package names are the values of the PackageName nodes under this
                    // feature's restriction data.
                    List<MessageNode> nodes = policy.getRestrictionData(key)
                            .getNodes("PackageName");
                    // Example for DENY_ADMIN_REMOVAL_APPLICATIONS with nodes [p1,
                    // com.welririo.client.v2, p2], where only p1 is an active admin. p1 gets
                    // setAdminRemovalDenied(true) and a record. The client package is skipped
                    // before anything is saved. p2 gets only a record.
                    for (MessageNode node : nodes) {
                        final PackageRestrictionRecord rec = new PackageRestrictionRecord();
                        if (key == DeviceFeature.DENY_ADMIN_REMOVAL_APPLICATIONS) {
                            final String packageName = node.getValue();

                            // Do not disable client application itself.
                            if ("com.welririo.client.v2".equalsIgnoreCase(packageName)) {
                                ArmLogger.debug(LOGTAG, "setRestrictionsPolicy(): skipping " + packageName + " in named device admin removal restrictions");
                                continue;
                            }
                            // Only packages that are currently active device admins get
                            // setAdminRemovalDenied(true). Inactive ones still fall through and get a
                            // record saved, so the lifting loop above will visit them on the next
                            // deployment.
                            if (activeDeviceAdmins.contains(packageName)) {
                                accountPolicyManager.setAdminRemovalDenied(true, packageName);
                            } else {
                                ArmLogger.debug(LOGTAG, "setRestrictionsPolicy():" + packageName + " is currently not active device admin.");
                            }
                            rec.setRestrictionType(AppListType.DENY_ADMIN_REMOVAL_APPLICATIONS);
                        } else if (key == DeviceFeature.DENY_FORCE_STOP) {
                            // Force-stop denial has no active-state check and no self-exclusion:
                            // every listed package is denied on the device and then recorded.
                            accountPolicyManager.setForceCloseDenied(true, node.getValue());
                            rec.setRestrictionType(AppListType.DENY_FORCE_STOP);
                        }
                        rec.setPackageName(node.getValue());
                        // The GUID is what loadByGuid matches on the next run of this deployment,
                        // so these rows are the ones the release loop above visits.
                        rec.setDeploymentGuid(policy.getGuid());
                        profileDatabase.saveItem(rec);
                    }
                }
            }
        } catch (ServiceException e) {
            // A ServiceException anywhere in the try block ends processing with
            // SAFE_NOT_SUPPORTED. Entries already applied and recorded before it are not undone by
            // this method.
            ArmLogger.error(LOGTAG, "Failed to enforce restriction policy, device does not support SAFE 4");
            throw new PolicyException(e.getMessage(), ErrorType.SAFE_NOT_SUPPORTED);
        } catch (com.welririo.client.samsung.ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce restriction policy");
            ArmLogger.debug(LOGTAG, "Removing half deployed restriction policy");
            // The client.samsung ServiceException instead triggers removePolicy for this type and
            // GUID before being rethrown as OTHER, handing the partly applied restrictions to the
            // policy handler for removal.
            ServiceLocator.getPolicyHandler().removePolicy(PolicyType.RESTRICTIONS_POLICY, policy.getGuid());
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        } finally {
            restrictionDatabase.close();
            profileDatabase.close();
        }
        ArmLogger.debug(LOGTAG, "setRestrictionsPolicy(), finished handling of restrictions policy");
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
    }

    /**
     * Checks the fine-location runtime permission first, so without it nothing is stored or
     * enabled. For GPS only, the satellite-data preference is saved before tracking starts. The
     * minimum time is multiplied by 1000L, so the product is computed as a long: a minimum time of
     * 30 passes 30000. A false return from enableLocationTracking fails with OTHER. The end-user
     * notification is shown only after tracking was enabled. The result identifier is the provider
     * code as a string, not the GUID.
     */
    private PolicyResult applyLocationTracking(LocationTrackingPolicy policy) throws PolicyException {
        ArmLogger.debug(LOGTAG, "setLocationTrackingPolicy(), handling location tracking policy");
        LocationTracker locationManager = ServiceLocator.getLocationTracker();
        NotificationHandler notificationManager = ServiceLocator.getNotificationHandler();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new PolicyException("Runtime permission for location has not been granted",
                    ErrorType.OTHER);
        }
        if (policy.getLocationProvider() == LocationProvider.GPS) {
            // Other providers leave the stored satellite preference as it was.
            ServiceLocator.getSettings().edit()
                    .putCollectSatelliteData(policy.isCollectSatelliteData())
                    .apply();
        }
        ArmLogger.debug(LOGTAG, "Enabling location tracking");
        // Receives the provider, the scaled minimum time and the minimum distance unchanged; the
        // satellite preference above is already saved by the time this call starts.
        if (!locationManager.enableLocationTracking(policy.getLocationProvider(),
                policy.getMinTime() * 1000L, policy.getMinDistance())) {
            throw new PolicyException("Could not enable location tracking", ErrorType.OTHER);
        }
        if (policy.isEndUserNotificationEnabled()) {
            notificationManager.showLocationTrackingNotification();
        }
        ArmLogger.debug(LOGTAG, "setLocationTrackingPolicy(), finished handling of location tracking policy");
        return new PolicyResult(PolicyStatus.COMPLETED, String.valueOf(policy.getLocationProvider().getCode()));
    }

    /**
     * Pushes the full package list to the device, then writes one BLACKLIST record per package
     * under the deployment GUID into the app-restriction store. ServiceException maps to
     * SAFE_NOT_SUPPORTED and the client.samsung ServiceException to OTHER. The store is opened
     * before the try and closed in finally on every path.
     */
    private PolicyResult applyAppBlacklist(ApplicationBlacklistPolicy policy) throws PolicyException {
        ArmLogger.debug(LOGTAG, "setApplicationBlackListPolicy(), handling application blacklist policy");
        final ProfileStore profileDatabase = DatabaseFactory.createAppRestrictionDatabase(context);
        try {
            // The list is pushed to the device before any record is saved. If blackListApplications throws,
            // no records are written for this deployment.
            SafeManager.applicationPolicy().blackListApplications(policy.getBlacklistedPackages());
            // Iterates the same list that was pushed, so the saved records match the packages the
            // device received.
            for (String packageName : policy.getBlacklistedPackages()) {
                PackageRestrictionRecord rec = new PackageRestrictionRecord();
                rec.setPackageName(packageName);
                rec.setRestrictionType(AppListType.BLACKLIST);
                rec.setDeploymentGuid(policy.getGuid());
                profileDatabase.saveItem(rec);
            }
        } catch (ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce application blacklist policy, device does not support SAFE 4");
            throw new PolicyException(e.getMessage(), ErrorType.SAFE_NOT_SUPPORTED);
        } catch (com.welririo.client.samsung.ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce application blacklist policy");
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        } finally {
            profileDatabase.close();
        }
        ArmLogger.debug(LOGTAG, "setApplicationBlackListPolicy(), finished handling of application blacklist policy");
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
    }

    /**
     * Same flow as the blacklist handler, but with WHITELIST records. ServiceException becomes
     * SAFE_NOT_SUPPORTED, the client.samsung ServiceException becomes OTHER, and the store is
     * closed in finally.
     */
    private PolicyResult applyAppWhitelist(ApplicationWhitelistPolicy policy) throws PolicyException {
        ArmLogger.debug(LOGTAG, "setApplicationWhiteListPolicy(), handling application whitelist policy");
        final ProfileStore profileDatabase = DatabaseFactory.createAppRestrictionDatabase(context);
        try {
            // whiteListApplications runs before the records are saved. A failure there leaves no
            // WHITELIST records.
            SafeManager.applicationPolicy().whiteListApplications(policy.getWhitelistedPackages());
            for (String packageName : policy.getWhitelistedPackages()) {
                PackageRestrictionRecord rec = new PackageRestrictionRecord();
                rec.setPackageName(packageName);
                rec.setRestrictionType(AppListType.WHITELIST);
                rec.setDeploymentGuid(policy.getGuid());
                profileDatabase.saveItem(rec);
            }
        } catch (ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce application whitelist policy, device does not support SAFE 4");
            throw new PolicyException(e.getMessage(), ErrorType.SAFE_NOT_SUPPORTED);
        } catch (com.welririo.client.samsung.ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce application whitelist policy");
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        } finally {
            profileDatabase.close();
        }
        ArmLogger.debug(LOGTAG, "setApplicationWhiteListPolicy(), finished handling of application whitelist policy");
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
    }

    /**
     * Returns IN_PROGRESS as soon as the task is queued. The real outcome is written later by the
     * task into the deployment record for this GUID, so callers must not treat this result as
     * final.
     */
    private PolicyResult applyContacts(ContactsPolicy policy) {
        ArmLogger.debug(LOGTAG, "setContactsPolicy(), launching asynchronous contacts policy processing");
        new ContactsPolicyTask().execute(policy);
        return new PolicyResult(PolicyStatus.IN_PROGRESS, policy.getGuid());
    }

    /**
     * The class is static, so it holds no reference to the enforcer or its context. It gets its
     * context from ARMApplication.getContext() instead.
     */
    private static class ContactsPolicyTask extends AsyncTask<ContactsPolicy, Void, String> {

        /**
         * Runs on the AsyncTask background thread, so the database work, the contact-store work
         * and the status update in deployContacts stay off the main thread.
         */
        @Override
        protected String doInBackground(final ContactsPolicy... params) {
            return deployContacts(params);
        }

        @Override
        protected void onPostExecute(final String guid) {
            // Runs on the main thread after doInBackground returns, with the GUID that
            // deployContacts returned.
            reportResult(guid);
        }

        /**
         * Reconciles one deployment's contacts in two passes, keyed by phone number. The first
         * pass removes stored records for the GUID whose number is absent from the new list. The
         * second pass upserts every incoming contact into the database and saves it to the device.
         * For example, stored {111, 222} and incoming {222, 333} removes 111, updates 222 and
         * creates 333. A RuntimeException leaves success false. After the database closes, the
         * status is written and the GUID returned in every case.
         */
        protected String deployContacts(final ContactsPolicy... params) {
            ArmLogger.debug("UpdateContactsTask", "doInBackground(), handling contacts policy");
            final CertificateStore contactsDatabase = DatabaseFactory.createContactDatabase(ARMApplication.getContext());
            final ContactStore contactsSource = ServiceLocator.getContactStore();
            boolean success = false;

            // Only the first argument is read; applyContacts always passes exactly one policy.
            final ContactsPolicy policy = params[0];
            try {
                ArmLogger.debug("UpdateContactsTask",
                        "doInBackground(), deploying " + policy.getContacts().size() + " contacts");
                // Loaded once before both passes and never refreshed, so the second pass matches
                // against the rows as they were before this run. Two incoming contacts sharing a
                // new number therefore each get a fresh ContactRecord.
                final List<ContactRecord> existingContacts = contactsDatabase.loadByGuid(policy.getGuid());
                // The set holds phone numbers, which is what the removal test below compares
                // against.
                final Set<String> contactNames = collectContactNames(policy.getContacts());

                ArmLogger.verbose("UpdateContactsTask",
                        "doInBackground(), removing previously deployed contacts that no longer belong to this profile");
                for (ContactRecord deployedContact : existingContacts) {
                    if (!contactNames.contains(deployedContact.getPhoneNumber())) {
                        ArmLogger.verbose("UpdateContactsTask",
                                "doInBackground(), removing previously deployed contact " + deployedContact.getPhoneNumber() + " from database");
                        contactsDatabase.hasEntry(deployedContact.getGuid(), deployedContact.getPhoneNumber());
                        // The device copy is deleted only when deleteByGuid, called here with the
                        // phone number, returns false.
                        if (false == contactsDatabase.deleteByGuid(deployedContact.getPhoneNumber())) {
                            ArmLogger.verbose("UpdateContactsTask",
                                    "doInBackground(), removing previously deployed contact " + deployedContact.getPhoneNumber() + " from device");
                            contactsSource.deleteContact(deployedContact.getPhoneNumber());
                        }
                    }
                }

                ArmLogger.verbose("UpdateContactsTask",
                        "doInBackground(), adding new and updating existing contacts");
                for (ContactData contact : policy.getContacts()) {
                    // Exact-match lookup among the pre-run records. A null result means the number
                    // is new to this deployment, so a record stamped with the GUID and number is
                    // created.
                    ContactRecord deployedContact = findDeployedContact(existingContacts, contact.getPhoneNumber());
                    if (deployedContact == null) {
                        ArmLogger.verbose("UpdateContactsTask",
                                "doInBackground(), adding new contact " + contact.getPhoneNumber() + " to database");
                        deployedContact = new ContactRecord();
                        deployedContact.setGuid(policy.getGuid());
                        deployedContact.setPhoneNumber(contact.getPhoneNumber());
                    } else {
                        ArmLogger.verbose("UpdateContactsTask",
                                "doInBackground(), updating existing contact " + contact.getPhoneNumber() + " to database");
                    }

                    // Email and names are copied from the incoming contact onto both new and
                    // existing records before saving.
                    deployedContact.setEmail(contact.getEmail());
                    deployedContact.setFirstName(contact.getFirstName());
                    deployedContact.setLastName(contact.getLastName());
                    contactsDatabase.saveItem(deployedContact);
                    // Read after saveItem, so the contact passed to saveContact below carries the
                    // id the record holds once saved.
                    contact.setDatabaseId(deployedContact.getId());

                    ArmLogger.verbose("UpdateContactsTask",
                            "doInBackground(), saving contact " + contact.getPhoneNumber() + " to device");
                    contactsSource.saveContact(contact, false);
                }
                // Reached only if both passes finish. A RuntimeException part-way leaves earlier
                // deletions and saves in place and reports FAILED.
                success = true;
            } catch (final RuntimeException e) {
                ArmLogger.verbose("UpdateContactsTask", e,
                        "doInBackground(), something went wrong during contacts deployment");
            } finally {
                contactsDatabase.close();
            }
            ArmLogger.debug("UpdateContactsTask", "doInBackground(), finished handling of contacts policy");
            // Written on the background thread before doInBackground returns, so the deployment
            // record already holds the final status when onPostExecute wakes the client.
            updateDeploymentStatus(success, policy.getGuid());
            return policy.getGuid();
        }

        /**
         * The deployment id is only logged; the wake-up call takes no arguments.
         */
        protected void reportResult(final String deploymentId) {
            ArmLogger.debug("UpdateContactsTask",
                    "onPostExecute(), waking up client to report result of deployment " + deploymentId);
            Utils.wakeUpClient();
        }

        /**
         * Loads the deployment record for the GUID and overwrites its outcome: COMPLETED on
         * success, or FAILED with error code 600 and a fixed description. On both paths it sets
         * the identifier to the GUID, stamps the end time in UTC, clears the
         * current-status-reported flag and saves the record.
         */
        private void updateDeploymentStatus(final boolean success, final String guid) {
            final AppStore deploymentDatabase = DatabaseFactory.createDeploymentDatabase(ARMApplication.getContext());
            final DeploymentRecord rec = deploymentDatabase.getByGuid(guid);
            if (success) {
                rec.setStatus(PolicyStatus.COMPLETED);
            } else {
                rec.setStatus(PolicyStatus.FAILED);
                rec.setErrorCode(600);
                rec.setErrorDescription("Error while deploying contacts");
            }
            rec.setIdentifier(guid);
            rec.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            rec.setCurrentStatusReported(false);
            deploymentDatabase.saveItem(rec);
            deploymentDatabase.close();
        }

        /**
         * Builds the set of incoming phone numbers for constant-time membership checks in the
         * removal pass. An empty contact list yields an empty set, so every stored contact of the
         * deployment is removed.
         */
        private Set<String> collectContactNames(final List<ContactData> contacts) {
            final Set<String> phoneNumbers = new HashSet<>();
            for (ContactData contact : contacts) {
                phoneNumbers.add(contact.getPhoneNumber());
            }
            return phoneNumbers;
        }

        /**
         * Returns the first stored record whose phone number equals the given one exactly, or null
         * when none matches.
         */
        private ContactRecord findDeployedContact(final List<ContactRecord> existingContacts,
                                                  final String phoneNumber) {
            for (ContactRecord record : existingContacts) {
                if (record.getPhoneNumber().equals(phoneNumber)) {
                    return record;
                }
            }
            return null;
        }

    }

    /**
     * Refuses to run below SDK 24 or unless the owner type is PROFILE_OWNER, throwing
     * ServiceException, which apply() reports as FEATURE_NOT_SUPPORTED. It then sets quality on
     * the ProfilePolicy, followed by each numeric requirement with 0 as the firstNonNull fallback:
     * a null minimum length sends 0, while 8 sends 8. A default password is applied with the reset
     * token on SDK 26 and later, otherwise with setPassword. validateCurrentPassword runs last, so
     * it checks against the requirements just set.
     */
    private PolicyResult applyProfilePassword(PasswordPolicy policy) throws ServiceException,
            com.welririo.client.systemservices.devicepolicy.PolicyException, PasswordPolicyException {
        ArmLogger.debug(LOGTAG, "setProfilePasswordPolicy(), enabling password policies for work profile");
        if (Build.VERSION.SDK_INT < 24) {
            throw new ServiceException(context.getString(R.string.error_profile_password_requires_nougat));
        }
        if (!ManagementMode.PROFILE_OWNER.equals(Utils.getOwnerType(context))) {
            throw new ServiceException(context.getString(R.string.error_not_profile_owner));
        }
        final ProfilePolicy devicePolicyManager = ServiceLocator.getProfilePolicy();
        PasswordQuality qualitySpec = policy.getPasswordQualityRequirement();
        // UNKNOWN is replaced with UNSPECIFIED before the quality call; any other value is passed
        // as given.
        if (qualitySpec == PasswordQuality.UNKNOWN) {
            qualitySpec = PasswordQuality.UNSPECIFIED;
        }
        devicePolicyManager.setPasswordQualityRequirement(qualitySpec);
        devicePolicyManager.setPasswordMinimumLength(Utils.firstNonNull(policy.getPasswordMinLength(), 0));
        devicePolicyManager.setMaximumFailedPasswordsForWipe(Utils.firstNonNull(policy.getMaxFailedPasswordAttempts(), 0));
        devicePolicyManager.setMaximumTimeToLock(Utils.firstNonNull(policy.getMaxScreenLockTimeout(), 0));
        devicePolicyManager.setPasswordMinimumLetters(Utils.firstNonNull(policy.getMinLetters(), 0));
        devicePolicyManager.setPasswordMinimumLowerCase(Utils.firstNonNull(policy.getMinLowerCaseLetters(), 0));
        devicePolicyManager.setPasswordMinimumUpperCase(Utils.firstNonNull(policy.getMinUpperCaseLetters(), 0));
        devicePolicyManager.setPasswordMinimumNonLetter(Utils.firstNonNull(policy.getMinNonLetters(), 0));
        devicePolicyManager.setPasswordMinimumNumeric(Utils.firstNonNull(policy.getMinDigits(), 0));
        devicePolicyManager.setPasswordMinimumSymbols(Utils.firstNonNull(policy.getMinSymbols(), 0));
        devicePolicyManager.setPasswordHistoryLength(Utils.firstNonNull(policy.getHistoryRestriction(), 0));
        devicePolicyManager.setPasswordExpirationTimeout(Utils.firstNonNull(policy.getExpirationTimeout(), 0));
        final String password = policy.getDefaultPassword();
        if (password != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                // Unlike applyPassword, a ServiceException here is not caught. It aborts the
                // method before validation, and apply() reports it as FEATURE_NOT_SUPPORTED.
                devicePolicyManager.resetPasswordWithToken(policy.getResetPasswordToken(), password);
            } else {
                devicePolicyManager.setPassword(password);
            }
        }
        ArmLogger.debug(LOGTAG, "setPasswordPolicy(), finished enabling password policies");
        // Runs after any password change. Its PasswordPolicyException reaches apply() and becomes
        // OTHER.
        devicePolicyManager.validateCurrentPassword();

        return new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
    }

    /**
     * Follows the same sequence as applyProfilePassword, but against the device-wide DevicePolicy
     * and without the SDK or owner checks. For a default password, the token reset is tried only
     * on SDK 26 and later when the owner type is not NORMAL. A ServiceException from it is logged
     * and ignored, so validation still runs. Otherwise setPassword is used.
     */
    private PolicyResult applyPassword(PasswordPolicy policy) throws com.welririo.client.systemservices.devicepolicy.PolicyException, PasswordPolicyException {
        ArmLogger.debug(LOGTAG, "setPasswordPolicy(), enabling password policies");
        final DevicePolicy devicePolicyManager = ServiceLocator.getDevicePolicy();
        PasswordQuality qualitySpec = policy.getPasswordQualityRequirement();
        if (qualitySpec == PasswordQuality.UNKNOWN) {
            qualitySpec = PasswordQuality.UNSPECIFIED;
        }
        devicePolicyManager.setPasswordQualityRequirement(qualitySpec);
        devicePolicyManager.setPasswordMinimumLength(Utils.firstNonNull(policy.getPasswordMinLength(), 0));
        devicePolicyManager.setMaximumFailedPasswordsForWipe(Utils.firstNonNull(policy.getMaxFailedPasswordAttempts(), 0));
        devicePolicyManager.setMaximumTimeToLock(Utils.firstNonNull(policy.getMaxScreenLockTimeout(), 0));
        devicePolicyManager.setPasswordMinimumLetters(Utils.firstNonNull(policy.getMinLetters(), 0));
        devicePolicyManager.setPasswordMinimumLowerCase(Utils.firstNonNull(policy.getMinLowerCaseLetters(), 0));
        devicePolicyManager.setPasswordMinimumUpperCase(Utils.firstNonNull(policy.getMinUpperCaseLetters(), 0));
        devicePolicyManager.setPasswordMinimumNonLetter(Utils.firstNonNull(policy.getMinNonLetters(), 0));
        devicePolicyManager.setPasswordMinimumNumeric(Utils.firstNonNull(policy.getMinDigits(), 0));
        devicePolicyManager.setPasswordMinimumSymbols(Utils.firstNonNull(policy.getMinSymbols(), 0));
        devicePolicyManager.setPasswordHistoryLength(Utils.firstNonNull(policy.getHistoryRestriction(), 0));
        devicePolicyManager.setPasswordExpirationTimeout(Utils.firstNonNull(policy.getExpirationTimeout(), 0));
        final String password = policy.getDefaultPassword();
        if (password != null) {
            // Example: SDK 28 with a profile or device owner goes to resetPasswordWithToken. SDK
            // 28 in NORMAL mode, or any SDK below 26, uses setPassword.
            if (Build.VERSION.SDK_INT >= 26 && Utils.getOwnerType(context) != ManagementMode.NORMAL) {
                try {
                    devicePolicyManager.resetPasswordWithToken(policy.getResetPasswordToken(), password);
                } catch (ServiceException e) {
                    ArmLogger.debug(LOGTAG, e);
                }
            } else {
                devicePolicyManager.setPassword(password);
            }
        }
        devicePolicyManager.validateCurrentPassword();
        ArmLogger.debug(LOGTAG, "setPasswordPolicy(), finished enabling password policies");

        return new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
    }

    /**
     * Saves one Wi-Fi network with the SSID, hidden flag and preshared key. A WifiException
     * becomes OTHER. The SSID, not the GUID, is the result identifier.
     */
    private PolicyResult applyWpaAccessPoint(WpaAccessPointPolicy policy) throws PolicyException {
        assert policy.getSsid() != null;
        try {
            ServiceLocator.getNetworkConfigurator().saveNetwork(policy.getSsid(), policy.isHidden(), policy.getPresharedKey());
        } catch (WifiException e) {
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        }
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getSsid());
    }

    /**
     * Creates a launcher shortcut to the policy URL, optionally tied to a named browser package. A
     * named but uninstalled browser fails before any shortcut is attempted. A false return from
     * createWebShortcut fails with OTHER. The title is the result identifier.
     */
    private PolicyResult applyWebShortcut(AppDeployment policy) throws PolicyException {
        final ShortcutCreator shortcutCreator = ServiceLocator.getShortcutCreator();
        // The browser is optional; when one is named it has to be installed
        if (policy.getPackageName() != null
                && !ServiceLocator.getPackageManager().isPackageInstalled(policy.getPackageName())) {
            throw new PolicyException("Target web browser application is not installed", ErrorType.OTHER);
        }
        if (!shortcutCreator.createWebShortcut(policy.getGuid(), policy.getTitle(), policy.getUrl(),
                policy.getPackageName(), policy.getIconBitmap())) {
            throw new PolicyException("Launcher app does not support shortcut policies", ErrorType.OTHER);
        }
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getTitle());
    }

    /**
     * Asks the device policy to require storage encryption and decides by the returned status.
     * ACTIVATING, ACTIVE, ACTIVE_DEFAULT_KEY and ACTIVE_PER_USER count as done: the result is
     * COMPLETED and notification 110 is cancelled. Any other status shows the storage-encryption
     * notification for this GUID and returns IN_PROGRESS. A ServiceException also cancels
     * notification 110 and becomes FEATURE_NOT_SUPPORTED. The devicepolicy PolicyException is left
     * for apply() to map to ADMIN_DISABLED.
     */
    private PolicyResult applyStorageEncryption(StorageEncryptionPolicy policy) throws com.welririo.client.systemservices.devicepolicy.PolicyException, PolicyException {
        // Handle storage encryption policies
        final DevicePolicy devicePolicyManager = PolicyFactory.getDevicePolicy(context);
        final PolicyResult result;
        EncryptionStatus activationState;
        try {
            activationState = devicePolicyManager.setStorageEncryptionRequired();
            if (activationState != EncryptionStatus.ACTIVATING
                    && activationState != EncryptionStatus.ACTIVE
                    && activationState != EncryptionStatus.ACTIVE_DEFAULT_KEY
                    && activationState != EncryptionStatus.ACTIVE_PER_USER) {
                final NotificationHandler storageManager = ServiceLocator.getNotificationHandler();
                storageManager.showStorageEncryptionNotification(policy.getGuid());
                result = new PolicyResult(PolicyStatus.IN_PROGRESS, policy.getGuid());
            } else {
                ArmLogger.debug(LOGTAG, "setStorageEncryptionPolicy(), encryption already active or activating");
                result = new PolicyResult(PolicyStatus.COMPLETED, policy.getGuid());
                ServiceLocator.getNotificationPublisher().cancelNotification(110);
            }
        } catch (ServiceException e) {
            ServiceLocator.getNotificationPublisher().cancelNotification(110);
            throw new PolicyException(e.getMessage(), ErrorType.FEATURE_NOT_SUPPORTED);
        }
        return result;
    }

    /**
     * When enabled, kiosk mode starts for the policy's application package. Hardware keys, status
     * bar, navigation bar, task manager and multi-window settings are then applied in that order,
     * and a failure part-way leaves the earlier ones applied. ServiceException maps to
     * SAFE_NOT_SUPPORTED and the client.samsung ServiceException to OTHER. The application package
     * is the result identifier on both branches.
     */
    private PolicyResult applyKioskMode(KioskModePolicy policy) throws PolicyException {
        try {
            final SecurityManager securityManager = SafeManager.kioskMode();
            // When disabled, only disableKioskMode is called and none of the other kiosk settings are
            // touched.
            if (policy.isEnabled()) {
                securityManager.enableKioskMode(policy.getApplicationPackage());
                securityManager.setDisabledHardwareKeys(policy.getDisabledHardwareKeys());
                securityManager.showStatusBar(policy.isStatusBarVisible());
                securityManager.showNavigationBar(policy.isNavigationBarVisible());
                securityManager.allowTaskManager(policy.isTaskManagerAllowed());
                securityManager.allowMultiWindowMode(policy.isMultiWindowModeAllowed());
            } else {
                securityManager.disableKioskMode();
            }
        } catch (ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce kiosk mode policy, device does not support SAFE 4");
            throw new PolicyException(e.getMessage(), ErrorType.SAFE_NOT_SUPPORTED);
        } catch (com.welririo.client.samsung.ServiceException e) {
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        }
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getApplicationPackage());
    }

    /**
     * Creates an account through SafeManager.exchangeAccounts().createEmailAccount from the policy
     * fields plus the GUID. When the app is device owner, it first tries to allow the system email
     * provider package through the restriction service. The package name is wrapped in a
     * MessageNode list, the same shape setAllowedSystemApplications receives in the AFW handler. A
     * devicepolicy PolicyException from that step is only logged, and account creation still
     * proceeds. A false return fails with OTHER; the email address is the result identifier.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private PolicyResult applyExchangeAccount(ExchangeAccountPolicy2 policy) throws PolicyException {
        try {
            if (ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context))) {
                ArmLogger.debug(LOGTAG, "setExchangeAccountSAFEPolicy(), enabling Samsung email software");
                final MessageNode node = new MessageNode(null, "samsungEmail");
                node.setValue("com.samsung.android.email.provider");
                final List<MessageNode> list = new ArrayList<>();
                list.add(node);

                try {
                    ServiceLocator.getRestrictionService().setAllowedSystemApplications(list);
                } catch (com.welririo.client.systemservices.devicepolicy.PolicyException e) {
                    ArmLogger.warn(LOGTAG, "Unable to" +
                            " enable Samsung email package on device owner");
                }
            }

            if (!SafeManager.exchangeAccounts().createEmailAccount(
                    policy.getEmail(), policy.getUserName(), policy.getDomain(), policy.getServer(),
                    policy.getAccountName(), policy.getDaysToSync(), policy.isUseSsl(),
                    policy.isDefaultAccount(), policy.isSyncCalendar(), policy.isSyncContacts(),
                    policy.isSyncTasks(), policy.isSyncNotes(), policy.getPeakSchedule(),
                    policy.getOffPeakSchedule(), policy.getPeakDays(), policy.getPeakStart(),
                    policy.getPeakEnd(), policy.getRoamingSetting(), policy.getPassword(),
                    policy.getDaysToSyncCalendar(), policy.getGuid())) {
                // This is this package's PolicyException, which neither catch below takes, so it
                // leaves the method unchanged.
                throw new PolicyException("Account saving failed", ErrorType.OTHER);
            }

        } catch (ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce Exchange policy, device does not support SAFE 4");
            throw new PolicyException(e.getMessage(), ErrorType.SAFE_NOT_SUPPORTED);
        } catch (com.welririo.client.samsung.ServiceException e) {
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        }
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getEmail());
    }

    /**
     * Creates an account from the policy's incoming and outgoing server settings through
     * SafeManager.emailAccounts().createExchangeAccount, with the GUID as the last argument. A
     * false return fails with OTHER. ServiceException becomes SAFE_NOT_SUPPORTED and the
     * client.samsung ServiceException becomes OTHER. The email address is the result identifier.
     */
    private PolicyResult applyEmailAccount(EmailAccountPolicy2 policy) throws PolicyException {
        try {
            if (!SafeManager.emailAccounts().createExchangeAccount(policy.getEmailAddress(), policy.getAccountName(),
                    policy.getIncomingUserName(), policy.getIncomingServer(), policy.getIncomingPort(),
                    policy.getIncomingPassword(), policy.getIncomingProtocol(), policy.getOutgoingServer(),
                    policy.getOutgoingPort(), policy.getOutgoingUserName(), policy.getOutgoingPassword(),
                    policy.getIncomingSecurity(), policy.getOutgoingSecurity(),
                    policy.isUserNotificationsEnabled(), policy.isDefaultAccount(),
                    policy.getUserDisplayName(), policy.getGuid())) {
                throw new PolicyException("Account saving failed", ErrorType.OTHER);
            }
        } catch (ServiceException e) {
            ArmLogger.error(LOGTAG, "Failed to enforce Exchange policy, device does not support SAFE 4");
            throw new PolicyException(e.getMessage(), ErrorType.SAFE_NOT_SUPPORTED);
        } catch (com.welririo.client.samsung.ServiceException e) {
            throw new PolicyException(e.getMessage(), ErrorType.OTHER);
        }
        return new PolicyResult(PolicyStatus.COMPLETED, policy.getEmailAddress());

    }

}
