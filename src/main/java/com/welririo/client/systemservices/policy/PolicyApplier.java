/*
 * Applies one policy and returns its status and details, or throws PolicyException.
 */
package com.welririo.client.systemservices.policy;

import com.welririo.client.engine.d.b.app.PolicyData;

public interface PolicyApplier {

	PolicyResult apply(PolicyData aPolicy) throws PolicyException;
}
