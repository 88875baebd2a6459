/*
 * Wraps an app-deployment message holding one or more ApplicationDeployment entries, each a view
 * over its own node. process walks the entries in order and throws MissingItemException naming the
 * first field that fails, so one bad entry rejects the whole message. The checks are a positive
 * DeploymentID, a non-empty Name and PackageName, a deployment type and installation method that
 * do not map to UNKNOWN, and a PackageUrl only when the method is APK. InstallReferrer,
 * AddShortcut and Description are readable but never validated.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.MessageType;

import java.util.ArrayList;
import java.util.List;

public class AppDeploymentMessage extends Message {

    public AppDeploymentMessage(final MessageNode node) {
        super(node, MessageType.APP_DEPLOYMENT);
    }

    /**
     * A fresh list is built on every call, in the order getNodes returns the nodes.
     */
    public List<DeploymentEntry> getDeployments() {
        final List<DeploymentEntry> result = new ArrayList<>();

        for (final MessageNode deploymentNode : node.getNodes("ApplicationDeployment")) {
            result.add(new DeploymentEntry(deploymentNode));
        }

        return result;
    }

    @Override
    public void process() throws MissingItemException {
        final List<DeploymentEntry> deployments = getDeployments();
        // The message must carry at least one ApplicationDeployment node, or validation fails
        // before any entry is examined.
        if (deployments.isEmpty()) {
            throw new MissingItemException("ApplicationDeployment", MessageType.APP_DEPLOYMENT);
        }

        for (final DeploymentEntry deployment : deployments) {
            // DeploymentId
            if (deployment.getDeploymentId() == null || deployment.getDeploymentId() <= 0) {
                // Null and non-positive IDs both count as missing, so an ID of 0 or -5 is reported
                // as "DeploymentID" just like an absent field. The getter reads the node again on
                // each call.
                throw new MissingItemException("DeploymentID", MessageType.APP_DEPLOYMENT);
            }

            // Name
            final String name = deployment.getName();
            if (TextUtils.isEmpty(name)) {
                throw new MissingItemException("Name", MessageType.APP_DEPLOYMENT);
            }

            // PackageName
            final String packageName = deployment.getPackageName();
            if (TextUtils.isEmpty(packageName)) {
                throw new MissingItemException("PackageName", MessageType.APP_DEPLOYMENT);
            }

            // Deployment type
            if (deployment.getDeploymentType() == DeploymentAction.UNKNOWN) {
                // Any DeploymentType string that fromValue turns into UNKNOWN is reported as
                // missing, even if the field is present.
                throw new MissingItemException("DeploymentType", MessageType.APP_DEPLOYMENT);
            }

            // Installation method
            if (deployment.getInstallationMethod() == AppSource.UNKNOWN) {
                throw new MissingItemException("InstallationMethod", MessageType.APP_DEPLOYMENT);
            }

            // Only the APK method needs a download URL. Any other method that passes the UNKNOWN
            // check is accepted without PackageUrl.
            if (deployment.getInstallationMethod() == AppSource.APK) {
                final String packageUrl = deployment.getPackageUrl();
                if (TextUtils.isEmpty(packageUrl)) {
                    throw new MissingItemException("PackageUrl", MessageType.APP_DEPLOYMENT);
                }
            }
        }
    }

    /**
     * A non-static inner class, so each entry also holds a reference to its enclosing message
     * besides its own node.
     */
    public class DeploymentEntry {

        private MessageNode node;

        public DeploymentEntry(final MessageNode node) {
            this.node = node;
        }

        /**
         * @return Application deployment ID.
         */
        public Long getDeploymentId() {
            return node.getLong("DeploymentID");
        }

        /**
         * @return Readable application name.
         */
        public String getName() {
            return node.getString("Name");
        }

        public String getInstallReferrer() {
            return node.getString("InstallReferrer");
        }

        public boolean isAddShortcut() {
            return node.getBoolean("AddShortcut");
        }

        public String getDescription() {
            return node.getString("Description");
        }

        /**
         * @return Package name of the application.
         */
        public String getPackageName() {
            return node.getString("PackageName");
        }

        /**
         * @return Deployment action.
         */
        public DeploymentAction getDeploymentType() {
            return DeploymentAction.fromValue(node.getString("DeploymentType"));
        }

        /**
         * @return Installation method to use (for example APK).
         */
        public AppSource getInstallationMethod() {
            return AppSource.fromValue(node.getString("InstallationMethod"));
        }

        /**
         * @return Download URL of the application package; required when the installation method is APK.
         */
        public String getPackageUrl() {
            return node.getString("PackageUrl");
        }
    }
}
