/*
 * Builds the status message for policy deployments. createRecord creates a PolicyDeployment child
 * node for each deployment, holding its DeploymentID and PolicyType, and the child is then filled
 * in through the returned PolicyDeploymentRecord. Records are views over those children, so their
 * setters change the message itself, and getRecords builds new views over every existing child.
 * The identifier is a plain field that is passed to the copy duplicate makes for newInstance.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;

import java.util.ArrayList;
import java.util.List;

public class PolicyDeployment extends CloneableMessage implements DeploymentStatus {
    private String identifier;

    @Override
    protected CloneableMessage newInstance() {
        return duplicate();
    }

    public PolicyDeployment(String identifier) {
        super(MessageType.POLICY_DEPLOYMENT_STATUS);
        this.identifier = identifier;
    }

    private PolicyDeployment(PolicyDeployment other, String identifier) {
        super(other);
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    protected PolicyDeployment duplicate() {
        return new PolicyDeployment(this, identifier);
    }

    /**
     * DeploymentID and PolicyType are written only here, since the record has getters but no
     * setters for them. A null policyType is passed on as null instead of calling getValue.
     */
    public PolicyDeploymentRecord createRecord(Long deploymentId, PolicyType policyType) {
        MessageNode subNode = node.addSubNode("PolicyDeployment");
        subNode.addSubNode("DeploymentID", deploymentId);
        subNode.addSubNode("PolicyType", policyType == null ? null : policyType.getValue());
        return new PolicyDeploymentRecord(subNode);
    }

    public List<PolicyDeploymentRecord> getRecords() {
        List<PolicyDeploymentRecord> list = new ArrayList<PolicyDeploymentRecord>();
        List<MessageNode> subNodes = node.getNodes("PolicyDeployment");
        for (MessageNode subNode : subNodes) {
            list.add(new PolicyDeploymentRecord(subNode));
        }
        return list;
    }

    public final class PolicyDeploymentRecord {
        private final MessageNode node;

        private PolicyDeploymentRecord(MessageNode node) {
            this.node = node;
        }

        public Long getDeploymentId() {
            return node.getLong("DeploymentID");
        }

        /**
         * Maps the stored text back through PolicyType.fromValue, the reverse of the getValue call
         * in createRecord.
         */
        public PolicyType getPolicyType() {
            return PolicyType.fromValue(node.getString("PolicyType"));
        }

        /**
         * Status is stored as text and parsed through PolicyStatus.fromValue.
         */
        public PolicyStatus getStatus() {
            return PolicyStatus.fromValue(node.getString("Status"));
        }

        public void setStatus(PolicyStatus status) {
            node.setSubNodeValue("Status", status == null ? null : status.getValue());
        }

        /**
         * Only policy records carry a StartTime; the application and file records have just an
         * EndTime.
         */
        public void setStartTime(Long startTime) {
            node.setSubNodeValue("StartTime", startTime);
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

        public DeploymentAction getDeploymentType() {
            return DeploymentAction.fromValue(node.getString("DeploymentType"));
        }

        public void setDeploymentType(DeploymentAction deploymentType) {
            node.setSubNodeValue("DeploymentType", deploymentType == null ? null : deploymentType.getValue());
        }

        /**
         * Equal when the DeploymentIDs match, whatever the PolicyType or Status. For example,
         * views over two children that both hold DeploymentID 7 compare equal, and because
         * hashCode uses the same ID, they collapse into one element in a HashSet.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof PolicyDeploymentRecord ?
                    ((PolicyDeploymentRecord) obj).getDeploymentId().equals(getDeploymentId()) : false;
        }

        @Override
        public int hashCode() {
            return getDeploymentId().hashCode();
        }
    }
}
