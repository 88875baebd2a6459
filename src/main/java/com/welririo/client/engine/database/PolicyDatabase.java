/*
 * Declares the policy store operations: checks and deletion keyed by deployment guid, plus loading
 * and saving of deny-account, restriction and policy-value records. A check can be for any policy
 * or for one user restriction type.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.DeniedAccountRecord;
import com.welririo.client.engine.container.PolicyValueRecord;
import com.welririo.client.engine.container.RestrictionRecord;
import com.welririo.common.Constants.UserRestriction;

import java.util.List;

/**
 * DatabaseFactory.createAfwRestrictionDatabase returns an AfwRestrictionDatabase through this interface;
 * callers see only these methods.
 */
public interface PolicyDatabase extends DataStore
{
    boolean hasPolicy(String aDeploymentGuid);

    boolean hasPolicyOfType(String aDeploymentGuid,
                            UserRestriction aRestriction);

    boolean deletePolicy(String aDeploymentGuid);

    List<DeniedAccountRecord> getPolicyResults();

    List<RestrictionRecord> getPolicies();

    void savePolicyResult(RestrictionRecord aContainer);

    void savePolicyDeployment(PolicyValueRecord aContainer);

    void savePolicy(DeniedAccountRecord aContainer);

    List<PolicyValueRecord> getPolicyDeployments();
}
