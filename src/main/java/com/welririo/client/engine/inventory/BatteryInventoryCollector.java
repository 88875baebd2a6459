/*
 * Reads the sticky battery-changed broadcast once and copies charge level, chemistry, voltage,
 * temperature and health into the inventory. Each value is set only when the intent supplies it,
 * except health, which falls back to the unknown code.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.welririo.client.engine.action.Inventory;
import com.welririo.common.Constants;
import com.welririo.common.log.ArmLogger;

final class BatteryInventoryCollector implements InventoryCollector {

	private Context context;
	
	public BatteryInventoryCollector(final Context context) {
		this.context = context;
	}

	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("BatteryInventoryCollector", "Starting battery inventory collection...");

		// Registering a null receiver only returns the last sticky broadcast without subscribing,
		// so nothing needs unregistering afterwards.
		Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, Integer.MIN_VALUE);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, Integer.MIN_VALUE);

			if (level != Integer.MIN_VALUE && scale != Integer.MIN_VALUE) {
				// Percentage from level over scale: level 45 with scale 100 gives 45.0, and level
				// 90 with scale 200 also gives 45.0.
				inventory.setChargeLevel((float)level / (float)scale * 100.0F);
			}

			String technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			if (!TextUtils.isEmpty(technology)) {
				inventory.setBatteryTechnology(technology);
			}
			
			int voltageMv = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			// Millivolts to volts, so 3850 becomes 3.85; a missing extra defaults to 0 and is then
			// not reported.
			float voltage = voltageMv / 1000.0F;
			if (voltage > 0) {
				inventory.setVoltage(voltage);
			}
			
			int temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			float celsius = (float)temperature / 10;
			// Temperature arrives in tenths of a degree, so 315 is 31.5 °C; hasExtra is tested
			// instead of the value so that a real reading of 0 is still reported.
			if (batteryIntent.hasExtra(BatteryManager.EXTRA_TEMPERATURE)) {
				inventory.setTemperature(celsius);
			}
			
			int batteryHealth = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
			inventory.setBatteryHealth(Constants.BatteryHealth.fromCode(batteryHealth));
			
			ArmLogger.verbose("BatteryInventoryCollector", "...finished battery inventory collection");
		} else {
			ArmLogger.verbose("BatteryInventoryCollector", "...could not gather battery inventory");
		}
	}
}
