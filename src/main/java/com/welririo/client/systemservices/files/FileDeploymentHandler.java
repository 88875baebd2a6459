/*
 * Records file deployment and removal requests in the file deployment database and carries them
 * out through the Android DownloadManager and the shared FileStorage. installFile enqueues a
 * download and saves an IN_PROGRESS record holding the download id. installDownloadedFile later
 * loads that record by the id, verifies the checksum and the target, then copies or unzips the
 * file under the storage base directory. uninstallFile saves an UNDEPLOYMENT record and deletes
 * the file at once. Every outcome goes through updateDeploymentStatus, while
 * processIncompleteDeployments and removeDeployedFiles sweep the stored records.
 */
package com.welririo.client.systemservices.files;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welririo.client.engine.container.DownloadFileRecord;
import com.welririo.client.engine.database.ConfigStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.OperationStatus;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Each method opens a store from DatabaseFactory and closes it before returning. installFile,
 * uninstallFile and installDownloadedFile close theirs before updateDeploymentStatus opens a new
 * one.
 */
public class FileDeploymentHandler implements FileDeployer {
    private static final String TAG = "FileDeploymentHandler";

    private final Context context;

    /**
     * A null context is rejected here rather than failing later in a database, resource or
     * DownloadManager call.
     */
    public FileDeploymentHandler(Context aContext) {
        if (aContext == null)
            throw new IllegalArgumentException("Parameters can't be NULL");

        context = aContext;
    }

    @Override
    public void installFile(String aFileName, String aPathName, Long aDeploymentId, String aFileUrl, String aChecksum, String aFileGuid, long aFileSize, boolean aExtract) {
        ArmLogger.debug(TAG,"installFile(), aFileName=" + aFileName +
    					", aPathName=" + aPathName +
    					", aDeploymentId=" + aDeploymentId +
    					", aFileUrl=" + aFileUrl +
    					", aFileSize=" + aFileSize +
    					", aExtract=" + aExtract);

        // The download is enqueued before the record exists. The id it returns is saved on the
        // record and is the key installDownloadedFile uses to find it.
        long downloadId = Utils.enqueueDownload(context, Uri.parse(aFileUrl), false);

        ConfigStore folderStore = DatabaseFactory.createFileDeploymentDatabase(context);
    	DownloadFileRecord record = new DownloadFileRecord();
        record.setFileName(aFileName);
        record.setFilePath(aPathName);
        record.setFileUrl(aFileUrl);
        record.setFileSize(aFileSize);
        record.setChecksum(aChecksum);
        record.setExtractArchive(aExtract);
        record.setCurrentStatusReported(false);
        // Timestamps are taken in UTC, here and on every later status change.
        record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        record.setDeploymentId(aDeploymentId);
        record.setDownloadId(downloadId);
        record.setDeploymentType(DeploymentAction.DEPLOYMENT);
        record.setStatus(OperationStatus.IN_PROGRESS);
        record.setFileGuid(aFileGuid);
        folderStore.saveItem(record);
        folderStore.close();
    }

    @Override
    public void uninstallFile(String aFileName, String aPathName, Long aDeploymentId, String aFileUrl, String aFileGuid, boolean aExtract) {
    	ArmLogger.debug(TAG,"uninstallFile(), aFileName=" + aFileName +
                            ", aPathName=" + aPathName +
                            ", aDeploymentId=" + aDeploymentId +
                            ", aFileUrl=" + aFileUrl +
                            ", aExtract=" + aExtract);
    	
        // Removal records carry no download id, size or checksum. The record is saved first so
        // that updateDeploymentStatus below can find it by deployment id.
        ConfigStore folderStore = DatabaseFactory.createFileDeploymentDatabase(context);
    	DownloadFileRecord record = new DownloadFileRecord();
        record.setFileName(aFileName);
        record.setFilePath(aPathName);
        record.setFileUrl(aFileUrl);
        record.setCurrentStatusReported(false);
        record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        record.setDeploymentId(aDeploymentId);
        record.setDeploymentType(DeploymentAction.UNDEPLOYMENT);
        record.setStatus(OperationStatus.IN_PROGRESS);
        record.setFileGuid(aFileGuid);
        folderStore.saveItem(record);
		folderStore.close();
		
    	// Removal of an extracted archive fails at once with code 9, and storage is not touched.
    	if (aExtract) // Archive extraction not supported 
    		updateDeploymentStatus(OperationStatus.FAILED, DeploymentAction.UNDEPLOYMENT, aDeploymentId, aFileName, 9, context.getString(R.string.file_deployment_error_removing_file, context.getString(R.string.file_deployment_error_reason_archive)));
    	else {
			FileStorage storage = ServiceLocator.getFileStore();
        	// normalizePath adds a leading and a trailing slash, so path "docs" with name "a.txt"
        	// gives base directory + "/docs/a.txt".
        	String path = normalizePath(record.getFilePath());
    		String fullPath = storage.getBaseDirectory()+ path + record.getFileName();
            // Any ".." segment fails the removal with code 7 before exists or deletePath runs.
            if (!isWithinBaseDirectory(path + record.getFileName())) {
                updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), record.getFileName(), 7, context.getString(R.string.file_deployment_error_removing_file, "path is outside the base directory"));
                return;
            }
            // A file that is already absent counts as removed and is reported COMPLETED with code
            // 0.
            boolean exists = storage.exists(fullPath);
            if (exists) {
                try {
                    // A false return fails with code 8 and an empty description. A thrown
                    // FileOperationException fails with code 7 and its message.
                    boolean deleted = storage.deletePath(fullPath);
                    if (deleted)
                        updateDeploymentStatus(OperationStatus.COMPLETED, record.getDeploymentType(), record.getDeploymentId(), record.getFileName(), 0, "");
                    else
                        updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), record.getFileName(), 8, "");
                } catch (FileOperationException e) {
                    updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), record.getFileName(), 7, context.getString(R.string.file_deployment_error_removing_file, e.getErrorMessage()));
                }
            }
            else
                updateDeploymentStatus(OperationStatus.COMPLETED, record.getDeploymentType(), record.getDeploymentId(), record.getFileName(), 0, "");
        }
    }

    @Override
    public void installDownloadedFile(long aDownloadId) {
    	ArmLogger.debug(TAG,"installDownloadedFile(), aDownloadId=" + aDownloadId);

    	ConfigStore folderStore = DatabaseFactory.createFileDeploymentDatabase(context);
        // The lookup uses the download id, not the deployment id. The store is closed first
        // because status updates open their own; if the id is unknown, nothing happens.
        DownloadFileRecord record = folderStore.getById(aDownloadId);
        folderStore.close();
		if (record != null) {
			String path = normalizePath(record.getFilePath());
			String fileName = record.getFileName();
			// Null means the download has no row or did not succeed; in the second case
			// getDownloadedUri has already marked the deployment FAILED.
			Uri downloadUri = getDownloadedUri(aDownloadId, record.getDeploymentId(), fileName);
			if (downloadUri != null) {
				FileStorage storage = ServiceLocator.getFileStore();
				String fullPath = storage.getBaseDirectory()+ path + fileName;
				try {
					// The checksum is computed over the downloaded content and skipped when the
					// record has none. The checks run in order: checksum mismatch (code 6), a ".."
					// segment (code 5), then an existing folder at the target (code 5).
					String archiveChecksum = storage.calculateChecksum(context, downloadUri);
					if ((record.getChecksum() != null) && !archiveChecksum.equalsIgnoreCase(record.getChecksum())) 
				    	updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), fullPath, 6, context.getString(R.string.file_deployment_error_checksum_mismatch, archiveChecksum, record.getChecksum()));
					else if (!isWithinBaseDirectory(path + fileName))
				    	updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), fullPath, 5, context.getString(R.string.file_deployment_error_copy_error, "destination is outside the base directory"));
					else if (storage.exists(fullPath) && storage.isDirectory(fullPath))
				    	updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), fullPath, 5, context.getString(R.string.file_deployment_error_copy_error, "destination already exists and it is a folder"));
					else {
						// Archives unzip into the normalized directory, so the record's file name
						// is not part of the extraction target.
						if (record.isExtractArchive())
							storage.extractZipUri(context,downloadUri, storage.getBaseDirectory() + path);
						else
                            storage.copyUriToFile(context, downloadUri, fullPath, record.getFileName(), true);
						
				    	// fullPath fills updateDeploymentStatus's file-name parameter, which it
				    	// uses only in log lines.
				    	updateDeploymentStatus(OperationStatus.COMPLETED, record.getDeploymentType(), record.getDeploymentId(), fullPath, 0, "");
					}
				} catch (FileOperationException e) {
					// A storage failure while checksumming, copying or extracting is recorded as
					// code 5 with the exception's message.
					updateDeploymentStatus(OperationStatus.FAILED, record.getDeploymentType(), record.getDeploymentId(), fullPath, 5, e.getErrorMessage());
				}
			}
		}
    }
    
    /**
     * Examples: null and "" become "/", "a/b" becomes "/a/b/", and "/a/" stays as it is, so a file
     * name can be appended directly.
     */
    private String normalizePath(String path) {
    	if (path == null)
    		path = "/";
    	if (!path.startsWith("/")) 
			path = "/" + path;
    	if (!path.endsWith("/")) 
			path = path + "/"; 
		return path;    			
    }

    /**
     * Splits on forward and back slashes and rejects only segments that equal "..". For
     * "/docs/../x" the segments are "", "docs", "..", "x", so the result is false; a name like
     * "..a" passes.
     */
    private boolean isWithinBaseDirectory(String aRelativePath) {
        for (String segment : aRelativePath.split("[/\\\\]")) {
            if (segment.equals(".."))
                return false;
        }
        return true;
    }
    
    /**
     * Returns the local URI only for STATUS_SUCCESSFUL, and null when there is no row or the
     * download did not succeed.
     */
    private Uri getDownloadedUri(long aDownloadId, long aDeploymentId, String aFileName) {
    	Uri uri = null;

	    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(aDownloadId);
		Cursor cursor = dm.query(query);
		if (cursor.moveToFirst()){
		    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			int fileSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
			    String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			    uri = Uri.parse(uriString);
			    ArmLogger.debug(TAG,"getDownloadedUri(), uri=" + uri + ", size=" + fileSize);
			} else {
			    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
		    	ArmLogger.warn(TAG,"Download not successful, aFileName="+aFileName+", status="+status+", reason="+reason);
		    	// An unsuccessful download marks the deployment FAILED with code 4, and the
		    	// DownloadManager status and reason codes are formatted into the message.
		    	updateDeploymentStatus(OperationStatus.FAILED, DeploymentAction.DEPLOYMENT, aDeploymentId, aFileName, 4, context.getString(R.string.file_deployment_error_download_error, status, reason));
			}
		}
		if (!cursor.isClosed())
			cursor.close();

		return uri;
    }
    
	/**
	 * Finds the record by deployment id; without one, it only logs and saves nothing. aFileName
	 * appears only in log output.
	 */
	public void updateDeploymentStatus(OperationStatus aStatus, DeploymentAction aDeploymentType, long aDeploymentId, String aFileName, int aErrorCode, String aErrorDescription) {
    	ArmLogger.debug(TAG,"updateDeploymentStatus(), aDeploymentId=" + aDeploymentId + ", aFileName=" + aFileName + ", aStatus=" + aStatus + ", aErrorDescription=" + aErrorDescription);
    	ConfigStore folderStore = DatabaseFactory.createFileDeploymentDatabase(context);
    	DownloadFileRecord record = folderStore.getByKey(aDeploymentId);
    	if(record!=null){
            record.setStatus(aStatus);
            record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            record.setCurrentStatusReported(false);
            record.setErrorCode(aErrorCode);
            record.setErrorDescription(aErrorDescription);
            folderStore.saveItem(record);
            ArmLogger.debug(TAG, "Successfully updated deployment status of file " + aFileName + " to " + aStatus + " (id " + aDeploymentId + ", type " + aDeploymentType + ")");
            // COMPLETED and FAILED are final states: the client is woken, and for deployments the
            // finished download is removed from DownloadManager storage.
            if (aStatus == OperationStatus.FAILED || aStatus == OperationStatus.COMPLETED) {
            	Utils.wakeUpClient();
            	
            	// Free downloaded files from download manager storage
           		if (aDeploymentType == DeploymentAction.DEPLOYMENT) {
            		try {
                    	Long downloadId = record.getDownloadId();
                	    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            			// Records without a positive download id skip the removal. A
            			// DownloadManager exception is only logged, and the status already saved
            			// stays.
            			if ((downloadId != null) && (downloadId > 0)) {
            				int removed = dm.remove(downloadId);
            				ArmLogger.debug(TAG,"Removed " + removed + " finished downloads");
            			}
            		} catch (Exception e) {
            			ArmLogger.warn(TAG,e,"Unable to remove download from download manager");
            		}
            	}
            }
        }else {
            ArmLogger.debug(TAG, "Failed to update deployment status of package " + aFileName + " to " + aStatus);
        }
    	
    	folderStore.close();
   	}

    @Override
    public boolean processIncompleteDeployments() {
    	ArmLogger.debug(TAG,"processIncompleteDeployments()");
    	boolean statusChanged = false;

    	ConfigStore folderStore = DatabaseFactory.createFileDeploymentDatabase(context);
        List<DownloadFileRecord> records = folderStore.getPending();
        
    	for (DownloadFileRecord record : records) {
    		ArmLogger.debug(TAG,"processIncompleteDeployments(), checking incomplete deployment of file " + record.getFileName());

    	    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    		DownloadManager.Query query = new DownloadManager.Query();
    		query.setFilterById(record.getDownloadId());
    		Cursor cursor = dm.query(query);
    		
    		if (cursor.moveToFirst()) {
    		    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
    		    if ((status == DownloadManager.STATUS_SUCCESSFUL) || (status == DownloadManager.STATUS_FAILED)) { // Download finished or failed, set status
            		ArmLogger.debug(TAG,"processIncompleteDeployments(), downloading of file " + record.getFileName() + " has finished, updating status");

            		record.setStatus(status == DownloadManager.STATUS_SUCCESSFUL ? OperationStatus.COMPLETED : OperationStatus.FAILED);
    	            record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
    	            record.setCurrentStatusReported(false);
    	            folderStore.saveItem(record);
    	            statusChanged = true;
    		    }
    		}
    		cursor.close();
    	}
    	
    	folderStore.close();

    	if (statusChanged)
    		Utils.wakeUpClient();

    	ArmLogger.debug(TAG,"processIncompleteDeployments(), statusChanged="+statusChanged);
    	return statusChanged;
    }

    @Override
    public void removeDeployedFiles() {
    	ArmLogger.debug(TAG,"removeDeployedFiles()");
    	ConfigStore folderStore = DatabaseFactory.createFileDeploymentDatabase(context);
        List<DownloadFileRecord> records = folderStore.getByStatus(false);
        FileStorage fileManager = ServiceLocator.getFileStore();
        for (DownloadFileRecord record : records) {
        	// A single "/" is added only when a path is set: path "docs" and name "a.txt" give
        	// "docs/a.txt" and full path base directory + "/docs/a.txt", while an empty path gives
        	// "a.txt".
        	String relativePath = (TextUtils.isEmpty(record.getFilePath()) ? "": record.getFilePath() + "/") + record.getFileName();
        	String fullPath = fileManager.getBaseDirectory() + "/" + relativePath;
        	try {
        		if (!isWithinBaseDirectory(relativePath)) {
        			ArmLogger.debug(TAG,"file "+ fullPath +" is outside the base directory");
        		} else if (!fileManager.exists(fullPath)) {
        			ArmLogger.debug(TAG,"file "+ fullPath +" not found");
        		} else {
        			boolean rc = fileManager.deletePath(fullPath);
        			ArmLogger.debug(TAG,"remove " + fullPath + ", "+(rc ? "success" : "failed"));    	
        		}
        	} catch (FileOperationException e) {
            	ArmLogger.debug(TAG,"remove " + fullPath + ", failed (reason: " + e.getErrorMessage());    		
			}
        	// Runs after skips and caught failures alike, so a file that could not be removed
        	// loses its record as well.
        	folderStore.deleteById(record.getDeploymentId());
        }
    	folderStore.close();
    }
}
