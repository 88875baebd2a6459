/*
 * Wraps a file-deployment message with one or more FileDeployment entries, each a view over its
 * own node. process checks every entry in order and stops at the first failure by throwing
 * MissingItemException with the field name. Each entry needs a positive DeploymentID, a non-empty
 * GUID and Name, and a deployment type that does not map to UNKNOWN. A DownloadURL is required
 * only for the DEPLOYMENT type. The path, SHA1, size and archive flag are exposed for callers but
 * not validated.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.MessageType;

import java.util.ArrayList;
import java.util.List;

public class FileDeploymentMessage extends Message {

    public FileDeploymentMessage(final MessageNode node) {
        super(node, MessageType.FILE_DEPLOYMENT);
    }

    /**
     * Builds a new list on every call; entry order follows getNodes.
     */
    public List<FileDeploymentEntry> getFileDeployments() {
        final List<FileDeploymentEntry> result = new ArrayList<>();

        for (final MessageNode fileDeploymentNode : node.getNodes("FileDeployment")) {
            result.add(new FileDeploymentEntry(fileDeploymentNode));
        }

        return result;
    }

    @Override
    public void process() throws MissingItemException {
        final List<FileDeploymentEntry> fileDeployments = getFileDeployments();
        if (fileDeployments.isEmpty()) {
            // A message with no FileDeployment nodes fails here, before any per-entry check.
            throw new MissingItemException("FileDeployment", MessageType.FILE_DEPLOYMENT);
        }

        for (final FileDeploymentEntry fileDeployment : fileDeployments) {
            // DeploymentId
            if (fileDeployment.getDeploymentId() == null || fileDeployment.getDeploymentId() <= 0) {
                // Both an absent ID and a value of zero or below are reported as missing
                // "DeploymentID".
                throw new MissingItemException("DeploymentID", MessageType.FILE_DEPLOYMENT);
            }

            // Guid
            final String guid = fileDeployment.getGuid();
            if (TextUtils.isEmpty(guid)) {
                throw new MissingItemException("GUID", MessageType.FILE_DEPLOYMENT);
            }

            // Name
            final String name = fileDeployment.getName();
            if (TextUtils.isEmpty(name)) {
                throw new MissingItemException("Name", MessageType.FILE_DEPLOYMENT);
            }

            // DeploymentType
            if (fileDeployment.getDeploymentType() == DeploymentAction.UNKNOWN) {
                throw new MissingItemException("DeploymentType", MessageType.FILE_DEPLOYMENT);
            }

            // Download URL
            if (fileDeployment.getDeploymentType() == DeploymentAction.DEPLOYMENT) {
                final String downloadUrl = fileDeployment.getDownloadUrl();
                if (TextUtils.isEmpty(downloadUrl)) {
                    throw new MissingItemException("DownloadURL", MessageType.FILE_DEPLOYMENT);
                }
            }
        }
    }

    /**
     * A non-static inner class, so each entry keeps a reference to its enclosing message as well
     * as to its own node.
     */
    public class FileDeploymentEntry {

        private MessageNode node;

        public FileDeploymentEntry(final MessageNode node) {
            this.node = node;
        }

        public Long getDeploymentId() {
            return node.getLong("DeploymentID");
        }

        public String getGuid() {
            return node.getString("GUID");
        }

        public String getName() {
            return node.getString("Name");
        }

        /**
         * Read as a plain string; process applies no check to it.
         */
        public String getDeploymentPath() {
            return node.getString("DeploymentPath");
        }

        public DeploymentAction getDeploymentType() {
            final String typeCode = node.getString("DeploymentType");
            return DeploymentAction.fromValue(typeCode);
        }

        public String getDownloadUrl() {
            return node.getString("DownloadURL");
        }

        /**
         * SHA1, Size and ExtractArchive are returned as read, with no presence or range check in
         * process.
         */
        public String getSha1() {
            return node.getString("SHA1");
        }

        public Long getSize() {
            return node.getLong("Size");
        }

        public boolean isExtractArchive() {
            return node.getBoolean("ExtractArchive");
        }
    }
}
