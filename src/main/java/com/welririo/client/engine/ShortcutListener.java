/*
 * Receives shortcut-created broadcasts and, for website shortcuts, marks the matching deployment
 * record as completed and wakes the client. Application shortcuts are only logged. Broadcasts
 * missing the type or identifier extra are ignored with a warning.
 */
package com.welririo.client.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welririo.client.engine.database.AppStore;
import com.welririo.client.engine.database.DatabaseFactory;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.common.Constants;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.TimeZone;

public class ShortcutListener extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ArmLogger.verbose("ShortcutListener", "onReceive(), action=" + intent.getAction());

		if (intent.getAction().equals("com.welririo.client.SHORTCUT_CREATED"))
		{
			String type = intent.getStringExtra("type");
			String identifier = intent.getStringExtra("identifier");

			if ((identifier == null) || (type == null))
			{
				ArmLogger.warn("ShortcutListener", "onReceive(), missing identifier or type (type=" + type + ", identifier=" + identifier + ")");

				return;
			}

			// Any type other than WEBSITE or APPLICATION reaches the default branch and throws
			// IllegalArgumentException.
			switch (Constants.ShortcutType.fromValue(type))
			{
				case WEBSITE:
					AppStore appStore = DatabaseFactory.createDeploymentDatabase(context);

					DeploymentRecord policy = appStore.getByGuid(identifier);

					if (policy == null)
					{
						ArmLogger.warn("ShortcutListener", "onReceive(), couldn't load a policy from database with identifier " + identifier);
					}
					else
					{
						// flag the policy as completed
						policy.setStatus(Constants.PolicyStatus.COMPLETED);
						// The end time is stamped in UTC and the reported flag is cleared before
						// saving, so the new COMPLETED status counts as not yet reported.
						policy.setEndtime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
						policy.setCurrentStatusReported(false);

						appStore.saveItem(policy);

						Utils.wakeUpClient();
					}

					// The store is closed whether or not a record was found.
					appStore.close();
					break;

				case APPLICATION:
					ArmLogger.debug("ShortcutListener", "Application shortcut successfully created");
					break;

				default:
					throw new IllegalArgumentException("Unknown shortcut type: " + type);
			}
		}
	}
}
