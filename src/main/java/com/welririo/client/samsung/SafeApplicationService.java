/*
 * Applies app restrictions through the enterprise ApplicationPolicy and EnterpriseDeviceManager:
 * force-stop denial, admin-removal denial, silent install and uninstall, and a blacklist or
 * whitelist policy. The policy's installation mode switches between the two lists.
 * getBlackListedPackages reports entries only in mode 1 and getWhiteListedPackages only in mode 0,
 * so where a method reads a list relative to changing the mode decides what it sees. List
 * operations touch only entries owned by the client admin package, found through
 * getEntriesForAdmin. They then enable or disable each installed package to match the new policy.
 * SecurityException from the policy is rethrown as ServiceException SAFE_NOT_ENABLED.
 */
package com.welririo.client.samsung;

import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.text.TextUtils;

import com.welririo.client.engine.container.PackageRestrictionRecord;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.ProfileStore;
import com.welririo.client.systemservices.applications.PackageManagerFacade;
import com.welririo.client.systemservices.devicepolicy.PolicyFactory;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;
import com.welririo.common.Constants.AppListType;
import com.sec.enterprise.AppIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
class SafeApplicationService implements EmailAccountManager {

    private final static String TAG = "SAFEApplicationService";
    /**
     * Used to open the restriction database, reach the device policy and grant runtime
     * permissions. It is set once in the constructor and not reassigned.
     */
    private Context context;

    private final EnterpriseDeviceManager enterpriseDeviceManager;
    /**
     * May stay null. The install, uninstall and list-setting methods check it first and throw
     * SERVICE_NOT_INITIALIZED.
     */
    private final ApplicationPolicy applicationPolicy;

    /**
     * Rejects a null context. A missing application policy is only logged, so construction still
     * succeeds and later checked calls report SERVICE_NOT_INITIALIZED.
     */
    public SafeApplicationService(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("Parameter can't be null");
        }

        this.context = context;

        enterpriseDeviceManager = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
        if (null == applicationPolicy) {
            ArmLogger.warn(TAG, "Unable to get an instance of application policy service");
        }
    }

    /**
     * Reads the force-stop blacklist and changes it only when the state differs, so repeated calls
     * are harmless. A null list counts as empty: with aDenied true the package is added, with
     * false nothing is removed. A null package name is logged and ignored, not thrown.
     */
    @Override
    public void setForceCloseDenied(boolean aDenied, String aPackageName) throws ServiceException {
        if (null == aPackageName) {
            ArmLogger.warn(TAG, "setForceCloseDenied(), package name null");
        } else {
            ArmLogger.debug(TAG, "setForceCloseDenied(), aDenied=" + aDenied + ", aPackageName=" + aPackageName);

            try {
                List<String> appList = applicationPolicy.getPackagesFromForceStopBlackList();

                if (aDenied && (null == appList || !appList.contains(aPackageName))) {
                    ArmLogger.debug(TAG, "setForceCloseDenied(), force close not currently blocked, so block it");
                    applicationPolicy.addPackagesToForceStopBlackList(Arrays.asList(aPackageName));
                } else if (!aDenied && null != appList && appList.contains(aPackageName)) {
                    ArmLogger.debug(TAG, "setForceCloseDenied(), force close currently blocked, so unblock it");
                    applicationPolicy.removePackagesFromForceStopBlackList(Arrays.asList(aPackageName));
                } else {
                    ArmLogger.debug(TAG, "setForceCloseDenied(), force close denied for package " + aPackageName + " already " + aDenied + ", no changes needed");
                }

            } catch (SecurityException e) {
                ArmLogger.debug(TAG, e);
                throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Changing force close denied state");
            }
        }
    }

    /**
     * Same compare-then-set pattern as setForceCloseDenied, but against the per-package
     * admin-removable flag; denied means removable is false. Example: aDenied true and
     * getAdminRemovable returning true leads to setAdminRemovable(false, aPackageName), while a
     * second identical call only logs.
     */
    @Override
    public void setAdminRemovalDenied(boolean aDenied, String aPackageName) throws ServiceException {
        if (null == aPackageName) {
            ArmLogger.warn(TAG, "setAdminRemovalDenied(), package name null");
        } else {
            ArmLogger.debug(TAG, "setAdminRemovalDenied(), aDenied=" + aDenied + ", aPackageName=" + aPackageName);


            try {
                if (aDenied && enterpriseDeviceManager.getAdminRemovable(aPackageName)) {
                    ArmLogger.debug(TAG, "setAdminRemovalDenied(), admin removal not currently denied, so deny it");
                    enterpriseDeviceManager.setAdminRemovable(false, aPackageName);
                } else if (!aDenied && !enterpriseDeviceManager.getAdminRemovable(aPackageName)) {
                    ArmLogger.debug(TAG, "setAdminRemovalDenied(), admin removal currently denied, so allow it");
                    enterpriseDeviceManager.setAdminRemovable(true, aPackageName);
                } else {
                    ArmLogger.debug(TAG, "setAdminRemovalDenied(), admin removal denied for package " + aPackageName + " already " + aDenied + ", no changes needed");
                }
            } catch (SecurityException e) {
                ArmLogger.debug(TAG, e);
                throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Changing admin removal applications denied state");
            }
        }
    }

    /**
     * The package manager facade decides between update and fresh install by aPackageName, but
     * only aFilePath reaches the policy. The caller must therefore pass the name the APK really
     * holds. aUseSDCard only matters for a fresh install, and the policy's boolean result is
     * returned as is.
     */
    @Override
    public boolean installApplication(String aFilePath, String aPackageName, boolean aUseSDCard) throws ServiceException {
        ArmLogger.verbose(TAG, "installApplication(), aFilePath=" + aFilePath + ", aUseSDCard=" + aUseSDCard);
        if (null == applicationPolicy) {
            throw new ServiceException(ServiceException.ErrorType.SERVICE_NOT_INITIALIZED, "Installing application");
        }

        if (TextUtils.isEmpty(aFilePath) || TextUtils.isEmpty(aPackageName)) {
            throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Installing application");
        }

        boolean result = false;
        PackageManagerFacade pmf = ServiceLocator.getPackageManager();

        try {
            if (null == aPackageName) {
                ArmLogger.warn(TAG, "Could not get package name from APK file");
                throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Installing application");
            } else {
                if (pmf.isPackageInstalled(aPackageName)) {
                    // Update
                    ArmLogger.debug(TAG, "Updating existing application, packageName=" + aPackageName);
                    result = applicationPolicy.updateApplication(aFilePath);
                    ArmLogger.debug(TAG, "Update successful: " + result);
                } else {
                    // Install
                    ArmLogger.debug(TAG, "Installing new application, packageName=" + aPackageName);
                    result = applicationPolicy.installApplication(aFilePath, aUseSDCard);
                    ArmLogger.debug(TAG, "Installation successful: " + result);
                }
            }
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Installing application");
        }

        return result;
    }

    @Override
    public boolean uninstallApplication(String aPackageName) throws ServiceException {
        ArmLogger.verbose(TAG, "uninstallApplication(), aPackage=" + aPackageName);

        if (null == applicationPolicy) {
            throw new ServiceException(ServiceException.ErrorType.SERVICE_NOT_INITIALIZED, "Uninstalling application");
        }

        if (TextUtils.isEmpty(aPackageName)) {
            throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Uninstalling application");
        }

        boolean result = false;

        try {
            // If uninstallation is currently disabled for the package, it is enabled first so the
            // uninstall below runs with uninstallation allowed.
            if (!applicationPolicy.getApplicationUninstallationEnabled(aPackageName)) {
                applicationPolicy.setApplicationUninstallationEnabled(aPackageName);
            }

            result = applicationPolicy.uninstallApplication(aPackageName, false);
            ArmLogger.debug(TAG, "Uninstall successful: " + result);
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Uninstalling application");
        }

        return result;
    }

    /**
     * Switches to blacklist policy. It validates, clears this admin's whitelist, enables installed
     * apps not already blacklisted, then blacklists and disables each requested package, and sets
     * mode 1 last.
     */
    @Override
    public void blackListApplications(List<String> aPackageNames) throws ServiceException {
        ArmLogger.verbose(TAG, "blackListApplications(), aPackageNames=" + Utils.listToString(aPackageNames));
        if (null == applicationPolicy) {
            throw new ServiceException(ServiceException.ErrorType.SERVICE_NOT_INITIALIZED, "Blacklisting applications");
        }

        if (null == aPackageNames || aPackageNames.isEmpty()) {
            throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Blacklisting applications");
        }

        // Checks every name before any change, so one system or client package in the list leaves
        // the policy untouched.
        validateNotSystemApplications(aPackageNames);

        try {
            ArmLogger.debug(TAG, "Clearing current whitelist and enabling applications that are not currently blacklisted, because a new blacklist policy is being set");
            // Read while the old mode is still set. If the previous mode was 1, this list is empty
            // and the loop does nothing.
            List<String> whitelist = getWhiteListedPackages();
            whitelist.remove("com.welririo.client.v2"); // Don't touch the client APK at whitelisting
            for (String packageName : whitelist) {
                applicationPolicy.removeAppPackageNameFromWhiteList(packageName);
            }
            // Drops the client entry and the system entries that whitelist mode added, and
            // re-enables those system apps.
            removeNonSystemWhitelistEntries();

            // Non-empty only if the previous mode was 1. Old blacklist entries are skipped so they
            // stay disabled, and nothing is removed from the blacklist here, so new entries are
            // added to the old ones.
            List<String> blacklist = getBlackListedPackages();
            for (String packageName : getInstalledPackages(false)) {
                if (!blacklist.contains(packageName)) {
                    ArmLogger.verbose(TAG, "Enabling application \"" + packageName + "\"");
                    applicationPolicy.setEnableApplication(packageName);
                }
            }

            // Example: with [a, b], a is listed and disabled, then b. A SecurityException on b
            // leaves a already applied.
            for (String packageName : aPackageNames) {
                ArmLogger.debug(TAG, "Disabling application \"" + packageName + "\" because it's blacklisted");
                applicationPolicy.addAppPackageNameToBlackList(packageName);
                applicationPolicy.setDisableApplication(packageName);
            }

            ArmLogger.verbose(TAG, "Setting application installation mode to ALLOW");
            // The mode is switched last, so getBlackListedPackages and getWhiteListedPackages still report the
            // previous list during the steps above.
            applicationPolicy.setApplicationInstallationMode(1);

        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Blacklisting applications");
        }
    }

    /**
     * Counterpart of blackListApplications. It clears this admin's blacklist, whitelists system
     * packages, disables installed apps outside the whitelist, then whitelists and enables each
     * requested package and sets mode 0.
     */
    @Override
    public void whiteListApplications(List<String> aPackageNames) throws ServiceException {
        ArmLogger.verbose(TAG, "whiteListApplications(), aPackageNames=" + Utils.listToString(aPackageNames));
        if (null == applicationPolicy) {
            throw new ServiceException(ServiceException.ErrorType.SERVICE_NOT_INITIALIZED, "Whitelisting applications");
        }

        if (null == aPackageNames || aPackageNames.isEmpty()) {
            throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Whitelisting applications");
        }

        validateNotSystemApplications(aPackageNames);

        try {
            ArmLogger.debug(TAG, "Clearing current blacklist and disabling applications that are not currently whitelisted, because a new whitelist policy is being set");
            for (String packageName : getEntriesForAdmin(applicationPolicy.getAppPackageNamesAllBlackLists())) {
                applicationPolicy.removeAppPackageNameFromBlackList(packageName);
            }
            // System packages are whitelisted and enabled before anything is disabled, so they
            // stay usable under whitelist mode.
            addMissingWhitelistEntries();

            // Read before the mode switch. If mode was already 0, current whitelisted apps stay
            // enabled; otherwise the list is empty and every installed package is disabled until
            // the loop below re-enables the requested ones. Example: installed x, y, z in mode 1,
            // request [y]: x, y and z are disabled, then y is enabled.
            List<String> whitelist = getWhiteListedPackages();
            whitelist.remove("com.welririo.client.v2"); // Don't touch the client APK at whitelisting
            for (String packageName : getInstalledPackages(false)) {
                if (!whitelist.contains(packageName)) {
                    ArmLogger.verbose(TAG, "Disabling application \"" + packageName + "\"");
                    applicationPolicy.setDisableApplication(packageName);
                }
            }

            for (String packageName : aPackageNames) {
                ArmLogger.debug(TAG, "Enabling application \"" + packageName + "\" because it's whitelisted");
                applicationPolicy.addAppPackageNameToWhiteList(packageName);
                applicationPolicy.setEnableApplication(packageName);
            }

            ArmLogger.verbose(TAG, "Setting application installation mode to DISALLOW");
            applicationPolicy.setApplicationInstallationMode(0);
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Whitelisting applications");
        }
    }

    @Override
    public void removeApplicationFromWhitelist(String aPackageName) throws ServiceException {
        ArmLogger.verbose(TAG, "removeApplicationFromWhitelist(), aPackageName=" + aPackageName);
        if (null == applicationPolicy) {
            throw new ServiceException(ServiceException.ErrorType.SERVICE_NOT_INITIALIZED, "Removing applications from whitelist");
        }

        if (TextUtils.isEmpty(aPackageName)) {
            throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Removing applications from whitelist");
        }

        // System packages return without change, since whitelist mode keeps them listed through
        // addMissingWhitelistEntries.
        if (ServiceLocator.getPackageManager().isSystemPackage(aPackageName)) {
            return;
        }

        try {
            ArmLogger.debug(TAG, "Removing application \"" + aPackageName + "\" from whitelist");
            applicationPolicy.removeAppPackageNameFromWhiteList(aPackageName);
            // Read after the removal while mode is still 0, so it holds the remaining non-system
            // entries.
            List<String> whitelist = getWhiteListedPackages();
            whitelist.remove("com.welririo.client.v2"); // Don't touch the client APK at whitelisting

            // No non-system entries are left, so whitelist mode is dropped. getBlackListedPackages still
            // sees mode 0 and returns empty, so every installed app except the client is enabled.
            if (whitelist.isEmpty()) {
                removeNonSystemWhitelistEntries();
                ArmLogger.debug(TAG, "Whitelist is now empty, setting application installation mode to ALLOW");

                List<String> blacklist = getBlackListedPackages();
                for (String packageName : getInstalledPackages(false)) {
                    if (!blacklist.contains(packageName)) {
                        ArmLogger.verbose(TAG, "Enabling application \"" + packageName + "\"");
                        applicationPolicy.setEnableApplication(packageName);
                    }
                }
                applicationPolicy.setApplicationInstallationMode(1);
            } else {
                // Other whitelisted apps remain, so whitelist mode stays and only this app is
                // disabled.
                applicationPolicy.setDisableApplication(aPackageName);
            }
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Removing applications from whitelist");
        }
    }

    @Override
    public void removeApplicationFromBlacklist(String aPackageName) throws ServiceException {
        ArmLogger.verbose(TAG, "removeApplicationFromBlacklist(), aPackageName=" + aPackageName);
        if (null == applicationPolicy) {
            throw new ServiceException(ServiceException.ErrorType.SERVICE_NOT_INITIALIZED, "Removing applications from blacklist");
        }

        if (TextUtils.isEmpty(aPackageName)) {
            throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Removing applications from blacklist");
        }

        if (ServiceLocator.getPackageManager().isSystemPackage(aPackageName)) {
            return;
        }

        try {
            ArmLogger.debug(TAG, "Removing application \"" + aPackageName + "\" from blacklist");
            applicationPolicy.removeAppPackageNameFromBlackList(aPackageName);
            applicationPolicy.setEnableApplication(aPackageName);

            List<String> whitelist = getWhiteListedPackages();
            whitelist.remove("com.welririo.client.v2"); // Don't touch the client APK at whitelisting

            // In whitelist mode getBlackListedPackages is always empty, so this branch runs. The app
            // enabled above is then disabled again unless it is whitelisted.
            if (getBlackListedPackages().isEmpty()) {
                // Both lists are empty here, so only the client and system whitelist entries are
                // cleaned up and the mode is left as it was.
                if (whitelist.isEmpty()) {
                    removeNonSystemWhitelistEntries();
                } else {
                    ArmLogger.debug(TAG, "Blacklist is now empty, but whitelist contains applications. Setting application installation mode to DISALLOW.");
                    // A non-empty whitelist implies mode 0, so this re-applies whitelist mode:
                    // every installed package outside it is disabled, including the one just
                    // enabled above.
                    for (String packageName : getInstalledPackages(false)) {
                        if (!whitelist.contains(packageName)) {
                            ArmLogger.verbose(TAG, "Disabling application \"" + packageName + "\"");
                            applicationPolicy.setDisableApplication(packageName);
                        }
                    }
                    applicationPolicy.setApplicationInstallationMode(0);
                }
            }
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Removing applications from blacklist");
        }
    }

    /**
     * Removes from this admin's whitelist the client entry, matched ignoring case, and every entry
     * found in the system package list. Other entries stay. Removed system apps are enabled again;
     * the client is only taken off the list. Called when leaving whitelist mode.
     */
    private void removeNonSystemWhitelistEntries() {
        List<String> systemPackages = ServiceLocator.getPackageManager().listSystemPackages();

        for (String packageName : getEntriesForAdmin(applicationPolicy.getAppPackageNamesAllWhiteLists())) {
            if (packageName.equalsIgnoreCase("com.welririo.client.v2")) {
                // Always remove the client APK at this point.
                applicationPolicy.removeAppPackageNameFromWhiteList(packageName);
            } else if (systemPackages.contains(packageName)) {
                // Remove system APKs that were added to the whitelist.
                applicationPolicy.removeAppPackageNameFromWhiteList(packageName);
                applicationPolicy.setEnableApplication(packageName); // Re-enable system app.
            }
        }
    }

    // Adds the system packages that are missing from the whitelist and enables them
    private void addMissingWhitelistEntries() {
        List<String> systemPackages = ServiceLocator.getPackageManager().listSystemPackages();
        // Holds only this admin's entries, so a system package whitelisted by another admin is
        // still added here.
        List<String> List = getEntriesForAdmin(applicationPolicy.getAppPackageNamesAllWhiteLists());

        for (String packageName : systemPackages) {
            if (!List.contains(packageName)) {
                applicationPolicy.addAppPackageNameToWhiteList(packageName);
                applicationPolicy.setEnableApplication(packageName);
            }
        }
    }

    /**
     * Leaves whitelist mode. Non-system entries go first, then the client and system entries; each
     * installed non-system app is then matched against the blacklist before mode 1 is set.
     */
    @Override
    public void clearWhitelist() throws ServiceException {
        ArmLogger.verbose(TAG, "clearWhitelist()");

        try {
            List<String> whitelist = getWhiteListedPackages();
            whitelist.remove("com.welririo.client.v2");
            for (String packageName : whitelist) {
                applicationPolicy.removeAppPackageNameFromWhiteList(packageName);
            }
            removeNonSystemWhitelistEntries();

            PackageManagerFacade pmf = ServiceLocator.getPackageManager();
            // The mode has not changed yet. If it was 0, this list is empty and every non-system
            // app is enabled; the disable branch runs only when mode was already 1.
            List<String> blacklist = getBlackListedPackages();
            for (String pkg : getInstalledPackages(false)) {
                if (!pmf.isSystemPackage(pkg)) {
                    if (!blacklist.contains(pkg)) {
                        ArmLogger.verbose(TAG, "Enabling application \"" + pkg + "\" because whitelists have been cleared");
                        applicationPolicy.setEnableApplication(pkg);
                    } else {
                        ArmLogger.verbose(TAG, "Disabling application \"" + pkg + "\" because whitelists have been cleared but this application is part of the blacklist that is becoming active.");
                        applicationPolicy.setDisableApplication(pkg);
                    }
                }
            }

            ArmLogger.debug(TAG, "Whitelist was cleared, setting application installation mode to ALLOW");
            applicationPolicy.setApplicationInstallationMode(1);
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Removing applications from whitelist");
        }
    }

    @Override
    public void clearBlacklist() throws ServiceException {
        ArmLogger.verbose(TAG, "clearBlacklist()");

        try {
            for (String packageName : getEntriesForAdmin(applicationPolicy.getAppPackageNamesAllBlackLists())) {
                applicationPolicy.removeAppPackageNameFromBlackList(packageName);
            }

            PackageManagerFacade pmf = ServiceLocator.getPackageManager();
            // Still read under the old mode, so it is non-empty only if mode was 0. In that case
            // apps outside it are disabled below.
            List<String> whitelist = getWhiteListedPackages();

            whitelist.remove("com.welririo.client.v2");

            for (String pkg : getInstalledPackages(false)) {
                if (!pmf.isSystemPackage(pkg)) {
                    // An empty whitelist means no list stays in force, so every non-system app is
                    // enabled.
                    if (whitelist.isEmpty() || whitelist.contains(pkg)) {
                        ArmLogger.verbose(TAG, "Enabling application \"" + pkg + "\" because blacklists have been cleared");
                        applicationPolicy.setEnableApplication(pkg);
                    } else {
                        ArmLogger.verbose(TAG, "Disabling application \"" + pkg + "\" because blacklists have been cleared but this application is not part of the whitelist that is becoming active.");
                        applicationPolicy.setDisableApplication(pkg);
                    }
                }
            }

            // Client and system entries are always removed, then system packages are re-added and
            // enabled when a whitelist stays in force.
            removeNonSystemWhitelistEntries();
            if (!whitelist.isEmpty()) {
                addMissingWhitelistEntries();
            }

            // Example: a remaining whitelist [a] gives mode 0, and an empty one gives mode 1.
            applicationPolicy.setApplicationInstallationMode(whitelist.isEmpty() ? 1 : 0);
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Removing applications from blacklist");
        }
    }

    @Override
    public List<String> getBlackListedPackages() throws ServiceException {
        List<String> result = new ArrayList<String>();
        ArmLogger.verbose(TAG, "getBlackListedPackages()");

        try {
            if (applicationPolicy.getApplicationInstallationMode() == 1) {
                result = getEntriesForAdmin(applicationPolicy.getAppPackageNamesAllBlackLists());
            }
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Getting blacklisted applications");
        }

        return result;
    }

    /**
     * Get list of non-system packages in the whitelist.
     */
    @Override
    public List<String> getWhiteListedPackages() throws ServiceException {
        List<String> result = new ArrayList<String>();
        ArmLogger.verbose(TAG, "getWhiteListedPackages()");

        try {
            // Only in mode 0. System packages are filtered out, but the client entry is not, which
            // is why callers remove it themselves.
            if (applicationPolicy.getApplicationInstallationMode() == 0) {
                PackageManagerFacade pmf = ServiceLocator.getPackageManager();
                for (String s : getEntriesForAdmin(applicationPolicy.getAppPackageNamesAllWhiteLists())) {
                    if (!pmf.isSystemPackage(s)) {
                        result.add(s);
                    }
                }
            }
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Getting whitelisted applications");
        }

        return result;
    }

    @Override
    public List<String> getDenyForceStopPackages() throws ServiceException {
        ArmLogger.verbose(TAG, "getDenyForceStopPackages()");

        try {
            List<String> list = applicationPolicy.getPackagesFromForceStopBlackList();
            if (null == list) {
                return new ArrayList<String>();
            }
            list.remove("com.welririo.client.v2"); // Don't touch the client APK at this point.
            return list;
        } catch (SecurityException e) {
            ArmLogger.debug(TAG, e);
            throw new ServiceException(ServiceException.ErrorType.SAFE_NOT_ENABLED, "Getting force stop denied applications");
        }
    }

    @Override
    public List<String> getDenyAdminRemovalPackages() throws ServiceException {
        List<String> result = new ArrayList<String>();
        List<String> disabledAppList = new ArrayList<String>();

        ProfileStore mProfileStore = DatabaseFactory.createAppRestrictionDatabase(this.context);
        try {
            for (PackageRestrictionRecord r : mProfileStore.loadByFilter(AppListType.DENY_ADMIN_REMOVAL_APPLICATIONS)) {
                disabledAppList.add(r.getPackageName());
            }

            for (String packageName : PolicyFactory.getDevicePolicy(this.context).getActiveAdminPackages()) {
                if (disabledAppList.contains(packageName)) {
                    setAdminRemovalDenied(true, packageName);
                }

                if (!"com.welririo.client.v2".equalsIgnoreCase(packageName)) {
                    if (!enterpriseDeviceManager.getAdminRemovable(packageName)) {
                        result.add(packageName);
                    }
                }
            }

        } finally {
            // The store is closed even when setAdminRemovalDenied throws ServiceException.
            mProfileStore.close();
        }

        return result;
    }

    /**
     * Find the entries that the client package has set in the given lists.
     *
     * @param list (entries of all admins)
     * @return entries of the client package, or an empty list.
     */
    private List<String> getEntriesForAdmin(List<AppControlInfo> list) {
        List<String> appList = null;
        if (null != list) {
            for (AppControlInfo c : list) {
                if (c.adminPackageName.equalsIgnoreCase("com.welririo.client.v2")) {
                    appList = c.entries;
                    break;
                }
            }
        }

        // Avoid null
        if (null == appList) {
            appList = new ArrayList<String>();
        }

        return appList;
    }

    /**
     * Throws INVALID_PARAMETERS on the first system package or client name, compared ignoring case
     * for the client.
     */
    private void validateNotSystemApplications(List<String> aPackageNames) throws ServiceException {
        PackageManagerFacade pmf = ServiceLocator.getPackageManager();

        for (String packageName : aPackageNames) {
            if (pmf.isSystemPackage(packageName) || "com.welririo.client.v2".equalsIgnoreCase(packageName)) {
                throw new ServiceException(ServiceException.ErrorType.INVALID_PARAMETERS, "Cannot set a restriction to a system application: \"" + packageName + "\"");
            }
        }
    }

    /**
     * Get list of installed packages, excluding the client itself.
     *
     * @param aEnabledOnly - Select only enabled packages
     */
    private List<String> getInstalledPackages(boolean aIncludeSystemApps) {
        List<String> packageList = ServiceLocator.getPackageManager().listPackages(aIncludeSystemApps);
        packageList.remove("com.welririo.client.v2"); // Don't touch the client APK at this point.
        return packageList;
    }

    @Override
    public boolean grantRuntimePermissions(List<String> packageNames) {
        // Stays true when the SDK is older than 5.6 or the policy service is missing
        boolean result = true;
        try {
            EnterpriseDeviceManager edm = new EnterpriseDeviceManager(this.context);
            if (edm.getEnterpriseSdkVer().ordinal() >= EnterpriseDeviceManager.EnterpriseSdkVersion.ENTERPRISE_SDK_VERSION_5_6.ordinal()) {
                String packageName = this.context.getPackageName();
                EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) this.context.getSystemService("enterprise_policy");
                AppIdentity identity = new AppIdentity(packageName, (String) null);
                if (enterpriseDeviceManager != null) {
                    ArmLogger.debug(TAG, "Granting runtime permissions using KNOX");
                    ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();

                    try {
                        int error = applicationPolicy.applyRuntimePermissions(identity, packageNames, 1);
                        if (error == 0) {
                            ArmLogger.debug(TAG, "Granted runtime permissions successfully");
                            return true;
                        } else {
                            ArmLogger.error(TAG, "Failed to grant runtime permissions to self");
                        }
                    } catch (Exception e) {
                        ArmLogger.error(TAG, e, "Failed to grant runtime permissions to self");
                    }
                    result = false;
                }
            }
        } catch (Throwable t) {
            ArmLogger.warn(TAG, "Device does not support Samsung's SAFE API version 5.6");
        }

        return result;
    }
}
