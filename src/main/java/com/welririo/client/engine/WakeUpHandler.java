/*
 * Reports locally stored statuses to the server and acts on what the server sends back. On each
 * wake-up it reads the policy, application, file, security action and notification message
 * databases and builds one status report per stored record. It hands each report to the connection
 * manager with itself as the response handler, then issues a query for new work. Responses with
 * new deployments, actions, settings or notifications are passed to managers obtained from
 * ServiceLocator. Acknowledgements of earlier reports set the reported flag on the matching local
 * record. The only state kept between calls is the Context used to open databases, and every
 * method that opens a database closes it itself.
 */
package com.welririo.client.engine;

import android.content.Context;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.client.engine.action.ActionReport;
import com.welririo.client.engine.action.AfwApplicationDeployment;
import com.welririo.client.engine.action.ApplicationDeployment;
import com.welririo.client.engine.action.FileDeployment;
import com.welririo.client.engine.action.PolicyDeployment;
import com.welririo.client.engine.messages.AfwAppConfig;
import com.welririo.client.engine.messages.AppDeploymentMessage;
import com.welririo.client.engine.messages.FileDeploymentMessage;
import com.welririo.client.engine.messages.NotificationMessage;
import com.welririo.client.engine.messages.PolicyDeploymentMessage;
import com.welririo.client.engine.messages.SecurityActionMessage;
import com.welririo.client.engine.d.b.app.PolicyData;
import com.welririo.client.engine.d.b.app.UndeploymentPolicy;
import com.welririo.client.engine.connection.ResponseHandler;
import com.welririo.client.engine.database.AppDeploymentDatabase2;
import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.ConfigStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.database.EventStore;
import com.welririo.client.engine.database.NotificationMessageStore;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.container.DeploymentStatusRecord;
import com.welririo.client.engine.container.DownloadFileRecord;
import com.welririo.client.engine.container.MessageStatusRecord;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.List;

/**
 * Serves as both the wake-up callback (onComplete) and the handler for every server reply, because
 * each report and query passes this same instance to the connection manager.
 */
public class WakeUpHandler implements TaskCallback, ResponseHandler {

    private static final String TAG = "WakeUpHandler";

    /**
     * Used only to open the per-type databases through DatabaseFactory; no database handle is kept
     * between calls.
     */
    private Context context;

    public WakeUpHandler(Context aContext) {
        context = aContext;
    }

    /**
     * Runs one wake-up cycle. Security action statuses are sent after application statuses, so
     * failures that markClientUpdateFailed writes in the application step are already in the
     * security action database when it is read. The query for new work is issued only after every
     * pending status has been handed to the connection manager.
     */
    @Override
    public void onComplete() {
        ArmLogger.debug(TAG, "wakeUp()");
        sendPolicyDeploymentStatuses();
        sendApplicationDeploymentStatuses();
        sendFileDeploymentStatuses();
        sendSecurityActionStatuses();
        sendNotificationMessageStatuses();
        ServiceLocator.getConnectionManager().query(this);
    }

    /**
     * Chooses a branch from aResponse.getType() and casts the message to the class that branch
     * expects. A message whose class does not match its type would throw ClassCastException here.
     * Types without a case fall to default and are ignored.
     */
    @Override
    public void handleResponse(Message aResponse) {
        ArmLogger.debug(TAG, "responseReceived(), response type: " + aResponse.getType() + ", request ID: " + aResponse.getRequestId());
        switch (aResponse.getType()) {
            case APP_DEPLOYMENT:
                handleApplicationDeploymentMessage(((AppDeploymentMessage) aResponse).getDeployments());
                break;
            case FILE_DEPLOYMENT:
                handleFileDeploymentMessage(((FileDeploymentMessage) aResponse).getFileDeployments());
                break;
            case POLICY_DEPLOYMENT:
                handlePolicyDeploymentMessage(((PolicyDeploymentMessage) aResponse).getPolicyDeployments());
                break;
            case SECURITY_ACTION:
                handleSecurityActionMessage((SecurityActionMessage) aResponse);
                break;
            case SETTINGS:
                handleSettingsMessage((SettingsMessage) aResponse);
                break;
            case AFW_APP_CONFIG:
                handleAFWAppConfigurationMessage(((AfwAppConfig) aResponse).getApplications());
                break;
            case NOTIFICATION_MESSAGE:
                handleNotificationMessage((NotificationMessage) aResponse);
                break;
            case ACKNOWLEDGE:
                // The server acknowledged a status report; dispatch by the type of the original request
                if (aResponse.getRequest().getType() == Constants.MessageType.SECURITY_ACTION_STATUS) {
                    handleSecurityActionStatusResponse((ActionReport) aResponse.getRequest());
                } else if (aResponse.getRequest().getType() == Constants.MessageType.POLICY_DEPLOYMENT_STATUS) {
                    handlePolicyDeploymentStatusResponse((PolicyDeployment) aResponse.getRequest());
                } else if (aResponse.getRequest().getType() == Constants.MessageType.APP_DEPLOYMENT_STATUS) {
                    handleAppDeploymentStatusResponse((ApplicationDeployment) aResponse.getRequest());
                } else if (aResponse.getRequest().getType() == Constants.MessageType.AFW_APP_DEPLOYMENT_STATUS) {
                    handleAFWAppDeploymentStatusResponse((AfwApplicationDeployment) aResponse.getRequest());
                } else if (aResponse.getRequest().getType() == Constants.MessageType.NOTIFICATION_MESSAGE_STATUS) {
                    handleNotificationMessageStatusResponse((com.welririo.client.engine.action.NotificationMessage) aResponse.getRequest());
                } else if (aResponse.getRequest().getType() == Constants.MessageType.FILE_DEPLOYMENT_STATUS) {
                    handleFileDeploymentStatusResponse((FileDeployment) aResponse.getRequest());
                }
                // An ACKNOWLEDGE whose original request has none of the six status types listed
                // above changes nothing.
                break;
            default:
                break;
        }
    }

    /**
     * Passes the whole application list to the application manager in one call, then requests a
     * client wake-up in the same way handleSettingsMessage does.
     */
    private void handleAFWAppConfigurationMessage(List<AfwAppConfig.ApplicationEntry> appConfiguration) {
        ArmLogger.debug(TAG, "handleAFWAppConfigurationMessage()");
        ServiceLocator.getApplicationManager().processDeployments(appConfiguration);
        Utils.wakeUpClient();
    }

    /**
     * Settings are saved before the wake-up is requested, so anything started by that wake-up runs
     * after the new settings are stored.
     */
    private void handleSettingsMessage(SettingsMessage aMessage) {
        ArmLogger.debug(TAG, "handleSettingsMessage()");
        ServiceLocator.getSettings().saveSettings(aMessage);
        Utils.wakeUpClient();
    }

    /**
     * The security action is passed unchanged to the policy listener; nothing is written to the
     * local database here.
     */
    private void handleSecurityActionMessage(SecurityActionMessage aMessage) {
        ArmLogger.debug(TAG, "handleSecurityActionMessage()");
        ServiceLocator.getPolicyListener().execute(aMessage);
    }

    /**
     * Shows the notification text under the server's notification message ID; this method stores
     * no status record itself.
     */
    private void handleNotificationMessage(NotificationMessage aMessage) {
        ArmLogger.debug(TAG, "handleNotificationMessage()");
        ServiceLocator.getNotificationHandler().showCustomNotification(aMessage.getNotificationMessageId(), aMessage.getMessage());
    }

    /**
     * Each entry is handled on its own. Only DeploymentAction.DEPLOYMENT asks for an installation,
     * and every other deployment type asks for an uninstallation. The installation call always
     * passes null as its last argument. An empty list does nothing.
     */
    private void handleApplicationDeploymentMessage(List<AppDeploymentMessage.DeploymentEntry> aDeploymentList) {
        ArmLogger.debug(TAG, "handleApplicationDeploymentMessage()");
        for (AppDeploymentMessage.DeploymentEntry entry : aDeploymentList) {
            ArmLogger.debug(TAG, "handleApplicationDeploymentMessage(), ID " + entry.getDeploymentId() + ", deployment type " + entry.getDeploymentType() + ", package "
                    + entry.getPackageName());
            if (entry.getDeploymentType() == Constants.DeploymentAction.DEPLOYMENT) {
                ServiceLocator.getApplicationManager().suggestApplicationInstallation(entry.getPackageName(), entry.getName(), entry.getDescription(), entry.getDeploymentId(),
                        entry.getInstallationMethod(), entry.getPackageUrl(), entry.isAddShortcut(), entry.getInstallReferrer(), null);
            } else {
                ServiceLocator.getApplicationManager().suggestApplicationUninstallation(entry.getPackageName(), entry.getName(), entry.getDeploymentId());
            }
        }
    }

    /**
     * Same split as for applications: DEPLOYMENT installs the file and every other type uninstalls
     * it. The uninstall call gets the download URL and GUID but not the SHA-1 or the size.
     */
    private void handleFileDeploymentMessage(List<FileDeploymentMessage.FileDeploymentEntry> aFileDeploymentList) {
        ArmLogger.debug(TAG, "handleFileDeploymentMessage()");
        for (FileDeploymentMessage.FileDeploymentEntry entry : aFileDeploymentList) {
            ArmLogger.debug(TAG, "handleFileDeploymentMessage(), ID " + entry.getDeploymentId() + ", deployment type " + entry.getDeploymentType() + ", file "
                    + entry.getName() + ", path " + entry.getDeploymentPath() + ", size " + entry.getSize());
            if (entry.getDeploymentType() == Constants.DeploymentAction.DEPLOYMENT) {
                ServiceLocator.getFileDeployer().installFile(entry.getName(), entry.getDeploymentPath(), entry.getDeploymentId(),
                        entry.getDownloadUrl(), entry.getSha1(), entry.getGuid(), entry.getSize(), entry.isExtractArchive());
            } else {
                ServiceLocator.getFileDeployer().uninstallFile(entry.getName(), entry.getDeploymentPath(), entry.getDeploymentId(), entry.getDownloadUrl(), entry.getGuid(),
                        entry.isExtractArchive());
            }
        }
    }

    /**
     * Any entry whose deployment type is not DEPLOYMENT is cast to UndeploymentPolicy, so for
     * those entries the list must hold that subclass of PolicyData.
     */
    private void handlePolicyDeploymentMessage(List<PolicyData> aData) {
        ArmLogger.debug(TAG, "handlePolicyDeploymentMessage(), aData.size()=" + aData.size());
        for (PolicyData data : aData) {
            if (data.getDeploymentType() == Constants.DeploymentAction.DEPLOYMENT) {
                ArmLogger.debug(TAG, "handlePolicyDeploymentMessage(), deployment ID " + data.getDeploymentId() + ", type " + data.getPolicyType());
                ServiceLocator.getPolicyHandler().enforcePolicy(data);
            } else {
                ArmLogger.debug(TAG, "handlePolicyDeploymentMessage(), undeployment ID " + data.getDeploymentId() + ", type " + data.getPolicyType());
                ServiceLocator.getPolicyHandler().removePolicy((UndeploymentPolicy) data);
            }
        }
    }

    /**
     * Looks up the local action by the acknowledged report's action ID and marks it as reported.
     * The report was built in sendSecurityActionStatuses from the record's UUID. A missing record
     * only logs a warning, and the follow-up steps below still run, because they use only the
     * acknowledged report.
     */
    private void handleSecurityActionStatusResponse(ActionReport aMessage) {
        ArmLogger.debug(TAG, "handleSecurityActionStatusResponse(), action ID " + aMessage.getActionId() + ", type " + aMessage.getActionType() + ", status " + aMessage.getStatus());
        EventStore actionDatabase = DatabaseFactory.createSecurityActionDatabase(context);
        SecurityActionRecord action = actionDatabase.getById(aMessage.getActionId());
        if (action != null) {
            ArmLogger.debug(TAG, "handleSecurityActionStatusResponse(), action.getUUID()=" + action.getUuid() + ", aMessage.getUUID()=" + aMessage.getIdentifier());
            // A stored UUID of null always matches. Otherwise the comparison ignores case, so a
            // stored "ABC" matches an acknowledgement carrying "abc". If the stored UUID differs
            // from the acknowledged one, the flag is left unset.
            if (action.getUuid() == null || action.getUuid().equalsIgnoreCase(aMessage.getIdentifier())) {
                action.setCurrentStatusReported(true);
                actionDatabase.saveItem(action);
            }
        } else {
            ArmLogger.warn(TAG, "handleSecurityActionStatusResponse(), ID " + aMessage.getActionId() + " not found in database");
        }
        // The database is closed before the unenrollment or wipe follow-up runs.
        actionDatabase.close();
        // Unenrollment is finalized only when an UNENROLL or UNENROLL_MAIN_PROFILE report with
        // status COMPLETED is acknowledged. A wipe is finalized only when a WIPE report with
        // status ACCEPTED_BY_DEVICE is acknowledged. Any other type and status pair stops after
        // the database update.
        if ((aMessage.getActionType() == Constants.SecurityAction.UNENROLL || aMessage.getActionType() == Constants.SecurityAction.UNENROLL_MAIN_PROFILE) &&
                (aMessage.getStatus() == Constants.SecurityActionStatus.COMPLETED)) {
            ServiceLocator.getPolicyListener().finalizeUnenrollment(aMessage.getActionType());
        } else if ((aMessage.getActionType() == Constants.SecurityAction.WIPE) && (aMessage.getStatus() == Constants.SecurityActionStatus.ACCEPTED_BY_DEVICE)) {
            ServiceLocator.getPolicyListener().finalizeWipe(aMessage.getActionId());
        }
    }

    /**
     * Same acknowledgement pattern as for security actions, keyed by notification message ID.
     * There is no follow-up action after the record is marked.
     */
    private void handleNotificationMessageStatusResponse(com.welririo.client.engine.action.NotificationMessage aMessage) {
        ArmLogger.debug(TAG, "handleNotificationMessageStatusResponse(), message ID " + aMessage.getNotificationMessageId() + ", status " + aMessage.getStatus());
        NotificationMessageStore messageDatabase = DatabaseFactory.createNotificationMessageDatabase(context);
        MessageStatusRecord message = messageDatabase.getById(aMessage.getNotificationMessageId());
        if (message != null) {
            ArmLogger.debug(TAG, "handleNotificationMessageStatusResponse(), message.getUUID()=" + message.getUuid() + ", aMessage.getUUID()=" + aMessage.getIdentifier());
            if (message.getUuid() == null || message.getUuid().equalsIgnoreCase(aMessage.getIdentifier())) {
                message.setCurrentStatusReported(true);
                messageDatabase.saveItem(message);
            }
        } else {
            ArmLogger.warn(TAG, "handleNotificationMessageStatusResponse(), ID " + aMessage.getNotificationMessageId() + " not found in database");
        }
        messageDatabase.close();
    }

    /**
     * One policy acknowledgement may cover several records. Each record is looked up by deployment
     * ID in the deployment database, and all of them are compared against the single identifier of
     * the acknowledged request. The database stays open for the whole loop and is closed once at
     * the end.
     */
    private void handlePolicyDeploymentStatusResponse(PolicyDeployment aMessage) {
        List<PolicyDeployment.PolicyDeploymentRecord> deployments = aMessage.getRecords();
        ArmLogger.debug(TAG, "handlePolicyDeploymentStatusResponse(), deployments size: " + deployments.size());
        AppStore deploymentDatabase = DatabaseFactory.createDeploymentDatabase(context);
        for (PolicyDeployment.PolicyDeploymentRecord deploymentRecord : deployments) {
            ArmLogger.debug(TAG, "handlePolicyDeploymentStatusResponse(), ID " + deploymentRecord.getDeploymentId() + ", deployment type " + deploymentRecord.getDeploymentType()
                    + ", policy type " + deploymentRecord.getPolicyType() + ", status " + deploymentRecord.getStatus());
            DeploymentRecord deployment = deploymentDatabase.getById(deploymentRecord.getDeploymentId());
            if (deployment != null) {
                ArmLogger.debug(TAG, "handlePolicyDeploymentStatusResponse(), deployment.getUUID()=" + deployment.getUuid() + ", aMessage.getUUID()=" + aMessage.getIdentifier());
                if (deployment.getUuid() == null || deployment.getUuid().equalsIgnoreCase(aMessage.getIdentifier())) {
                    deployment.setCurrentStatusReported(true);
                    deploymentDatabase.saveItem(deployment);
                }
            } else {
                ArmLogger.warn(TAG, "handlePolicyDeploymentStatusResponse(), ID " + deploymentRecord.getDeploymentId() + " not found in database");
            }
        }
        deploymentDatabase.close();
    }

    /**
     * AFW store reports are built per package name in sendApplicationDeploymentStatuses, so the
     * local record is looked up with getByGuid using the package name, not a deployment ID.
     * Packages not found are skipped with a warning and the loop continues.
     */
    private void handleAFWAppDeploymentStatusResponse(AfwApplicationDeployment aMessage) {
        List<AfwApplicationDeployment.PackageDeployment> deployments = aMessage.getPackageDeployments();
        ArmLogger.debug(TAG, "handleAFWAppDeploymentStatusResponse(), deployments size: " + deployments.size());
        AppDeploymentDatabase2 deploymentDatabase = DatabaseFactory.createAppDeploymentDatabase(context);
        for (AfwApplicationDeployment.PackageDeployment pkgDeployment : deployments) {
            ArmLogger.debug(TAG, "handleAppDeploymentStatusResponse(), packageName " + pkgDeployment.getPackageName() + ", type " + pkgDeployment.getDeploymentType() + ", status "
                    + pkgDeployment.getStatus());
            DeploymentStatusRecord deployment = deploymentDatabase.getByGuid(pkgDeployment.getPackageName());
            if (deployment == null) {
                ArmLogger.warn(TAG, "Could not load application deployment from local database, packageName=" + pkgDeployment.getPackageName());
                continue;
            }
            ArmLogger.debug(TAG, "handleAFWAppDeploymentStatusResponse(), deployment.getUUID()=" + deployment.getUuid() + ", aMessage.getUUID()=" + aMessage.getIdentifier());
            if (deployment.getUuid() == null || deployment.getUuid().equalsIgnoreCase(aMessage.getIdentifier())) {
                deployment.setCurrentStatusReported(true);
                deploymentDatabase.saveDeployment(deployment);
            }
        }
        deploymentDatabase.close();
    }

    /**
     * Non-AFW application acknowledgements are matched by deployment ID through getByDeploymentId.
     * Records that cannot be loaded are skipped, and the rest of the list is still processed.
     */
    private void handleAppDeploymentStatusResponse(ApplicationDeployment aMessage) {
        List<ApplicationDeployment.DeploymentRecord> deployments = aMessage.getRecords();
        ArmLogger.debug(TAG, "handleAppDeploymentStatusResponse(), deployments size: " + deployments.size());
        AppDeploymentDatabase2 deploymentDatabase = DatabaseFactory.createAppDeploymentDatabase(context);
        for (ApplicationDeployment.DeploymentRecord deploymentRecord : deployments) {
            ArmLogger.debug(TAG, "handleAppDeploymentStatusResponse(), ID " + deploymentRecord.getDeploymentId() + ", type " + deploymentRecord.getDeploymentType() + ", status "
                    + deploymentRecord.getStatus());
            DeploymentStatusRecord deployment = deploymentDatabase.getByDeploymentId(deploymentRecord.getDeploymentId());
            if (deployment == null) {
                ArmLogger.warn(TAG, "Could not load application deployment from local database, deploymentId=" + deploymentRecord.getDeploymentId());
                continue;
            }
            ArmLogger.debug(TAG, "handleAppDeploymentStatusResponse(), deployment.getUUID()=" + deployment.getUuid() + ", aMessage.getUUID()=" + aMessage.getIdentifier());
            if (deployment.getUuid() == null || deployment.getUuid().equalsIgnoreCase(aMessage.getIdentifier())) {
                deployment.setCurrentStatusReported(true);
                deploymentDatabase.saveDeployment(deployment);
            }
        }
        deploymentDatabase.close();
    }

    /**
     * File acknowledgements are matched through getByKey with the deployment ID, using the same
     * UUID check and the same skip-on-missing rule as the application handlers.
     */
    private void handleFileDeploymentStatusResponse(FileDeployment aMessage) {
        List<FileDeployment.FileDeploymentRecord> deployments = aMessage.getRecords();
        ArmLogger.debug(TAG, "handleFileDeploymentStatusResponse(), deployments size: " + deployments.size());
        ConfigStore deploymentDatabase = DatabaseFactory.createFileDeploymentDatabase(context);
        for (FileDeployment.FileDeploymentRecord deploymentRecord : deployments) {
            ArmLogger.debug(TAG, "handleFileDeploymentStatusResponse(), ID " + deploymentRecord.getDeploymentId() + ", type " + deploymentRecord.getDeploymentType() + ", status "
                    + deploymentRecord.getStatus());
            DownloadFileRecord deployment = deploymentDatabase.getByKey(deploymentRecord.getDeploymentId());
            if (deployment == null) {
                ArmLogger.warn(TAG, "Could not load file deployment from local database, deploymentId=" + deploymentRecord.getDeploymentId());
                continue;
            }
            ArmLogger.debug(TAG, "handleFileDeploymentStatusResponse(), deployment.getUUID()=" + deployment.getUuid() + ", aMessage.getUUID()=" + aMessage.getIdentifier());
            if (deployment.getUuid() == null || deployment.getUuid().equalsIgnoreCase(aMessage.getIdentifier())) {
                deployment.setCurrentStatusReported(true);
                deploymentDatabase.saveItem(deployment);
            }
        }
        deploymentDatabase.close();
    }

    /**
     * Reads every stored security action and closes the database before sending anything. It then
     * sends one ActionReport per record, built with that record's UUID as the identifier that the
     * acknowledgement later checks. An empty table sends nothing.
     */
    private void sendSecurityActionStatuses() {
        ArmLogger.debug(TAG, "sendSecurityActionStatuses()");
        EventStore caDatabase = DatabaseFactory.createSecurityActionDatabase(context);
        List<SecurityActionRecord> actions = caDatabase.getAll();
        caDatabase.close();
        for (SecurityActionRecord action : actions) {
            ArmLogger.debug(TAG, "sendSecurityActionStatuses(), ID " + action.getSecurityActionId() + ", type " + action.getType() + ", status " + action.getStatus());
            Calendar startTime = action.getStartTime();
            Calendar endTime = action.getEndTime();
            ActionReport statusRequest = new ActionReport(action.getUuid());
            // Converts epoch milliseconds to whole seconds by integer division, which drops the
            // remainder; for example, 5,999 ms becomes 5 s. A null Calendar is sent as a null
            // time, not as 0.
            statusRequest.setStartTime(startTime == null ? null : startTime.getTimeInMillis() / 1000);
            statusRequest.setActionId(action.getSecurityActionId());
            statusRequest.setStatus(action.getStatus());
            statusRequest.setType(action.getType());
            statusRequest.setEndTime(endTime == null ? null : endTime.getTimeInMillis() / 1000);
            statusRequest.setNewPasscode(action.getNewPasscode());
            // The error code and error message are copied only when the record has an error code.
            // A record with a description but no code sends neither.
            if (action.getErrorCode() != null) {
                statusRequest.setErrorCode(action.getErrorCode());
                statusRequest.setErrorMessage(action.getErrorDescription());
            }
            ServiceLocator.getConnectionManager().reportSecurityActionStatus(this, statusRequest);
        }
    }

    /**
     * Builds a separate PolicyDeployment request for each stored record, each holding exactly one
     * record created from the deployment ID and policy type. The database is closed before the
     * loop starts, since nothing is written back here.
     */
    private void sendPolicyDeploymentStatuses() {
        ArmLogger.debug(TAG, "sendPolicyDeploymentStatuses()");
        AppStore deploymentDatabase = DatabaseFactory.createDeploymentDatabase(context);
        List<DeploymentRecord> deployments = deploymentDatabase.getAll();
        deploymentDatabase.close();
        for (DeploymentRecord deployment : deployments) {
            ArmLogger.debug(TAG, "sendPolicyDeploymentStatuses(), ID " + deployment.getDeploymentId() + ", deployment type " + deployment.getDeploymentType() + ", policy type "
                    + deployment.getType() + ", status " + deployment.getStatus());

            Calendar startTime = deployment.getTimestamp();
            Calendar endTime = deployment.getEndtime();
            PolicyDeployment statusRequest = new PolicyDeployment(deployment.getUuid());
            PolicyDeployment.PolicyDeploymentRecord statusRecord = statusRequest.createRecord(deployment.getDeploymentId(), deployment.getType());
            statusRecord.setStartTime(startTime == null ? null : startTime.getTimeInMillis() / 1000);
            statusRecord.setEndTime(endTime == null ? null : endTime.getTimeInMillis() / 1000);
            statusRecord.setStatus(deployment.getStatus());
            statusRecord.setDeploymentType(deployment.getDeploymentType());
            if (deployment.getErrorCode() != null) {
                statusRecord.setErrorCode(deployment.getErrorCode());
                statusRecord.setErrorDescription(deployment.getErrorDescription());
            }
            ServiceLocator.getConnectionManager().reportPolicyDeploymentStatus(this, statusRequest);
        }
    }

    /**
     * Unlike the other send methods, this one keeps the database open until the loop ends, because
     * client-update entries are written back during the loop.
     */
    private void sendApplicationDeploymentStatuses() {
        ArmLogger.debug(TAG, "sendApplicationDeploymentStatuses()");
        AppDeploymentDatabase2 deploymentDatabase = DatabaseFactory.createAppDeploymentDatabase(context);
        List<DeploymentStatusRecord> deployments = deploymentDatabase.getAll();
        for (DeploymentStatusRecord deployment : deployments) {
            ArmLogger.debug(TAG, "sendApplicationDeploymentStatuses(), ID " + deployment.getDeploymentId() + ", type " + deployment.getDeploymentType() + ", status " + deployment.getStatus());
            // Client-update deployments are never reported to the server. They are marked as
            // reported and saved locally instead. If one has status FAILED, the matching pending
            // security actions are failed as well.
            if (deployment.getInstallationMethod() == Constants.AppSource.CLIENT_UPDATE) {
                ArmLogger.debug(TAG, "Skipping app deployment because it's a client update");
                deployment.setCurrentStatusReported(true);
                deploymentDatabase.saveDeployment(deployment);
                if (deployment.getStatus() == Constants.InstallStatus.FAILED) {
                    markClientUpdateFailed(deployment);
                }
                continue;
            }
            Calendar startTime = deployment.getTimestamp();
            ApplicationDeployment statusRequest;
            ApplicationDeployment.DeploymentRecord statusRecord;
            // AFW store deployments are reported per package name instead of per deployment ID.
            // Their acknowledgement is handled by handleAFWAppDeploymentStatusResponse.
            if (deployment.getInstallationMethod().equals(Constants.AppSource.AFWSTORE)) {
                statusRequest = new AfwApplicationDeployment(deployment.getUuid());
                statusRecord = ((AfwApplicationDeployment) statusRequest).createPackageDeployment(deployment.getPackageName());
            } else {
                statusRequest = new ApplicationDeployment(deployment.getUuid());
                statusRecord = statusRequest.createRecord(deployment.getDeploymentId());
            }
            // The record's single timestamp is sent as the end time, and no start time is set on
            // application reports.
            statusRecord.setEndTime(startTime == null ? null : startTime.getTimeInMillis() / 1000);
            statusRecord.setStatus(deployment.getStatus());
            statusRecord.setDeploymentType(deployment.getDeploymentType());
            // As with the other reports, the error fields are filled only when an error code is
            // present.
            if (deployment.getErrorCode() != null) {
                statusRecord.setErrorCode(deployment.getErrorCode());
                statusRecord.setErrorDescription(deployment.getErrorDescription());
            }
            ServiceLocator.getConnectionManager().reportAppDeploymentStatus(this, statusRequest);
        }
        deploymentDatabase.close();
    }

    // Marks pending client update actions as failed, copying the failed deployment's details
    private void markClientUpdateFailed(DeploymentStatusRecord aDeployment) {
        EventStore caDatabase = DatabaseFactory.createSecurityActionDatabase(context);
        // Only UPDATE_CLIENT actions whose status is IN_PROGRESS are selected. Actions already
        // finished or failed are left as they are.
        List<SecurityActionRecord> actions = caDatabase.query(Constants.SecurityAction.UPDATE_CLIENT, Constants.SecurityActionStatus.IN_PROGRESS);
        for (SecurityActionRecord action : actions) {
            action.setStatus(Constants.SecurityActionStatus.FAILED);
            // Clearing the reported flag marks the action as not yet acknowledged. Its end time
            // and error code and description are taken from the failed deployment, so the action
            // reports the same failure as the deployment.
            action.setCurrentStatusReported(false);
            action.setEndTime(aDeployment.getTimestamp());
            action.setErrorDescription(aDeployment.getErrorDescription());
            action.setErrorCode(aDeployment.getErrorCode());
            caDatabase.saveItem(action);
        }
        caDatabase.close();
    }

    /**
     * Same pattern as the policy reports: read all records, close the database, then send one
     * FileDeployment request per record. Each request holds one record keyed by deployment ID, and
     * the record's timestamp is sent as its end time.
     */
    private void sendFileDeploymentStatuses() {
        ArmLogger.debug(TAG, "sendFileDeploymentStatuses()");
        ConfigStore dbStore = DatabaseFactory.createFileDeploymentDatabase(context);
        List<DownloadFileRecord> deployments = dbStore.getAll();
        dbStore.close();
        for (DownloadFileRecord deployment : deployments) {
            ArmLogger.debug(TAG, "sendFileDeploymentStatuses(), ID " + deployment.getDeploymentId() + ", type " + deployment.getDeploymentType() + ", status " + deployment.getStatus());
            Calendar startTime = deployment.getTimestamp();
            FileDeployment statusRequest = new FileDeployment(deployment.getUuid());
            FileDeployment.FileDeploymentRecord statusRecord = statusRequest.createRecord(deployment.getDeploymentId());
            statusRecord.setEndTime(startTime == null ? null : startTime.getTimeInMillis() / 1000);
            statusRecord.setStatus(deployment.getStatus());
            statusRecord.setDeploymentType(deployment.getDeploymentType());
            if (deployment.getErrorCode() != null) {
                statusRecord.setErrorCode(deployment.getErrorCode());
                statusRecord.setErrorDescription(deployment.getErrorDescription());
            }
            ServiceLocator.getConnectionManager().reportFileDeploymentStatus(this, statusRequest);
        }
    }

    /**
     * Notification reports carry only the end time, status and message ID, with no start time or
     * error fields. Like the others, each report uses its record's UUID as the identifier checked
     * on acknowledgement.
     */
    private void sendNotificationMessageStatuses() {
        ArmLogger.debug(TAG, "sendNotificationMessageStatuses()");
        NotificationMessageStore messageDatabase = DatabaseFactory.createNotificationMessageDatabase(context);
        List<MessageStatusRecord> messages = messageDatabase.getAll();
        messageDatabase.close();
        for (MessageStatusRecord message : messages) {
            ArmLogger.debug(TAG, "sendNotificationMessageStatuses(), ID " + message.getMessageId() + ", status " + message.getStatus());
            Calendar endTime = message.getEndTime();
            com.welririo.client.engine.action.NotificationMessage statusRequest = new com.welririo.client.engine.action.NotificationMessage(message.getUuid());
            statusRequest.setEndTime(endTime == null ? null : endTime.getTimeInMillis() / 1000);
            statusRequest.setStatus(message.getStatus());
            statusRequest.setNotificationMessageId(message.getMessageId());
            ServiceLocator.getConnectionManager().reportNotificationMessageStatus(this, statusRequest);
        }
    }
}
