/*
 * Reacts to a refreshed messaging token only by logging the value that Utils.getFirebaseToken
 * returns; this method does nothing else.
 */
package com.welririo.client.engine;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		ArmLogger.info("InstIDListenerService", "onTokenRefresh(), new token: " + Utils.getFirebaseToken());
	}
}
