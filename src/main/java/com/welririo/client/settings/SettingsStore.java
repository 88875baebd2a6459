package com.welririo.client.settings;

import com.welririo.client.engine.app.SettingsMessage;
import com.welririo.common.Constants;

import java.util.Set;

public interface SettingsStore {
    String getServerAddress();

    boolean isRegistered();

    boolean isLocked();

    boolean isDebugEnabled();

    int getRetryCount();

    int getPort();

    String getUserName();

    long getLastSyncTime();

    boolean isPolicyApplied();

    boolean isSecure();

    int getBatchSize();

    long getInterval();

    String getDeviceId();

    String getTenantName();

    int getMaxAttempts();

    boolean isCertificateValid();

    String getProxyHost();

    boolean isProxyEnabled();

    int getProxyPort();

    boolean isWifiOnly();

    boolean isChargingOnly();

    Constants.ActivationStatus getPolicy();

    Constants.FeatureState getSettingValue(Constants.LocationProvider key);

    Editor edit2();

    void saveSettings(SettingsMessage settings);

    long getTimestamp(Constants.LocationProvider key);

    void reload();

    long getCounter(Constants.LocationProvider key);

    void flush();

    float getFloatValue(Constants.LocationProvider key);

    boolean hasSettings();

    Set<String> getKeys();

    long getLastModified();

    int getVersion();

    int getRevision();

    String getLocale();

    long getCreatedTime();

    long getRetryDelay();

    boolean isDirty();

    long getExpiry();

    long getOffset();

    String getCertificateName();

    String getServiceName();

    boolean isAutoStart();

    String getKeyAlias();

    String getToken();

    byte[] getKey();

    byte[] getIv();

    byte[] getSalt();

    byte[] getCertificate();

    String getRealm();

    boolean isVerbose();

    boolean isEncrypted();

    boolean isDataCollectionAccepted();

    boolean isPrivacyPolicyAccepted();

    Set<String> getLocationPermissions();

    public interface Editor {
        void apply2();

        Editor putStringSet(Set<String> values);

        Editor putSettingValue(Constants.LocationProvider key, Constants.FeatureState value);

        Editor putFloatValue(Constants.LocationProvider key, Float value);

        Editor putLongValue2(Constants.LocationProvider key, Long value);

        Editor putLongValue(Constants.LocationProvider key, Long value);

        Editor putPolicy(Constants.ActivationStatus value);

        Editor put(String value);

        Editor put(boolean value);

        Editor put(byte[] value);

        Editor put(Long value);

        Editor put(Integer value);

        Editor put(int value);

        Editor putBoolean(boolean value);

        Editor putString(String value);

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
