/*
 * Wraps a policy-deployment message. Each PolicyDeployment node is converted to PolicyData by a
 * factory, and nodes the factory cannot convert are dropped. process requires at least one
 * converted policy and then asks each policy to validate its own fields, in list order.
 */
package com.welririo.client.engine.messages;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.d.b.app.PolicyData;
import com.welririo.client.engine.d.b.app.PolicyDataFactory;
import com.welririo.common.Constants.MessageType;

import java.util.ArrayList;
import java.util.List;

public class PolicyDeploymentMessage extends Message {

    public PolicyDeploymentMessage(final MessageNode node) {
        super(node, MessageType.POLICY_DEPLOYMENT);
    }

    public List<PolicyData> getPolicyDeployments() {
        final List<PolicyData> result = new ArrayList<>();

        for (final MessageNode policyNode : node.getNodes("PolicyDeployment")) {
            final PolicyData policy = PolicyDataFactory.create(policyNode);
            // A null from the factory is skipped silently. So a message whose nodes all fail to
            // convert is reported as missing "PolicyDeployment", the same as one with no nodes.
            if (policy != null) {
                result.add(policy);
            }
        }

        return result;
    }

    @Override
    public void process() throws MissingItemException {
        final List<PolicyData> policies = getPolicyDeployments();
        if (policies.isEmpty()) {
            throw new MissingItemException("PolicyDeployment", MessageType.POLICY_DEPLOYMENT);
        }

        for (final PolicyData policy : policies) {
            // Field rules live in each PolicyData implementation, not in this class.
            policy.validateFields();
        }
    }

}
