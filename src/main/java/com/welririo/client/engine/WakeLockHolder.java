package com.welririo.client.engine;

import android.content.Context;
import android.os.PowerManager;

import com.welririo.common.log.ArmLogger;

/**
 * A singleton class holding the client's wake lock and counting its acquisitions.
 */
public final class WakeLockHolder
{
	private static volatile WakeLockHolder instance;
	private final PowerManager.WakeLock wakeLock;
	private int wakeLockCount;

	/**
	 * Constructor.
	 *
	 * @param context A context.
	 */
	private WakeLockHolder(Context context)
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.welririo.client.engine.WAKE_LOCK");
		wakeLockCount = 0;
	}

	/**
	 * Returns the single instance of this class.
	 *
	 * @param context A context.
	 *
	 * @return Instance of this class.
	 */
	public synchronized static WakeLockHolder getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (WakeLockHolder.class)
			{
				instance = new WakeLockHolder(context);
			}
		}

		return instance;
	}

	/**
	 * Attempts to acquire the wake lock.
	 *
	 * @return <code>true</code> if the wake lock was acquired,
	 * <code>false</code> otherwise.
	 */
	public boolean acquire()
	{
		ArmLogger.debug("WakeLockHolder", "Acquiring the wake lock...");

		boolean isAcquired = true;

		synchronized (WakeLockHolder.class)
		{
			if (wakeLockCount < 10)
			{
				wakeLock.acquire();
				wakeLockCount += 1;
				ArmLogger.debug("WakeLockHolder", "Wake lock count: " + wakeLockCount);
			}
			else
			{
				ArmLogger.warn("WakeLockHolder", "Could not acquire wake lock, 10 wake locks already in use");
				isAcquired = false;
			}
		}

		return isAcquired;
	}

	/**
	 * Releases the wake lock.
	 *
	 * @throws IllegalStateException If the wake lock is not held.
	 */
	public void release()
	{
		synchronized (WakeLockHolder.class)
		{
			if (wakeLock.isHeld() == false)
			{
				throw new IllegalStateException("Attempting to release a wake lock that has not been acquired.");
			}

			ArmLogger.debug("WakeLockHolder", "Releasing the wake lock...");

			wakeLock.release();
			wakeLockCount -= 1;
			ArmLogger.debug("WakeLockHolder", "Wake lock count: " + wakeLockCount);
		}
	}
}
