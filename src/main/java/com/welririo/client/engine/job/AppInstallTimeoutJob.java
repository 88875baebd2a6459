/*
 * Marks an app install or uninstall as timed out 15 minutes after scheduleJob is called.
 * scheduleJob stores the package name and the DeploymentAction value in the job extras; onRunJob
 * reads them back, broadcasts INSTALL_TIMED_OUT with them and, for a known action, sets the
 * deployment to FAILED with a timeout message through the application manager.
 */
package com.welririo.client.engine.job;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welririo.client.v2.R;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.InstallStatus;
import com.welririo.common.ServiceLocator;
import com.welririo.common.log.ArmLogger;

public class AppInstallTimeoutJob extends Job {

    private static final String JOB_TAG = "AppInstallTimeoutJob";

    private static final String PARAM_IDENTIFIER = "identifier";
    private static final String PARAM_TYPE = "type";

    @Override
    protected Result onRunJob(Params params) {
        final Result ret = Result.FAILURE;
        String packageName = params.getExtras().getString(PARAM_IDENTIFIER, null);
        DeploymentAction deploymentType = DeploymentAction.fromValue(params.getExtras().getString(PARAM_TYPE, null));
        ArmLogger.debug(JOB_TAG, "onRunJob(), packageName=" + packageName + ", deploymentType=" + deploymentType);

        // broadcast the timeout
        Intent installTimedOutIntent = new Intent("com.welririo.client.systemservices.applications.INSTALL_TIMED_OUT");
        installTimedOutIntent.putExtra(PARAM_IDENTIFIER, packageName);
        // The type extra becomes app_install for DEPLOYMENT, app_uninstall for UNDEPLOYMENT and
        // null otherwise, so receivers see different strings from the ones stored in the job
        // extras.
        installTimedOutIntent.putExtra(PARAM_TYPE, deploymentType == DeploymentAction.DEPLOYMENT ? "app_install" : deploymentType == DeploymentAction.UNDEPLOYMENT ? "app_uninstall" : null);
        getContext().sendBroadcast(installTimedOutIntent);

        // mark the deployment as failed
        if (deploymentType != DeploymentAction.UNKNOWN) {
            ServiceLocator.getApplicationManager().updateStatus(InstallStatus.FAILED, deploymentType, packageName, 3, getContext().getString(R.string.app_deployment_error_timeout));
            return Result.SUCCESS;
        } else {
            // For UNKNOWN the broadcast has still gone out, but no status is changed and the job
            // reports FAILURE.
            return ret;
        }
    }

    public static int scheduleJob(String aPackageName, DeploymentAction aDeploymentType) {
        ArmLogger.debug(JOB_TAG, "scheduleJob(), aPackageName=" + aPackageName + ", aDeploymentType=" + aDeploymentType);

        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(PARAM_IDENTIFIER, aPackageName);
        extras.putString(PARAM_TYPE, aDeploymentType.getValue());

        // setUpdateCurrent(false) keeps earlier pending timeouts, so each package gets its own;
        // the returned value is the new job id.
        return new JobRequest.Builder(JOB_TAG)
                .setExact(900000L) // 15 mins
                .setExtras(extras)
                .setUpdateCurrent(false)
                .build()
                .schedule();
    }
}
