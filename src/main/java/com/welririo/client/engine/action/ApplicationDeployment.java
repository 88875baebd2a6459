/*
 * Builds the status message that reports application deployments, with one ApplicationDeployment
 * child node per deployment. createRecord appends a child holding a DeploymentID and returns a
 * DeploymentRecord. The record reads and writes Status, DeploymentType, EndTime and the Error
 * fields directly in that child, so changes made through a record land in the message. getRecords
 * wraps each existing child in a new view. The identifier is kept in a Java field outside the
 * message node, and each copy constructor passes it on explicitly.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.InstallStatus;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDeployment extends CloneableMessage implements DeploymentStatus {
    /**
     * Returned through DeploymentStatus; nothing in this class writes it into the message node.
     */
    private String identifier;

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public ApplicationDeployment(String identifier) {
        super(MessageType.APP_DEPLOYMENT_STATUS);
        this.identifier = identifier;
    }

    /**
     * Lets subclasses such as AfwApplicationDeployment reuse this record layout under a different
     * message type.
     */
    protected ApplicationDeployment(MessageType messageType, String identifier) {
        super(messageType);
        this.identifier = identifier;
    }

    protected ApplicationDeployment(ApplicationDeployment other, String identifier) {
        super(other);
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /**
     * newInstance delegates here, and subclasses override this method so that copies keep their
     * own type.
     */
    protected ApplicationDeployment duplicate() {
        return new ApplicationDeployment(this, identifier);
    }

    public DeploymentRecord createRecord(Long deploymentId) {
        MessageNode subNode = node.addSubNode("ApplicationDeployment");
        subNode.addSubNode("DeploymentID", deploymentId);
        return new DeploymentRecord(subNode);
    }

    public List<DeploymentRecord> getRecords() {
        List<DeploymentRecord> list = new ArrayList<DeploymentRecord>();
        List<MessageNode> subNodes = node.getNodes("ApplicationDeployment");
        for (MessageNode subNode : subNodes) {
            list.add(new DeploymentRecord(subNode));
        }
        return list;
    }

    /**
     * A non-static inner class: each record holds a reference to its enclosing message and wraps
     * one child node, and creating a record copies nothing.
     */
    public class DeploymentRecord {
        protected MessageNode node;

        protected DeploymentRecord(MessageNode node) {
            this.node = node;
        }

        public Long getDeploymentId() {
            return node.getLong("DeploymentID");
        }

        /**
         * Status is stored as the enum's text value and mapped back with InstallStatus.fromValue;
         * setStatus(null) passes null on instead of calling getValue.
         */
        public InstallStatus getStatus() {
            return InstallStatus.fromValue(node.getString("Status"));
        }

        public void setStatus(InstallStatus status) {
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
         * Equality and hash use only DeploymentID, so two views built by separate getRecords calls
         * over the same child compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DeploymentRecord ?
                    ((DeploymentRecord) obj).getDeploymentId().equals(getDeploymentId()) : false;
        }

        @Override
        public int hashCode() {
            return getDeploymentId().hashCode();
        }
    }
}
