/*
 * Manages app deployment and undeployment on the device. Each request is stored as a
 * DeploymentStatusRecord in the deployment database, and updateStatus moves it through its
 * statuses. Callers and the other methods here all drive updateStatus. An accepted deployment
 * either opens the store page or downloads an APK through DownloadManager. handleDownloadComplete
 * then checks the checksum, package name and version before installApkPackage tries a
 * PackageInstaller session, then SafeManager, then the system install screen. Uninstalls use
 * uninstallSilently, SafeManager or a user notification, while processIncompleteDeployments,
 * onClientUpdated and processDeployments reconcile stored records and permission grants with the
 * device, opening database handles per call rather than holding them in fields.
 */
package com.welririo.client.systemservices.applications;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.UserManager;
import android.text.TextUtils;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.client.engine.EngineJobCreator;
import com.welririo.client.engine.database.AppDeploymentDatabase2;
import com.welririo.client.engine.database.ContainerDatabase;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.container.DeploymentStatusRecord;
import com.welririo.client.engine.container.PackagePermissionRecord;
import com.welririo.client.engine.job.AppInstallTimeoutJob;
import com.welririo.client.engine.messages.AfwAppConfig;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.client.systemservices.notification.NotificationHandler;
import com.welririo.client.v2.R;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The three final fields are fixed at construction, and every status a deployment passes through
 * lives in a DeploymentStatusRecord keyed by package name and action type, so progress is kept
 * between calls rather than in this object.
 */
class ApplicationHandler implements ApplicationManager {

	private static final String LOG_TAG = "ApplicationHandler";

	private final Context context;

	/**
	 * Shows the install and uninstall notifications used when neither a silent path nor
	 * SafeManager can act on its own.
	 */
	private final NotificationHandler userPrompt;

	/**
	 * Answers whether a package is installed, its installed version code, and the package name and
	 * version code inside an APK file; every installed-or-not decision in this class goes through
	 * it.
	 */
	private final PackageManagerFacade packageInspector;

	/**
	 * Rejects a null for any of the three collaborators up front, so no method below needs to
	 * check them.
	 */
	public ApplicationHandler(
			Context aContext,
			PackageManagerFacade aPackageInspector,
			NotificationHandler aUserPrompt) {
		if (aContext == null || aPackageInspector == null || aUserPrompt == null) {
			throw new IllegalArgumentException("Parameters can't be NULL");
		}
		context = aContext;
		userPrompt = aUserPrompt;
		packageInspector = aPackageInspector;
	}

	/**
	 * Records a new DEPLOYMENT request and picks its first status. The status is COMPLETED for a
	 * PLAYSTORE app that is already installed, FAILED when shouldFailApkInstallation refuses the
	 * source, and NOTIFICATION_SHOWN otherwise. Only in that last case does the method go on: an
	 * APK or CLIENT_UPDATE source on a device able to install without asking moves straight to
	 * DIALOG_ACCEPTED, and anything else gets a notification.
	 */
	@Override
	public void suggestApplicationInstallation(
			String aPackageName,
			String aApplicationName,
			String aLaunchIconUrl,
			long aDeploymentId,
			Constants.AppSource aInstallationMethod,
			String aPackageUrl,
			boolean aRemoveOnDisable,
			String aInstallReferrer,
			String aChecksum) {
		ArmLogger.debug(
				LOG_TAG,
				"suggestApplicationInstallation(), aPackageName=" + aPackageName +
						", aApplicationName=" + aApplicationName +
						", aInstallationMethod=" + aInstallationMethod +
						", aPackageUrl=" + aPackageUrl +
						", aInstallReferrer=" + aInstallReferrer +
						", aChecksum=" + aChecksum);



		boolean isSilent;
		// Only the PLAYSTORE source can finish here without work; an already installed package
		// from an APK source still goes through download and a version check, so an update can be
		// applied.
		if (aInstallationMethod == Constants.AppSource.PLAYSTORE && packageInspector.isPackageInstalled(aPackageName)) {
			isSilent = true;
		} else {
			isSilent = false;
		}

		// APK installation will fail if APKs are not allowed to install or
		// unknown sources are not enabled
		boolean shouldFail = shouldFailApkInstallation(aInstallationMethod);

		DeploymentStatusRecord record = new DeploymentStatusRecord();
		record.setPackageName(aPackageName);
		record.setInstallReferrer(aInstallReferrer);
		record.setChecksum(aChecksum);
		record.setDeploymentId(aDeploymentId);
		record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		record.setStatus(
				isSilent
						? Constants.InstallStatus.COMPLETED
						: shouldFail
							? Constants.InstallStatus.FAILED
							: Constants.InstallStatus.NOTIFICATION_SHOWN);
		// Every status write in this class resets this flag and the timestamp together; keep that
		// pairing when adding new writes.
		record.setCurrentStatusReported(false);
		record.setDeploymentType(Constants.DeploymentAction.DEPLOYMENT);
		record.setInstallationMethod(aInstallationMethod);
		record.setPackageUrl(aPackageUrl);
		// The remove-on-disable flag is stored as the shortcut flag; updateStatus and
		// handleDownloadComplete read it back to create a shortcut on a completed deployment and
		// to remove it on a completed undeployment.
		record.setHasShortcut(aRemoveOnDisable);
		if (shouldFail) {
			// Error code 5 is shared with the unreadable-package and install-error failures later
			// in this class.
			record.setErrorCode(5);
			record.setErrorDescription(context.getString(R.string.app_deployment_error_apk_not_supported_in_work_profile_or_no_unknown_sources));
		} else {
			record.setErrorCode(null);
		}

		// The record must be saved before updateStatus runs below, because updateStatus reloads it
		// by package name and action type; without it the DIALOG_ACCEPTED step would take the
		// record-missing branch.
		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(context);
		db.saveDeployment(record);
		db.close();

		if (!isSilent && !shouldFail) {
			boolean isPivotalSilentEnabled = false;
			if (aInstallationMethod == Constants.AppSource.APK || aInstallationMethod == Constants.AppSource.CLIENT_UPDATE) {
				try {
					// Skipping the prompt needs INSTALL_PACKAGES on Jelly Bean or later, device
					// owner mode on Marshmallow or later, or the SafeManager feature enabled. The
					// || short-circuits, so SafeManager is only asked when the first two fail; its
					// ServiceException leaves the flag false and the user is prompted.
					if ((ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.JELLY_BEAN) && Utils.hasPermission(context, "android.permission.INSTALL_PACKAGES"))
							|| (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW) && Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context)))
							|| SafeManager.isSafeFeatureEnabled()) {
						isPivotalSilentEnabled = true;
					}
				} catch (ServiceException e) {
					ArmLogger.debug(LOG_TAG, "SAFE not supported, aPackageName=" + aPackageName);
				}
			}

			if (isPivotalSilentEnabled) {
				// DIALOG_ACCEPTED makes updateStatus start the download for APK and CLIENT_UPDATE
				// sources, as if the user had accepted the notification.
				updateStatus(Constants.InstallStatus.DIALOG_ACCEPTED, Constants.DeploymentAction.DEPLOYMENT, aPackageName, 0, null);
			} else {
				userPrompt.showApplicationInstallNotification(
						aApplicationName,
						aLaunchIconUrl,
						aPackageName,
						aInstallationMethod);
			}
		} else {
			// Reached for the COMPLETED and FAILED cases, whose status is already final in the
			// database.
			Utils.wakeUpClient();
		}
	}

	/**
	 * Records an UNDEPLOYMENT with source UNKNOWN, a pairing that updateStatus keeps on its normal
	 * branch even on managed devices. A package that is not installed is marked COMPLETED at once;
	 * an installed one is tried in order through uninstallSilently, the SafeManager application
	 * policy and finally a user notification.
	 */
	@Override
	public void suggestApplicationUninstallation(
			String aPackageName,
			String aApplicationName,
			long aDeploymentId) {
		ArmLogger.debug(
				LOG_TAG,
				"suggestApplicationUninstallation(), aPackageName=" + aPackageName +
						", aApplicationName=" + aApplicationName);

		boolean isInstalled = packageInspector.isPackageInstalled(aPackageName);

		DeploymentStatusRecord record = new DeploymentStatusRecord();
		record.setPackageName(aPackageName);
		record.setDeploymentId(aDeploymentId);
		record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		record.setStatus(
				isInstalled
						? Constants.InstallStatus.NOTIFICATION_SHOWN
						: Constants.InstallStatus.COMPLETED);
		record.setCurrentStatusReported(false);
		record.setDeploymentType(Constants.DeploymentAction.UNDEPLOYMENT);
		record.setInstallationMethod(Constants.AppSource.UNKNOWN);
		record.setPackageUrl(null);
		record.setErrorCode(null);

		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(context);
		db.saveDeployment(record);
		db.close();

		if (isInstalled) {
			try {
				// uninstallSilently returns true once the request is handed to PackageInstaller,
				// so no status is written here; a false SafeManager result is the only failure
				// recorded directly, with code 0 and the generic unknown-error text.
				if(uninstallSilently(aPackageName)){
					ArmLogger.debug(LOG_TAG, "Successfully removed application silently with system privileges, aPackageName=" + aPackageName);
				} else if (SafeManager.isSafeFeatureEnabled()) {
					ArmLogger.debug(LOG_TAG, "SAFE enabled, uninstalling package silently, aPackageName=" + aPackageName);
					if (!SafeManager.applicationPolicy().uninstallApplication(aPackageName)) {
						updateStatus(
								Constants.InstallStatus.FAILED,
								Constants.DeploymentAction.UNDEPLOYMENT,
								aPackageName,
								0,
								context.getString(R.string.app_deployment_error_unknown));
					}
				} else {
					userPrompt.showApplicationUninstallNotification(
							aApplicationName,
							aPackageName);
				}
			} catch (ServiceException | com.welririo.client.samsung.ServiceException e) {
				// Fall back to asking the user to uninstall the application
				userPrompt.showApplicationUninstallNotification(
						aApplicationName,
						aPackageName);
			}
		} else {
			Utils.wakeUpClient();
		}
	}

	/**
	 * Opens the system uninstall screen for the package; the user confirms there and nothing here
	 * tracks the outcome. Starting an activity from a context that is not an Activity requires
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	@Override
	public void removeApplication(String aPackageName) {
		ArmLogger.debug(LOG_TAG, "uninstallApplication(), aPackageName=" + aPackageName);
		Uri uri = Uri.parse("package:" + aPackageName);
		Intent appUninstallIntent = new Intent("android.intent.action.DELETE", uri);
		appUninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(appUninstallIntent);
	}

	/**
	 * Pushes the stored grant states for one package to DevicePolicyManager, writing only
	 * permissions whose current state differs. It does nothing when the package is not installed,
	 * which is why updateStatus calls it again once an AFWSTORE package shows up. A passed
	 * database stays open for the caller; one opened here is closed here.
	 */
	@TargetApi(23)
	private void applyRuntimePermissions(String packageName, ContainerDatabase aDatabase) {
		if (packageInspector.isPackageInstalled(packageName)) {
			DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ContainerDatabase containerDatabase = null;

			boolean wereDbInputParamNull = false;
			if (aDatabase == null) {
				wereDbInputParamNull = true;
				containerDatabase = DatabaseFactory.createAppPermissionDatabase(context);
			} else containerDatabase = aDatabase;

			ComponentName adminComponentName = AdminReceiver.getAdminComponent(context);

			// Permissions are only enforced on Android 6.0 or later (API level 23)
			List<PackagePermissionRecord> initialRuntimePermissions = containerDatabase.getItemsByGuid(packageName);
			for (PackagePermissionRecord permission : initialRuntimePermissions) {
				String key = permission.getPermissionName();
				Constants.PermissionGrantState value = permission.getPermissionValue();
				int existingValue = devicePolicyManager.getPermissionGrantState(adminComponentName, packageName, key);
				// The comparison and the setter both use getCode() directly, so those codes must
				// be on the same scale as DevicePolicyManager's grant-state values.
				if (value.getCode() != existingValue) {
					ArmLogger.debug(
							LOG_TAG,
							"applySavedRuntimePermissionsForPackage(), setting permission " + permission.getPermissionName() + " to " + value + " for package " + packageName);
					devicePolicyManager.setPermissionGrantState(adminComponentName, packageName, key, value.getCode());
				}
			}

			if (wereDbInputParamNull) {
				containerDatabase.close();
			}
		} else {
			ArmLogger.debug(
					LOG_TAG,
					"applySavedRuntimePermissionsForPackage(), package " + packageName + " is not installed");
		}
	}


	/**
	 * Merges each app's runtime permission list into the stored records, then enforces them on
	 * Marshmallow and later. Example: stored CAMERA and LOCATION, config CAMERA and CONTACTS:
	 * CAMERA takes the config value, LOCATION is reset to DEFAULT rather than deleted, and
	 * CONTACTS becomes a new record. One database handle serves the whole loop and is closed at
	 * the end.
	 */
	@Override
	public void processDeployments(List<AfwAppConfig.ApplicationEntry> apps) {
		ContainerDatabase database = DatabaseFactory.createAppPermissionDatabase(this.context);

		for (AfwAppConfig.ApplicationEntry app : apps) {
			String packageName = app.getPackageName();
			List<AfwAppConfig.PermissionEntry> permissionEntries = app.getRuntimePermissions();

			for (PackagePermissionRecord permission : database.getItemsByGuid(packageName)) {
				boolean isPermissionInApp = false;
				for (AfwAppConfig.PermissionEntry permissionEntry : permissionEntries) {
					String name = permissionEntry.getName();
					Constants.PermissionGrantState value = permissionEntry.getValue();

					if (permission.getPermissionName().equals(name)) {
						ArmLogger.verbose(LOG_TAG, "found");
						permission.setPermissionValue(value);
						// Removing the matched entry leaves only unmatched entries for the insert
						// loop below; the immediate break keeps the for-each from continuing over
						// the list it just changed.
						permissionEntries.remove(permissionEntry);
						isPermissionInApp = true;
						break;
					}
				}

				if (!isPermissionInApp) {
					permission.setPermissionValue(Constants.PermissionGrantState.DEFAULT);
				}
				database.saveItem(permission);
			}


			// Whatever is left in the list had no stored record, so each becomes a new record.
			for (AfwAppConfig.PermissionEntry permissionEntry : permissionEntries) {
				PackagePermissionRecord newPermission = new PackagePermissionRecord();
				newPermission.setPackageName(packageName);
				newPermission.setPermissionName(permissionEntry.getName());
				newPermission.setPermissionValue(permissionEntry.getValue());
				database.saveItem(newPermission);
			}

			// Permissions are only enforced on Android 6.0 or later (API level 23)
			if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
				// The shared handle is passed in, so applyRuntimePermissions does not close it
				// mid-loop.
				applyRuntimePermissions(packageName, database);
			}
		}

		if (ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.LOLLIPOP_MR1)) {
			ArmLogger.debug(
					LOG_TAG,
					"applyApplicationConfigurations(), device is not running Android 6 or later, runtime permissions saved but not enforced");
		}

		database.close();
	}

	private void openPlayStore(String packageName, String referrer) {
		ArmLogger.debug(LOG_TAG, "openPlayStore(), aPackageName=" + packageName + ", aInstallReferrer=" + referrer);

		String uriString = "market://details?id=" + packageName;
		if (!TextUtils.isEmpty(referrer)) {
			uriString += "&referrer=" + referrer;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			updateStatus(
					Constants.InstallStatus.FAILED,
					Constants.DeploymentAction.DEPLOYMENT,
					packageName,
					2,
					context.getString(R.string.app_deployment_error_no_play_store));
		}
	}

	/**
	 * Queues the APK with DownloadManager and stores the returned download id on the package's
	 * DEPLOYMENT record. handleDownloadComplete later finds the record with getById(downloadId),
	 * and updateStatus uses the same id to remove the download. updateStatus only calls this after
	 * loading that record.
	 */
	private void downloadApkPackage(String packageName, String url, long deploymentId) {
		ArmLogger.debug(LOG_TAG, "downloadAPKPackage(), aPackageName=" + packageName + ", aPackageUrl=" + url + ", aDeploymentId=" + deploymentId);
		long downloadId = Utils.enqueueDownload(context, Uri.parse(url), false);
		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(context);
		DeploymentStatusRecord deploymentStatusRecord = db.getByGuidAndType(packageName, Constants.DeploymentAction.DEPLOYMENT);
		deploymentStatusRecord.setDownloadId(downloadId);
		db.saveDeployment(deploymentStatusRecord);
		db.close();
	}

	/**
	 * Finds the record by download id, checks the checksum, reads the package name and version
	 * code from the APK, and then installs, completes or fails the deployment. An unknown download
	 * id does nothing; a failed download is marked FAILED inside getDownloadedFileUri and also
	 * stops here through the null URI.
	 */
	@Override
	public void handleDownloadComplete(long downloadId) {
		ArmLogger.debug(LOG_TAG, "installDownloadedAPKPackage(), aDownloadId=" + downloadId);
		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(this.context);
		DeploymentStatusRecord deploymentStatusRecord = db.getById(downloadId);
		db.close();

		if (deploymentStatusRecord != null) {
			String packageName = deploymentStatusRecord.getPackageName();
			Uri uri = getDownloadedFileUri(downloadId, packageName);

			if (uri != null && !TextUtils.isEmpty(uri.toString())) {
				FileStorage storage = ServiceLocator.getFileStore();
				// Calculate the checksum of the downloaded file and check that it matches the expected checksum
				String expectedChecksum = deploymentStatusRecord.getChecksum();
				String md5checkSum;
				try {
					// Client updates use calculateChecksumByType with type 11; every other source
					// uses calculateChecksum.
					if (deploymentStatusRecord.getInstallationMethod() == Constants.AppSource.CLIENT_UPDATE) {

						md5checkSum = storage.calculateChecksumByType(context, uri, 11);
					} else {
						md5checkSum = storage.calculateChecksum(context, uri);
					}
				} catch (FileOperationException e) {
					ArmLogger.warn(LOG_TAG, "Could not get checksum of downloaded file");
					md5checkSum = null;
				}
				// No expected checksum means no check. The match ignores case, and a checksum that
				// could not be computed is null, which never equals a non-null expected value, so
				// that case fails with code 8.
				if (expectedChecksum != null && !expectedChecksum.equalsIgnoreCase(md5checkSum)) {
					ArmLogger.warn(LOG_TAG, "Deployment failed because checksums do not match (was '" + md5checkSum + "', should have been '" + expectedChecksum + "')");
					updateStatus(
							Constants.InstallStatus.FAILED,
							Constants.DeploymentAction.DEPLOYMENT,
							packageName,
							8,
							context.getString(R.string.app_deployment_error_invalid_checksum, expectedChecksum, md5checkSum));

				} else {
					String packageFilePath = null;
					String downloadedPackageName = null;
					int downloadedVersionCode = -1;

					int versionCode = packageInspector.getInstalledVersionCode(deploymentStatusRecord.getPackageName());

					String absolutePath = null;
					// From Nougat on, the download is copied to a temporary .apk in the external
					// cache and read from that path. Earlier versions read the download's own file
					// path and leave absolutePath null, so installApkPackage resolves the path
					// itself and nothing is deleted at the end.
					if (ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.NOUGAT)) {
						try {
							File copiedFile = File.createTempFile("download", ".apk", context.getExternalCacheDir());
							absolutePath = copiedFile.getAbsolutePath();
							storage.copyUriToFile(context, uri, absolutePath, copiedFile.getName(), true);
							downloadedVersionCode = packageInspector.getArchiveVersionCode(absolutePath);
							downloadedPackageName = packageInspector.getArchivePackageName(absolutePath);
						} catch (FileOperationException | IOException e) {
							ArmLogger.error(LOG_TAG, e);
						}
					} else {
						packageFilePath = Utils.getFilePathFromUri(context, uri);
						downloadedPackageName = packageInspector.getArchivePackageName(packageFilePath);
						downloadedVersionCode = packageInspector.getArchiveVersionCode(packageFilePath);
					}

					if (!TextUtils.isEmpty(downloadedPackageName)) {
						// Package names are compared ignoring case. Example with installed version
						// 10: downloaded 12 is installed, downloaded 10 is marked COMPLETED
						// without installing, and downloaded 9 fails with code 7.
						if (downloadedPackageName.equalsIgnoreCase(packageName)) {
							// Install the downloaded package if it is newer than the installed one
							if (downloadedVersionCode > versionCode) {
								installApkPackage(uri, absolutePath, packageName);
							} else if (downloadedVersionCode == versionCode) {
								updateStatus(
										Constants.InstallStatus.COMPLETED,
										Constants.DeploymentAction.DEPLOYMENT,
										packageName,
										0,
										null);

								if (deploymentStatusRecord.isHasShortcut()) {
									ServiceLocator.getShortcutCreator().createApplicationShortcut(packageName);
								}
							} else {
								String errorDescription = "Deployment failed because a newer version is already installed, versionCode=" + versionCode + ", downloadedVersionCode=" + downloadedVersionCode;
								ArmLogger.warn(LOG_TAG, errorDescription);
								updateStatus(
										Constants.InstallStatus.FAILED,
										Constants.DeploymentAction.DEPLOYMENT,
										packageName,
										7,
										context.getString(R.string.app_deployment_error_version_conflict, downloadedVersionCode, versionCode));
							}
						} else {
							String errorDescription = "Deployment failed due to package mismatch, got " + downloadedPackageName + ", expected " + packageName;
							ArmLogger.warn(LOG_TAG, errorDescription);
							updateStatus(
									Constants.InstallStatus.FAILED,
									Constants.DeploymentAction.DEPLOYMENT,
									packageName,
									6,
									context.getString(R.string.app_deployment_error_package_mismatch, downloadedPackageName, packageName));
						}
					} else {
						// Here downloadedPackageName is null or empty and downloadedVersionCode
						// may still be -1; both go into the message as they are.
						String errorDescription = context.getString(R.string.app_deployment_error_package_name_version, downloadedPackageName, downloadedVersionCode);
						ArmLogger.warn(LOG_TAG, "installDownloadedAPKPackage(), " + errorDescription);
						updateStatus(
								Constants.InstallStatus.FAILED,
								Constants.DeploymentAction.DEPLOYMENT,
								packageName,
								5,
								errorDescription);
					}

					// Runs after every branch above, including failures, so a temporary copy is
					// removed whatever the outcome; a failed delete is only logged.
					if (!TextUtils.isEmpty(absolutePath)) {
						try {
							if (!storage.deletePath(absolutePath)) {
								ArmLogger.warn(LOG_TAG, "installDownloadedAPKPackage(), unable to delete temporary file" + uri);
							}
						} catch (FileOperationException e) {
							ArmLogger.debug(LOG_TAG, e);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the local URI of a successful download, or null. A download that exists but did not
	 * succeed marks the deployment FAILED with code 4, with the DownloadManager status and reason
	 * in the text. An id that DownloadManager no longer knows returns null with no status change.
	 */
	private Uri getDownloadedFileUri(long aDownloadId, String aPackageName) {
		DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(aDownloadId);
		Cursor cursor = downloadManager.query(query);

		Uri downloadedUri = null;

		if (cursor.moveToFirst()) {
			int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = cursor.getInt(columnIndex);
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				String uriString = cursor.getString(columnIndex);
				downloadedUri = Uri.parse(uriString);
			} else {
				columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
				int reason = cursor.getInt(columnIndex);
				ArmLogger.warn(
						LOG_TAG,
						"Download not successful, aPackageName=" + aPackageName + ", status=" + status + ", reason=" + reason);
				updateStatus(
						Constants.InstallStatus.FAILED,
						Constants.DeploymentAction.DEPLOYMENT,
						aPackageName,
						4,
						context.getString(R.string.app_deployment_error_download_error, status, reason));
			}
		}

		if (!cursor.isClosed()) cursor.close();

		return downloadedUri;
	}

	/**
	 * Tries a PackageInstaller session, then the SafeManager application policy with a file path,
	 * and finally the system install screen. Success writes no status, because the installs only
	 * start here. A ServiceException from the SafeManager check leads to the install screen, while
	 * a failure inside the SafeManager policy call marks FAILED with code 5 and shows no screen.
	 */
	private void installApkPackage(Uri aTempUri, String aTempFilePathUri, String aPackageName) {
		ArmLogger.debug(LOG_TAG, "installAPKPackage(), aUri=" + aTempUri + ", aTempFilePath=" + aTempFilePathUri + ", aPackageName=" + aPackageName);
		// Below Android 7 no temporary copy was made, so use the real path of the downloaded file
		if (!ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.NOUGAT)) {
			// The caller passed a null path on these versions, so both the path and a file URI are
			// derived from the download URI.
			aTempFilePathUri = Utils.getFilePathFromUri(context, aTempUri);
			aTempUri = Uri.fromFile(new File(aTempFilePathUri));
		}

		boolean failed = false;
		try {
			// installSilently returns false when its gates are not met or its session fails; only
			// then is SafeManager tried, and failed stays false if SafeManager installs.
			if (!installSilently(aTempUri, aPackageName)) {
				//Try SAFE silent install if not succeeded with system privileges
				failed = !(SafeManager.isSafeFeatureEnabled()
						&& SafeManager.applicationPolicy().installApplication(aTempFilePathUri, aPackageName, false));
			}
		} catch (ServiceException e) {
			ArmLogger.debug(LOG_TAG, "SAFE not supported, aPackageName=" + aPackageName);
			failed = true;
		} catch (com.welririo.client.samsung.ServiceException e) {
			updateStatus(
					Constants.InstallStatus.FAILED,
					Constants.DeploymentAction.DEPLOYMENT,
					aPackageName,
					5,
					context.getString(R.string.app_deployment_error_install_error));
		}

		if (failed) {
			ArmLogger.debug(
					LOG_TAG,
					"APK not installed silently so showing native dialog, aPackageName=" + aPackageName);
			Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
			intent.setData(aTempUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Read permission lets the installer open a content URI it did not create.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		}
	}

	/**
	 * Completes the client's own update: a DEPLOYMENT record for the client package in
	 * DIALOG_ACCEPTED is moved to COMPLETED. Other statuses, or no record, are left as they are.
	 * The client is woken either way, and the return value says whether a record changed.
	 */
	@Override
	public boolean onClientUpdated() {
		ArmLogger.debug(LOG_TAG, "completeClientUpdate()");
		boolean statusChanged = false;
		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(context);
		DeploymentStatusRecord deploymentStatusRecord = db.getByGuidAndType("com.welririo.client.v2", Constants.DeploymentAction.DEPLOYMENT);
		if (deploymentStatusRecord != null && deploymentStatusRecord.getStatus() == Constants.InstallStatus.DIALOG_ACCEPTED) {
			deploymentStatusRecord.setStatus(Constants.InstallStatus.COMPLETED);
			deploymentStatusRecord.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			deploymentStatusRecord.setCurrentStatusReported(false);
			db.saveDeployment(deploymentStatusRecord);
			statusChanged = true;
		}
		db.close();

		Utils.wakeUpClient();

		ArmLogger.debug(LOG_TAG, "completeClientUpdate(), completed=" + statusChanged);
		return statusChanged;
	}

	/**
	 * Loads the record by package name and action type, writes the new status, then runs the side
	 * effects tied to it. DIALOG_SHOWN schedules a timeout job, and DIALOG_ACCEPTED starts the
	 * store page, download or uninstall. FAILED or COMPLETED cancel the timer, remove the download
	 * and handle shortcuts. Some of these steps open their own handles, or call back into this
	 * method, while this handle is still open.
	 */
	@Override
	public void updateStatus(
			Constants.InstallStatus aNewStatus,
			Constants.DeploymentAction aActionType,
			String aPackageName,
			int aErrorCode,
			String aErrorDescription) {
		ArmLogger.debug(
				LOG_TAG,
				"updateDeploymentStatus(), aPackageName=" + aPackageName +
						", aStatus=" + aNewStatus +
						", aErrorDescription=" + aErrorDescription);

		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(context);
		DeploymentStatusRecord record = db.getByGuidAndType(aPackageName, aActionType);

		// && binds tighter than ||, so this branch runs when the record is missing. It also runs
		// when the device is not NORMAL, the source is neither APK nor CLIENT_UPDATE, and the
		// record is not an UNKNOWN-source undeployment. Example: on a device owner, a PLAYSTORE
		// record given DIALOG_ACCEPTED lands here and never opens the store, while the same call
		// in NORMAL mode takes the else branch below.
		if (null == record ||
				Utils.getOwnerType(context) != Constants.ManagementMode.NORMAL &&
				record.getInstallationMethod() != Constants.AppSource.APK &&
				record.getInstallationMethod() != Constants.AppSource.CLIENT_UPDATE &&
				!(record.getDeploymentType() == Constants.DeploymentAction.UNDEPLOYMENT && record.getInstallationMethod() == Constants.AppSource.UNKNOWN)) {
			// Enterprise mode, record was not found from deployment records or installation source is anything but APK or client update
			// There may be a package with the same name installed from work profile and we can assume the user wants to update it
			// Check that we have a work account
			if (!Constants.ManagementMode.NORMAL.equals(Utils.getOwnerType(context)) &&
					Utils.hasWorkAccount(context) &&
					(
							Constants.DeploymentAction.UNDEPLOYMENT.equals(aActionType) ||
									packageInspector.isPackageInstalled(aPackageName)
					)) {
				// A fresh AFWSTORE record holds the given status, error and type with no shortcut;
				// the timer, download and shortcut side effects of the else branch do not run on
				// this path.
				record = new DeploymentStatusRecord();
				record.setPackageName(aPackageName);
				record.setInstallationMethod(Constants.AppSource.AFWSTORE);
				record.setStatus(aNewStatus);
				record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
				record.setCurrentStatusReported(false);
				record.setErrorCode(aErrorCode);
				record.setErrorDescription(aErrorDescription);
				record.setDeploymentType(aActionType);
				record.setHasShortcut(false);

				db.saveDeployment(record);

				if (Constants.DeploymentAction.DEPLOYMENT.equals(aActionType) &&
						ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW)) {
					// Permissions saved earlier by processDeployments may have been skipped while
					// the package was missing, so they are pushed now; passing null makes
					// applyRuntimePermissions open and close its own handle.
					applyRuntimePermissions(aPackageName, null);
				}

				ArmLogger.debug(
						LOG_TAG,
						"Successfully updated deployment status of package " + aPackageName + " to " + aNewStatus + " (type " + aActionType + ")");
				Utils.wakeUpClient();
			} else {
				ArmLogger.debug(
						LOG_TAG,
						"Failed to update deployment status of package " + aPackageName + " to " + aNewStatus);
			}
		} else {
			record.setStatus(aNewStatus);
			record.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			record.setCurrentStatusReported(false);
			record.setErrorCode(aErrorCode);
			record.setErrorDescription(aErrorDescription);
			record.setDeploymentType(aActionType);

			db.saveDeployment(record);
			ArmLogger.debug(LOG_TAG, "Successfully updated deployment status of package " + aPackageName + " to " + aNewStatus + " (type " + aActionType + ")");

			if (aNewStatus == Constants.InstallStatus.DIALOG_SHOWN) {
				int jobId = AppInstallTimeoutJob.scheduleJob(aPackageName, aActionType);
				// The job id is only known after scheduling, hence the second save; the
				// DIALOG_ACCEPTED, FAILED and COMPLETED steps read it back to cancel the job.
				record.setInstallTimerId(jobId);

				db.saveDeployment(record);
			}

			if (aNewStatus == Constants.InstallStatus.DIALOG_ACCEPTED) {
				Integer timerId = record.getInstallTimerId();
				if (timerId != null) {
					EngineJobCreator.cancelJob(timerId);
				}

				// Only PLAYSTORE, APK and CLIENT_UPDATE sources start anything for a deployment;
				// other sources only get the status change.
				if (aActionType == Constants.DeploymentAction.DEPLOYMENT) {
					Constants.AppSource appSource = record.getInstallationMethod();
					if (appSource == Constants.AppSource.PLAYSTORE) {
						openPlayStore(aPackageName, record.getInstallReferrer());
					} else if (appSource == Constants.AppSource.APK ||
							appSource == Constants.AppSource.CLIENT_UPDATE) {
						downloadApkPackage(aPackageName, record.getPackageUrl(), record.getDeploymentId());
					}
				} else {
					removeApplication(aPackageName);
				}
			}

			if (aNewStatus == Constants.InstallStatus.FAILED || aNewStatus == Constants.InstallStatus.COMPLETED) {
				Integer timerId = record.getInstallTimerId();
				if (timerId != null) {
					EngineJobCreator.cancelJob(timerId);
				}

				Utils.wakeUpClient();

				if (aActionType == Constants.DeploymentAction.DEPLOYMENT) {
					try {
						Long downloadId = record.getDownloadId();
						DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
						// A missing id, or one of zero or less, means no download was queued.
						// Removing the entry from DownloadManager also deletes its downloaded
						// file, and any exception is only logged, so the status change still
						// stands.
						if (downloadId != null && downloadId > 0) {
							ArmLogger.debug(LOG_TAG, "Removed " + downloadManager.remove(downloadId) + " finished downloads");
						}
					} catch (Exception e) {
						ArmLogger.warn(LOG_TAG, e, "Unable to remove download from download manager");
					}
				}

				// Undeployments of the client's own package are not tracked
				if (aNewStatus == Constants.InstallStatus.COMPLETED &&
						(!"com.welririo.client.v2".equalsIgnoreCase(aPackageName) ||
								aActionType == Constants.DeploymentAction.DEPLOYMENT)) {
					// The shortcut flag set when the deployment was suggested decides both
					// creation on a completed deployment and removal on a completed undeployment.
					if (record.isHasShortcut()) {
						if (aActionType == Constants.DeploymentAction.DEPLOYMENT) {
							ServiceLocator.getShortcutCreator().createApplicationShortcut(aPackageName);
						} else {
							ServiceLocator.getShortcutCreator().removeApplicationShortcut(aPackageName);
						}
					}
				}
			}
		}

		// The handle is closed only here, after any nested calls that opened their own.
		db.close();
	}

	// Checks the incomplete deployments and updates the status of those that have completed or whose dialog has timed out
	@Override
	public boolean processIncompleteDeployments() {
		ArmLogger.debug(LOG_TAG, "processIncompleteDeployments()");
		boolean statusChanged = false;

		AppDeploymentDatabase2 db = DatabaseFactory.createAppDeploymentDatabase(context);
		List<DeploymentStatusRecord> deploymentStatusRecords = db.getIncomplete();

		for (DeploymentStatusRecord deploymentStatusRecord : deploymentStatusRecords) {
			ArmLogger.debug(LOG_TAG, "processIncompleteDeployments(), checking incomplete deployment of package " + deploymentStatusRecord.getPackageName());
			long timestamp = deploymentStatusRecord.getTimestamp().getTimeInMillis();
			if (packageInspector.isPackageInstalled(deploymentStatusRecord.getPackageName())) {
				ArmLogger.debug(
						LOG_TAG,
						"processIncompleteDeployments(), package " + deploymentStatusRecord.getPackageName() + " has been deployed, updating status");
				deploymentStatusRecord.setStatus(Constants.InstallStatus.COMPLETED);
				deploymentStatusRecord.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
				deploymentStatusRecord.setCurrentStatusReported(false);
				db.saveDeployment(deploymentStatusRecord);
				statusChanged = true;
			} else if (deploymentStatusRecord.getStatus() == Constants.InstallStatus.DIALOG_SHOWN &&
					timestamp + 15 * 60 * 1000 < new Date().getTime()) {
				ArmLogger.debug(
						LOG_TAG,
						"processIncompleteDeployments(), install dialog has timed out for package " + deploymentStatusRecord.getPackageName() + ", updating status");
				deploymentStatusRecord.setStatus(Constants.InstallStatus.FAILED);
				deploymentStatusRecord.setErrorCode(3);
				deploymentStatusRecord.setErrorDescription(context.getString(R.string.app_deployment_error_timeout));
				deploymentStatusRecord.setTimestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
				deploymentStatusRecord.setCurrentStatusReported(false);
				db.saveDeployment(deploymentStatusRecord);
				statusChanged = true;
			}
		}

		db.close();
		if (statusChanged) {
			Utils.wakeUpClient();
		}

		ArmLogger.debug(LOG_TAG, "processIncompleteDeployments(), statusChanged=" + statusChanged);
		return statusChanged;
	}

	/**
	 * Streams the APK into a PackageInstaller session and commits it. The gate is Jelly Bean or
	 * later plus either INSTALL_PACKAGES or device owner mode on Marshmallow or later; otherwise
	 * it returns false without trying. Returning true only means the commit was handed to the
	 * system, which installs asynchronously. Any exception closes both streams, abandons the
	 * session and returns false.
	 */
	@TargetApi(21)
	private boolean installSilently(Uri aPackageUri, String aPackageName) {
		boolean result = true;
		boolean isSdkRequirementOk = ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.JELLY_BEAN);
		boolean isPermissionsOk =
				Utils.hasPermission(context, Manifest.permission.INSTALL_PACKAGES) ||
				ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW) &&
						Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context));

		ArmLogger.debug(
				LOG_TAG,
				"installSilently" +
						", aPackageUri=" + aPackageUri.toString() +
						", aPackageName=" + aPackageName +
						", sdkRequirementOk=" + isSdkRequirementOk +
						", permissionsOk=" + isPermissionsOk);

		if (isSdkRequirementOk && isPermissionsOk) {
			ArmLogger.debug(
					LOG_TAG,
					"API level is high enough and we have the required permissions, installing package silently");

			// Installs the APK in Android 5.0 (API level 21) and later
			InputStream inputStream = null;
			OutputStream os = null;
			PackageInstaller.Session session = null;
			try {
				// Content URIs are opened through the ContentResolver; any other scheme, such as
				// the file URI built for older versions, goes through FileStorage.
				if("content".equals(aPackageUri.getScheme())) {
					inputStream = context.getContentResolver().openInputStream(aPackageUri);
				} else {
					FileStorage fileStorage = ServiceLocator.getFileStore();

					inputStream = fileStorage.openUriStream(new URI(aPackageUri.toString()));
				}

				PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
				PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
				params.setReferrerUri(aPackageUri);
				int sessionId = packageInstaller.createSession(params);
				session = packageInstaller.openSession(sessionId);
				// An offset of 0 and a length of -1 tell PackageInstaller the size is unknown; the
				// loop below copies in 0x10000-byte (65536) chunks.
				os = session.openWrite(aPackageName, 0, -1);
				byte[] buffer = new byte[0x10000];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}
				session.fsync(os);
				inputStream.close();
				os.close();
				Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
				// The session id is used as the request code, so each commit gets its own
				// PendingIntent.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, 0);
				session.commit(pendingIntent.getIntentSender());
				return result;
			} catch (Exception e) {
				ArmLogger.warn(LOG_TAG, e, "Could not install APK silently");
				Utils.closeQuietly(os);
				Utils.closeQuietly(inputStream);
				if (session != null) {
					session.abandon();
				}
			}
		}

		return false;
	}

	/**
	 * Asks PackageInstaller to uninstall when the same gate as installSilently holds, with
	 * DELETE_PACKAGES in place of INSTALL_PACKAGES. True means the request was submitted, not that
	 * the package is gone. A failed gate or any exception returns false, and the caller then tries
	 * SafeManager or the user.
	 */
	@TargetApi(21)
	private boolean uninstallSilently(String aPackageName) {
		boolean result = true;
		boolean isSdkRequirementOk = ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.JELLY_BEAN);
		boolean isPermissionsOk =
				Utils.hasPermission(context, Manifest.permission.DELETE_PACKAGES) ||
				ApiLevelUtils.isAtLeast(ApiLevelUtils.ApiLevel.MARSHMALLOW) &&
						Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context));

		ArmLogger.debug(
				LOG_TAG,
				"uninstallSilently" +
						", aPackageName=" + aPackageName +
						", sdkRequirementOk=" + isSdkRequirementOk +
						", permissionsOk=" + isPermissionsOk);

		if (isSdkRequirementOk && isPermissionsOk) {
			ArmLogger.debug(
					LOG_TAG,
					"API level is high enough and we have the required permissions, uninstalling application silently");

			// Uninstalls the package in Android 5.0 (API level 21) and later
			try {
				Intent intent = new Intent("android.intent.action.UNINSTALL_PACKAGE");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 400, intent, 0);
				IntentSender intentSender = pendingIntent.getIntentSender();
				PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
				packageInstaller.uninstall(aPackageName, intentSender);
			}
			catch (Exception e) {
				ArmLogger.warn(LOG_TAG, e, "Could not uninstall application silently");
				return false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Decides whether an APK or CLIENT_UPDATE deployment is refused before any download; every
	 * other source returns false. A profile owner always refuses. A device owner on Lollipop MR1
	 * or earlier refuses only when SafeManager is off and DISALLOW_INSTALL_UNKNOWN_SOURCES is set.
	 * Any exception during the check is logged and lets the deployment go ahead.
	 */
	@TargetApi(21)
	private boolean shouldFailApkInstallation(Constants.AppSource aInstallationMethod) {
		ArmLogger.debug(LOG_TAG, "shouldFailAPKInstallation()");
		try {
			// Installing APKs from other sources than Google Play Store fails
			// in work profile (profile owner), and in device owner on Android 5
			// when unknown sources are not allowed via DISALLOW_INSTALL_UNKNOWN_SOURCES
			// user restriction and SAFE is not enabled
			if (aInstallationMethod == Constants.AppSource.APK || aInstallationMethod == Constants.AppSource.CLIENT_UPDATE) {
				Constants.ManagementMode ownerType = Utils.getOwnerType(context);
				if (Constants.ManagementMode.PROFILE_OWNER.equals(ownerType)) {
					ArmLogger.debug(LOG_TAG, "In work profile, fail APK installation");
					return true;
				} else if (Constants.ManagementMode.DEVICE_OWNER.equals(ownerType) &&
						ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.LOLLIPOP_MR1)) {
					// Check if SAFE is enabled and thus we can bypass the check
					boolean safeEnabled = false;
					try {
						// A ServiceException here is treated as SafeManager being off, so the user
						// restriction below decides.
						safeEnabled = SafeManager.isSafeFeatureEnabled();
					} catch (ServiceException e) {
						// SAFE is not supported
					}

					if (!safeEnabled) {
						UserManager userManager =
								(UserManager)context.getSystemService(Context.USER_SERVICE);
						if (userManager != null && userManager.hasUserRestriction(
								UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)) {
							ArmLogger.debug(
									LOG_TAG,
									"Unknown sources are not enabled in device owner (Android 5), fail APK installation");
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			ArmLogger.warn(LOG_TAG, e, "Unable to check APK installation status");
		}

		return false;
	}
}
