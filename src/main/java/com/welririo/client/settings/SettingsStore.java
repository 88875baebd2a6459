/*
 * Declares the settings store that handlers write into and the client reads from. It offers typed
 * getters for device, connection, location-tracking, key and consent values, plus an Editor for
 * changing them. The file and embedded handlers pass a processed SettingsMessage to saveSettings,
 * and the refresh task checks hasSettings before syncing.
 */
package com.welririo.client.settings;

import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.common.Constants;

import java.util.Set;

public interface SettingsStore {
    String getImei();

    boolean isCameraInventoryDelivered();

    boolean isMultiWindowModeBlocked();

    boolean hasRingStreamVolume();

    int getRingStreamVolume();

    int getNotificationStreamVolume();

    String getAfwAuthenticationToken();

    long getAfwDeploymentId();

    boolean isDeviceAdminEnabled();

    boolean isAfwEnvironmentWorking();

    int getInstalledClientVersion();

    long getLatestNmeaTimestamp();

    String getLatestNmeaHdop();

    String getLatestNmeaVdop();

    int getLatestNmeaSatelliteCount();

    boolean isCollectSatelliteData();

    String getAccountName();

    boolean isRuntimePermissionsFailed();

    int getRetryCount();

    boolean isAutoGenerationIncomplete();

    boolean isMissingIdentifiers();

    Constants.ActivationStatus getResetPasswordTokenStatus();

    /**
     * Location-tracking values are kept per provider, so the state, minimum time, minimum distance
     * and last report time each take a LocationProvider key.
     */
    Constants.FeatureState getLocationTrackingState(Constants.LocationProvider key);

    /**
     * Returns an Editor whose put methods all return an Editor, so calls can be chained and
     * finished with apply().
     */
    Editor edit();

    /**
     * Both handlers call this only after SettingsMessage.process() has completed without throwing
     * MissingItemException.
     */
    void saveSettings(SettingsMessage settings);

    long getLocationTrackingMinTime(Constants.LocationProvider key);

    void clearSettings();

    long getLastLocationReportedTime(Constants.LocationProvider key);

    void reloadSettings();

    float getLocationTrackingMinDistance(Constants.LocationProvider key);

    /**
     * SettingsRefreshTask requires this to be true, as well as a handler reporting a load, before
     * it starts a client sync.
     */
    boolean hasSettings();

    Set<String> getWifiIds();

    long getQueryInterval();

    int getLogSeverity();

    int getInventoryInterval();

    String getServerGuid();

    long getLastConnection();

    long getLastInventoryCollection();

    boolean isLastConnectionOk();

    long getNextConnection();

    long getNextConnectionEnd();

    String getClientGuid();

    String getEnrollmentKey();

    boolean isRoamingAllowed();

    String getSafeMoveRegistrationId();

    String getEnterpriseKey();

    /**
     * Key material is exposed as raw byte arrays, with matching byte[] put methods in Editor.
     */
    byte[] getRegistrationKey();

    byte[] getRsaPrivateKey();

    byte[] getRsaPublicKey();

    byte[] getSymmetricKey();

    String getCompanyName();

    boolean isSyncing();

    boolean isLocationTrackingEnabled();

    boolean isDataCollectionAccepted();

    boolean isPrivacyPolicyAccepted();

    Set<String> getLocationPermissions();

    /**
     * Write side of the store. Most getters have a matching put, though putSetupWizard,
     * putSkipSetupWizard, putConfigFileAccessDenied and putManagedMode have no getter here.
     */
    public interface Editor {
        /**
         * Terminal call of a put chain. It returns nothing, so it cannot report a failure to the
         * caller.
         */
        void apply();

        Editor putWifiIds(Set<String> values);

        Editor putLocationTrackingState(Constants.LocationProvider key, Constants.FeatureState value);

        /**
         * Boxed parameters such as Float, Long and Integer accept null, unlike the puts that take
         * primitive boolean or int.
         */
        Editor putLocationTrackingMinDistance(Constants.LocationProvider key, Float value);

        Editor putLastLocationReportedTime(Constants.LocationProvider key, Long value);

        Editor putLocationTrackingMinTime(Constants.LocationProvider key, Long value);

        Editor putResetPasswordTokenStatus(Constants.ActivationStatus value);

        Editor putServerGuid(String value);

        Editor putLastConnectionOk(boolean value);

        Editor putRegistrationKey(byte[] value);

        Editor putLastConnection(Long value);

        /**
         * Takes an Integer, while the matching getQueryInterval returns a long.
         */
        Editor putQueryInterval(Integer value);

        Editor putInstalledClientVersion(int value);

        Editor putAfwEnvironmentWorking(boolean value);

        Editor putAfwAuthenticationToken(String value);

        Editor putRingStreamVolume(Integer value);

        Editor putNotificationStreamVolume(Integer value);

        Editor putAccountName(String value);

        boolean hasChanges();

        Editor putLogSeverity(Integer value);

        Editor putInventoryInterval(Integer value);

        Editor putLastInventoryCollection(Long value);

        Editor putNextConnection(Long value);

        Editor putNextConnectionEnd(Long value);

        Editor putClientGuid(String value);

        Editor putEnrollmentKey(String value);

        Editor putRoamingAllowed(boolean value);

        Editor putEnterpriseKey(String value);

        Editor putCompanyName(String value);

        Editor putRsaPrivateKey(byte[] value);

        Editor putRsaPublicKey(byte[] value);

        Editor putSymmetricKey(byte[] value);

        Editor putSyncing(boolean value);

        Editor putImei(String value);

        Editor putCameraInventoryDelivered(boolean value);

        Editor putMultiWindowModeBlocked(boolean value);

        Editor putAfwDeploymentId(Long value);

        Editor putDeviceAdminEnabled(boolean value);

        Editor putSetupWizard(boolean value);

        Editor putSkipSetupWizard(boolean value);

        Editor putLatestNmeaTimestamp(Long value);

        Editor putLatestNmeaHdop(String value);

        Editor putLatestNmeaVdop(String value);

        Editor putLatestNmeaSatelliteCount(Integer value);

        Editor putCollectSatelliteData(boolean value);

        Editor putRuntimePermissionsFailed(boolean value);

        Editor putRetryCount(int value);

        Editor putAutoGenerationIncomplete(boolean value);

        Editor putMissingIdentifiers(boolean value);

        Editor putDataCollectionConsent(boolean value);

        Editor putPrivacyPolicyAccepted(boolean value);

        Editor putLocationPermissions(Set<String> value);

        Editor putConfigFileAccessDenied(boolean value);

        Editor putManagedMode(boolean value);
    }
}
