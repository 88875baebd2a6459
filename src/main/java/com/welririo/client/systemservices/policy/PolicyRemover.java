/*
 * Undoes a deployed policy given its GUID and type, throwing PolicyException on failure.
 */
package com.welririo.client.systemservices.policy;

import com.welririo.common.Constants.PolicyType;

public interface PolicyRemover {

	void removePolicy(String aGuid, PolicyType aType) throws PolicyException;
}
