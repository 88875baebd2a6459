/*
 * Dispatches incoming push messages by collapse key: WakeUp wakes the client, SyncNow syncs it
 * only when the data's action entry is also SyncNow, and any other key is logged as a warning.
 */
package com.welririo.client.engine;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Map;

public class FirebaseListenerService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Map<String, String> data = remoteMessage.getData();
		String key = remoteMessage.getCollapseKey();

		ArmLogger.debug("FirebaseListenerService", "Received Firebase message, key " + key);

		if ("WakeUp".equals(key))
		{
			Utils.wakeUpClient();
		}
		else if ("SyncNow".equals(key))
		{
			String action = data.get("action").toString();

			// A SyncNow key with any other action is logged and otherwise ignored.
			if ("SyncNow".equals(action))
			{
				Utils.syncClient();
			}
			else
			{
				ArmLogger.warn("FirebaseListenerService", action + " not supported");
			}
		}
		else
		{
			ArmLogger.warn("FirebaseListenerService", "Unknown message: " + key);
		}
	}
}
