/*
 * Lists every hardware sensor reported by SensorManager. For each sensor it adds one inventory
 * entry with the type mapped through SensorType.fromCode, the name, the vendor and the power draw.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.welririo.client.engine.action.Inventory;
import com.welririo.common.Constants.SensorType;
import com.welririo.common.log.ArmLogger;

import java.util.List;

final class SensorInventoryCollector implements InventoryCollector {
    private Context context;

    public SensorInventoryCollector(Context context) {
        this.context = context;
    }

    @Override
    public void collect(Inventory inventory) {
        final String TAG = "SensorInventoryCollector";

        ArmLogger.debug(TAG, "Starting sensor inventory collection...");
        SensorManager sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL returns sensors of every type, so one entry is added per physical sensor; if
        // the list is empty, no sensors are added.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Sensor sensor : sensors) {
            // getPower returns the draw in milliamperes, and it is passed through unchanged.
            inventory.addSensor(
                    SensorType.fromCode(sensor.getType()),
                    sensor.getName(),
                    sensor.getVendor(),
                    sensor.getPower());
        }

        ArmLogger.debug(TAG, "...finished sensor inventory collection");
    }
}
