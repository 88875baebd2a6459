package com.welririo.client.systemservices.files;

/**
 * File deployment lifecycle: installFile starts a download, installDownloadedFile finishes it once
 * that download is done, and uninstallFile removes a file. The remaining two methods act on stored
 * deployment records.
 */
public interface FileDeployer {
	/**
	 * Starts downloading file to be deployed.
	 * @param aFileName - file name
	 * @param aPathName - filesystem path
	 * @param aDeploymentId - deployment ID
	 * @param aFileUrl - location of the file
	 * @param aChecksum - checksum of the file
	 * @param aFileSize - size in bytes of the file
	 * @param aExtract - set to true if archive is to be extracted
	 */
	public abstract void installFile(String aFileName, String aPathName, Long aDeploymentId, String aFileUrl, String aChecksum, String aFileGuid, long aFileSize, boolean aExtract);

	/**
	 * Uninstalls previously deployed file.
	 * @param aFileName
	 * @param aPathName
	 * @param aDeploymentId
	 * @param aFileUrl
	 * @param aExtract
	 */
	public abstract void uninstallFile(String aFileName, String aPathName, Long aDeploymentId, String aFileUrl, String aFileGuid, boolean aExtract);

	/**
	 * Saves downloaded file
	 * @param aDownloadId
	 */
	public abstract void installDownloadedFile(long aDownloadId);

	/**
	 * Updates the status of deployments whose downloads have finished.
	 * @return true if any deployment status changed
	 */
	public abstract boolean processIncompleteDeployments();

	/**
	 * Removes deployed files listed in the deployment database and deletes their records.
	 */
	public abstract void removeDeployedFiles();
}
