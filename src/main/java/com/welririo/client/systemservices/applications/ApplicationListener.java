/*
 * Receives package, download and client-operation broadcasts and turns each into an install status
 * for the ServiceLocator application manager. onReceive picks the status and deployment action
 * from the intent action and its "type" extra. sendStatus then resolves the package name and hands
 * the report to dispatchStatus on a new thread, so onReceive does not wait for it. Download
 * completions are likewise passed on from a separate thread. A completed deployment of the
 * client's own package is routed to onClientUpdated instead of updateStatus.
 */
package com.welririo.client.systemservices.applications;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

public class ApplicationListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ArmLogger.verbose("ApplicationListener", "onReceive(), action=" + intent.getAction() + ", data=" + intent.getDataString());

        // An app update delivers ADDED with EXTRA_REPLACING true as well as REPLACED. For a
        // non-system package only REPLACED reports it; ADDED is also reported for system packages
        // even when replacing.
        if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && (isSystemPackageEvent(intent, context) || !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))) || intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            sendStatus(Constants.InstallStatus.COMPLETED, Constants.DeploymentAction.DEPLOYMENT, intent, 0, null, context);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            sendStatus(Constants.InstallStatus.COMPLETED, Constants.DeploymentAction.UNDEPLOYMENT, intent, 0, null, context);
        } else if (intent.getAction().equals("com.welririo.client.OPERATION_CONFIRMED") && intent.hasExtra("type")) {
            String type = intent.getStringExtra("type");

            // Both types remove the client's own package; main_profile_removal first detaches this
            // receiver from LocalBroadcastManager so it gets no further local broadcasts.
            if ("undeployment".equals(type) || "main_profile_removal".equals(type)) {
                if ("main_profile_removal".equals(type)) {
                    // Unregister application listener
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                }

                ServiceLocator.getApplicationManager().removeApplication("com.welririo.client.v2");
            } else if ("app_uninstall".equalsIgnoreCase(type) || "app_install".equalsIgnoreCase(type)) {
                sendStatus(Constants.InstallStatus.DIALOG_ACCEPTED, getDeploymentType(intent), intent, 0, null, context);
            }
        } else if (intent.getAction().equals("com.welririo.client.OPERATION_DECLINED") && intent.hasExtra("type")) {
            String type = intent.getStringExtra("type");
            if ("app_uninstall".equalsIgnoreCase(type) || "app_install".equalsIgnoreCase(type)) {
                // A declined dialog is reported as FAILED with error code 1 and a localized
                // message.
                sendStatus(Constants.InstallStatus.FAILED, getDeploymentType(intent), intent, 1, context.getString(R.string.app_deployment_error_user_declined), context);
            }
        } else if (intent.getAction().equals("com.welririo.client.systemservices.applications.INSTALL_DIALOG_SHOWN")) {
            sendStatus(Constants.InstallStatus.DIALOG_SHOWN, getDeploymentType(intent), intent, 0, null, context);
        } else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A missing extra gives -1, which is passed on unchanged.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Runs on a new thread so onReceive returns without waiting for the download handling.
            new Thread(() -> handleDownloadComplete(id)).start();
        }
    }

    private static void handleDownloadComplete(long aDownloadId) {
        ServiceLocator.getApplicationManager().handleDownloadComplete(aDownloadId);
    }

    private boolean isSystemPackageEvent(Intent intent, Context context) {
        // We need to remove prefix package
        final String pkgName = intent.getDataString().replace("package:", "");

        // Builds a fresh AndroidPackageManager for each check instead of using the ServiceLocator
        // instance.
        PackageManagerFacade pm = ApplicationComponents.createPackageManager(context);
        return pm.isSystemPackage(pkgName);
    }

    /**
     * Matching is exact and case-sensitive; any other "type" value gives UNKNOWN.
     */
    private static Constants.DeploymentAction getDeploymentType(Intent aIntent) {
        Constants.DeploymentAction type = Constants.DeploymentAction.UNKNOWN;
        if ("app_install".equals(aIntent.getStringExtra("type"))) {
            type = Constants.DeploymentAction.DEPLOYMENT;
        } else if ("app_uninstall".equals(aIntent.getStringExtra("type"))) {
            type = Constants.DeploymentAction.UNDEPLOYMENT;
        }
        return type;
    }

    private void sendStatus(final Constants.InstallStatus aStatus,
                            final Constants.DeploymentAction aDeploymentType,
                            final Intent aIntent,
                            final int aErrorCode,
                            final String aErrorMessage,
                            final Context aContext) {
        // Package events carry the name in the data URI, e.g. "package:com.example.app" becomes
        // "com.example.app"; the client's own dialog and confirmation broadcasts carry it in the
        // "identifier" extra.
        String packageName = aIntent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
                || aIntent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
                || aIntent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) ?
                aIntent.getDataString().replace("package:", "") : aIntent.getStringExtra("identifier");

        ArmLogger.debug("ApplicationListener", "updateStatus(), aStatus=" + aStatus + ", aDeploymentType=" + aDeploymentType + ", aErrorCode=" + aErrorCode + ", packageName=" + packageName);

        if ("com.android.vending".equalsIgnoreCase(packageName) &&
                aStatus == Constants.InstallStatus.COMPLETED &&
                aDeploymentType == Constants.DeploymentAction.DEPLOYMENT
        ) {
            // A completed deployment of com.android.vending also sends this ordered broadcast, on
            // the receiving thread, before the status is dispatched.
            aContext.sendOrderedBroadcast(new Intent("com.welririo.client.PLAY_STORE_UPDATED_ACTION"), null);
        }

        new Thread(() -> dispatchStatus(packageName, aStatus, aDeploymentType, aErrorCode, aErrorMessage)).start();
    }

    private static void dispatchStatus(final String packageName,
                                       final Constants.InstallStatus aStatus,
                                       final Constants.DeploymentAction aDeploymentType,
                                       final int aErrorCode,
                                       final String aErrorMessage) {
        // Compared case-insensitively; any other status or action for this package still goes to
        // updateStatus.
        if ("com.welririo.client.v2".equalsIgnoreCase(packageName) &&
                aStatus == Constants.InstallStatus.COMPLETED &&
                aDeploymentType == Constants.DeploymentAction.DEPLOYMENT) {
            // The client package itself was updated
            ServiceLocator.getApplicationManager().onClientUpdated();
        } else {
            ServiceLocator.getApplicationManager().updateStatus(aStatus,
                    aDeploymentType,
                    packageName,
                    aErrorCode,
                    aErrorMessage);
        }
    }
}
