/*
 * Interface for package-level app policy on the device: white and black lists with add, remove,
 * clear and read calls, install and uninstall, per-package flags that deny admin removal or
 * force-close, and runtime permission grants.
 */
package com.welririo.client.samsung;

import java.util.List;

/**
 * Application policy operations keyed by package name. Every method except
 * grantRuntimePermissions declares ServiceException.
 */
public interface EmailAccountManager {

    void removeApplicationFromWhitelist(String aPackageName) throws ServiceException;

    void setAdminRemovalDenied(boolean aDenied, String aPackageName) throws ServiceException;

    void setForceCloseDenied(boolean aDenied, String aPackageName) throws ServiceException;

    /**
     * Uninstall and install return a boolean result, while list and flag changes return nothing.
     */
    boolean uninstallApplication(String aPackageName) throws ServiceException;

    boolean grantRuntimePermissions(List<String> aPermissions);

    /**
     * The four getters read back the white list, deny-admin-removal, black list and
     * deny-force-stop package lists.
     */
    List<String> getWhiteListedPackages() throws ServiceException;

    List<String> getDenyAdminRemovalPackages() throws ServiceException;

    List<String> getBlackListedPackages() throws ServiceException;

    List<String> getDenyForceStopPackages() throws ServiceException;

    void whiteListApplications(List<String> aPackageNames) throws ServiceException;

    /**
     * Returns whether the installation succeeded.
     */
    boolean installApplication(String aFilePath, String aPackageName, boolean aUseSDCard) throws ServiceException;

    void removeApplicationFromBlacklist(String aPackageName) throws ServiceException;

    void clearWhitelist() throws ServiceException;

    void clearBlacklist() throws ServiceException;

    void blackListApplications(List<String> aPackageNames) throws ServiceException;
}
