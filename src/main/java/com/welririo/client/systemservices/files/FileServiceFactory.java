/*
 * Static factory that returns a new FileManager as FileStorage, or a new FileDeploymentHandler as
 * FileDeployer, on each call.
 */
package com.welririo.client.systemservices.files;

import android.content.Context;

public final class FileServiceFactory {
	public static FileStorage createFileStorage() {
		return new FileManager();	
	}

	public static FileDeployer createDeploymentHandler(Context aContext) {
		return new FileDeploymentHandler(aContext);	
	}
}
