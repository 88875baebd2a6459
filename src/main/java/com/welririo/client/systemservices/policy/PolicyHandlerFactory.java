/*
 * Builds the handler with PolicyEnforcer as applier and PolicyRemoverImpl as remover, both sharing
 * one context.
 */
package com.welririo.client.systemservices.policy;

import android.content.Context;

public final class PolicyHandlerFactory {

	public static PolicyHandler create(Context aContext) {
		return new DefaultPolicyHandler(aContext, new PolicyEnforcer(aContext), new PolicyRemoverImpl(aContext));
	}
}
