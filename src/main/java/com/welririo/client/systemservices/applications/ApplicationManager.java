package com.welririo.client.systemservices.applications;

import com.welririo.client.engine.messages.AfwAppConfig;
import com.welririo.common.Constants;

import java.util.List;

/**
 * Manages application deployments. The implementation is built by
 * ApplicationComponents.createApplicationManager. Status updates identify an application by
 * package name, and download callbacks use the DownloadManager id taken from the completion
 * broadcast.
 */
public interface ApplicationManager {

    /**
     * Takes the application entries of an AfwAppConfig message to deploy.
     */
    void processDeployments(List<AfwAppConfig.ApplicationEntry> aEntities);

    /**
     * Called when the client itself is updated.
     */
    boolean onClientUpdated();

    /**
     * Update application status.
     * @param aStatus           Current status.
     * @param aDeploymentType   Deployment type
     * @param aIdentifier       Application package name
     * @param aErrorCode        Error code
     * @param aErrorMessage     Error message
     */
    void updateStatus(Constants.InstallStatus aStatus, Constants.DeploymentAction aDeploymentType, String aIdentifier, int aErrorCode, String aErrorMessage);

    /**
     * Handles download complete
     * @param aDownloadId  Download identifier
     */
    void handleDownloadComplete(long aDownloadId);

    /**
     * Suggests installing an application.
     * @param aPackageName        Application package name
     * @param aApplicationName    Application name
     * @param aLaunchIconUrl      Application icon URL
     * @param aDeploymentId       Deployment id
     * @param aInstallationMethod Application source type
     * @param aPackageUrl         Package download URL
     * @param aRemoveOnDisable    Removed when the client is disabled
     * @param aInstallReferrer    Install referrer
     * @param aChecksum           Package checksum
     */
    void suggestApplicationInstallation(String aPackageName, String aApplicationName, String aLaunchIconUrl, long aDeploymentId, Constants.AppSource aInstallationMethod, String aPackageUrl, boolean aRemoveOnDisable, String aInstallReferrer, String aChecksum);

    /**
     * Suggests uninstalling an application.
     *
     * @param aPackageName      Application package name
     * @param aApplicationName  Application name
     * @param aDeploymentId     Deployment id
     */
    void suggestApplicationUninstallation(String aPackageName, String aApplicationName, long aDeploymentId);

    /**
     * Removes application.
     *
     * @param aPackageName  Application package name
     */
    void removeApplication(String aPackageName);

    boolean processIncompleteDeployments();
}
