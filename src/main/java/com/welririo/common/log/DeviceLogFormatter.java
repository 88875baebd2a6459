/*
 * Formats java.util.logging records for the log file and supplies a header of device details for
 * the top of each file. The details are collected once in the constructor into headerArgs. getHead
 * stamps the current UTC time into the last slot and fills a fixed template. format turns each
 * record into one line of time, level name, source text and message.
 */
package com.welririo.common.log;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.welririo.client.samsung.SafeManager;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 *	Formatter for log messages.
 *	
 *	Creates device info header block at the head of the log file.
 * 
 *
 */

final class DeviceLogFormatter extends SimpleFormatter {
	private final Object[] headerArgs;

	public DeviceLogFormatter(Context context) {
		// A null context is rejected at once, since the device lookups below need it.
		if (context == null) {
			throw new IllegalArgumentException("Context can't be null");
		}
		headerArgs = collectDeviceInfo(context);
	}

    private Object[] collectDeviceInfo(Context context) {
        String osLevel = android.os.Build.VERSION.RELEASE;
        // Fourteen slots match the fourteen placeholders in getHead; the last stays empty here and
        // is filled on each getHead call. Empty lookups are replaced by fixed placeholder text so
        // the header shows no blank fields.
        Object[] args = new Object[14];
        args[0] = Utils.getVersionName(context);
        args[1] = Utils.getVersionCode(context);
        String imei = Utils.readImei(context);
		args[2] = TextUtils.isEmpty(imei) ? "000000000000000" : imei;
		String wifiMacAddress = Utils.getWifiMacAddress(context);
		args[3] = TextUtils.isEmpty(wifiMacAddress) ? "-" : wifiMacAddress;
		String serial = Utils.getSerialNumber(context);
		args[4] = TextUtils.isEmpty(serial) ? "-" : serial;
		String knoxSerial;
        try {
            knoxSerial = SafeManager.inventory().getSerialNumber();
        } catch (Exception e) {
            knoxSerial = "-";
        }
		args[5] = knoxSerial;
		String androidId = Utils.getAndroidId(context);
		args[6] = TextUtils.isEmpty(androidId) ? "-" : androidId;
		args[7] = android.os.Build.MODEL;
		args[8] = osLevel;
		String instanceGuid = ServiceLocator.getSettings().getServerGuid();
		args[9] = TextUtils.isEmpty(instanceGuid) ? "Not set" : instanceGuid;
		String clientGuid = ServiceLocator.getSettings().getClientGuid();
		args[10] = TextUtils.isEmpty(clientGuid) ? "Not set" : clientGuid;
		args[11] = Utils.getOwnerType(context).getValue();
        // Uptime is taken when the formatter is built, so later headers repeat that value rather
        // than the uptime when the file was opened.
        int[] uptime = Utils.splitDuration(SystemClock.uptimeMillis());
        args[12] = String.format("%d days, %d hours, %d minutes and %d seconds",
                uptime[0], uptime[1], uptime[2], uptime[3]);
		return args;
	}

	@Override
	public String getHead(Handler h) {
		// Get UTC time now and put it as last argument for log header.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Only this slot changes between headers; all the other slots keep their construction-time
        // values.
        headerArgs[headerArgs.length - 1] =
            DateFormat.format("yyyy-MM-dd kk:mm:ss", cal);
		String text = String.format("\n******\nExample MDM client v.%s (build %d)\n\n" +
		        "IMEI                    : %s\n" +
				"WiFi MAC                : %s\n" +
				"Serial number           : %s\n" +
				"Serial number (KNOX)    : %s\n" +
				"Android ID              : %s\n" +
		        "Model                   : %s\n" +
		        "Firmware                : Android %s\n" +
		        "Instance GUID           : %s\n" +
		        "Client GUID             : %s\n" +
		        "Management type         : %s\n" +
                "Device uptime           : %s\n" +
		        "Current UTC time        : %s\n" +
		        "******\n\n", headerArgs);
		return text;
	}

	@Override
	public String format(LogRecord record) {
		String formatted = String.format("\r\n%s  %s %s : %s", 
				DateFormat.format("yyyy-MM-dd kk:mm:ss", record.getMillis()),
				record.getLevel().getName(), 
				record.getSourceClassName(), 
				record.getMessage());
		return formatted;
	}
}
