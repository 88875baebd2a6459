/*
 * Builds the status message for file deployments, laid out like ApplicationDeployment but using
 * FileDeployment child nodes and OperationStatus in place of InstallStatus. createRecord appends a
 * child holding the DeploymentID and returns a FileDeploymentRecord that edits that child in
 * place. getRecords wraps every FileDeployment child in a fresh view. The identifier lives in a
 * field rather than in the node, so the private copy constructor carries it across when
 * newInstance calls duplicate.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.OperationStatus;

import java.util.ArrayList;
import java.util.List;

public class FileDeployment extends CloneableMessage implements DeploymentStatus {
    /**
     * Exposed only through getIdentifier; nothing here stores it in the message node.
     */
    private String identifier;

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public FileDeployment(String identifier) {
        super(MessageType.FILE_DEPLOYMENT_STATUS);
        this.identifier = identifier;
    }

    private FileDeployment(FileDeployment other, String identifier) {
        super(other);
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    protected FileDeployment duplicate() {
        return new FileDeployment(this, identifier);
    }

    /**
     * DeploymentID is written only here and the record has no setter for it, so this value decides
     * the record's equality and hash.
     */
    public FileDeploymentRecord createRecord(Long deploymentId) {
        MessageNode subNode = node.addSubNode("FileDeployment");
        subNode.addSubNode("DeploymentID", deploymentId);
        return new FileDeploymentRecord(subNode);
    }

    public List<FileDeploymentRecord> getRecords() {
        List<FileDeploymentRecord> list = new ArrayList<FileDeploymentRecord>();
        List<MessageNode> subNodes = node.getNodes("FileDeployment");
        for (MessageNode subNode : subNodes) {
            list.add(new FileDeploymentRecord(subNode));
        }
        return list;
    }

    /**
     * Final, unlike DeploymentRecord, and its node field is private, so this view cannot be
     * extended.
     */
    public final class FileDeploymentRecord {
        private final MessageNode node;

        private FileDeploymentRecord(MessageNode node) {
            this.node = node;
        }

        public Long getDeploymentId() {
            return node.getLong("DeploymentID");
        }

        /**
         * Status text is mapped through OperationStatus.fromValue; a null passed to setStatus
         * writes null instead of calling getValue.
         */
        public OperationStatus getStatus() {
            return OperationStatus.fromValue(node.getString("Status"));
        }

        public void setStatus(OperationStatus status) {
            node.setSubNodeValue("Status", status == null ? null : status.getValue());
        }

        public DeploymentAction getDeploymentType() {
            return DeploymentAction.fromValue(node.getString("DeploymentType"));
        }

        public void setDeploymentType(DeploymentAction deploymentType) {
            node.setSubNodeValue("DeploymentType", deploymentType == null ? null : deploymentType.getValue());
        }

        public void setEndTime(Long endTime) {
            node.setSubNodeValue("EndTime", endTime);
        }

        public void setErrorCode(Integer errorCode) {
            node.setSubNodeValue("Error/Code", errorCode);
        }

        public void setErrorDescription(String errorDescription) {
            node.setSubNodeValue("Error/Description", errorDescription);
        }

        /**
         * Compares by DeploymentID only. For example, two views over children that both hold
         * DeploymentID 42 are equal even when their Status values differ.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof FileDeploymentRecord ?
                    ((FileDeploymentRecord) obj).getDeploymentId().equals(getDeploymentId()) : false;
        }

        @Override
        public int hashCode() {
            return getDeploymentId().hashCode();
        }
    }
}
