/*
 * Device admin service that, on creation, may enter the foreground and registers four broadcast
 * receivers for package, download, custom operation, location, battery and shortcut events,
 * unregistering them all on destruction. onDestroy reads the receiver fields that onCreate set.
 * The remaining callbacks only log and defer to the superclass, except onStartCommand, which asks
 * the system to keep the service alive.
 */
package com.welririo.client.engine;

import android.app.admin.DeviceAdminService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.welririo.client.systemservices.applications.ApplicationListener;
import com.welririo.client.systemservices.files.FileListener;
import com.welririo.client.systemservices.location.LocationBroadcastReceiver;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

/**
 * An implementation for {@link DeviceAdminService}. The service registers the client's broadcast receivers.
 */
public class ARMDeviceAdminService extends DeviceAdminService
{
	private BroadcastReceiver applicationReceiver;
	private BroadcastReceiver locationReceiver;
	private BroadcastReceiver fileReceiver;
	private BroadcastReceiver shortcutReceiver;

	@Override
	public void onCreate()
	{
		ArmLogger.verbose("ARMDeviceAdminService", "onCreate()");

		super.onCreate();

		// The service shows a notification and enters the foreground only when the owner type is
		// NORMAL; other management modes skip this step.
		if (Utils.getOwnerType(this) == Constants.ManagementMode.NORMAL)
		{
			startForeground(600, ServiceLocator.getNotificationPublisher().buildForegroundNotification());
		}

		ArmLogger.info("ARMDeviceAdminService", "Registering broadcast receivers");

		this.applicationReceiver = new ApplicationListener();

		// This filter carries the package data scheme, so it only matches intents whose data is a
		// package: URI, such as the package broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		registerReceiver(this.applicationReceiver, filter);

		// The download and custom actions carry no package URI, so they need a second filter
		// without a data scheme; the same receiver instance gets both registrations.
		IntentFilter filter1 = new IntentFilter();
		filter1.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		filter1.addAction("com.welririo.client.systemservices.applications.INSTALL_DIALOG_SHOWN");
		filter1.addAction("com.welririo.client.OPERATION_CONFIRMED");
		filter1.addAction("com.welririo.client.OPERATION_DECLINED");

		registerReceiver(this.applicationReceiver, filter1);

		IntentFilter filter2 = new IntentFilter();
		// DOWNLOAD_COMPLETE is also in the application filter above, so each such broadcast
		// reaches both the application and the file receiver.
		filter2.addAction("android.intent.action.DOWNLOAD_COMPLETE");

		this.fileReceiver = new FileListener();
		registerReceiver(this.fileReceiver, filter2);

		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(Intent.ACTION_BATTERY_LOW);
		filter3.addAction("com.welririo.client.systemservices.location.TRACK_LOCATION");
		filter3.addAction("com.welririo.client.systemservices.location.TRACK_LOCATION_SINGLE");

		this.locationReceiver = new LocationBroadcastReceiver();
		registerReceiver(this.locationReceiver, filter3);

		IntentFilter filter4 = new IntentFilter();
		filter4.addAction("com.welririo.client.SHORTCUT_CREATED");

		this.shortcutReceiver = new ShortcutListener();
		registerReceiver(this.shortcutReceiver, filter4);
	}

	@Override
	public void onDestroy()
	{
		ArmLogger.verbose("ARMDeviceAdminService", "onDestroy()");

		super.onDestroy();

		// A single unregisterReceiver call removes every filter the receiver was registered with,
		// which covers both registrations of the application receiver.
		unregisterReceiver(applicationReceiver);
		unregisterReceiver(fileReceiver);
		unregisterReceiver(locationReceiver);
		unregisterReceiver(shortcutReceiver);
	}

	@Override
	public void onLowMemory()
	{
		ArmLogger.verbose("ARMDeviceAdminService", "onLowMemory()");

		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent)
	{
		ArmLogger.verbose("ARMDeviceAdminService", "onRebind()");

		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		ArmLogger.verbose("ARMDeviceAdminService", "onUnbind()");

		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		ArmLogger.verbose("ARMDeviceAdminService", "onStartCommand(), intent=%s, flags=%s, startId=%s", intent, Integer.valueOf(flags), Integer.valueOf(startId));

		// 1 is Service.START_STICKY, so the system may recreate the service after killing it; the
		// intent is only logged.
		return 1;
	}
}
