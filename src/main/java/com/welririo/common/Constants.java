/*
 * Translates between Android platform integer codes (TelephonyManager, BatteryManager,
 * DevicePolicyManager, KeyEvent, Sensor, LocationManager and UserManager) and the string or int
 * codes that each constant carries. Each nested enum fills private static lookup maps once, during
 * class initialization. The maps are keyed by the string value and, where the enum has one, by an
 * int code. Its from* methods read those maps and return a fallback constant, usually UNKNOWN,
 * instead of null. The enums share no state, with two exceptions: UserRestriction constants refer
 * to ManagementMode constants, and PasswordQuality.closestTo also reads the running device's API
 * level.
 */
package com.welririo.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves only as a namespace: nested enums are implicitly static, so each is reached as
 * Constants.X without creating an instance.
 */
public class Constants {

	// SIM card state, keyed by TelephonyManager.SIM_STATE_* codes
	public enum ActivationState {
		/**
		 * The string value and the platform code are separate numberings: READY carries "4" here,
		 * while its code is whatever TelephonyManager.SIM_STATE_READY holds.
		 */
		UNKNOWN("0", TelephonyManager.SIM_STATE_UNKNOWN),
		NETWORK_LOCKED("1", TelephonyManager.SIM_STATE_NETWORK_LOCKED),
		PIN_REQUIRED("2", TelephonyManager.SIM_STATE_PIN_REQUIRED),
		PUK_REQUIRED("3", TelephonyManager.SIM_STATE_PUK_REQUIRED),
		READY("4", TelephonyManager.SIM_STATE_READY),
		ABSENT("5", TelephonyManager.SIM_STATE_ABSENT);
		
		private String value;
		private int code;
		/**
		 * The maps are filled in the static block below, not in the constructor, because enum
		 * constants are created before the enum's other static fields are initialized; valueMap
		 * would still be null inside the constructor.
		 */
		private static Map<String, ActivationState> valueMap = new HashMap<String, ActivationState>();
		private static SparseArray<ActivationState> codeMap;
		
		ActivationState (String value, int code) {
			this.value = value;
			this.code = code;
		}
		
		static {
			// values() yields the constants in declaration order, one entry per constant; if two
			// constants shared a key, the later put would replace the earlier one.
			for(ActivationState item : values())
				valueMap.put(item.value, item);
			// Creating codeMap here rather than at its declaration makes no difference to callers,
			// since class initialization completes before fromCode can run.
			codeMap = new SparseArray<ActivationState>();
			for(ActivationState item : values())
				codeMap.put(item.code, item);
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * SparseArray.get with a default returns UNKNOWN for any SIM state code not listed above,
		 * so the result is never null; for example, fromCode(TelephonyManager.SIM_STATE_ABSENT)
		 * gives ABSENT, whose getValue is "5".
		 */
		public static ActivationState fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}
	
	/**
	 * The string numbering skips "3", so fromValue("3") yields UNKNOWN like any other unlisted
	 * string.
	 */
	public enum ActivationStatus {
		UNKNOWN("0"),
		INACTIVE("1"),
		INACTIVE_WAITING_FOR_ACK("2"),
		ACTIVE_WAITING_FOR_ACK("4"),
		ACTIVE("5"),
		INACTIVE_NOTIFICATION_SHOWN("6");
		
		private String value;
		private static Map<String, ActivationStatus> valueMap = new HashMap<String, ActivationStatus>();
		
		ActivationStatus (String value) {
			this.value = value;
		}
		
		static {
			for(ActivationStatus item : values())
				valueMap.put(item.value, item);
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * containsKey is tested first so that an unlisted or null string returns UNKNOWN rather
		 * than null; HashMap accepts null in containsKey and reports false here, because no
		 * constant has a null value. The other fromValue methods below follow the same pattern.
		 */
		public static ActivationStatus fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
	}
	
	/**
	 * Three-way flag with UNKNOWN at "-1" beside NO "0" and YES "1"; getValue is the only
	 * conversion it offers.
	 */
	public enum YesNo {
		UNKNOWN("-1"),
		NO("0"),
		YES("1");
		
		private String value;
		private static Map<String, YesNo> valueMap = new HashMap<String, YesNo>();
		
		YesNo (String value) {
			this.value = value;
		}
		
		static {
			for(YesNo item : values())
				valueMap.put(item.value, item);
		}
		
		public String getValue() {
			return value;
		}
	}
	
	/**
	 * BATTERY_HEALTH_UNKNOWN is listed explicitly, so both it and any unlisted health code end up
	 * at UNKNOWN.
	 */
	public enum BatteryHealth {
		UNKNOWN("0", BatteryManager.BATTERY_HEALTH_UNKNOWN),
		COLD("1", BatteryManager.BATTERY_HEALTH_COLD),
		DEAD("2", BatteryManager.BATTERY_HEALTH_DEAD),
		GOOD("3", BatteryManager.BATTERY_HEALTH_GOOD),
		OVER_VOLTAGE("4", BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE),
		OVERHEAT("5", BatteryManager.BATTERY_HEALTH_OVERHEAT),
		UNSPECIFIED("6", BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE);
		
		private String value;
		private int code;
		private static Map<String, BatteryHealth> valueMap = new HashMap<String, BatteryHealth>();
		private static SparseArray<BatteryHealth> codeMap;
		
		BatteryHealth (String value, int code) {
			this.value = value;
			this.code = code;
		}
		
		static {
			for(BatteryHealth item : values())
				valueMap.put(item.value, item);
			codeMap = new SparseArray<BatteryHealth>();
			for(BatteryHealth item : values())
				codeMap.put(item.code, item);
		}
		
		public String getValue() {
			return value;
		}
		
		/**
		 * Example: fromCode(BatteryManager.BATTERY_HEALTH_OVERHEAT) returns OVERHEAT with value
		 * "5"; any code outside the seven listed returns UNKNOWN.
		 */
		public static BatteryHealth fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}
	
	/**
	 * Each value is a minute count, with non-positive values reserved: "0" for UNKNOWN, "-1" for
	 * NEVER and "-2" for AUTOMATIC_PUSH.
	 */
	public enum CheckInInterval {
		UNKNOWN("0"),
		AUTOMATIC_PUSH("-2"),
		NEVER("-1"),
		FIVE_MINUTES("5"),
		TEN_MINUTES("10"),
		FIFTEEN_MINUTES("15"),
		HALF_HOUR("30"),
		ONE_HOUR("60"),
		FOUR_HOURS("240"),
		TWELVE_HOURS("720");
		
		private String value;
		private static Map<String, CheckInInterval> valueMap = new HashMap<String, CheckInInterval>();
		
		CheckInInterval (String value) {
			this.value = value;
		}
		
		static {
			for(CheckInInterval item : values())
				valueMap.put(item.value, item);
		}
		
		/**
		 * Parses the stored string on each call, and cannot throw because every value above is a
		 * valid integer. Only the seven timed constants give a positive count, so a caller that
		 * schedules by this result has to treat 0, -1 and -2 separately.
		 */
		public int getIntervalMinutes() {
			return Integer.parseInt(value);
		}
		
		/**
		 * Matching is by exact string, so "05" or " 5" returns UNKNOWN even though each would
		 * parse to 5.
		 */
		public static CheckInInterval fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
		
		/**
		 * Formats the int with String.valueOf and reuses the string map. fromMinutes(60) finds
		 * "60" and returns ONE_HOUR, fromMinutes(45) returns UNKNOWN, and fromMinutes(0) also
		 * returns UNKNOWN, because "0" is UNKNOWN's own value.
		 */
		public static CheckInInterval fromMinutes(int minutes) {
			String value = String.valueOf(minutes);
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
	}
	
	/**
	 * The numeric codes are stored as strings, so the one map serves both fromValue and fromCode.
	 */
	public enum SyncMode {
		UNKNOWN("-1"),
		MANUAL("0"),
		USE_SYNC_SETTINGS("1");
		
		private String value;
		private static Map<String, SyncMode> valueMap = new HashMap<String, SyncMode>();
		
		SyncMode (String value) {
			this.value = value;
		}
		
		static {
			for(SyncMode item : values())
				valueMap.put(item.value, item);
		}

		/**
		 * Parses the value, giving -1 for UNKNOWN, 0 for MANUAL and 1 for USE_SYNC_SETTINGS;
		 * fromCode(getCode()) returns the same constant for each of them.
		 */
		public int getCode() {
			return Integer.parseInt(value);
		}
		
		public static SyncMode fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
		
		/**
		 * Turns the int into its decimal string and reuses valueMap, so fromCode(1) returns
		 * USE_SYNC_SETTINGS and fromCode(2) returns UNKNOWN.
		 */
		public static SyncMode fromCode(int code) {
			String value = String.valueOf(code);
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
	}
	
	/**
	 * fromValue returns UNKNOWN for anything other than the strings "1" to "4", and for "0"
	 * itself.
	 */
	public enum AppSource {
		UNKNOWN("0"),
		PLAYSTORE("1"),
		APK("2"),
	    AFWSTORE("3"),
	    CLIENT_UPDATE("4");
		
		private String value;
		private static Map<String, AppSource> valueMap = new HashMap<String, AppSource>();
		
		AppSource (String value) {
			this.value = value;
		}
		
		static {
			for(AppSource item : values())
				valueMap.put(item.value, item);
		}
		
		public String getValue() {
			return value;
		}
		
		public static AppSource fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
	}
	
	/**
	 * Pairs a string value with an int; the two agree ("3" with 3) for every constant except
	 * UNKNOWN, which carries "0" and -1.
	 */
	public enum ExpiryPeriod {
		UNKNOWN("0", -1),
		ONE_DAY("1", 1),
		THREE_DAYS("2", 2),
		ONE_WEEK("3", 3),
		TWO_WEEKS("4", 4),
		ONE_MONTH("5", 5);
		
		private String value;
		private int days;
		private static Map<String, ExpiryPeriod> valueMap = new HashMap<String, ExpiryPeriod>();
		/**
		 * Keyed by the days field, with UNKNOWN stored under -1, so fromDays(-1) finds it through
		 * the map rather than through the default.
		 */
		private static SparseArray<ExpiryPeriod> daysMap;
		
		ExpiryPeriod (String value, int days) {
			this.value = value;
			this.days = days;
		}
		
		static {
			for(ExpiryPeriod item : values())
				valueMap.put(item.value, item);
			daysMap = new SparseArray<ExpiryPeriod>();
			for(ExpiryPeriod item : values())
				daysMap.put(item.days, item);
		}
		
		public int getDays() {
			return days;
		}
		
		/**
		 * SparseArray lookup that defaults to UNKNOWN: fromDays(3) returns ONE_WEEK, while
		 * fromDays(0) or fromDays(6) returns UNKNOWN.
		 */
		public static ExpiryPeriod fromDays(int days) {
			return daysMap.get(days, UNKNOWN);
		}
	}
	
	/**
	 * UNKNOWN carries -1 rather than a KeyEvent constant; every other entry takes its code from
	 * KeyEvent.
	 */
	public enum KeyCode {
		UNKNOWN("0", -1),
		HOME("1", KeyEvent.KEYCODE_HOME),
		POWER("2", KeyEvent.KEYCODE_POWER),
	    BACK("3", KeyEvent.KEYCODE_BACK),
	    VOLUME_DOWN("4", KeyEvent.KEYCODE_VOLUME_DOWN),
	    VOLUME_UP("5", KeyEvent.KEYCODE_VOLUME_UP),
	    APP_SWITCH("6", KeyEvent.KEYCODE_APP_SWITCH);
		
		private String value;
		private int code;
		private static Map<String, KeyCode> valueMap = new HashMap<String, KeyCode>();
		private static SparseArray<KeyCode> codeMap;
		
		KeyCode (String value, int code) {
			this.value = value;
			this.code = code;
		}
		
		static {
			for(KeyCode item : values())
				valueMap.put(item.value, item);
			codeMap = new SparseArray<KeyCode>();
			for(KeyCode item : values())
				codeMap.put(item.code, item);
		}
		
		/**
		 * Returns the KeyEvent code, or -1 for UNKNOWN.
		 */
		public int getCode() {
			return code;
		}
		
		/**
		 * Lookup is by string only: fromValue("2") returns POWER, and fromValue("7") returns
		 * UNKNOWN, whose getCode is -1.
		 */
		public static KeyCode fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
	}
	
	/**
	 * String-coded location source with values "0" to "7"; getValue is the only conversion
	 * offered.
	 */
	public enum LocationSource {
		UNKNOWN("0"),
		GPS_LOCATION_PROVIDER("1"),
	    LOCATION_SERVICE("2"),
	    NFC("3"),
	    BLUETOOTH("4"),
	    WIFI_HOTSPOT("5"),
	    NETWORK_LOCATION_PROVIDER("6"),
	    PASSIVE_LOCATION_PROVIDER("7");
		
		private String value;
		private static Map<String, LocationSource> valueMap = new HashMap<String, LocationSource>();
		
		LocationSource (String value) {
			this.value = value;
		}
		
		static {
			for(LocationSource item : values())
				valueMap.put(item.value, item);
		}
		
		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Pairs an int code with a LocationManager provider name; the codes start at 2, and UNKNOWN
	 * has no provider name (null).
	 */
	public enum LocationProvider {
		UNKNOWN(0, null),
	    GPS(2, LocationManager.GPS_PROVIDER),
	    NETWORK(3, LocationManager.NETWORK_PROVIDER),
	    PASSIVE(4, LocationManager.PASSIVE_PROVIDER);
		
		private int code;
		private String value;
		/**
		 * These initializers run after the enum constants are created and before the static block,
		 * in textual order, so both maps exist when the loop below fills them.
		 */
		private static SparseArray<LocationProvider> codeMap = new SparseArray<Constants.LocationProvider>();
		private static Map<String, LocationProvider> valueMap = new HashMap<String, Constants.LocationProvider>();
		
		LocationProvider (int code, String value) {
			this.code = code;
			this.value = value;
		}
		
		static {
			for(LocationProvider item : values()) {
				codeMap.put(item.code, item);
				// For UNKNOWN this puts a null key into valueMap, which HashMap permits.
				valueMap.put(item.value, item);
			}
		}
		
		/**
		 * Returns null for UNKNOWN, so any caller that uses the result as a provider name has to
		 * handle null.
		 */
		public String getValue() {
			return value;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * fromCode(3) returns NETWORK; fromCode(1), which no constant uses, returns UNKNOWN.
		 */
		public static LocationProvider fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}

	/**
	 * String-coded hardware features numbered "0" to "10"; getValue is the only conversion
	 * offered.
	 */
	public enum HardwareFeature {
		UNKNOWN("0"),
		BLUETOOTH("1"),
		WIFI("2"),
		HARDWARE_KEYBOARD("3"),
		GPS("4"),
		NFC("5"),
		CAMERA("6"),
		TELEPHONY("7"),
		WIFI_DIRECT("8"),
		TOUCHSCREEN("9"),
		MULTITOUCH("10");
		
		private String value;
		private static Map<String, HardwareFeature> valueMap = new HashMap<String, HardwareFeature>();
		
		HardwareFeature(String value) {
			this.value = value;
		}
		
		static {
			for(HardwareFeature item : values())
				valueMap.put(item.value, item);
		}

		public String getValue() {
	        return this.value;
	    }
	}

	/**
	 * YES is "2" and NO is "3" here, unlike YesNo, where YES is "1" and NO is "0", so strings from
	 * the two enums are not interchangeable.
	 */
	public enum SupportState {
		UNKNOWN("0"),
	    NOT_SUPPORTED("1"),
	    YES("2"),
		NO("3");
		
		private String value;
		private static Map<String, SupportState> valueMap = new HashMap<String, SupportState>();
		
		SupportState(String value) {
			this.value = value;
		}
		
		static {
			for(SupportState item : values())
				valueMap.put(item.value, item);
		}

		public String getValue() {
	        return this.value;
	    }
	}

	/**
	 * Shares "1" for NOT_SUPPORTED with SupportState, but its other strings mean different things,
	 * so a value has to be read with the enum that produced it.
	 */
	public enum AvailabilityState {
		UNKNOWN("0"),
		NOT_SUPPORTED("1"),
		DISABLED("2"),
		ENABLED("3");
		
		private String value;
		private static Map<String, AvailabilityState> valueMap = new HashMap<String, AvailabilityState>();
		
		AvailabilityState(String value) {
			this.value = value;
		}
		
		static {
			for(AvailabilityState item : values())
				valueMap.put(item.value, item);
		}

		public String getValue() {
	        return this.value;
	    }
	}
	
	/**
	 * The values skip "0": UNKNOWN is "-1", INTERNAL is "1" and EXTERNAL is "2".
	 */
	public enum StorageType {
		UNKNOWN("-1"),
	    INTERNAL("1"),
	    EXTERNAL("2");
		
		private String value;
		private static Map<String, StorageType> valueMap = new HashMap<String, StorageType>();
		
		StorageType(String value) {
			this.value = value;
		}
		
		static {
			for(StorageType item : values())
				valueMap.put(item.value, item);
		}

		public String getValue() {
	        return this.value;
	    }
	}
	
	/**
	 * Has no UNKNOWN constant; fromValue falls back to DEVICE instead.
	 */
	public enum ScopeType {
		DEVICE("1"),
	    PROFILE("2");

		private String value;
		private static Map<String, ScopeType> valueMap = new HashMap<String, ScopeType>();
		
		ScopeType(String value) {
			this.value = value;
		}
		
		static {
			for(ScopeType item : values())
				valueMap.put(item.value, item);
		}

		public String getValue() {
	        return this.value;
	    }
		
		/**
		 * Any string other than "1" or "2", null included, returns DEVICE, so an unrecognized
		 * scope is treated as device-wide rather than reported as unknown.
		 */
		public static ScopeType fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return DEVICE;
		}
	}

	/**
	 * Pairs an int code with a display-style label; lookup goes by code, e.g. fromCode(1) returns
	 * GRANTED and fromCode(3) returns UNKNOWN.
	 */
	public enum PermissionPolicy {
		UNKNOWN(-1, "Unknown"),
		DEFAULT(0, "Prompt"),
		GRANTED(1, "Grant"),
		DENIED(2, "Deny");
		
		private int code;
		private String value;
		/**
		 * Both maps are filled in a single loop below; valueMap is keyed by labels such as
		 * "Prompt", not by digits.
		 */
		private static SparseArray<PermissionPolicy> codeMap = new SparseArray<PermissionPolicy>();
		private static Map<String, PermissionPolicy> valueMap = new HashMap<String, PermissionPolicy>();
		
		PermissionPolicy(int code, String value) {
			this.code = code;
			this.value = value;
		}
		
		static {
			for(PermissionPolicy item : values()) {
				codeMap.put(item.code, item);
				valueMap.put(item.value, item);
			}
		}
		
		/**
		 * final on an enum method only stops constant-specific bodies from overriding it.
		 */
		public final int getCode() {
			return code;
		}
		
		public static PermissionPolicy fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}

	/**
	 * Uses the same codes, 0 to 2, as PermissionPolicy but with its own labels, so a code has to
	 * be converted with the enum it came from.
	 */
	public enum PermissionGrantState {
		UNKNOWN(-1, "Unknown"),
		DEFAULT(0, "Default"),
		GRANTED(1, "Granted"),
		DENIED(2, "Denied");
		
		private int code;
		private String value;
		private static SparseArray<PermissionGrantState> codeMap = new SparseArray<PermissionGrantState>();
		private static Map<String, PermissionGrantState> valueMap = new HashMap<String, PermissionGrantState>();
		
		PermissionGrantState(int code, String value) {
			this.code = code;
			this.value = value;
		}
		
		static {
			for(PermissionGrantState item : values()) {
				codeMap.put(item.code, item);
				valueMap.put(item.value, item);
			}
		}
		
		public final int getCode() {
			return code;
		}
		
		/**
		 * fromCode(0) returns DEFAULT; any code other than -1 to 2 returns UNKNOWN.
		 */
		public static PermissionGrantState fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}

	/**
	 * Each constant keeps its string and int codes equal ("2" with 2), so getValue and fromCode
	 * describe the same number.
	 */
	public enum ToggleState {
		UNKNOWN("-1", -1),
	    CURRENT("0", 0),
	    DISABLED("1", 1),
	    ENABLED("2", 2);
		
		private String value;
		private int code;
		private static Map<String, ToggleState> valueMap = new HashMap<String, Constants.ToggleState>();
		private static SparseArray<ToggleState> codeMap;
		
		ToggleState(String value, int code) {
			this.value = value;
			this.code = code;
		}
		
		static {
			for(ToggleState item : values())
				valueMap.put(item.value, item);
			codeMap = new SparseArray<Constants.ToggleState>();
			for(ToggleState item : values())
				codeMap.put(item.code, item);
		}

		public String getValue() {
	        return this.value;
	    }
		
		/**
		 * fromCode(2) returns ENABLED; fromCode(5) returns UNKNOWN.
		 */
		public static ToggleState fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}

	/**
	 * Maps Sensor.TYPE_* codes to string values; UNKNOWN carries -1 rather than a Sensor constant.
	 */
	public enum SensorType {
		UNKNOWN("0", -1),
	    ACCELEROMETER("1", Sensor.TYPE_ACCELEROMETER),
	    AMBIENT_TEMPERATURE("2", Sensor.TYPE_AMBIENT_TEMPERATURE),
	    GRAVITY("3", Sensor.TYPE_GRAVITY),
	    GYROSCOPE("4", Sensor.TYPE_GYROSCOPE),
	    LIGHT("5", Sensor.TYPE_LIGHT),
	    LINEAR_ACCELERATION("6", Sensor.TYPE_LINEAR_ACCELERATION),
	    MAGNETIC_FIELD("7", Sensor.TYPE_MAGNETIC_FIELD),
	    PRESSURE("8", Sensor.TYPE_PRESSURE),
	    PROXIMITY("9", Sensor.TYPE_PROXIMITY),
	    RELATIVE_HUMIDITY("10", Sensor.TYPE_RELATIVE_HUMIDITY),
	    ROTATION_VECTOR("11", Sensor.TYPE_ROTATION_VECTOR),
	    TEMPERATURE("12", Sensor.TYPE_TEMPERATURE);
		
		private String value;
		private int code;
		private static Map<String, SensorType> valueMap = new HashMap<String, SensorType>();
		private static SparseArray<SensorType> codeMap;
		
		SensorType(String value, int code) {
			this.value = value;
			this.code = code;
		}
		
		static {
			for(SensorType item : values())
				valueMap.put(item.value, item);
			codeMap = new SparseArray<Constants.SensorType>();
			for(SensorType item : values())
				codeMap.put(item.code, item);
		}

		public String getValue() {
	        return this.value;
	    }
		
		/**
		 * A sensor type not listed here returns UNKNOWN, and fromCode(Sensor.TYPE_LIGHT) returns
		 * LIGHT with value "5".
		 */
		public static SensorType fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}

	/**
	 * Each constant carries a string value, a minimum API level below which closestTo skips it,
	 * and its DevicePolicyManager quality code.
	 */
	public enum PasswordQuality {
		UNKNOWN("-1", 0, -1),
	    UNSPECIFIED("0", 8, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED),
	    SOMETHING("1", 8, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING),
	    NUMERIC("2", 8, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC),
	    ALPHABETIC("3", 8, DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC),
	    ALPHANUMERIC("4", 8, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC),
	    COMPLEX("5", 11, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX),
	    BIOMETRIC_WEAK("6", 14, DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK),
	    @SuppressLint("InlinedApi")
	    NUMERIC_COMPLEX("7", 21, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX);
		
		private final String value;
		private final int minSdkVersion;
		private final int quality;
		private static Map<String, PasswordQuality> valueMap = new HashMap<String, PasswordQuality>();
		/**
		 * Keyed by platform quality code, with UNKNOWN stored under -1.
		 */
		private static SparseArray<PasswordQuality> qualityMap;
		
		PasswordQuality(String value, int minSdkVersion, int quality) {
			this.value = value;
			this.minSdkVersion = minSdkVersion;
			this.quality = quality;
		}
		
		static {
			for(PasswordQuality item : values())
				valueMap.put(item.value, item);
			qualityMap = new SparseArray<Constants.PasswordQuality>();
			for(PasswordQuality item : values())
				qualityMap.put(item.quality, item);
		}

		public final String getValue() {
	        return this.value;
	    }
		
		public final int getQuality() {
			return quality;
		}

		public final int getMinSdkVersion() {
	        return this.minSdkVersion;
	    }
		
		// Nearest stronger quality supported on this device, else nearest weaker one
		public static PasswordQuality closestTo(PasswordQuality in) {
			// Requires a non-null in, because its quality is read on every pass. The scan visits
			// each constant once, skips those whose minimum API level is above
			// Build.VERSION.SDK_INT, and keeps two candidates: the largest quality strictly below
			// in's, and the smallest strictly above it.
			PasswordQuality bestMatch = null;
			PasswordQuality forwardMatch = null;
			PasswordQuality backwardMatch = null;
			
			for (PasswordQuality item : values()) {
				if (item.getMinSdkVersion() > Build.VERSION.SDK_INT)
					continue;
				
				// Both tests are strict, so an entry of equal quality, in itself included, is
				// never chosen; a non-null result always differs in quality from the argument.
				if (item.getQuality() < in.getQuality() 
						&& (backwardMatch == null || item.getQuality() > backwardMatch.getQuality())) 
					backwardMatch = item;
				
				if (item.getQuality() > in.getQuality() 
						&& (forwardMatch == null || item.getQuality() < forwardMatch.getQuality())) 
					forwardMatch = item;
			}
			
			// A forward match wins whenever one exists. Example: closestTo(UNKNOWN) compares
			// against -1; on API 8 or later UNSPECIFIED, at quality 0, is the lowest eligible
			// quality above that, so it is returned. UNKNOWN has minimum 0, so it stays eligible
			// as the backward match for any argument above -1. The result is null only when no
			// eligible entry differs in quality from in.
			bestMatch = (forwardMatch != null) ? forwardMatch : backwardMatch;

			return bestMatch;
		}

        /**
         * Matching is by exact string and ignores the device's API level, so fromValue("7")
         * returns NUMERIC_COMPLEX even where closestTo would skip it.
         */
        public static PasswordQuality fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
        
        /**
         * fromQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) returns NUMERIC; a quality
         * code not listed above returns UNKNOWN.
         */
        public static PasswordQuality fromQuality(int quality) {
	    	return qualityMap.get(quality, UNKNOWN);
	    }
	}

	/**
	 * Maps DevicePolicyManager ENCRYPTION_STATUS_* codes to string values; the last two reference
	 * newer-API fields, which compile to plain ints as in PasswordQuality.
	 */
	public enum EncryptionStatus {
		UNKNOWN("0", -1),
		NOT_SUPPORTED("1", DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED),
		INACTIVE("2", DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE),
		ACTIVATING("3", DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING),
		ACTIVE("4", DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE),
		@SuppressLint("InlinedApi")
		ACTIVE_DEFAULT_KEY("5", DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY),
		@SuppressLint("InlinedApi")
		ACTIVE_PER_USER("6", DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
		
		private String value;
		private int code;
		private static Map<String, EncryptionStatus> valueMap = new HashMap<String, EncryptionStatus>();
		private static SparseArray<EncryptionStatus> codeMap;
		
		EncryptionStatus(String value, int code) {
			this.value = value;
			this.code = code;
		}
		
		static {
			for(EncryptionStatus item : values())
				valueMap.put(item.value, item);
			codeMap = new SparseArray<EncryptionStatus>();
			for(EncryptionStatus item : values())
				codeMap.put(item.code, item);
		}

		public String getValue() {
	        return this.value;
	    }
		
		/**
		 * An unlisted status code returns UNKNOWN, the same constant that is stored under -1.
		 */
		public static EncryptionStatus fromCode(int code) {
			return codeMap.get(code, UNKNOWN);
		}
	}

    /**
     * fromValue("0") returns NOT_SET, which is distinct from UNKNOWN at "-1"; any string outside
     * "-1" to "5" returns UNKNOWN.
     */
    public enum PolicyState {
		UNKNOWN("-1"),
		NOT_SET("0"),
		ALLOW("1"),
		DENY("2"),
		ENABLED("3"),
		DISABLED("4"),
		XMLDATA("5");
		
		private String value;
		private static Map<String, PolicyState> valueMap = new HashMap<String, Constants.PolicyState>();
		
		PolicyState(String value) {
			this.value = value;
		}
		
		static {
			for(PolicyState item : PolicyState.values())
				valueMap.put(item.value, item);
		}
		
		public String getValue() {
	        return this.value;
	    }
		
		public static PolicyState fromValue(String value) {
			
			if (valueMap.containsKey(value))
				return valueMap.get(value);
			
			return UNKNOWN;
		}
	}

    @TargetApi(Build.VERSION_CODES.P)
    public enum UserRestriction {
    	/**
    	 * Each constant holds a string id, a restriction key (a UserManager field, a literal key
    	 * string, or empty), the ManagementMode that owns it, and a minimum API level.
    	 */
    	UNKNOWN("0", "", ManagementMode.UNKNOWN, 0),
    	APPS_CONTROL("101", UserManager.DISALLOW_APPS_CONTROL, ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP), 
    	CONFIG_CREDENTIALS("102", UserManager.DISALLOW_CONFIG_CREDENTIALS, ManagementMode.UNKNOWN, Build.VERSION_CODES.JELLY_BEAN_MR2), 
		CONFIG_VPN("103", UserManager.DISALLOW_CONFIG_VPN, ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP), 
		CROSS_PROFILE_COPY_PASTE("104", UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE, ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP), 
	    DEBUGGING_FEATURES("105", UserManager.DISALLOW_DEBUGGING_FEATURES, ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP), 
	    INSTALL_UNKNOWN_SOURCES("107", UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, ManagementMode.UNKNOWN, Build.VERSION_CODES.JELLY_BEAN_MR2), 
	    MODIFY_ACCOUNTS("108", UserManager.DISALLOW_MODIFY_ACCOUNTS, ManagementMode.UNKNOWN, Build.VERSION_CODES.JELLY_BEAN_MR2), 
	    OUTGOING_BEAM("109", UserManager.DISALLOW_OUTGOING_BEAM, ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP_MR1), 
	    SHARE_LOCATION("110", UserManager.DISALLOW_SHARE_LOCATION, ManagementMode.UNKNOWN, Build.VERSION_CODES.JELLY_BEAN_MR2), 
	    UNINSTALL_APPS("111", UserManager.DISALLOW_UNINSTALL_APPS, ManagementMode.UNKNOWN, Build.VERSION_CODES.JELLY_BEAN_MR2), 
		VERIFY_APPS("112", UserManager.ENSURE_VERIFY_APPS, ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP), 
		/**
		 * CAMERA, SCREEN_CAPTURE and AUDIO carry an empty label, as UNKNOWN does, so getLabel
		 * alone cannot tell them apart.
		 */
		CAMERA("114", "", ManagementMode.UNKNOWN, 14),
		SCREEN_CAPTURE("115", "", ManagementMode.UNKNOWN, Build.VERSION_CODES.LOLLIPOP),
		AUDIO("116", "", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		/**
		 * From here on many keys are literal strings rather than UserManager fields, and several
		 * minimum levels are plain numbers rather than VERSION_CODES names; getMinSdkVersion
		 * returns them unchanged.
		 */
		PARENT_WEB_LINKS("117", "allow_parent_profile_app_linking", ManagementMode.PROFILE_OWNER, 23),
		USER_ICON_MODIFICATION("118", "no_set_user_icon", ManagementMode.UNKNOWN, 24),
		WALLPAPER_MODIFICATION("119", "no_set_wallpaper", ManagementMode.UNKNOWN, 24),
		ADD_USER("120", UserManager.DISALLOW_ADD_USER, ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		ADJUST_VOLUME("121", UserManager.DISALLOW_ADJUST_VOLUME, ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		CONFIG_BLUETOOTH("122", UserManager.DISALLOW_CONFIG_BLUETOOTH, ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.JELLY_BEAN_MR2),
		CONFIG_CELL_BROADCAST("123", "no_config_cell_broadcasts", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		CONFIG_MOBILE_NETWORKS("124", "no_config_mobile_networks", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		CONFIG_TETHERING("125", "no_config_tethering", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		CONFIG_WIFI("126", "no_config_wifi", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.JELLY_BEAN_MR2),
		CREATE_WINDOWS("127", "no_create_windows", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		DATA_ROAMING("128", "no_data_roaming", ManagementMode.DEVICE_OWNER, 24),
		FACTORY_RESET("129", "no_factory_reset", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		FUN("130", "no_fun", ManagementMode.DEVICE_OWNER, 23),
		MOUNT_PHYSICAL_MEDIA("131", "no_physical_media", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		NETWORK_RESET("132", "no_network_reset", ManagementMode.DEVICE_OWNER, 23),
		OUTGOING_CALLS("133", "no_outgoing_calls", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		REMOVE_USER("134", "no_remove_user", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.JELLY_BEAN_MR2),
		SAFE_BOOT("135", "no_safe_boot", ManagementMode.DEVICE_OWNER, 23),
		SMS("136", "no_sms", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		UNMUTE_MICROPHONE("137", "no_unmute_microphone", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		USB_FILE_TRANSFER("138", "no_usb_file_transfer", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.JELLY_BEAN_MR2),
		BLUETOOTH_CONTACT_SHARING("139", "", ManagementMode.PROFILE_OWNER, 23),
		CROSS_PROFILE_CONTACTS_SEARCH("140", "", ManagementMode.PROFILE_OWNER, 24),
		ADD_MANAGED_PROFILE("141", "no_add_managed_profile", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.O),
		AUTOFILL("142", "no_autofill", ManagementMode.UNKNOWN, Build.VERSION_CODES.O),
		BLUETOOTH("143", "no_bluetooth", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.O),
		BLUETOOTH_SHARING("144", "no_bluetooth_sharing", ManagementMode.UNKNOWN, Build.VERSION_CODES.O),
		REMOVE_MANAGED_PROFILE("145", "no_remove_managed_profile", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.O),
		AIRPLANE_MODE("146", "no_airplane_mode", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.P),
		AMBIENT_DISPLAY("147", "no_ambient_display", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.P),
		CONFIG_BRIGHTNESS("148", "no_config_brightness", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.P),
		CONFIG_DATE_TIME("149", "no_config_date_time", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.P),
		CONFIG_LOCALE("150", "no_config_locale", ManagementMode.UNKNOWN, Build.VERSION_CODES.P),
		CONFIG_LOCATION("151", "no_config_location", ManagementMode.UNKNOWN, Build.VERSION_CODES.P),
		CONFIG_SCREEN_TIMEOUT("152", "no_config_screen_timeout", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.P),
		PRINTING("153", "no_printing", ManagementMode.UNKNOWN, Build.VERSION_CODES.P),
		SHARE_INTO_MANAGED_PROFILE("154", "no_sharing_into_profile", ManagementMode.PROFILE_OWNER,28),
		SYSTEM_ERROR_DIALOGS("155", "no_system_error_dialogs", ManagementMode.UNKNOWN, Build.VERSION_CODES.P),
		UNIFIED_PASSWORD("156", "no_unified_password", ManagementMode.PROFILE_OWNER, Build.VERSION_CODES.P),
		USER_SWITCH("157", "no_user_switch", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.P),
		
		/**
		 * These two follow the API P group and continue its numbering; the ids have gaps, so
		 * fromValue("106") or fromValue("113") returns UNKNOWN.
		 */
		CROSS_PROFILE_CALLER_ID("158", "", ManagementMode.PROFILE_OWNER, Build.VERSION_CODES.LOLLIPOP),
		BACKUP_SERVICE("159", "", ManagementMode.DEVICE_OWNER, Build.VERSION_CODES.O);

		private String value;
		private String label;
		/**
		 * Each constant's constructor argument reads a ManagementMode constant, so initializing
		 * UserRestriction makes ManagementMode initialize first.
		 */
		private ManagementMode ownerType;
		private int minSdkVersion;
		private static Map<String, UserRestriction> valueMap = new HashMap<String, UserRestriction>();
		/**
		 * Keyed by label; every constant with an empty label maps to the same key, so only the
		 * last of them put stays in this map.
		 */
		private static Map<String, UserRestriction> labelMap = new HashMap<String, UserRestriction>();
		
		UserRestriction(String value, String label, ManagementMode owner, int minSdkVersion) {
			this.value = value;
			this.label = label;
			this.ownerType = owner;
			this.minSdkVersion = minSdkVersion;
		}
		
		static {
			for(UserRestriction item : values())
				valueMap.put(item.value, item);
			for(UserRestriction item : values()) {
					labelMap.put(item.label, item);
			}
		}

		public String getValue() {
	        return this.value;
	    }
		
		public String getLabel() {
			return this.label;
		}
		
		public ManagementMode getOwnerType() {
			return ownerType;
		}
		
		public int getMinSdkVersion() {
			return minSdkVersion;
		}

	    /**
	     * Lookup is by string id only, with the same fallback to UNKNOWN.
	     */
	    public static UserRestriction fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
	}
    
    /**
     * String ids run from "0" to "46", and no constant has "14", so fromValue("14") returns
     * UNKNOWN.
     */
    public enum DeviceFeature {
		UNKNOWN("0"),	
		NATIVE_BROWSER("1"),
		PLAY_STORE("2"),	
	    YOUTUBE("3"),	
	    BACKGROUND_DATA("4"),
	    CELLULAR_DATA("5"),
	    BACKUP("6"),	
	    TETHERING("7"),	
	    ROAMING_DATA("8"),
	    BLUETOOTH_DISCOVERY("9"),	
	    BLUETOOTH("10"),	
	    ANDROID_BEAM("11"),	
	    USB_HOST_STORAGE("12"),	
	    WIFI("13"),
	    USB_DEBUGGING("15"),	
	    OPEN_WIFI_AP_CONNECTIONS("16"),	
	    WIFI_STATE_CHANGE("17"),	
	    AUDIO_RECORD("18"),
	    SD_CARD_WRITE("19"),
	    CLIPBOARD("20"),	
	    MICROPHONE("21"),	
	    SCREEN_CAPTURE("22"),	
	    SD_CARD("23"),
	    CAMERA("24"),	
	    VOICE_DIALER("25"),	
	    INCOMING_MMS("26"),	
	    INCOMING_SMS("27"),	
	    OUTGOING_MMS("28"),
	    OUTGOING_SMS("29"),	
	    VOICE_CALLS("30"),	
	    ROAMING_VOICE_CALLS("31"),	
	    APPLICATION_UNINSTALL("32"),
	    ADMIN_REMOVAL("33"),	
	    FACTORY_RESET("34"),	
	    GOOGLE_CRASH_REPORT("35"),	
	    OTA_UPGRADE("36"),
	    POWER_OFF("37"),
	    SAFE_MODE("38"),	
	    SETTING_CHANGES("39"),	
	    STOP_SYSTEM_APP("40"),	
	    NON_MARKET_APPS("41"),
	    GPS_STATE("42"),
	    LOCATION_PROVIDERS("43"),
		FIRMWARE_FLASHING("44"),
		DENY_FORCE_STOP("45"),
		DENY_ADMIN_REMOVAL_APPLICATIONS("46");
			
			private String value;
			private static Map<String, DeviceFeature> valueMap = new HashMap<String, DeviceFeature>();
			
			DeviceFeature(String value) {
				this.value = value;
			}
			
			static {
				for(DeviceFeature item : DeviceFeature.values())
					valueMap.put(item.value, item);
			}
			
			public String getValue() {
		        return this.value;
		    }
			
			public static DeviceFeature fromValue(String value) {
				
				if (valueMap.containsKey(value))
					return valueMap.get(value);
				
				return UNKNOWN;
			}
	}

    /**
     * The last two names also appear in DeviceFeature, but with different strings ("3" and "4"
     * here, "45" and "46" there), so a string has to be decoded with the enum it came from.
     */
    public enum AppListType {
		UNKNOWN("0"),	
		BLACKLIST("1"),
		WHITELIST("2"),	
	    DENY_FORCE_STOP("3"),
	    DENY_ADMIN_REMOVAL_APPLICATIONS("4");
			
			private String value;
			private static Map<String, AppListType> valueMap = new HashMap<String, AppListType>();
			
			AppListType(String value) {
				this.value = value;
			}
			
			static {
				for(AppListType item : AppListType.values())
					valueMap.put(item.value, item);
			}
			
			public String getValue() {
		        return this.value;
		    }
			
			public static AppListType fromValue(String value) {
				
				if (valueMap.containsKey(value))
					return valueMap.get(value);
				
				return UNKNOWN;
			}
	}
    
    /**
     * fromValue("3") returns NOT_SUPPORTED; unrecognized strings fall back to UNKNOWN.
     */
    public enum FeatureState {

    	UNKNOWN("0"),
		ENABLED("1"),
		DISABLED("2"),
		NOT_SUPPORTED("3");
	    
	    private String value;
	    private static Map<String, FeatureState> valueMap = new HashMap<String, FeatureState>();
	    
		FeatureState(String value) {
	        this.value = value;
	    }
		
		static {
			for(FeatureState item : FeatureState.values())
				valueMap.put(item.value, item);
		}
	    
	    public static FeatureState fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }

	    public String getValue() {
	        return this.value;
	    }
    }
    
    /**
     * The values are readable names rather than digits; UserRestriction uses these constants as
     * owner types, and getValue is the only conversion offered.
     */
    public enum ManagementMode {
		UNKNOWN("Unknown"),
        NORMAL("Normal"),
        PROFILE_OWNER("ProfileOwner"),
        DEVICE_OWNER("DeviceOwner");
	    
	    private String value;
	    private static Map<String, ManagementMode> valueMap = new HashMap<String, ManagementMode>();
	    
		ManagementMode(String value) {
	        this.value = value;
	    }
		
		static {
			for(ManagementMode item : ManagementMode.values())
				valueMap.put(item.value, item);
		}
		
	    public String getValue() {
	        return this.value;
	    }
    }
    
    /**
     * Offers only fromValue; the constants have no getter for their own strings.
     */
    public enum EncryptionType {
    	UNKNOWN("0"),
    	NONE("1"),
    	SSL("2"),
    	STARTTLS("3");
	    
    	private String value;
    	private static Map<String, EncryptionType> valueMap = new HashMap<String, EncryptionType>();
	    
	    EncryptionType(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(EncryptionType item : EncryptionType.values())
				valueMap.put(item.value, item);
		}
		
		public static EncryptionType fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }
    
    /**
     * Pairs an int code with a lowercase protocol name; both lookups default to UNKNOWN.
     */
    public enum MailProtocol {
    	UNKNOWN(0, ""),
	    IMAP(1, "imap"),	    
	   	POP(2, "pop3"),
	   	SMTP(3, "smtp");
	   	
   	    private int code;
	    private String value;
	    private static SparseArray<MailProtocol> codeMap = new SparseArray<MailProtocol>();
	    private static Map<String, MailProtocol> valueMap = new HashMap<String, MailProtocol>();
	    
	    MailProtocol(int code, String value) {
	        this.code = code;
	    	this.value = value;
	    }
	    
	    static {
	    	for (MailProtocol item : MailProtocol.values()) {
	    		codeMap.put(item.code, item);
	    		valueMap.put(item.value, item);
	    	}
	    }
	    
	    public final int getCode() {
	    	return code;
	    }
	    
	    public final String getValue() {
	        return value;
	    }
	    
	    public static MailProtocol fromCode(int code) {
	    	return codeMap.get(code, UNKNOWN);
	    }
        
	    /**
	     * HashMap matching is exact and case-sensitive, so fromValue("pop3") returns POP, while
	     * fromValue("POP3") or fromValue("pop") returns UNKNOWN.
	     */
	    public static MailProtocol fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * The values skip "0": UNKNOWN is "-1", ALLOWED is "1" and DENIED is "2", so fromValue("0")
     * returns UNKNOWN.
     */
    public enum AccessState {
    	UNKNOWN("-1"),
    	ALLOWED("1"),
    	DENIED("2");
	    
	    private String value;
	    private static Map<String, AccessState> valueMap = new HashMap<String, AccessState>();
	    
	    AccessState(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(AccessState item : AccessState.values())
				valueMap.put(item.value, item);
		}
	    
	    public static AccessState fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }
        
    /**
     * static adds nothing here, since nested enums are implicitly static.
     */
    public static enum ErrorType {
    	UNKNOWN("0"),
    	AUTHENTICATION_ERROR("1"),
	    RETRYABLE_ERROR("2"),	    
	   	NON_RETRYABLE_ERROR("3");
	    
	    private String value;
	    private static Map<String, ErrorType> valueMap = new HashMap<String, ErrorType>();
	    
	    ErrorType(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(ErrorType item : ErrorType.values())
				valueMap.put(item.value, item);
		}
	    
	    /**
	     * fromValue("2") returns RETRYABLE_ERROR; anything outside "0" to "3" returns UNKNOWN.
	     */
	    public static ErrorType fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
	}
    
    /**
     * Uses two numbering ranges, "1" to "5" and "101" to "106"; any other string returns UNKNOWN.
     */
    public static enum ErrorCode {
    	UNKNOWN("0"),
	    MISSING_AUTH_HEADERS("1"),	    
	   	AUTH_KEY_EXPIRED("2"),
	   	AUTH_KEY_ALREADY_USED("3"),
	   	AUTHENTICATION_FAILED("4"),
	   	REGISTRATION_INCOMPLETE("5"),
	   	AUTOGENERATION_INCOMPLETE("101"),
	   	STATUS_UPDATE_FAILED("102"),
	   	INVALID_REQUEST("103"),
	   	CLEAR_CLIENT_SETTINGS("104"),
	   	MISSING_IDENTIFIERS("105"),
	   	MISSING_RESET_PASSWORD_TOKEN("106");
	    
    	private String value;
	    private static Map<String, ErrorCode> valueMap = new HashMap<String, ErrorCode>();
	    
	    ErrorCode(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(ErrorCode item : ErrorCode.values())
				valueMap.put(item.value, item);
		}
	    
	    public static ErrorCode fromValue(String value) {
	    	
	    	if(valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * Uses the same strings, "2" to "5", as SecurityActionStatus, but is a separate type, so
     * moving a status between the two goes through getValue and fromValue.
     */
    public enum PolicyStatus {
    	UNKNOWN("-1"),
    	IN_PROGRESS("2"),
    	COMPLETED("3"),
    	FAILED("4"),
    	ACCEPTED_BY_DEVICE("5");
	    
	    private String value;
	    private static Map<String, PolicyStatus> valueMap = new HashMap<String, PolicyStatus>();
	    
	    PolicyStatus(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(PolicyStatus item : PolicyStatus.values())
				valueMap.put(item.value, item);
		}
	    
	    public final String getValue() {
	        return this.value;
	    }
	    
	    public static PolicyStatus fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * Besides its id, each constant carries two flags: revertible, true unless set false, and
     * customHandling, false unless set true.
     */
    public enum PolicyType {
    	UNKNOWN("-1"),
    	PASSWORD_POLICY("2000"),
    	WPA_ACCESS_POINT_POLICY("2001"),
    	LOCATION_TRACKING_POLICY("2002"),
    	WEB_SHORTCUT_POLICY("2003"),
    	/**
    	 * Uses the (String, boolean) constructor, which makes this the only non-revertible type.
    	 */
    	STORAGE_ENCRYPTION("2004", false),
    	KIOSK_MODE_SAFE_POLICY("2100"),
    	EXCHANGE_ACCOUNT_SAFE_POLICY("2101"),
    	APPLICATION_BLACKLIST_POLICY("2102"),
    	APPLICATION_WHITELIST_POLICY("2103"),
    	RESTRICTIONS_POLICY("2104"),
    	EMAIL_ACCOUNT_SAFE_POLICY("2105"),
    	/**
    	 * Uses the (boolean, String) constructor, which makes this the only type with
    	 * customHandling set.
    	 */
    	CONTACTS_POLICY(true, "2106"),
    	AFW_RESTRICTIONS_POLICY("2201"),
    	PROFILE_PASSWORD_POLICY("2202");
	    
	    private String value;
	    private boolean revertible;
	    private boolean customHandling;
	    private static Map<String, PolicyType> valueMap = new HashMap<String, PolicyType>();
	    
	    PolicyType(String value) {
	        this.value = value;
	        this.revertible = true;
	        this.customHandling = false;
	    }
	    
	    /**
	     * The two-argument constructors differ only in argument order: (String, boolean) sets
	     * revertible and (boolean, String) sets customHandling, so swapping the arguments sets the
	     * other flag without any compile error.
	     */
	    PolicyType(String value, boolean revertible) {
	        this.value = value;
	        this.revertible = revertible;
	        this.customHandling = false;
	    }
	    
	    PolicyType(boolean customHandling, String value) {
	        this.value = value;
	        this.revertible = true;
	        this.customHandling = customHandling;
	    }
	    
	    static {
			for(PolicyType item : PolicyType.values())
				valueMap.put(item.value, item);
		}
	    
	    public String getValue() {
	        return this.value;
	    }
	    
	    public boolean isRevertible() {
	        return this.revertible;
	    }
	    
	    public boolean hasCustomHandling() {
	        return this.customHandling;
	    }
	    
	    /**
	     * fromValue("2000") returns PASSWORD_POLICY; unlisted ids return UNKNOWN, which is
	     * revertible and has no custom handling.
	     */
	    public static PolicyType fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }
    
    public static enum DeploymentAction {
    	UNKNOWN("0"),
    	DEPLOYMENT("1"),
	    UNDEPLOYMENT("2");
	    
    	private String value;
	    private static Map<String, DeploymentAction> valueMap = new HashMap<String, DeploymentAction>();

	    DeploymentAction(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(DeploymentAction item : DeploymentAction.values())
				valueMap.put(item.value, item);
		}

	    /**
	     * fromValue("2") returns UNDEPLOYMENT; unrecognized strings fall back to UNKNOWN.
	     */
	    public static DeploymentAction fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
	    
	    public String getValue() {
	        return this.value;
	    }
    }

    public enum ShortcutType {
    	UNKNOWN("0"),
    	WEBSITE("1"),
    	APPLICATION("2");
	    
	    private String value;
	    private static Map<String, ShortcutType> valueMap = new HashMap<String, ShortcutType>();
	    
	    ShortcutType(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(ShortcutType item : ShortcutType.values())
				valueMap.put(item.value, item);
		}
	    
	    public final String getValue() {
	        return this.value;
	    }
	    
	    /**
	     * fromValue("1") returns WEBSITE; any other string outside "0" to "2" returns UNKNOWN.
	     */
	    public static ShortcutType fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * Carries two numberings: a code from 0 to 5 in declaration order, and a value in which
     * negative strings belong to the notification and dialog steps.
     */
    public enum InstallStatus {
    	UNKNOWN(0, "0"),
    	NOTIFICATION_SHOWN(1, "-1"),
    	DIALOG_SHOWN(2, "-2"),
    	DIALOG_ACCEPTED(3, "-3"),
    	COMPLETED(4, "3"),
    	FAILED(5, "4");

	    private int code;
	    private String value;
	    private static SparseArray<InstallStatus> codeMap = new SparseArray<InstallStatus>();
	    private static Map<String, InstallStatus> valueMap = new HashMap<String, InstallStatus>();
	    
	    InstallStatus(int code, String value) {
	        this.code = code;
	    	this.value = value;
	    }
	    
	    static {
	    	for (InstallStatus item : InstallStatus.values()) {
	    		codeMap.put(item.code, item);
	    		valueMap.put(item.value, item);
	    	}
	    }

	    public final int getCode() {
	    	return code;
	    }
	    
	    public final String getValue() {
	        return value;
	    }

	    /**
	     * Codes and values differ: fromCode(3) returns DIALOG_ACCEPTED, but fromValue("3") returns
	     * COMPLETED, so each lookup needs the matching kind of number.
	     */
	    public static InstallStatus fromCode(int code) {
	    	return codeMap.get(code, UNKNOWN);
	    }
        
	    public static InstallStatus fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * The ids have gaps ("13", "18" to "21" and "26" are absent), and such strings return UNKNOWN.
     */
    public enum SecurityAction {
    	UNKNOWN("-1"),
    	WIPE("11"),
    	LOCK("12"),
    	UNENROLL("14"),
    	RESET_PASSCODE("15"),
    	UNENROLL_MAIN_PROFILE("16"),
    	AFW_ENROLL("17"),
    	PLAY_ALARM_SOUND("22"),
    	REBOOT("23"),
    	REQUEST_LOGS("24"),
    	UPDATE_CLIENT("25"),
    	REMOVE_MANAGED_ACCOUNT("27"),
    	RESET_PROFILE_PASSCODE("28");
	    
	    private String value;
	    private static Map<String, SecurityAction> valueMap = new HashMap<String, SecurityAction>();
	    
	    SecurityAction(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(SecurityAction item : SecurityAction.values())
				valueMap.put(item.value, item);
		}
	    
	    public String getValue() {
	        return this.value;
	    }
	    
	    public static SecurityAction fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * Only "0", "3" and "4" are defined, so fromValue("1") returns UNKNOWN.
     */
    public enum NotificationMessageStatus {
    	UNKNOWN("0"),
    	NOTIFICATION_CREATED("3"),
    	ACKNOWLEDGED("4");
	    
	    private String value;
	    private static Map<String, NotificationMessageStatus> valueMap = new HashMap<String, NotificationMessageStatus>();
	    
	    NotificationMessageStatus(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(NotificationMessageStatus item : NotificationMessageStatus.values())
				valueMap.put(item.value, item);
		}
	    
	    public String getValue() {
	        return this.value;
	    }
	    
	    public static NotificationMessageStatus fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * fromValue("5") returns ACCEPTED_BY_DEVICE; there is no "0" or "1", so either returns
     * UNKNOWN.
     */
    public enum SecurityActionStatus {
    	UNKNOWN("-1"),
    	IN_PROGRESS("2"),
    	COMPLETED("3"),
    	FAILED("4"),
    	ACCEPTED_BY_DEVICE("5");
	    
	    private String value;
	    private static Map<String, SecurityActionStatus> valueMap = new HashMap<String, SecurityActionStatus>();
	    
	    SecurityActionStatus(String value) {
	        this.value = value;
	    }
	    
	    static {
			for(SecurityActionStatus item : SecurityActionStatus.values())
				valueMap.put(item.value, item);
		}
	    
	    public String getValue() {
	        return this.value;
	    }
	    
	    public static SecurityActionStatus fromValue(String value) {
	    	
	    	if (valueMap.containsKey(value))
	    		return valueMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }
	    
    /**
     * The values are the exact names that fromValue matches; AFW_APP_CONFIG is matched by
     * "AppConfig", not by its constant name.
     */
    public enum MessageType {
    	
    	UNKNOWN("Unknown"),

    	ACKNOWLEDGE("Acknowledge"),
    	
    	APP_DEPLOYMENT("AppDeployment"),

    	ERROR("Error"),

    	NOTIFICATION_MESSAGE("NotificationMessage"),

    	POLICY_DEPLOYMENT("PolicyDeployment"),
	
    	REGISTRATION_RESPONSE("RegistrationResponse"),
	
    	RENEW_KEY_RESPONSE("RenewKeyResponse"),
	
    	SECURITY_ACTION("SecurityAction"),
	
    	SETTINGS("Settings"),

    	FILE_DEPLOYMENT("FileDeployment"),

    	AFW_APP_CONFIG("AppConfig"),

    	APP_DEPLOYMENT_STATUS("AppDeploymentStatus"),

    	AFW_APP_DEPLOYMENT_STATUS("AFWAppDeploymentStatus"),

    	INVENTORY("Inventory"),

    	LOCATION("Location"),

    	NOTIFICATION_MESSAGE_STATUS("NotificationMessageStatus"),

    	POLICY_DEPLOYMENT_STATUS("PolicyDeploymentStatus"),

        QUERY("Query"),

    	REGISTER("Register"),

    	RENEW_KEY("RenewKey"),

    	SECURITY_ACTION_STATUS("SecurityActionStatus"),

    	FILE_DEPLOYMENT_STATUS("FileDeploymentStatus");

    	private final String value;

    	/**
    	 * final fixes only the reference; the map is still filled by the static block below.
    	 */
    	private static final Map<String, MessageType> valueMap = new HashMap<String, MessageType>();

    	MessageType(String value) {
    		this.value = value;
    	}

    	static {
    		for (MessageType item : MessageType.values())
    			valueMap.put(item.value, item);
    	}

    	public final String getValue() {
    		return value;
    	}

    	/**
    	 * Matching is case-sensitive: fromValue("Inventory") returns INVENTORY, and
    	 * fromValue("inventory") returns UNKNOWN through the fallback.
    	 */
    	public static MessageType fromValue(String value) {
    		
    		if (valueMap.containsKey(value))
    			return valueMap.get(value);
    		
    		return UNKNOWN;
    	}
    }
    
    /**
     * Code and value agree for every constant except IN_PROGRESS, whose code is 3 but whose value
     * is "-3".
     */
    public enum OperationStatus {

    	UNKNOWN(0, "0"),
    	IN_PROGRESS(3, "-3"),
    	COMPLETED(4, "4"),
    	FAILED(5, "5");

	    private int code;
	    private String value;
	    private static SparseArray<OperationStatus> codeMap = new SparseArray<OperationStatus>();
	    /**
	     * Keyed by the value strings, which are the same strings fromValue receives.
	     */
	    private static Map<String, OperationStatus> labelMap = new HashMap<String, OperationStatus>();
	    
	    OperationStatus(int code, String value) {
	        this.code = code;
	    	this.value = value;
	    }
	    
	    static {
	    	for (OperationStatus item : OperationStatus.values()) {
	    		codeMap.put(item.code, item);
	    		labelMap.put(item.value, item);
	    	}
	    }

	    public final int getCode() {
	    	return code;
	    }
	    
	    public final String getValue() {
	        return value;
	    }

	    /**
	     * fromCode(3) returns IN_PROGRESS, while fromValue("3") returns UNKNOWN; only "-3" reaches
	     * IN_PROGRESS by value.
	     */
	    public static OperationStatus fromCode(int code) {
	    	return codeMap.get(code, UNKNOWN);
	    }
        
	    public static OperationStatus fromValue(String value) {
	    	
	    	if (labelMap.containsKey(value))
	    		return labelMap.get(value);
	    	
	    	return UNKNOWN;
	    }
    }

    /**
     * A plain enum with no string or int codes; results are identified only by constant name or
     * ordinal.
     */
    public enum ResultCode {

    	UNKNOWN, OK, FAILED, OTHER_ERROR;

    }

    /**
     * Maps TelephonyManager NETWORK_TYPE_* codes to string ids; UNKNOWN is paired with
     * NETWORK_TYPE_UNKNOWN.
     */
    public enum NetworkType {
    	UNKNOWN("0", TelephonyManager.NETWORK_TYPE_UNKNOWN),
    	GPRS("1", TelephonyManager.NETWORK_TYPE_GPRS),
    	EDGE("2", TelephonyManager.NETWORK_TYPE_EDGE),
    	UMTS("3", TelephonyManager.NETWORK_TYPE_UMTS),
    	CDMA("4", TelephonyManager.NETWORK_TYPE_CDMA),
    	EVDO_ZERO("5", TelephonyManager.NETWORK_TYPE_EVDO_0),
    	EVDO_A("6", TelephonyManager.NETWORK_TYPE_EVDO_A),
    	ONExRTT("7", TelephonyManager.NETWORK_TYPE_1xRTT),
    	HSDPA("8", TelephonyManager.NETWORK_TYPE_HSDPA),
    	HSUPA("9", TelephonyManager.NETWORK_TYPE_HSUPA),
    	HSPA("10", TelephonyManager.NETWORK_TYPE_HSPA),
    	IDEN("11", TelephonyManager.NETWORK_TYPE_IDEN),
    	EVDO_B("12", TelephonyManager.NETWORK_TYPE_EVDO_B),
    	LTE("13", TelephonyManager.NETWORK_TYPE_LTE),
    	EHRPD("14", TelephonyManager.NETWORK_TYPE_EHRPD),
    	HSPAP("15", TelephonyManager.NETWORK_TYPE_HSPAP); 

	    private String value;
	    private int code;
	    private static Map<String, NetworkType> valueMap = new HashMap<String, NetworkType>();
	    private static SparseArray<NetworkType> codeMap;
	    
	    NetworkType(String value, int code) {
	        this.value = value;
	        this.code = code;
	    }
	    
	    static {
			for(NetworkType item : values())
				valueMap.put(item.value, item);
			codeMap = new SparseArray<Constants.NetworkType>();
			for(NetworkType item : values())
				codeMap.put(item.code, item);
		}

	    public String getValue() {
	        return this.value;
	    }
	    
	    /**
	     * Any network type code outside the 16 listed returns UNKNOWN, the same result that
	     * NETWORK_TYPE_UNKNOWN itself gives.
	     */
	    public static NetworkType fromCode(int code) {
	    	return codeMap.get(code, UNKNOWN);
	    }
    }

    /**
     * Has no UNKNOWN constant, and each value equals its days number written as a string.
     */
    public enum LogRetention {
    	ALL("0", 0),
    	TWO_WEEKS("4", 4),
    	ONE_MONTH("5", 5),
    	THREE_MONTHS("6", 6),
    	SIX_MONTHS("7", 7);

    	private String value;
	    private int days;
	    private static Map<String, LogRetention> valueMap = new HashMap<String, Constants.LogRetention>();
	    private static SparseArray<LogRetention> daysMap;
	    
	    LogRetention(String value, int days) {
	        this.value = value;
	        this.days = days;
	    }
	    
	    static {
			for(LogRetention item : values())
				valueMap.put(item.value, item);
			daysMap = new SparseArray<Constants.LogRetention>();
			for(LogRetention item : values())
				daysMap.put(item.days, item);
		}

	    public int getDays() {
	        return this.days;
	    }
	    
	    /**
	     * Defaults to TWO_WEEKS rather than to an unknown constant: fromDays(5) returns ONE_MONTH,
	     * fromDays(0) returns ALL, and fromDays(3) returns TWO_WEEKS.
	     */
	    public static LogRetention fromDays(int days) {
	    	return daysMap.get(days, TWO_WEEKS);
	    }
    }
}
