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
     * Adds application.
     * @param aGuid          Application guid
     * @param aTitle        Application title
     * @param aUrl          Application source
     * @param aSize         Application size
     * @param aAppSource    Application source type
     * @param aIdentifier   Application package name
     * @param aRequired     Required flag
     * @param aVersion      Application version
     * @param aChecksum     Application checksum
     */
    void addApplication(String aGuid, String aTitle, String aUrl, long aSize, Constants.AppSource aAppSource, String aIdentifier, boolean aRequired, String aVersion, String aChecksum);

    /**
     * Adds application deployment.
     *
     * @param aGuid         Application guid
     * @param aTargetPath   Application path
     * @param aDownloadId   Download id
     */
    void addDeployment(String aGuid, String aTargetPath, long aDownloadId);

    /**
     * Removes application.
     *
     * @param aGuid         Application guid
     */
    void removeApplication(String aGuid);

    boolean isEnabled();
}
