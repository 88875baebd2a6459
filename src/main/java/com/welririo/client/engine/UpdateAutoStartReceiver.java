/*
 * Broadcast receiver that only logs a debug message, whose text says the client was updated, when
 * it receives a broadcast.
 */
package com.welririo.client.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welririo.common.log.ArmLogger;

public class UpdateAutoStartReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ArmLogger.debug("UpdateAutoStartReceiver", "onReceive() called, client updated!");
	}
}
