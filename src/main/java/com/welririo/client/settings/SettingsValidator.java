/*
 * Checks setting values before they are stored: numbers against optional inclusive per-key bounds,
 * strings against optional per-key regex patterns, and any key without an entry passes.
 */
package com.welririo.client.settings;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class SettingsValidator {

    /**
     * Inclusive lower bounds, e.g. query_interval_minutes 14 fails and 15 passes.
     */
    private static Map<String, Integer> minimumValues = new HashMap<String, Integer>();

    /**
     * The static block adds no entries here, so only the minimums are enforced.
     */
    private static Map<String, Integer> maximumValues = new HashMap<String, Integer>();

    private static Map<String, String> patterns = new HashMap<String, String>();

    static {
        patterns.put("server_guid", "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$");
        patterns.put("enrollment_key", "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}$");
        minimumValues.put("query_interval_minutes", 15);
        minimumValues.put("inventory_interval_minutes", 1);
    }

    public static boolean isValidLongSetting(String aKey, long aValue) {
        boolean result = true;
        if (maximumValues.containsKey(aKey)) {
            // A key with both bounds must satisfy both.
            result = aValue <= maximumValues.get(aKey);
        }
        if (minimumValues.containsKey(aKey)) {
            result = result && aValue >= minimumValues.get(aKey);
        }
        if (!result) {
            Log.w("SettingsValidator", "Setting validation failed, aKey=" + aKey + ", aValue=" + aValue);
        }
        return result;
    }

    public static boolean isValidStringSetting(String aKey, String aValue) {
        boolean result = true;
        if (patterns.containsKey(aKey)) {
            // matches needs the whole value to fit, so a GUID with a trailing space fails;
            // putTrimmedString trims before calling this.
            final Pattern pattern = Pattern.compile(patterns.get(aKey), Pattern.CASE_INSENSITIVE);
            result = pattern.matcher(aValue).matches();
        }
        if (!result) {
            Log.w("SettingsValidator", "Setting validation failed, aKey=" + aKey + ", aValue=" + aValue);
        }
        return result;
    }
}
