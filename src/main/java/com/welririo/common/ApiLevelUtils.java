/*
 * Compares the device's Build.VERSION.SDK_INT with named API levels, and reads from secure
 * settings whether location is on. The enum pairs each release name with its SDK number, and
 * UNKNOWN with 0. When the enum loads it also fills a lookup by number.
 */
package com.welririo.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import com.welririo.common.log.ArmLogger;

public final class ApiLevelUtils {

    public enum ApiLevel {
        UNKNOWN(0),
        ICE_CREAM_SANDWICH(14),
        ICE_CREAM_SANDWICH_MR1(15),
        JELLY_BEAN(16),
        JELLY_BEAN_MR1(17),
        JELLY_BEAN_MR2(18),
        KITKAT(19),
        KITKAT_WATCH(20),
        LOLLIPOP(21),
        LOLLIPOP_MR1(22),
        MARSHMALLOW(23),
        NOUGAT(24),
        NOUGAT_MR1(25),
        OREO(26),
        OREO_MR1(27),
        PIE(28);

        private static final SparseArray<ApiLevel> levelBySdk = new SparseArray<>();
        static {
            // The static block runs after every constant is built, so values() is complete and
            // levelBySdk already exists.
            for (ApiLevel level : values()) {
                levelBySdk.put(level.sdkLevel, level);
            }
        }

        private final int sdkLevel;
        ApiLevel(int sdkLevel) {
            this.sdkLevel = sdkLevel;
        }

        public int getSdkLevel() {
            return sdkLevel;
        }
    }

    /**
     * On SDK 26, isAtLeast(LOLLIPOP) is true (26 >= 21) and isAtMost(PIE) is true (26 <= 28); both
     * bounds are inclusive.
     */
    public static boolean isAtLeast(final ApiLevel levelToTest) {
        return Build.VERSION.SDK_INT >= levelToTest.getSdkLevel();
    }

    public static boolean isAtMost(final ApiLevel levelToTest) {
        return Build.VERSION.SDK_INT <= levelToTest.getSdkLevel();
    }

    public static Constants.FeatureState getLocationStatus(Context obj) {
        Constants.FeatureState fs = Constants.FeatureState.UNKNOWN;
        try {
            // From API 19 on, a nonzero location_mode means enabled; before that, an empty or
            // missing providers list means disabled.
            if (Build.VERSION.SDK_INT >= 19) {
                fs = Settings.Secure.getInt(obj.getContentResolver(), "location_mode") != 0 ? Constants.FeatureState.ENABLED : Constants.FeatureState.DISABLED;
            } else {
                fs = TextUtils.isEmpty(Settings.Secure.getString(obj.getContentResolver(), "location_providers_allowed")) ? Constants.FeatureState.DISABLED : Constants.FeatureState.ENABLED;
            }
        } catch (Exception ex) {
            // Any failure, such as a setting that getInt cannot find, is logged and leaves the
            // result UNKNOWN.
            ArmLogger.error("APILevelSpecificUtils", ex, "Failed to get location service status");
        }
        return fs;
    }
}
