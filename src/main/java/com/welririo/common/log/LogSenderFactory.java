/*
 * Each call builds a new DefaultLogSender with its own file storage and its own in-progress flag.
 */
package com.welririo.common.log;

import android.content.Context;

import com.welririo.client.systemservices.files.FileServiceFactory;

/**
 *	Factory to create {@link LogSender} instance.
 * 
 */

public final class LogSenderFactory {

	public static LogSender createLogSender(Context context) {
		return new DefaultLogSender(context, FileServiceFactory.createFileStorage());
	}
}
