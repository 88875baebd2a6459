/*
 * Gathers device identity, display, CPU, RAM and radio MAC addresses into the inventory. collect
 * runs device info first, then display and CPU details, then the Bluetooth and Wi-Fi MACs; each
 * private helper fills its own part of the shared Inventory and logs instead of throwing on the
 * reads it guards. Values come from Build constants, system properties, the sysfs and procfs files
 * read here, and the SAFE inventory manager for one serial number.
 */
package com.welririo.client.engine.inventory;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.samsung.SafeManager;
import com.welririo.common.ApiLevelUtils;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HardwareInventoryCollector implements InventoryCollector {

	private Context context;
	
	public HardwareInventoryCollector(final Context context) {
		this.context = context;
	}
	
	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("HardwareInventoryCollector", "Starting hardware inventory collection...");
		
		collectDeviceInfo(inventory, context);
		collectDisplayInfo(inventory, context);
        collectCpuInfo(inventory);
		
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// No default adapter means no Bluetooth hardware, so the Bluetooth MAC is left unset.
		if (bluetoothAdapter != null) {
			inventory.setBluetoothMac(bluetoothAdapter.getAddress());
		}
		
		inventory.setWifiMac(Utils.getWifiMacAddress(context));
		
		ArmLogger.verbose("HardwareInventoryCollector", "...finished hardware inventory collection");
	}
	
	@SuppressWarnings("deprecation")
	private static void collectDisplayInfo(final Inventory inventory, final Context context) {
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		
		// These metric values are the fallback if reflection fails; otherwise they are replaced by
		// the raw or real display size.
		Integer screenWidth = dm.widthPixels;
		Integer screenHeight = dm.heightPixels;
		
		try {
			// Up to Jelly Bean the getRawWidth and getRawHeight methods are called; newer levels
			// call getRealSize, which fills a Point.
			if (ApiLevelUtils.isAtMost(ApiLevelUtils.ApiLevel.JELLY_BEAN)) {
				screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} else {
				final Point size = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
				screenWidth = size.x;
				screenHeight = size.y;
			}
		} catch (IllegalAccessException e) {
			ArmLogger.warn("HardwareInventoryCollector", "Failed to invoke private Display methods via reflection");
		} catch (IllegalArgumentException e) {
			ArmLogger.warn("HardwareInventoryCollector", "Failed to invoke private Display methods via reflection");
		} catch (InvocationTargetException e) {
			ArmLogger.warn("HardwareInventoryCollector", "Failed to invoke private Display methods via reflection");
		} catch (NoSuchMethodException e) {
			ArmLogger.warn("HardwareInventoryCollector", "Failed to invoke private Display methods via reflection");
		}
		
		// Diagonal in inches from pixels over dots per inch on each axis: 1080 by 1920 at 440 dpi
		// give 2.45 and 4.36 inches, and their combined length is about 5.007, which is then
		// passed to roundTo with 2.
		double diagonalInches = Math.sqrt(Math.pow((double)screenWidth / (double)dm.xdpi, 2) + Math.pow((double)screenHeight / (double)dm.ydpi, 2));
		
		// Width always comes first, so a portrait screen gives a string such as 1080x1920.
		inventory.setResolution(screenWidth.toString() + "x" + screenHeight.toString());
		inventory.setPhysicalSize(Utils.roundTo(diagonalInches, 2));
		inventory.setRefreshRate(display.getRefreshRate());
		inventory.setDensity(Utils.getDensityLabel(dm.densityDpi));
	}

    private static void collectCpuInfo(final Inventory inventory) {
        inventory.setCpuArchitecture(System.getProperty("os.arch"));
        inventory.setCpuCoreCount(Runtime.getRuntime().availableProcessors());

        int cpuFrequency = readMaxCpuFrequency();
        if (cpuFrequency != -1) {
            inventory.setCpuMaxFrequency(cpuFrequency);
        }
        inventory.setCpuInstructionSet(android.os.Build.CPU_ABI);
    }

    /**
     * Each line of time_in_state holds a frequency in kHz and the time spent at it; only
     * frequencies with nonzero time count, and the largest is kept in MHz, so "1804800 1523"
     * yields 1804. Returns -1 if the file cannot be read or no line qualifies, and the caller then
     * skips the value.
     */
    private static int readMaxCpuFrequency() {
        int value = -1;
        RandomAccessFile cpuFile = null;
        try {
            cpuFile = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
            String line;
            while((line = cpuFile.readLine()) != null) {
                String[] numbers = line.split("\\s+");
                if (Integer.parseInt(numbers[1]) > 0) {
                    int khz = Integer.parseInt(numbers[0]);
                    int mhz =  khz / 1000;
                    if (mhz > value) {
                        value =  mhz;
                    }
                }
            }
        } catch (IOException e) {
            ArmLogger.warn("HardwareInventoryCollector", "Failed to retrieve CPU frequency info");
            value = -1;
        } finally {
            Utils.closeQuietly(cpuFile);
        }

        return value;
    }

    private static void collectDeviceInfo(final Inventory inventory, final Context context){
		String imei = Utils.readImei(context);
		// IMEI and hardware serial are set only when non-empty, so a device that cannot supply
		// them leaves those fields unset.
		if (!TextUtils.isEmpty(imei)) {
			inventory.setImei(imei);
		}
		// Milliseconds since boot as counted by uptimeMillis, which leaves out time spent in deep
		// sleep.
		inventory.setUptime(android.os.SystemClock.uptimeMillis());
		inventory.setBoard(android.os.Build.BOARD);
		inventory.setRamSize(readTotalRamSize());
		inventory.setDeviceType(android.os.Build.DEVICE);
		inventory.setManufacturer(android.os.Build.MANUFACTURER);
		inventory.setModel(android.os.Build.MODEL);
		inventory.setAndroidId(Utils.getAndroidId(context));
		String serial = Utils.getSerialNumber(context);
		if (!TextUtils.isEmpty(serial)) {
			inventory.setHardwareSerialNumber(serial);
		}
		// Any exception is caught here, so a device without SAFE still gets every other device
		// value.
		try {
			inventory.setSerialNumber(SafeManager.inventory().getSerialNumber());
		} catch (Exception e) {
			ArmLogger.warn("HardwareInventoryCollector", "collectDeviceSectionInfo(), device does not support SAFE API");
		}
	}

	/**
	 * Takes the first run of digits on the first line of /proc/meminfo, a kB figure, and converts
	 * it to bytes: "MemTotal: 3809532 kB" gives 3900960768. Returns null when the file cannot be
	 * read or that line has no digits.
	 */
	private static Long readTotalRamSize() {
		Long value = null;
		RandomAccessFile memInfoReader = null;
		try {
			memInfoReader = new RandomAccessFile("/proc/meminfo", "r");
			String line = memInfoReader.readLine();
			
			Pattern p = Pattern.compile("[0-9]+", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(line);
			
			if (m.find()) {
				long ramSizeKb = Long.parseLong(m.group());
				value = ramSizeKb * 1024;
			}
		} catch (IOException e) {
			ArmLogger.warn("HardwareInventoryCollector", e, "Failed to get RAM size");
		} finally {
			Utils.closeQuietly(memInfoReader);
		}
		return value;
	}
}
