/*
 * Records per-day mobile and WiFi traffic totals for the last 99 UTC days into the inventory, one
 * mobile entry and one WiFi entry per day. It runs only on API level 23 or higher, and only when
 * the device's owner type is not NORMAL. It walks a UTC calendar backwards one day at a time. For
 * each day it sums the byte buckets returned by NetworkStatsManager.querySummary and hands the
 * totals to Inventory.addNetworkUsage.
 */
package com.welririo.client.engine.inventory;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.welririo.client.engine.action.Inventory;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.ApiLevelUtils.ApiLevel;
import com.welririo.common.Constants.ManagementMode;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Collector for daily network usage; holds only the context used to reach the system services.
 */
final class MobileDataUsageTask implements InventoryCollector {

	private Context context;

	MobileDataUsageTask(Context context) {
		this.context = context;
	}

	@TargetApi(android.os.Build.VERSION_CODES.M)
	@Override
	public void collect(Inventory inventory) {
		// NetworkStatsManager was added in API level 23, so older devices contribute nothing and
		// the service lookups below are never reached.
		if (!ApiLevelUtils.isAtLeast(ApiLevel.MARSHMALLOW)) {
			return;
		}
		final String TAG = "MobileDataUsageTask";
		final NetworkStatsManager statsMan = (NetworkStatsManager) context
				.getSystemService(Context.NETWORK_STATS_SERVICE);
		final TelephonyManager telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		// Both services are fetched before this check, but neither is queried until the owner-type
		// check passes, so NORMAL-mode devices return here with no usage entries.
		if (Utils.getOwnerType(context) == ManagementMode.NORMAL) {
			return;
		}

		ArmLogger.debug(TAG, "Starting mobile data usage inventory collection...");
		try {
			long startTime;
			long endTime;
			Calendar boundIndicator;

			// The UTC calendar makes every day window start at UTC midnight, not at local
			// midnight.
			boundIndicator = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

			// Truncating every field below the day leaves the calendar at the start of the current
			// UTC day, so the current, unfinished day is never reported.
			boundIndicator.set(Calendar.MILLISECOND, 0);
			boundIndicator.set(Calendar.SECOND, 0);
			boundIndicator.set(Calendar.HOUR_OF_DAY, 0);
			boundIndicator.set(Calendar.MINUTE, 0);
			
			// Runs 99 times, for i from 1 to 99. The subtraction comes first, so the first window
			// is the 24 hours just before today's UTC midnight and the last window starts 99 days
			// before it.
			for(int i = 1; i < 100; ++i){
				boundIndicator.add(Calendar.HOUR, - 24);

				// Querying and calculating mobile usage
				NetworkStats networkStats = statsMan.querySummary(
						ConnectivityManager.TYPE_MOBILE,
						telephonyManager.getSubscriberId(),
						boundIndicator.getTimeInMillis(),
						boundIndicator.getTimeInMillis() + 86400000);

				// All four counters restart at zero for each day; 86400000 ms in the query equals
				// 24 hours.
				long rxAllData = 0;
				long rxRoamingData = 0;
				long txAllData = 0;
				long txRoamingData = 0;

				// A null result skips the mobile entry for that day only; the WiFi query still
				// runs.
				if (networkStats != null) {
					while (networkStats.hasNextBucket()) {
						NetworkStats.Bucket networkBucket = new NetworkStats.Bucket();
						networkStats.getNextBucket(networkBucket);
						rxAllData += networkBucket.getRxBytes();
						txAllData += networkBucket.getTxBytes();

						// Bucket.getRoaming exists from API level 24, so below that the roaming
						// totals stay 0 while the overall totals are still summed.
						if (ApiLevelUtils.isAtLeast(ApiLevel.NOUGAT)
								&& (networkBucket.getRoaming() == NetworkStats.Bucket.ROAMING_YES)) {
							rxRoamingData += networkBucket.getRxBytes();
							txRoamingData += networkBucket.getTxBytes();
						}
					}

					networkStats.close();
					// Mobile totals are recorded with type code 1 over the same [start, start + 24
					// h) window that was queried.
					inventory.addNetworkUsage(1, boundIndicator
							.getTimeInMillis(), boundIndicator.getTimeInMillis() + 86400000,
							rxAllData, rxRoamingData, txAllData, txRoamingData);
				}

				// Querying and calculating WiFi usage
				networkStats = statsMan.querySummary(
						ConnectivityManager.TYPE_WIFI, "", boundIndicator
								.getTimeInMillis(), boundIndicator.getTimeInMillis()
								+ 86400000/* 1 day */);

				// The roaming counters are not reset here because the WiFi entry passes literal
				// zeros for them.
				rxAllData = 0;
				txAllData = 0;

				if (networkStats != null) {
					while (networkStats.hasNextBucket()) {
						NetworkStats.Bucket networkBucket = new NetworkStats.Bucket();
						networkStats.getNextBucket(networkBucket);
						rxAllData += networkBucket.getRxBytes();
						txAllData += networkBucket.getTxBytes();
					}

					networkStats.close();
					// WiFi totals use type code 2, and their roaming fields are always 0.
					inventory.addNetworkUsage(2, boundIndicator
							.getTimeInMillis(), boundIndicator.getTimeInMillis()
							+ 86400000, rxAllData, 0, txAllData, 0);
				}
			}
		} catch (RemoteException remote) {
			// Any of these exceptions ends the whole loop, so days older than the failing one get
			// no entries, while entries already added stay in the inventory.
			ArmLogger.error(TAG, remote.getMessage());
		} catch (SecurityException e) {
			ArmLogger.error(TAG, e.getMessage());
		} catch (NullPointerException e) {
			ArmLogger.warn(TAG, "NullPointerException from NetworkStatsService.java");
		}
	}

}
