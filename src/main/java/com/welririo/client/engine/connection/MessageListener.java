/*
 * Declares the outbound calls the client engine makes to the server: a query, status reports for
 * app, file and policy deployments, security actions and notification messages, plus inventory and
 * location uploads. The query and the five report calls each take a ResponseHandler, the callback
 * type whose handleResponse receives a Message. sendInventory and sendLocation take none, and a
 * location comes with its provider and a long time value.
 */
package com.welririo.client.engine.connection;

import com.welririo.client.engine.action.ActionReport;
import com.welririo.client.engine.action.ApplicationDeployment;
import com.welririo.client.engine.action.FileDeployment;
import com.welririo.client.engine.action.Inventory;
import com.welririo.client.engine.action.Location2;
import com.welririo.client.engine.action.NotificationMessage;
import com.welririo.client.engine.action.PolicyDeployment;
import com.welririo.common.Constants.LocationProvider;

public interface MessageListener {

	void query(ResponseHandler aResponseHandler);

	void reportAppDeploymentStatus(ResponseHandler aResponseHandler, ApplicationDeployment aDeployment);

	void reportFileDeploymentStatus(ResponseHandler aResponseHandler, FileDeployment aDeployment);

	void reportPolicyDeploymentStatus(ResponseHandler aResponseHandler, PolicyDeployment aPolicyDeployment);

	void reportSecurityActionStatus(ResponseHandler aResponseHandler, ActionReport aActionResult);

	void sendInventory(Inventory aInventory);

	void sendLocation(Location2 aLocation2, LocationProvider aLocationMethod, long aLocationTime);

	void reportNotificationMessageStatus(ResponseHandler aResponseHandler, NotificationMessage aMessage);
}
