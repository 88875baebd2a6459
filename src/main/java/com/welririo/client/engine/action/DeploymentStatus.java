/*
 * Common accessor for status messages tagged by an identifier string.
 */
package com.welririo.client.engine.action;

public interface DeploymentStatus {
    String getIdentifier();
}
