/*
 * Keeps the client's configuration in the app's default SharedPreferences and exposes it through
 * typed getters plus an editor that writes it back. One SettingsManager is created lazily in
 * getInstance and then shared. Each edit call returns a new PreferencesEditor, which queues
 * changes and writes them all at once in apply; after apply it refuses further use. Numbers are
 * stored as decimal strings and parsed on read, byte arrays as Base64 text. Most editor writes
 * pass through SettingsValidator, and a rejected value is dropped with only a log warning.
 * saveSettings copies a SettingsMessage into one editor, saves WiFi networks, then stores the SAFE
 * license key and the AFW token with their own editors and announces each by broadcast.
 */
package com.welririo.client.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.systemservices.wifi.NetworkConfigurator;
import com.welririo.client.systemservices.wifi.WifiException;
import com.welririo.client.v2.R;
import com.welririo.common.Constants;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongycastle.util.encoders.Base64;

/**
 * Package-private and final, so callers outside the package reach it only through getInstance and
 * the SettingsStore interface.
 */
final class SettingsManager implements SettingsStore {

    private static final String TAG = "SettingsManager";

    /**
     * Set once in getInstance and never cleared, so clearSettings empties the stored values but
     * keeps this object and its context.
     */
    private static SettingsStore instance;

    /**
     * The context from the first getInstance call, used for resource defaults, broadcasts, the
     * owner-type check and the refresh task.
     */
    private final Context context;

    private final SharedPreferences preferences;

    private SettingsManager(Context aContext) {
        context = aContext;
        // Reads and writes share this single default preferences file, which is also what the
        // editors compare new values against.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; a null context throws
     * even after the instance exists.
     */
    public static synchronized SettingsStore getInstance(Context aContext) {
        if (null == aContext) {
            throw new IllegalArgumentException("Context parameter can't be null!");
        }
        ArmLogger.verbose(TAG, "getInstance()");
        // Contexts passed on later calls are ignored once the instance is built.
        if (null == instance) {
            instance = new SettingsManager(aContext);
        }
        return instance;
    }

    @Override
    public SettingsStore.Editor edit() {
        ArmLogger.verbose(TAG, "edit()");
        // Each editor is single-use and must end with apply; puts on an editor that is never
        // applied are not saved.
        return new PreferencesEditor(preferences);
    }

    @Override
    public void reloadSettings() {
        ArmLogger.debug(TAG, "reloadSettings()");
        // A refresh is scheduled only while hasSettings is false, meaning no server_guid is stored
        // or setup_wizard is true.
        if (!hasSettings()) {
            ArmLogger.debug(TAG, "Client not yet configured, trying to load settings");
            // new Handler() binds to the calling thread's Looper, so this needs a thread that has
            // one; the task then runs on that thread after about 100 ms.
            new Handler().postDelayed(new SettingsRefreshTask(context), 100l);
        } else {
            ArmLogger.debug(TAG, "Client already configured, ignoring reload request");
        }
    }

    @Override
    public void clearSettings() {
        // Removes every key, including GUIDs and stored keys, so hasSettings turns false; this
        // path uses apply, which writes asynchronously, while the editor below uses commit.
        preferences.edit().clear().apply();
    }

    @Override
    public void saveSettings(SettingsMessage settings) {
        // Each field is written only when the message carries it, so an absent field keeps its
        // stored value and nothing here removes a key.
        final SettingsStore.Editor editor = edit();
        if (null != settings.getSiteIdentifier()) {
            editor.putServerGuid(settings.getSiteIdentifier());
        }
        if (null != settings.getInventoryIntervalMins()) {
            editor.putInventoryInterval(settings.getInventoryIntervalMins());
        }
        if (null != settings.getLoggingLevel()) {
            editor.putLogSeverity(settings.getLoggingLevel());
        }
        if (null != settings.getQueryIntervalMins()) {
            editor.putQueryInterval(settings.getQueryIntervalMins());
        }
        // Roaming is guarded by isRoamingAllowedSet instead of a null check, so a message without
        // it leaves the stored flag unchanged.
        if (settings.isRoamingAllowedSet()) {
            editor.putRoamingAllowed(settings.isRoamingAllowed());
        }
        if (null != settings.getEnrollmentKey()) {
            editor.putEnrollmentKey(settings.getEnrollmentKey());
        }
        if (null != settings.getRegistrationKey()) {
            // The message carries Base64 text; it is decoded here and putBytes encodes it again,
            // so the stored string holds the same bytes.
            editor.putRegistrationKey(Base64.decode(settings.getRegistrationKey()));
        }
        if (null != settings.getCompanyName()) {
            editor.putCompanyName(settings.getCompanyName());
        }

        // Networks are saved before the settings editor is applied, and a failure on one network
        // is only logged, so it never blocks the commit.
        applyWifiConfigurations(settings.getWifiConfigs());

        // Nothing is written when every put matched the stored value, and in that case
        // ArmLogger.refreshLevel, run inside apply, is also skipped.
        if (editor.hasChanges()) {
            editor.apply();
        }

        // The SAFE key gets its own editor, so it is committed after the main settings; the
        // handling below runs whenever the key is present, even when it equals the stored one.
        if (null != settings.getSafeLicenseKey()) {
            SettingsStore.Editor safeLicenseKeyEditor = edit();
            safeLicenseKeyEditor.putEnterpriseKey(settings.getSafeLicenseKey());
            safeLicenseKeyEditor.apply();

            // For a device owner SafeManager is initialized directly, and a ServiceException is
            // logged without stopping saveSettings; any other owner type gets a notification and
            // an ordered broadcast.
            if (Constants.ManagementMode.DEVICE_OWNER.equals(Utils.getOwnerType(context))) {
                ArmLogger.debug(TAG, "applySettings(), Device owner with active administration - enabling Knox silently");
                try {
                    SafeManager.initialize(context);
                } catch (com.welririo.common.ServiceException e) {
                    ArmLogger.warn(TAG, e, "Failed to enable Knox for device owner.");
                }
            } else {
                ArmLogger.debug(TAG, "applySettings(), showing SAFE notitication and sending broadcast");
                ServiceLocator.getNotificationHandler().showSafeNotification();
                // Sent with no receiver permission, so any registered receiver of this action gets
                // it.
                context.sendOrderedBroadcast(new Intent("com.welririo.client.ACTION_SAFE_KEY_RECEIVED"), null);
            }
        }

        // Same pattern as the SAFE key: stored with a separate editor, then announced by an
        // ordered broadcast each time the message carries a token.
        if (null != settings.getAfwAuthenticationToken()) {
            SettingsStore.Editor afwAuthenticationKeyEditor = edit();
            afwAuthenticationKeyEditor.putAfwAuthenticationToken(settings.getAfwAuthenticationToken());
            afwAuthenticationKeyEditor.apply();

            ArmLogger.debug(TAG, "applySettings(), sending ordered broadcast for AFW AuthenticationToken");
            context.sendOrderedBroadcast(new Intent("com.welririo.client.AFW_AUTHENTICATION_KEY_RECEIVED"), null);
        }
    }

    /**
     * Saves the networks in list order through the NetworkConfigurator; a WifiException on one
     * network is logged and the loop moves on to the next.
     */
    private void applyWifiConfigurations(List<SettingsMessage.WifiConfig> aConfigs) {
        ArmLogger.verbose(TAG, "applyWifiConfigurations(), configs count: " + aConfigs.size());
        if (!aConfigs.isEmpty()) {
            final NetworkConfigurator networkConfigurator = ServiceLocator.getNetworkConfigurator();
            for (final SettingsMessage.WifiConfig wifiConfig : aConfigs) {
                // A network is hidden only when the message both sets the flag and enables it,
                // e.g. hiddenSet=false with hidden=true gives false.
                final boolean isHidden = wifiConfig.isHiddenSet() && wifiConfig.isHidden();
                try {
                    networkConfigurator.saveNetwork(wifiConfig.getSsid(), isHidden, wifiConfig.getPassword());
                } catch (WifiException e) {
                    ArmLogger.warn(TAG, e, "Failed to apply WiFi configuration from settings.");
                }
            }
        }
    }

    @Override
    public synchronized boolean hasSettings() {
        // A stored GUID together with setup_wizard=true still counts as unconfigured, which lets
        // reloadSettings schedule a refresh.
        return preferences.contains("server_guid") && !preferences.getBoolean("setup_wizard", false);
    }

    @Override
    public Set<String> getWifiIds() {
        // Returns the set held by SharedPreferences and not a copy, unlike getLocationPermissions,
        // so callers must not modify it.
        return preferences.getStringSet("wifi_ids", new HashSet<String>());
    }

    @Override
    public long getQueryInterval() {
        try {
            // A missing key falls back to the resource default, and text that does not parse falls
            // back to it through the catch.
            return Long.parseLong(preferences.getString("query_interval_minutes", context.getString(R.string.preference_default_query_interval)));
        } catch (NumberFormatException e) {
            return Long.parseLong(context.getString(R.string.preference_default_query_interval));
        }
    }

    @Override
    public int getLogSeverity() {
        // Unlike the interval getters this has no catch, so stored text that does not parse throws
        // NumberFormatException to the caller.
        return Integer.parseInt(preferences.getString("log_severity", context.getString(R.string.preference_default_logging_level)));
    }

    @Override
    public int getInventoryInterval() {
        try {
            return Integer.parseInt(preferences.getString("inventory_interval_minutes", context.getString(R.string.preference_default_inventory_interval)));
        } catch (NumberFormatException e) {
            return Integer.parseInt(context.getString(R.string.preference_default_inventory_interval));
        }
    }

    @Override
    public String getServerGuid() {
        return preferences.getString("server_guid", null);
    }

    /**
     * Long.MIN_VALUE is returned when last_connection was never stored. getNextConnection, getNextConnectionEnd and
     * getAfwDeploymentId use the same default.
     */
    @Override
    public long getLastConnection() {
        return Long.parseLong(preferences.getString("last_connection", String.valueOf(Long.MIN_VALUE)));
    }

    @Override
    public long getLastInventoryCollection() {
        // Defaults to 0 rather than Long.MIN_VALUE, so an inventory that was never collected reads
        // as 0.
        return Long.parseLong(preferences.getString("last_inventory_collection", "0"));
    }

    @Override
    public boolean isLastConnectionOk() {
        // Defaults to true, so before any connection result is stored the last connection counts
        // as successful.
        return preferences.getBoolean("last_connection_ok", true);
    }

    @Override
    public long getNextConnection() {
        return Long.parseLong(preferences.getString("next_connection", String.valueOf(Long.MIN_VALUE)));
    }

    @Override
    public long getNextConnectionEnd() {
        return Long.parseLong(preferences.getString("next_connection_end", String.valueOf(Long.MIN_VALUE)));
    }

    @Override
    public String getClientGuid() {
        return preferences.getString("client_guid", null);
    }

    @Override
    public String getEnrollmentKey() {
        return preferences.getString("enrollment_key", null);
    }

    @Override
    public boolean isRoamingAllowed() {
        // Defaults to false until saveSettings or putRoamingAllowed stores a value.
        return preferences.getBoolean("roaming_allowed", false);
    }

    @Override
    public String getSafeMoveRegistrationId() {
        return preferences.getString("safe_move_registration_id", null);
    }

    @Override
    public String getEnterpriseKey() {
        return preferences.getString("enterprise_key", null);
    }

    /**
     * Returns null when registration_key is absent. Otherwise it returns the bytes decoded from
     * the stored Base64 text. getRsaPrivateKey, getRsaPublicKey and getSymmetricKey follow the same pattern for their
     * own keys.
     */
    @Override
    public byte[] getRegistrationKey() {
        byte[] result = null;
        final String key = preferences.getString("registration_key", null);
        if (null != key) {
            result = Base64.decode(key);
        }
        return result;
    }

    @Override
    public String getCompanyName() {
        return preferences.getString("company_name", null);
    }

    @Override
    public byte[] getRsaPrivateKey() {
        byte[] result = null;
        final String key = preferences.getString("rsa_private_key", null);
        if (null != key) {
            result = Base64.decode(key);
        }
        return result;
    }

    @Override
    public byte[] getRsaPublicKey() {
        byte[] result = null;
        final String key = preferences.getString("rsa_public_key", null);
        if (null != key) {
            result = Base64.decode(key);
        }
        return result;
    }

    @Override
    public byte[] getSymmetricKey() {
        byte[] result = null;
        final String key = preferences.getString("symmetric_key", null);
        if (null != key) {
            result = Base64.decode(key);
        }
        return result;
    }

    @Override
    public boolean isSyncing() {
        return preferences.getBoolean("syncing", false);
    }

    @Override
    public boolean isLocationTrackingEnabled() {
        // Any one provider reading ENABLED is enough; each check does its own preference lookup
        // and verbose log line, so up to three of each.
        return getLocationTrackingState(Constants.LocationProvider.GPS) == Constants.FeatureState.ENABLED
                || getLocationTrackingState(Constants.LocationProvider.NETWORK) == Constants.FeatureState.ENABLED
                || getLocationTrackingState(Constants.LocationProvider.PASSIVE) == Constants.FeatureState.ENABLED;
    }

    @Override
    public Constants.FeatureState getLocationTrackingState(Constants.LocationProvider aProvider) {
        // The key is built from the provider's value, e.g. a provider whose getValue is "x" uses
        // location_tracking_state_x; an absent key hands the string "2" to FeatureState.fromValue.
        final Constants.FeatureState result = Constants.FeatureState.fromValue(preferences.getString(String.format("location_tracking_state_%s", aProvider.getValue()), "2"));
        ArmLogger.verbose(TAG, "getLocationTrackingState(), aProvider=" + aProvider + ", result=" + result);
        return result;
    }

    @Override
    public long getLastLocationReportedTime(Constants.LocationProvider aProvider) {
        // Same per-provider key scheme as the tracking state; the value was written by putLong as
        // decimal text.
        final long result = Long.parseLong(preferences.getString(String.format("last_location_reported_time_%s", aProvider.getValue()), "0"));
        ArmLogger.verbose(TAG, "getLastLocationReportedTime(), aProvider=" + aProvider + ", result=" + result);
        return result;
    }

    @Override
    public long getLocationTrackingMinTime(Constants.LocationProvider aProvider) {
        final long result = Long.parseLong(preferences.getString(String.format("location_tracking_min_time_%s", aProvider.getValue()), "3600000"));
        ArmLogger.verbose(TAG, "getLocationTrackingMinTime(), aProvider=" + aProvider + ", result=" + result);
        return result;
    }

    @Override
    public float getLocationTrackingMinDistance(Constants.LocationProvider aProvider) {
        // Written by putFloat through String.valueOf, so e.g. 10.0f is stored as "10.0" and parsed
        // back with Float.parseFloat.
        final float result = Float.parseFloat(preferences.getString(String.format("location_tracking_min_distance_%s", aProvider.getValue()), "0"));
        ArmLogger.verbose(TAG, "getLocationTrackingMinDistance(), aProvider=" + aProvider + ", result=" + result);
        return result;
    }

    @Override
    public String getImei() {
        return preferences.getString("imei", null);
    }

    @Override
    public boolean isCameraInventoryDelivered() {
        return preferences.getBoolean("camera_inventory_delivered", false);
    }

    @Override
    public boolean isMultiWindowModeBlocked() {
        return preferences.getBoolean("multi_window_mode_blocked", false);
    }

    @Override
    public boolean hasRingStreamVolume() {
        // Checks presence only, because getRingStreamVolume returns 0 both when the key is unset
        // and when 0 is stored.
        return preferences.contains("ring_stream_volume");
    }

    @Override
    public int getRingStreamVolume() {
        return Integer.parseInt(preferences.getString("ring_stream_volume", "0"));
    }

    @Override
    public int getNotificationStreamVolume() {
        return Integer.parseInt(preferences.getString("notification_stream_volume", "0"));
    }

    @Override
    public String getAfwAuthenticationToken() {
        return preferences.getString("afw_authentication_token", null);
    }

    @Override
    public long getAfwDeploymentId() {
        return Long.parseLong(preferences.getString("afw_deployment_id", String.valueOf(Long.MIN_VALUE)));
    }

    @Override
    public boolean isDeviceAdminEnabled() {
        // Defaults to true, unlike most flags here, so this reads as enabled until false is
        // stored.
        return preferences.getBoolean("device_admin_enabled", true);
    }

    @Override
    public boolean isAfwEnvironmentWorking() {
        return preferences.getBoolean("afw_environment_working", false);
    }

    @Override
    public int getInstalledClientVersion() {
        return Integer.parseInt(preferences.getString("installed_client_version", "0"));
    }

    @Override
    public long getLatestNmeaTimestamp() {
        return Long.parseLong(preferences.getString("latest_nmea_timestamp", "0"));
    }

    @Override
    public String getLatestNmeaHdop() {
        return preferences.getString("latest_nmea_hdop", null);
    }

    @Override
    public String getLatestNmeaVdop() {
        return preferences.getString("latest_nmea_vdop", null);
    }

    @Override
    public int getLatestNmeaSatelliteCount() {
        return Integer.parseInt(preferences.getString("latest_nmea_satellite_count", "0"));
    }

    @Override
    public boolean isCollectSatelliteData() {
        return preferences.getBoolean("collect_satellite_data", false);
    }

    @Override
    public String getAccountName() {
        return preferences.getString("account_name", null);
    }

    @Override
    public boolean isRuntimePermissionsFailed() {
        return preferences.getBoolean("runtime_permissions_failed", false);
    }

    @Override
    public int getRetryCount() {
        return Integer.parseInt(preferences.getString("retry_count", "0"));
    }

    @Override
    public boolean isAutoGenerationIncomplete() {
        return preferences.getBoolean("auto_generation_incomplete", false);
    }

    @Override
    public boolean isMissingIdentifiers() {
        return preferences.getBoolean("missing_identifiers", false);
    }

    @Override
    public Constants.ActivationStatus getResetPasswordTokenStatus() {
        // An absent key reads as INACTIVE, since INACTIVE's own value is passed as the default to
        // fromValue.
        return Constants.ActivationStatus.fromValue(preferences.getString("reset_password_token_status", Constants.ActivationStatus.INACTIVE.getValue()));
    }

    @Override
    public boolean isDataCollectionAccepted() {
        return preferences.getBoolean("data_collection_consent", false);
    }

    @Override
    public boolean isPrivacyPolicyAccepted() {
        return preferences.getBoolean("privacy_policy_accepted", false);
    }

    /**
     * The location permissions the user refused. A copy, so that callers may add to it.
     */
    @Override
    public Set<String> getLocationPermissions() {
        return new HashSet<String>(preferences.getStringSet("location_permissions", new HashSet<String>()));
    }

    /**
     * Queues writes on a SharedPreferences.Editor and records whether any of them changes stored
     * data. apply writes them with a single commit and then drops the editor, so after it any put
     * that gets past validation, and any call to hasChanges or apply, throws
     * IllegalStateException.
     */
    private static class PreferencesEditor
            implements SettingsStore.Editor {

        /**
         * Becomes true once any put queues a write or removal; it is never reset, because the
         * editor cannot be used after apply.
         */
        private boolean changed;

        private SharedPreferences.Editor editor;

        /**
         * The stored values that puts are compared against; pending puts in this editor are not
         * seen, so putting a new value and then the old one back for the same key leaves the new
         * value queued.
         */
        private SharedPreferences preferences;

        PreferencesEditor(SharedPreferences aPreferences) {
            preferences = aPreferences;
            editor = preferences.edit();
        }

        @Override
        public boolean hasChanges() {
            // Calling this after apply is an error, which keeps callers from reading a flag for
            // changes already written.
            if (null == editor) {
                throw new IllegalStateException("Settings editor has already been closed");
            }
            return changed;
        }

        @Override
        public Editor putWifiIds(Set<String> value) {
            putStringSet("wifi_ids", value);
            return this;
        }

        @Override
        public Editor putQueryInterval(Integer value) {
            // SettingsValidator rejects values below 15 for this key, so e.g. 10 is dropped and
            // the old interval stays, while 15 is stored as "15".
            putInteger("query_interval_minutes", value);
            return this;
        }

        @Override
        public Editor putLogSeverity(Integer value) {
            putInteger("log_severity", value);
            return this;
        }

        @Override
        public Editor putInventoryInterval(Integer value) {
            // The validator's lower bound here is 1, so 0 or a negative interval is dropped
            // without error.
            putInteger("inventory_interval_minutes", value);
            return this;
        }

        @Override
        public Editor putServerGuid(String value) {
            // The trimmed text must match the 8-4-4-4-12 hex pattern; a value that fails is
            // dropped and the previous GUID stays.
            putTrimmedString("server_guid", value);
            return this;
        }

        @Override
        public Editor putLastConnection(Long value) {
            putLong("last_connection", value);
            return this;
        }

        @Override
        public Editor putLastInventoryCollection(Long value) {
            putLong("last_inventory_collection", value);
            return this;
        }

        @Override
        public Editor putLastConnectionOk(boolean value) {
            putBoolean("last_connection_ok", value);
            return this;
        }

        @Override
        public Editor putNextConnection(Long value) {
            putLong("next_connection", value);
            return this;
        }

        @Override
        public Editor putNextConnectionEnd(Long value) {
            putLong("next_connection_end", value);
            return this;
        }

        @Override
        public Editor putClientGuid(String value) {
            putTrimmedString("client_guid", value);
            return this;
        }

        @Override
        public Editor putEnrollmentKey(String value) {
            // Validated against the same hex pattern as server_guid after trimming.
            putTrimmedString("enrollment_key", value);
            return this;
        }

        @Override
        public Editor putRoamingAllowed(boolean value) {
            putBoolean("roaming_allowed", value);
            return this;
        }

        @Override
        public Editor putEnterpriseKey(String value) {
            putTrimmedString("enterprise_key", value);
            return this;
        }

        @Override
        public Editor putRegistrationKey(byte[] value) {
            putBytes("registration_key", value);
            return this;
        }

        @Override
        public Editor putCompanyName(String value) {
            putTrimmedString("company_name", value);
            return this;
        }

        @Override
        public Editor putRsaPrivateKey(byte[] value) {
            putBytes("rsa_private_key", value);
            return this;
        }

        @Override
        public Editor putRsaPublicKey(byte[] value) {
            putBytes("rsa_public_key", value);
            return this;
        }

        @Override
        public Editor putSymmetricKey(byte[] value) {
            putBytes("symmetric_key", value);
            return this;
        }

        @Override
        public Editor putSyncing(boolean value) {
            putBoolean("syncing", value);
            return this;
        }

        @Override
        public Editor putLocationTrackingState(Constants.LocationProvider aProvider, Constants.FeatureState aState) {
            // Goes through putTrimmedString, but no pattern is registered for these per-provider
            // keys, so any state value passes.
            putTrimmedString(String.format("location_tracking_state_%s", aProvider.getValue()), aState.getValue());
            return this;
        }

        @Override
        public Editor putLocationTrackingMinTime(Constants.LocationProvider aProvider, Long aValue) {
            putLong(String.format("location_tracking_min_time_%s", aProvider.getValue()), aValue);
            return this;
        }

        @Override
        public Editor putLastLocationReportedTime(Constants.LocationProvider aProvider, Long aValue) {
            putLong(String.format("last_location_reported_time_%s", aProvider.getValue()), aValue);
            return this;
        }

        @Override
        public Editor putLocationTrackingMinDistance(Constants.LocationProvider aProvider, Float aValue) {
            // Floats skip validation entirely, so any value including negatives is stored.
            putFloat(String.format("location_tracking_min_distance_%s", aProvider.getValue()), aValue);
            return this;
        }

        @Override
        public Editor putImei(String imei) {
            putTrimmedString("imei", imei);
            return this;
        }

        @Override
        public Editor putCameraInventoryDelivered(boolean value) {
            putBoolean("camera_inventory_delivered", value);
            return this;
        }

        @Override
        public Editor putMultiWindowModeBlocked(boolean value) {
            putBoolean("multi_window_mode_blocked", value);
            return this;
        }

        @Override
        public Editor putRingStreamVolume(Integer value) {
            putInteger("ring_stream_volume", value);
            return this;
        }

        @Override
        public Editor putNotificationStreamVolume(Integer value) {
            putInteger("notification_stream_volume", value);
            return this;
        }

        @Override
        public Editor putAfwAuthenticationToken(String value) {
            putTrimmedString("afw_authentication_token", value);
            return this;
        }

        @Override
        public Editor putAfwDeploymentId(Long value) {
            putLong("afw_deployment_id", value);
            return this;
        }

        @Override
        public Editor putDeviceAdminEnabled(boolean value) {
            putBoolean("device_admin_enabled", value);
            return this;
        }

        @Override
        public Editor putAfwEnvironmentWorking(boolean value) {
            putBoolean("afw_environment_working", value);
            return this;
        }

        @Override
        public Editor putSetupWizard(boolean value) {
            // Storing true makes hasSettings return false even when a server_guid is stored.
            putBoolean("setup_wizard", value);
            return this;
        }

        @Override
        public Editor putSkipSetupWizard(boolean value) {
            putBoolean("skip_setup_wizard", value);
            return this;
        }

        @Override
        public Editor putInstalledClientVersion(int value) {
            putInteger("installed_client_version", value);
            return this;
        }

        @Override
        public Editor putLatestNmeaTimestamp(Long value) {
            putLong("latest_nmea_timestamp", value);
            return this;
        }

        @Override
        public Editor putLatestNmeaHdop(String value) {
            putString("latest_nmea_hdop", value);
            return this;
        }

        @Override
        public Editor putLatestNmeaVdop(String value) {
            putString("latest_nmea_vdop", value);
            return this;
        }

        @Override
        public Editor putLatestNmeaSatelliteCount(Integer value) {
            putInteger("latest_nmea_satellite_count", value);
            return this;
        }

        @Override
        public Editor putCollectSatelliteData(boolean value) {
            putBoolean("collect_satellite_data", value);
            return this;
        }

        @Override
        public Editor putAccountName(String value) {
            putTrimmedString("account_name", value);
            return this;
        }

        @Override
        public Editor putRuntimePermissionsFailed(boolean value) {
            putBoolean("runtime_permissions_failed", value);
            return this;
        }

        @Override
        public Editor putRetryCount(int value) {
            putInteger("retry_count", value);
            return this;
        }

        @Override
        public Editor putAutoGenerationIncomplete(boolean value) {
            putBoolean("auto_generation_incomplete", value);
            return this;
        }

        @Override
        public Editor putMissingIdentifiers(boolean value) {
            putBoolean("missing_identifiers", value);
            return this;
        }

        @Override
        public Editor putDataCollectionConsent(boolean value) {
            putBoolean("data_collection_consent", value);
            return this;
        }

        @Override
        public Editor putPrivacyPolicyAccepted(boolean value) {
            putBoolean("privacy_policy_accepted", value);
            return this;
        }

        @Override
        public Editor putLocationPermissions(Set<String> value) {
            putStringSet("location_permissions", value);
            return this;
        }

        @Override
        public Editor putConfigFileAccessDenied(boolean value) {
            putBoolean("config_file_access_denied", value);
            return this;
        }

        @Override
        public Editor putManagedMode(boolean value) {
            putBoolean("managed_mode", value);
            return this;
        }

        @Override
        public Editor putResetPasswordTokenStatus(Constants.ActivationStatus value) {
            putTrimmedString("reset_password_token_status", value.getValue());
            return this;
        }

        @Override
        public void apply() {
            // commit writes synchronously on the calling thread; editor is nulled even when
            // nothing changed, and refreshLevel then runs so a new log_severity takes effect.
            ArmLogger.verbose(TAG, "commit()");
            if (null == editor) {
                throw new IllegalStateException("Settings editor has already been closed");
            }
            editor.commit();
            editor = null;
            ArmLogger.refreshLevel();
        }

        /**
         * A null value removes the key and always marks a change, even if the key was absent; a
         * non-null value is queued only when the key is missing or holds different text.
         */
        private void putString(String key, String value) {
            if (null == editor) {
                throw new IllegalStateException("Settings editor has already been closed");
            }
            if (null == value) {
                editor.remove(key);
                changed = true;
            } else {
                if (!preferences.contains(key) || !preferences.getString(key, value).equals(value)) {
                    editor.putString(key, value);
                    changed = true;
                }
            }
        }

        private void putBytes(String key, byte[] value) {
            // No validation; null removes the key, otherwise the bytes are stored as Base64 text,
            // e.g. {1, 2, 3} becomes "AQID".
            putString(key, (null == value) ? null : Base64.toBase64String(value));
        }

        private void putTrimmedString(String key, String value) {
            // The trimmed text is both validated and stored, e.g. "  abc " is checked and saved as
            // "abc"; null skips validation and removes the key.
            if (null == value || SettingsValidator.isValidStringSetting(key, value.trim())) {
                putString(key, (null == value) ? null : value.trim());
            }
        }

        private void putInteger(String key, Integer value) {
            // Integers share the long bound check; a valid number is stored as decimal text, which
            // the getters parse back.
            if (null == value || SettingsValidator.isValidLongSetting(key, value)) {
                putString(key, (null == value) ? null : String.valueOf(value));
            }
        }

        private void putStringSet(String key, Set<String> value) {
            if (null == editor) {
                throw new IllegalStateException("Settings editor has already been closed");
            }
            // Null removes only a key that exists; for an absent key null reaches putStringSet,
            // which SharedPreferences treats as a removal. Sets compare with equals, so order does
            // not matter.
            if (preferences.contains(key) && null == value) {
                editor.remove(key);
                changed = true;
            } else if (!preferences.contains(key) || !preferences.getStringSet(key, new HashSet<String>()).equals(value)) {
                editor.putStringSet(key, value);
                changed = true;
            }
        }

        private void putLong(String key, Long value) {
            if (null == value || SettingsValidator.isValidLongSetting(key, value)) {
                putString(key, (null == value) ? null : String.valueOf(value));
            }
        }

        private void putBoolean(String key, boolean value) {
            if (null == editor) {
                throw new IllegalStateException("Settings editor has already been closed");
            }
            // The contains check comes first because getBoolean returns the default when the key
            // is absent, which would wrongly look equal to value.
            if (!preferences.contains(key) || preferences.getBoolean(key, value) != value) {
                editor.putBoolean(key, value);
                changed = true;
            }
        }

        private void putFloat(String key, Float value) {
            // Stored as text through String.valueOf, e.g. 2.5f becomes "2.5"; null removes the
            // key.
            putString(key, (null == value) ? null : String.valueOf(value));
        }
    }
}
